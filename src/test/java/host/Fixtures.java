package host;

import ibase.system.config.ConnDriver;
import ibase.utility.CommonConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

/** Rows for the tests, in the database that the stand-in host opens. */
public class Fixtures {

	/**
	 * Each call opens and closes its own connection. Parameters bind in order from index 1.
	 */
	public static void exec(String sql, Object... params) throws SQLException {
		try (Connection conn = new ConnDriver().getConnectDB("Driver"); PreparedStatement pstmt = prepare(conn, sql, params)) {
			pstmt.executeUpdate();
		}
	}

	/** The first column of the first row, or null when there is none. */
	public static String value(String sql, Object... params) throws SQLException {
		try (Connection conn = new ConnDriver().getConnectDB("Driver"); PreparedStatement pstmt = prepare(conn, sql, params)) {
			ResultSet rs = pstmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// setObject lets the driver take the SQL type from each Java value, e.g. the Integer
			// line numbers in design.
			pstmt.setObject(i + 1, params[i]);
		}
		return pstmt;
	}

	/** A token of the app, signed with key, for user ADMIN on a terminal whose id is longer than 10. */
	public static String token(String appId, String key) {
		// termId has 15 characters, so the tests can see where it is cut: WorkFlowServiceTest
		// expects the full value in WF_ROLE but "TERMINAL-0" in OBJ_ACTIONS.
		return JWT.create().withIssuer(appId).withClaim("loginCode", "ADMIN").withClaim("loginSiteCode", "S01").withClaim("termId", "TERMINAL-000123")
				.sign(Algorithm.HMAC256(key));
	}

	/** Empties the server folder, JBOSSHOME. */
	public static void cleanHome() throws IOException {
		if (new File(CommonConstants.JBOSSHOME).exists()) {
			try (Stream<Path> paths = Files.walk(new File(CommonConstants.JBOSSHOME).toPath())) {
				// Reverse order visits children before their folder, so each folder is already
				// empty when it is deleted. A failed delete is ignored.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * A design invoked by workflow event on object objName: a stored role with user U1 and a
	 * routed one, and a route of three lines whose first names the XSL file "<design>_form".
	 */
	public static void design(String designId, String objName) throws SQLException {
		// Relies on the column order of WF_DESIGN. XPDL_FILE becomes "<design>_xpdl".
		exec("INSERT INTO WF_DESIGN VALUES (?, 'Order approval', ?, '1', ?)", designId, objName, designId + "_xpdl");
		exec("INSERT INTO WF_DESIGN_ROLE (WF_DESIGN_ID, ROLE_CODE, ROLE_TYPE, DESCR, USER_ID) VALUES (?, ?, 'S', 'Manager', 'U1')", designId, designId + "_MGR");
		exec("INSERT INTO WF_DESIGN_ROLE (WF_DESIGN_ID, ROLE_CODE, ROLE_TYPE, DESCR) VALUES (?, ?, 'R', 'Finance')", designId, designId + "_FIN");
		String[] activities = { "CHECK", "APPROVE", "POST" };
		for (int line = 1; line <= 3; line++) {
			// MERGE on ACTIVITY_CODE lets several designs share CHECK, APPROVE and POST without
			// key clashes.
			exec("MERGE INTO WF_ACTIVITY (ACTIVITY_CODE, DESCR, CLASS_NAME, METHOD_NAME) KEY (ACTIVITY_CODE) VALUES (?, ?, ?, ?)",
					activities[line - 1], activities[line - 1], "wf.Order" + activities[line - 1], "run" + line);
			exec("INSERT INTO WF_DESIGN_ROUTE VALUES (?, ?, ?, ?, ?)", designId, line, activities[line - 1], designId + (line == 2 ? "_FIN" : "_MGR"),
					line == 1 ? "{\"xsl_file_name\":\"" + designId + "_form\"}" : null);
		}
	}
}
