/*
 * Deploys a project's components to one enterprise and keeps an audit trail in SD_LOG and
 * SD_LOG_COMP. deploy first opens a log row through createSDLog and reads the enterprise's token
 * from USER_ACC_CHANNEL. It then resolves the test or production server URL from the cached
 * enterprise JSON or the ENTERPRISE table, and trades the token for a short-lived one at the
 * target's tokenExchange service. Next it walks SD_PROJECT_COMP in DEPLOY_SEQUENCE order, hands
 * each workflow component to ObjDeploymentWorkflow, logs each response, and stops at the first
 * failure. The finally block always calls updateSDLog, and each log helper commits on its own
 * connection, apart from the caller's.
 */
package ibase.sd.project.deploy;

import ibase.sd.project.deploy.wrkflw.ObjDeploymentWorkflow;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.json.JSONObject;

public class ProjectDeployment {
	
	
	/**
	 * Returns either a getErrorString error text or the results part of the last workflow
	 * deployed; a project with no workflow components returns an empty result with status "1". The
	 * caller's conn is only used to read SD_PROJECT_COMP, while log rows go through separate
	 * connections and are committed there.
	 */
	public String deploy(String projectId, String enterprise, boolean isTestEnterprise, UserInfoBean userInfo, Connection conn) throws ITMException {

		String result = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// logTranId and deployStatus are declared outside the try so the finally block can write
		// the final status, and deployStatus turns "1" only once the whole component loop has
		// finished.
		String logTranId = "";
		String deployStatus = "0";
		
		try {
			
			JSONObject resultJson = new JSONObject();
			String userId = userInfo.getLoginCode();
			
			BaseLogger.log("2", userInfo, null, "deploy :: projectId : [" + projectId + "], enterprise : [" + enterprise + "], userId : [" + userId + "]");			
			
			E12GenericUtility genericUtility = new E12GenericUtility();
						
			// 0. Insert SD Log and returns tranId.
			logTranId = createSDLog(projectId, enterprise, userInfo);
					
			// 1. Get Live Token for project
			DBAccessEJB dbAccess = new DBAccessEJB();
			// The JWT is read from the "Driver" data source, not from userInfo.getTransDB(),
			// matching the USER_ACC_CHANNEL row by enterprise.
			String tokenId = dbAccess.getDBColumnValue("USER_ACC_CHANNEL", "TOKEN_ID" , " ENTERPRISE = '" + escapeSqlLiteral(enterprise) + "' ", "Driver");
			
			
			// 2. Call /ExtAuthAppService
			
			// query param
			StringBuffer queryParam = new StringBuffer();
			// query param - JWT
			queryParam.append("JWT=").append(tokenId);
			// query param - APP_ID
			queryParam.append("&APP_ID=").append(enterprise);
			
			String enterpriseUrl = "";
			
			// ENTERPRISE_DET_JSON maps enterprise codes to objects holding the server URL columns;
			// when it is null or lacks this enterprise, the ENTERPRISE table is queried instead.
			JSONObject enterpriseDetailJson = CommonConstants.ENTERPRISE_DET_JSON;
			BaseLogger.log("2", userInfo, null, "enterpriseDetailJson : [" + enterpriseDetailJson + "]");
			
			JSONObject enterpriseJson = null;
			String serverUrlCol = "";
			
			// The same column name is read from both the cached JSON and the ENTERPRISE table,
			// e.g. isTestEnterprise true reads SERVER_URL_TEST in both places.
			if(isTestEnterprise) {
				serverUrlCol = "SERVER_URL_TEST";
			}
			else {
				serverUrlCol = "SERVER_URL_PROD";
			}
						
			if (enterpriseDetailJson != null && enterpriseDetailJson.has(enterprise)) {
				enterpriseJson = (JSONObject) enterpriseDetailJson.get(enterprise);
				
				// org.json getString throws when the column key is absent, and the catch below
				// rethrows that as ITMException.
				enterpriseUrl = E12GenericUtility.checkNull(enterpriseJson.getString(serverUrlCol));
			
			}
			
			
			if("".equalsIgnoreCase(enterpriseUrl)) {			
				// The fallback looks up the URL of the enterprise being deployed to.
				enterpriseUrl = dbAccess.getDBColumnValue("ENTERPRISE" , serverUrlCol ,"ENTERPRISE ='" + escapeSqlLiteral(enterprise) + "'", userInfo.getTransDB());
			}
			
			// An empty URL after both lookups ends the deploy with the INVENTURL message, and the
			// finally block still logs that result with status "0".
			if ("".equalsIgnoreCase(enterpriseUrl)) {
				result = genericUtility.getErrorString("", "INVENTURL", userId);
				return result;
			}
			
			String serviceURL = enterpriseUrl + "/ibase/rest/ExtAuthAppService/tokenExchange";
			
			// The reply must carry "status" and "results": on success results holds the
			// short-lived token, otherwise it holds the error text.
			resultJson = E12GenericUtility.callJsonResponseService(serviceURL, queryParam.toString(), null);
			
			String serviceStatus = resultJson.getString("status");
			
			if(! "success".equalsIgnoreCase(serviceStatus)) {
				// if failed return from here only
				String errMsg = resultJson.getString("results");				
				// The service's error text is passed as both message code and description.
				result = genericUtility.getErrorString("", errMsg, errMsg, "", null);
				return result;
			}
			
			String shortLivedTokenId = resultJson.getString("results");
						
			// 3. Loop on all project components
			
			// query project components
			String projectCompSql = "SELECT * FROM SD_PROJECT_COMP WHERE PROJECT_ID = ? ORDER BY DEPLOY_SEQUENCE";
			// This statement runs on the caller's connection, unlike the logging helpers.
			pstmt = conn.prepareStatement(projectCompSql);
			pstmt.setString(1, projectId);
			rs = pstmt.executeQuery();
			int deployCnt = 0;
			
			// Only COMP_TYPE "W" (any case) is deployed; other rows are written to the server log
			// and skipped, with no SD_LOG_COMP row.
			while (rs.next()) {
				String compType = rs.getString("COMP_TYPE");
				String compName = rs.getString("COMP_NAME");
				String compVersion = rs.getString("COMP_VER");
				
				BaseLogger.log("2", userInfo, null, "compType : [" + compType + "], compName : [" + compName + "], compVersion : [" + compVersion + "]");
				
				
				if("W".equalsIgnoreCase(compType)) {
					
					ObjDeploymentWorkflow wrkflowDeployment = new ObjDeploymentWorkflow();
					// Every workflow in the loop reuses the single short-lived token exchanged
					// above, with the enterprise passed as app id.
					result = wrkflowDeployment.initiateDeployment(enterpriseUrl, enterprise, shortLivedTokenId, compName, projectId, userInfo);
					
					deployCnt++;
					// The raw response is logged before its status is checked, so a failing
					// component still gets its row; objType is passed empty so that
					// createSDCompLog looks it up.
					createSDCompLog(logTranId, deployCnt, compType, compName, compVersion, wrkflowDeployment.getObjName(), "", result, userInfo);
					
					// A response that is not JSON makes this constructor throw, ending the deploy
					// with ITMException.
					resultJson = new JSONObject(result);
					
					String resultStatus = resultJson.getString("status");
					
					if(! "success".equalsIgnoreCase(resultStatus)) {
						// if failed return from here only
						String errMsg = resultJson.getString("results");					
						result = genericUtility.getErrorString("", errMsg, errMsg, "", null);
						return result;
					}
					else {
						// Each successful component overwrites result, so the method returns the
						// results part of the last one.
						result = resultJson.getString("results");
					}
				}
			}
			// Reached only when no component reported a failure.
			deployStatus = "1";
			
			// Closed here on the normal path; the finally block closes them only if they are still
			// non-null.
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
						
		}//try
		catch (Exception e) {
			// Any failure, including SQL or JSON parsing errors, is logged and rethrown, and
			// deployStatus stays "0" for the SD_LOG update.
			BaseLogger.log("0", null, null, "Exception :: deploy : [" + e.getMessage() + "]");
			e.printStackTrace();

			throw new ITMException(e);
		} // catch
		finally {
			// Runs after every return in the try as well, so early exits such as a missing URL or
			// a failed token exchange are logged with the result text they set.
			try {
				
				// 5. Update the SD Log.
				updateSDLog(logTranId, deployStatus, result, userInfo);
				
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		} // finally
		
		BaseLogger.log("2", userInfo, null, "result : [" + result + "]");	

		return result;
	}
	
	/**
	 * Doubles single quotes so a value can sit inside the quoted literals of the WHERE strings
	 * given to getDBColumnValue; e.g. ab'c becomes ab''c, and null stays null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Uses its own connection on the user's transaction database: it generates a tranId in the
	 * W_SD_LOG series, inserts the starting SD_LOG row and commits. Errors are rolled back and
	 * printed, not thrown, so deploy goes on with whatever tranId was set, and the later update
	 * may then find no row.
	 */
	private String createSDLog(String projectId, String enterprise, UserInfoBean userInfo) {
		
		Connection conn = null;
		PreparedStatement pStmt = null;
		String tranId = "";
		
		try {
			
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(userInfo.getTransDB());
			connDriver = null;
			conn.setAutoCommit(false);
			
			DBAccessEJB dbAccess = new DBAccessEJB();
			// The tranId is generated on the same connection as the insert, so both are committed
			// or rolled back together.
			tranId = dbAccess.generateTranId("W_SD_LOG", userInfo.getSiteCode(), userInfo.getLoginCode(), conn );
			dbAccess = null;
			
			BaseLogger.log("3", userInfo, null, "tranId : [" + tranId + "]");
			
			String insertSql = "INSERT INTO SD_LOG( TRAN_ID, TRAN_DATE, ENTERPRISE, SD_PROJ_ID, DEPLOY_TYPE, START_DEPLOY_TIME, DEPLOY_STATUS, CHG_DATE, CHG_USER, CHG_TERM ) "
					+ " VALUES (?,?,?,?,?,?,?,?,?,?) ";
			
			
			pStmt = conn.prepareStatement(insertSql);
			
			pStmt.setString(1, tranId);
			// TRAN_DATE, START_DEPLOY_TIME and CHG_DATE each take their own reading of the current
			// time.
			pStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			pStmt.setString(3, enterprise);
			pStmt.setString(4, projectId);
			// Deploy type and the starting status are both written as "0"; updateSDLog later sets
			// the final status, "1" when every component deployed, else it stays "0".
			pStmt.setString(5, "0");
			pStmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()) );
			pStmt.setString(7, "0");
			pStmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			pStmt.setString(9, userInfo.getLoginCode());
			pStmt.setString(10, userInfo.getTermId());
			
			pStmt.executeUpdate();
			
			pStmt.close();
			pStmt = null;
			
			if(conn != null) {
				conn.commit();
			}
			
		}
		catch(Exception e) {
			try {
				if(conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			e.printStackTrace();
		}
		finally {
			
			try {
				if(pStmt != null) {
					pStmt.close();
					pStmt = null;
				}
				if(conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		
		

		return tranId;
	}
	
	
	/**
	 * Writes one SD_LOG_COMP row per deployed component under the SD_LOG tranId and lineNo,
	 * committing on its own connection; errors are rolled back and printed, never thrown to
	 * deploy.
	 */
	private void createSDCompLog(String tranId, int lineNo, String compType, String compName, String compVersion, String objName, String objType, 
			String deployActResponse, UserInfoBean userInfo) {
		
		Connection conn = null;
		PreparedStatement pStmt = null;
		
		
		try {
			
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(userInfo.getTransDB());
			connDriver = null;
			conn.setAutoCommit(false);
			
			// deploy always passes an empty objType, so this lookup runs for every logged
			// component.
			if(objType == null || objType.trim().length() == 0) {
				// select OBJ_TYPE from ITM2MENU where WIN_NAME = 'w_<objName>'
				DBAccessEJB dbAccess = new DBAccessEJB();
				objType = dbAccess.getDBColumnValue("ITM2MENU", "OBJ_TYPE" , " WIN_NAME = 'w_" + escapeSqlLiteral(objName) + "' ", userInfo.getTransDB());
				dbAccess = null;
			}
			
			String insertSql = "INSERT INTO SD_LOG_COMP ( TRAN_ID, LINE_NO, COMP_TYPE, COMP_NAME, COMP_VER, OBJ_TYPE, OBJ_NAME, DEPLOY_ACT_DET )"
					+ " VALUES ( ?,?,?,?,?,?,?,? )";
			
			pStmt = conn.prepareStatement(insertSql);
			
			pStmt.setString(1, tranId);
			pStmt.setInt(2, lineNo);
			pStmt.setString(3, compType);
			pStmt.setString(4, compName);
			pStmt.setString(5, compVersion);
			pStmt.setString(6, objType);
			pStmt.setString(7, objName);
			// DEPLOY_ACT_DET keeps the full unparsed response from the workflow deployment.
			pStmt.setString(8, deployActResponse);
			
			pStmt.executeUpdate();
			
			pStmt.close();
			pStmt = null;
			
			if(conn != null) {
				conn.commit();
			}
			
		}
		catch(Exception e) {
			try {
				if(conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			e.printStackTrace();
		}
		finally {
			
			try {
				if(pStmt != null) {
					pStmt.close();
					pStmt = null;
				}
				if(conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}		
	}
	
	/**
	 * Closes the SD_LOG row with the end time, final status and result text, on its own committed
	 * connection. Errors are printed, not thrown, and the given tranId is returned unchanged,
	 * which deploy does not use.
	 */
	private String updateSDLog(String tranId, String deployStatus, String deployResponse, UserInfoBean userInfo) {
		
		Connection conn = null;
		PreparedStatement pStmt = null;
		
		try {
			
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(userInfo.getTransDB());
			connDriver = null;
			conn.setAutoCommit(false);		
			
			String insertSql = "UPDATE SD_LOG SET END_DEPLOY_TIME = ?, DEPLOY_STATUS = ?, DEPLOY_RESPONSE = ?, CHG_DATE = ?, CHG_USER = ?, CHG_TERM = ? "
					+ " WHERE TRAN_ID = ?";
			
			
			pStmt = conn.prepareStatement(insertSql);
			
			pStmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()) );
			pStmt.setString(2, deployStatus);
			pStmt.setString(3, deployResponse);
			pStmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			pStmt.setString(5, userInfo.getLoginCode());
			pStmt.setString(6, userInfo.getTermId());
			
			pStmt.setString(7, tranId);
			
			pStmt.executeUpdate();
			
			pStmt.close();
			pStmt = null;
			
			if(conn != null) {
				conn.commit();
			}
			
		}
		catch(Exception e) {
			try {
				if(conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			e.printStackTrace();
		}
		finally {
			
			try {
				if(pStmt != null) {
					pStmt.close();
					pStmt = null;
				}
				if(conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		
		

		return tranId;
	}
}
