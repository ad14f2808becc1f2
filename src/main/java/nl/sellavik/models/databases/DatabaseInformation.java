/*
 * Holds the fixed JDBC facts for one kind of database and builds a connection URL from a
 * configuration's host, port and database name.
 */
package nl.sellavik.models.databases;

import lombok.Getter;

/** What is needed to reach one kind of database over JDBC. */
@Getter
public class DatabaseInformation {
    private final String key;
    private final String name;
    private final String driverClass;
    private final String urlScheme;
    private final int defaultPort;
    /**
     * Registered as SELECT 1 for both supported kinds.
     */
    private final String connectionQuery;

    public DatabaseInformation(String key, String name, String driverClass, String urlScheme, int defaultPort, String connectionQuery) {
        this.key = key;
        this.name = name;
        this.driverClass = driverClass;
        this.urlScheme = urlScheme;
        this.defaultPort = defaultPort;
        this.connectionQuery = connectionQuery;
    }

    /** jdbc:&lt;scheme&gt;://host:port/database, the port defaulting to the kind's own. */
    public String getConnectionString(DatabaseConfiguration configuration) {
        int port = configuration.getPort() == null ? defaultPort : configuration.getPort();
        // The configuration's own jdbcUrl is not consulted here.
        return "jdbc:" + urlScheme + "://" + configuration.getHost() + ":" + port + "/" + configuration.getDatabaseName();
    }
}
