// Stand-in for the host platform's connection driver: every database name maps to the one JDBC URL
// of setting db.url. The first connection in a JVM runs the host's schema, then the project's.
package ibase.system.config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnDriver {

	private static boolean schemaRun = false;

	public Connection getConnectDB(String dbName) throws SQLException {
		Connection conn = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:./target/db/enterprise;AUTO_SERVER=TRUE"), "sa", "");
		synchronized (ConnDriver.class) {
			if (!schemaRun) {
				try (Statement stmt = conn.createStatement()) {
					stmt.execute("RUNSCRIPT FROM 'classpath:/host-schema.sql'");
					stmt.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
				}
				schemaRun = true;
			}
		}
		return conn;
	}
}
