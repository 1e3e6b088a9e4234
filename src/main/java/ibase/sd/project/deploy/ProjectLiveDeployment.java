/*
 * Action handler that deploys a confirmed project to its production enterprises, taking the
 * project id as tranId. It checks SD_PROJECTS.CONFIRMED, then calls ProjectDeployment.deploy with
 * isTestEnterprise false for each SDK_PROJECT_ENT row, stopping at the first result that contains
 * <Errors>. It returns a success or not-confirmed message from getErrorString; the shared
 * connection is committed only after every enterprise succeeds and rolled back when an exception
 * escapes.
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

public class ProjectLiveDeployment extends ActionHandlerEJB {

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
			String projectConfirmed = "";
			
			sql = "SELECT CONFIRMED FROM SD_PROJECTS WHERE PROJECT_ID = ?";
			pStatement = conn.prepareStatement(sql);
			pStatement.setString(1, tranId);
			rs = pStatement.executeQuery();
			
			// A missing project row leaves projectConfirmed unset and is treated like an
			// unconfirmed project.
			if(rs.next()) {
				projectConfirmed = rs.getString("CONFIRMED");
			}
			
			if(pStatement != null) {
				pStatement.close();
				pStatement = null;
			}
			
			if(rs != null) {
				rs.close();
				rs = null;
			}
			
			if("Y".equalsIgnoreCase(projectConfirmed)) {
				sql = "SELECT * FROM SDK_PROJECT_ENT WHERE PROJECT_ID = ?";
				pStatement = conn.prepareStatement(sql);
				pStatement.setString(1, tranId);
				rs = pStatement.executeQuery();
				
				ProjectDeployment projectDeployment = new ProjectDeployment();
				
				while(rs.next()) {
					String enterprise = rs.getString("ENTERPRISE");
					
					BaseLogger.log("3", null, null, "enterprise : [" + enterprise + "]");
					
					// Every enterprise reuses this connection, which deploy only reads from; its
					// log rows are committed separately.
					retString = projectDeployment.deploy(tranId, enterprise, false, getUserInfo(), conn);
					
					BaseLogger.log("3", null, null, "retString : [" + retString + "]");
					
					// The first error ends the loop without a commit, so later enterprises are not
					// deployed, while earlier ones keep their deployments and log rows.
					if(retString.indexOf("<Errors>") != -1) {
						// error occurred
						return retString;
					}
				}
				
				retString = genericUtility.getErrorString("", "PRJLIVESUC", "");
				
				if(conn != null) {
					conn.commit();
				}
			}
			else {
				retString = genericUtility.getErrorString("", "PRJLIVEFL", "");
			}
			
		}
		catch (SQLException e) {
			BaseLogger.log("0", null, null, "SQLException in ProjectLiveDeployment :: deploy : [" + e.getMessage() + "]");
			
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
			BaseLogger.log("0", null, null, "Exception in ProjectLiveDeployment :: deploy : [" + e.getMessage() + "]");
			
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
