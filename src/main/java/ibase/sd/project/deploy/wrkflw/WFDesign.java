/*
 * Loads one workflow design as JSON from the transaction database. getWFDesign opens one
 * connection, runs three queries keyed on the design id through getRows, and closes the connection
 * in its finally block however the queries end. getRows turns each result row into an object keyed
 * by column label, so an unknown id gives three empty arrays rather than an error.
 */
package ibase.sd.project.deploy.wrkflw;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a workflow design from the design tables: arrays WF_DESIGN, WF_DESIGN_ROLE and
 * WF_DESIGN_ROUTE (route in LINE_NO order), each row an object of its columns with NULL as "".
 */
public class WFDesign {

	public JSONObject getWFDesign(String designId, UserInfoBean userInfo) throws ITMException {
		Connection conn = null;
		try {
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(userInfo.getTransDB());
			connDriver = null;
			
			JSONObject wfDesignJson = new JSONObject();
			wfDesignJson.put("WF_DESIGN", getRows(conn, "SELECT * FROM WF_DESIGN WHERE WF_DESIGN_ID = ?", designId));
			wfDesignJson.put("WF_DESIGN_ROLE", getRows(conn, "SELECT * FROM WF_DESIGN_ROLE WHERE WF_DESIGN_ID = ? ORDER BY ROLE_CODE", designId));
			wfDesignJson.put("WF_DESIGN_ROUTE", getRows(conn, "SELECT * FROM WF_DESIGN_ROUTE WHERE WF_DESIGN_ID = ? ORDER BY LINE_NO", designId));
			return wfDesignJson;
		} catch (Exception e) {
			// Any failure, SQL or JSON, is logged at level 0 and rethrown wrapped in ITMException,
			// while the finally block still closes the connection.
			BaseLogger.log("0", userInfo, null, "Exception :: getWFDesign : [" + e.getMessage() + "]");
			throw new ITMException(e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private JSONArray getRows(Connection conn, String sql, String designId) throws SQLException, JSONException {
		JSONArray rows = new JSONArray();
		// Try-with-resources closes the statement, and with it its current result set, once the
		// rows are read or a read fails.
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, designId);
			ResultSet rs = pstmt.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (int col = 1; col <= metaData.getColumnCount(); col++) {
					// The column label becomes the key, so with SELECT * each key is the table's
					// column name.
					row.put(metaData.getColumnLabel(col), E12GenericUtility.checkNull(rs.getString(col)));
				}
				rows.put(row);
			}
		}
		return rows;
	}
}
