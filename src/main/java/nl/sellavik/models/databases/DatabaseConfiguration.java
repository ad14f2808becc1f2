/*
 * Describes one database connection and its stored queries; Lombok's Data generates the getters,
 * setters, equals, hashCode and toString.
 */
package nl.sellavik.models.databases;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A database to connect to: its kind (a DatabaseFactory key), host, port and database name, or an
 * explicit jdbcUrl; credentials and the URL may hold ${buffers}. Holds the stored queries.
 */
@Data
public class DatabaseConfiguration {
    private String id;
    private String displayName;
    private String description;
    private String databaseType;
    private String host;
    private Integer port;
    private String databaseName;
    private String jdbcUrl;
    private String username;
    private String password;
    /**
     * Starts as an empty list, so a configuration never has null queries until a setter or mapper
     * puts null there.
     */
    private List<DatabaseQuery> queries = new ArrayList<>();
}
