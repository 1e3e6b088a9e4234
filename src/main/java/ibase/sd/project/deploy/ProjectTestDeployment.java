/*
 * Action handler that deploys a project to its test enterprise. For each SD_PROJECTS row matching
 * the project id, it reads ENTERPRISE_TEST and calls ProjectDeployment.deploy with
 * isTestEnterprise true, so SERVER_URL_TEST is used. CONFIRMED is not checked here. It returns the
 * first result that contains <Errors>, or else commits and returns the PRJTESTSUC message.
 */
package ibase.sd.project.deploy;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ProjectTestDeployment extends ActionHandlerEJB  {

	public String action(String tranId, String xtraParams, String forcedFlag)throws ITMException {

		String retString = "";
		Connection conn = null;
		PreparedStatement pStatement = null;
		ResultSet rs = null;
				
		try {
			
			conn = getConnection();
			conn.setAutoCommit(false);
			
			E12GenericUtility genericUtility = new E12GenericUtility();
			
			String sql = "";
			
			
			sql = "SELECT * FROM SD_PROJECTS WHERE PROJECT_ID = ?";
			pStatement = conn.prepareStatement(sql);
			pStatement.setString(1, tranId);
			rs = pStatement.executeQuery();
			
			ProjectDeployment projectDeployment = new ProjectDeployment();
			
			// Every matching row is deployed in turn; when no row matches, the loop is skipped and
			// the success message is still returned.
			while(rs.next()) {
				String enterprise = rs.getString("ENTERPRISE_TEST");
				
				BaseLogger.log("3", null, null, "enterprise : [" + enterprise + "]");
				
				retString = projectDeployment.deploy(tranId, enterprise, true, getUserInfo(), conn);
				
				BaseLogger.log("3", null, null, "retString : [" + retString + "]");
				
				// The error text is returned without a commit, and the finally block closes the
				// connection.
				if(retString.indexOf("<Errors>") != -1) {
					// error occurred
					return retString;
				}
			}
			
			retString = genericUtility.getErrorString("", "PRJTESTSUC", "");
			
			BaseLogger.log("3", null, null, "retString Morgan : [" + retString + "]");
			if(conn != null) {
				conn.commit();
			}
			
		}
		catch (SQLException e) {
			BaseLogger.log("0", null, null, "SQLException in ProjectTestDeployment :: deploy : [" + e.getMessage() + "]");
			
			e.printStackTrace();
			
			try {
				if(conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			
			throw new ITMException(e);
		}
		catch (Exception e) {
			BaseLogger.log("0", null, null, "Exception in ProjectTestDeployment :: deploy : [" + e.getMessage() + "]");
			
			e.printStackTrace();
			
			try {
				if(conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			
			throw new ITMException(e);
		}
		finally
		{
			try {
				if(pStatement != null) {
					pStatement.close();
					pStatement = null;
				}
				
				if(rs != null) {
					rs.close();
					rs = null;
				}
				
				if(conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		
			
		}
		
		BaseLogger.log("3", null, null, "retString : [" + retString + "]");
		
		return retString;
	}
}
