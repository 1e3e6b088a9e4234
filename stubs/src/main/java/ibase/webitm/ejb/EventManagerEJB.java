// Stand-in for the host platform's event manager: looks events up in SYSTEM_EVENTS.
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EventManagerEJB {

	public boolean isEventExist(String objName, String eventCode, UserInfoBean userInfo) throws SQLException {
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
				PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(1) FROM SYSTEM_EVENTS WHERE OBJ_NAME = ? AND EVENT_CODE = ?")) {
			pstmt.setString(1, objName);
			pstmt.setString(2, eventCode);
			ResultSet rs = pstmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		}
	}
}
