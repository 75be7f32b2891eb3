/*
 * Host stand-in: the one H2 in-memory database on which the host's SQL runs.
 */
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class Sql {
    private static final String URL = "jdbc:h2:mem:mds;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static Connection connection;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table, as a new session starts. */
    public static synchronized void clear() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
