// Stand-in for the host platform's database access bean.
package ibase.webitm.ejb;

import ibase.bean.ExtAuthApplicationBean;
import ibase.system.config.ConnDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBAccessEJB {

	/** The first value of column in the rows of table that match where, or "" when there is none. */
	public String getDBColumnValue(String table, String column, String where, String dbName) throws SQLException {
		try (Connection conn = new ConnDriver().getConnectDB(dbName); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT " + column + " FROM " + table + " WHERE " + where)) {
			String value = rs.next() ? rs.getString(1) : null;
			return value == null ? "" : value;
		}
	}

	/** The next number of the series, kept in TRAN_COUNTER within the caller's transaction. */
	public String generateTranId(String series, String siteCode, String userId, Connection conn) throws SQLException {
		try (PreparedStatement pstmt = conn.prepareStatement("UPDATE TRAN_COUNTER SET LAST_NO = LAST_NO + 1 WHERE REF_SER = ?")) {
			pstmt.setString(1, series);
			if (pstmt.executeUpdate() == 0) {
				try (PreparedStatement insert = conn.prepareStatement("INSERT INTO TRAN_COUNTER (REF_SER, LAST_NO) VALUES (?, 1)")) {
					insert.setString(1, series);
					insert.executeUpdate();
				}
			}
		}
		try (PreparedStatement pstmt = conn.prepareStatement("SELECT LAST_NO FROM TRAN_COUNTER WHERE REF_SER = ?")) {
			pstmt.setString(1, series);
			ResultSet rs = pstmt.executeQuery();
			rs.next();
			return String.valueOf(rs.getLong(1));
		}
	}

	/** The registered application, or null when appId is unknown. */
	public ExtAuthApplicationBean getExtAuthApplicationInfo(String appId) throws SQLException {
		try (Connection conn = new ConnDriver().getConnectDB("Driver");
				PreparedStatement pstmt = conn.prepareStatement("SELECT SHARED_KEY FROM EXT_AUTH_APPLICATION WHERE APP_ID = ?")) {
			pstmt.setString(1, appId);
			ResultSet rs = pstmt.executeQuery();
			return rs.next() ? new ExtAuthApplicationBean(rs.getString(1)) : null;
		}
	}
}
