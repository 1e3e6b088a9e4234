// Stand-in for the host platform's base of action handlers: the host hands in the user.
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class ActionHandlerEJB {

	private UserInfoBean userInfo;

	public abstract String action(String tranId, String xtraParams, String forcedFlag) throws ITMException;

	public Connection getConnection() throws SQLException {
		return new ConnDriver().getConnectDB(userInfo.getTransDB());
	}

	public UserInfoBean getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfoBean userInfo) {
		this.userInfo = userInfo;
	}
}
