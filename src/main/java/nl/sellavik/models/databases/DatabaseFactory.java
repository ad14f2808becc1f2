/*
 * Keeps a fixed registry of supported database kinds, keyed by lower-case name and built once when
 * the class loads. It resolves a configuration's type to its connection details and lists the
 * kinds for selection.
 */
package nl.sellavik.models.databases;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** The supported kinds of database, by key. */
public class DatabaseFactory {

    /**
     * A LinkedHashMap keeps registration order, so the supported list always shows postgresql
     * before mariadb.
     */
    private static final Map<String, DatabaseInformation> DATABASES = new LinkedHashMap<>();

    static {
        add(new DatabaseInformation("postgresql", "PostgreSQL", "org.postgresql.Driver", "postgresql", 5432, "SELECT 1"));
        add(new DatabaseInformation("mariadb", "MariaDB", "org.mariadb.jdbc.Driver", "mariadb", 3306, "SELECT 1"));
    }

    private static void add(DatabaseInformation information) {
        // Keys must be lower case, because lookups lower-case the requested type; a key with
        // capitals could never be found.
        DATABASES.put(information.getKey(), information);
    }

    public static DatabaseInformation getDatabaseInfo(String databaseType) {
        // Lower-casing makes the lookup case-insensitive, so PostgreSQL finds postgresql; null or
        // an unknown type throws IllegalArgumentException.
        DatabaseInformation information = databaseType == null ? null : DATABASES.get(databaseType.toLowerCase());
        if (information == null) throw new IllegalArgumentException(String.format("Unsupported database type `%s`", databaseType));
        return information;
    }

    /** [{"key": "postgresql", "value": "PostgreSQL"}, ...] */
    public static JsonArray getSupportedDatabases() {
        JsonArray databases = new JsonArray();
        DATABASES.values().forEach(information -> databases.add(new JsonObject().put("key", information.getKey()).put("value", information.getName())));
        return databases;
    }
}
