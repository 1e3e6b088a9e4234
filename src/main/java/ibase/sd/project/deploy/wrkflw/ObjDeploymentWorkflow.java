/*
 * Deploys a workflow design in two phases that share the objName field. initiateDeployment makes
 * three remote REST calls in a fixed order: it writes the design JSON, uploads a generated XPDL
 * file under deploy/<projectId>, then asks deployComponents to finish, gathering numbered status
 * messages and stopping at the first call that does not report success. deploy reads the design
 * from JBOSSHOME/dump/deploy/<projectId> or rebuilds it, copies the XPDL and XSL files into server
 * folders, and updates TRANSETUP, WF_ROLE, WF_ROLE_USERS, OBJ_ACTIONS, USER_RIGHTS and
 * SYSTEM_EVENTS on one transaction. Every file copy first checks with isWithinDir that each
 * resolved path stays under its expected folder.
 */
package ibase.sd.project.deploy.wrkflw;

import ibase.sd.project.deploy.ObjDeployment;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.EventManagerEJB;
import ibase.webitm.ejb.InfinispanLocal;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method overwrites objName with the design's OBJ_NAME__INVOKE value, so the field
 * holds the object of whichever call set it last.
 */
public class ObjDeploymentWorkflow implements ObjDeployment {
	/**
	 * Stays null when CACHE_OPT is 0 or the lookup in the static block fails, which is why deploy
	 * checks it before clearing the form data cache.
	 */
	static InfinispanLocal infinispanLocalObj = null;
	static Hashtable jndiProperties = null;
	static InitialContext ctx = null;
	
	static {
		// Runs once when the class loads; any lookup failure is logged and swallowed so the class
		// still loads, leaving the cache handle null.
		try {
			if(CommonConstants.CACHE_OPT != 0) {
				jndiProperties = new Hashtable();
				// Registers the EJB client naming package as the source of URL context factories
				// before the context is built, so the lookup on the following lines goes through
				// it.
				jndiProperties.put("java.naming.factory.url.pkgs","org.jboss.ejb.client.naming");
				ctx = new InitialContext(jndiProperties);
				infinispanLocalObj = (InfinispanLocal)ctx.lookup("ibase/InfinispanEJB/local");
				BaseLogger.log( "1",null, null,"DBAccessEJB infinispanLocalObj created.....");
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "Exception in ObjDeploymentWorkflow static block:["+e.getMessage()+"]");
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty until initiateDeployment or deploy sets it from the design.
	 */
	private String objName="";

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	/**
	 * Each remote step must return status "success", otherwise that remote response JSON is
	 * returned unchanged and the later steps never run. On full success the result is
	 * {"status":"success","results":{"1":...,"2":...}}. Any exception becomes
	 * {"status":"exception","results":<error string>}; ITMException is thrown only when building
	 * that error JSON fails.
	 */
	@Override
	public String initiateDeployment(String enterpriseUrl,
			String appId, String jwtToken, String designId, String projectId,
			UserInfoBean userInfo) throws ITMException {
		BaseLogger.log("3", userInfo , null, "initiateDeployment :: appId : ["+appId+"] enterpriseUrl : ["+enterpriseUrl+"]");
		JSONObject responseJson = new JSONObject();
		String result = "";
		String status = "error";
		try {
			JSONObject resultJson = new JSONObject();
			String response = "";
			// Pre-incremented before each put, so keys start at "1": two file writes followed by a
			// deployComponents array of three messages give keys "1" to "5".
			int deployCtr = 0;
			
			DBAccessEJB dbAccess = new DBAccessEJB();
			// Doubles single quotes so the id can sit inside the quoted literal built on the next
			// line; for example O'X becomes O''X. A null id stays null and is concatenated as the
			// text null.
			String safeDesignId = designId == null ? null : designId.replace("'", "''");
			String objName = dbAccess.getDBColumnValue("WF_DESIGN", "OBJ_NAME__INVOKE", " WF_DESIGN_ID = '"+safeDesignId+"' ", userInfo.getTransDB());
			setObjName(objName);
			dbAccess = null;
			
			//Get designer detail from WFDesign.java
			WFDesign wfDesign = new WFDesign();
			JSONObject wfDesignJson = wfDesign.getWFDesign(designId, userInfo);
			BaseLogger.log("3", userInfo , null, "wfDesignJson : ["+wfDesignJson+"]");

			// Asks the remote fileWrite service to store the design as <designId> of type json in
			// folder deploy/<projectId>. deploy looks for a file of that name under
			// JBOSSHOME/dump/deploy/<projectId>.
			JSONObject fileData = new JSONObject();
			fileData.put("file_name", designId);
			fileData.put("file_loc", "deploy"+File.separator+projectId);
			fileData.put("file_type", "json");
			
			StringBuffer queryParam = new StringBuffer();
			// The design JSON and file details are URL-encoded because they travel in a form-style
			// query string; JWT and APP_ID are appended as given.
			queryParam.append("fileData=").append(URLEncoder.encode(wfDesignJson.toString(), "UTF-8"));
			queryParam.append("&fileDetails=").append(URLEncoder.encode(fileData.toString(), "UTF-8"));
			queryParam.append("&JWT=").append(jwtToken);
			queryParam.append("&APP_ID=").append(appId);
			String requestURL = enterpriseUrl+"/ibase/rest/ExtAuthAppService/fileWrite";
			BaseLogger.log("3", userInfo , null, "requestURL ["+requestURL+"]");
			
			// The reply must carry string keys "status" and "results"; a missing key throws
			// JSONException, which the catch below turns into an exception response.
			JSONObject serviceResponseJson = E12GenericUtility.callJsonResponseService(requestURL, queryParam.toString(), null);
			String responseStatus = serviceResponseJson.getString("status");
			response = serviceResponseJson.getString("results");
			BaseLogger.log("3", userInfo , null, "response : ["+response+"]");
			
			if("success".equalsIgnoreCase(responseStatus)) {
				// On success, "results" is itself a JSON string naming the written file's location
				// and name.
				JSONObject fileWriteRespJson = new JSONObject(response);
				String fileLoc = fileWriteRespJson.getString("file_loc");
				String fileName = fileWriteRespJson.getString("file_name");
				
				response = fileName+" file has been written successfully to the '"+fileLoc+"' path";
				resultJson.put(""+(++deployCtr), response);
			} else {
				// Passes the failing remote response straight back, discarding the messages
				// collected so far.
				return serviceResponseJson.toString(); 
			}
			
			//Build wrkflwXPDL from designer with xpdl extension
			WrkflwXPDLObject wfXpdlObject = new WrkflwXPDLObject();
			String xpdlFilePath = wfXpdlObject.buildWrkflwXPDL(designId, userInfo);
			BaseLogger.log("3", userInfo , null, "xpdlFileName ["+xpdlFilePath+"]");
			
			//Get file name from the path
			String xpdlFileName = xpdlFilePath.substring(xpdlFilePath.lastIndexOf(File.separator)+1, xpdlFilePath.lastIndexOf("."));
			fileData = new JSONObject();
			fileData.put("file_name", xpdlFileName);
			fileData.put("file_loc", "deploy"+File.separator+projectId);
			fileData.put("file_type", "xml");
			
			HashMap<String,Object> paramsMap = new HashMap<String,Object>();
			// The XPDL file is sent as a multipart part, and its details name it <name> of type
			// xml. deployWrkFlwXML later looks for <XPDL_FILE>.xml in the dumped project folder.
			paramsMap.put("file", new File(xpdlFilePath));
			paramsMap.put("fileDetails", fileData.toString());
			paramsMap.put("JWT", jwtToken);
			paramsMap.put("APP_ID", appId);
			
			requestURL = enterpriseUrl+"/ibase/rest/ExtAuthAppService/writeFileObject";
			BaseLogger.log("3", userInfo , null, "requestURL ["+requestURL+"]");
			serviceResponseJson = E12GenericUtility.callMultipartJsonResponseService(requestURL, paramsMap);
			responseStatus = serviceResponseJson.getString("status");
			response = serviceResponseJson.getString("results");
			BaseLogger.log("3", userInfo , null, "response : ["+response+"]");
			
			if("success".equalsIgnoreCase(responseStatus)) {
				JSONObject fileWriteRespJson = new JSONObject(response);
				String fileLoc = fileWriteRespJson.getString("file_loc");
				String fileName = fileWriteRespJson.getString("file_name");
				
				response = fileName+" file object has been written successfully to the '"+fileLoc+"' path";
				resultJson.put(""+(++deployCtr), response);
			} else {
				return serviceResponseJson.toString(); 
			}
			
			queryParam = new StringBuffer();
			// URLEncoder.encode throws NullPointerException for a null projectId or designId,
			// which ends up as an exception response.
			queryParam.append("PROJECT_ID=").append(URLEncoder.encode(projectId, "UTF-8"));
			queryParam.append("&DESIGN_ID=").append(URLEncoder.encode(designId, "UTF-8"));
			queryParam.append("&JWT=").append(jwtToken);
			queryParam.append("&APP_ID=").append(appId);
			requestURL = enterpriseUrl+"/ibase/rest/WorkFlowService/deployComponents";
			BaseLogger.log("3", userInfo , null, "requestURL ["+requestURL+"]");
			
			serviceResponseJson = E12GenericUtility.callJsonResponseService(requestURL, queryParam.toString(), null);
			responseStatus = serviceResponseJson.getString("status");
			response = serviceResponseJson.getString("results");
			BaseLogger.log("3", userInfo , null, "response : ["+response+"]");
			
			if("success".equalsIgnoreCase(responseStatus)) {
				// Here "results" is a JSON array of message strings. Each one gets the next
				// counter key, so the numbering keeps their order after the two file-write
				// messages.
				JSONArray deployResponseJsonArr = new JSONArray(response);
				
				for(int respCtr=0; respCtr<deployResponseJsonArr.length(); respCtr++) {
					response = deployResponseJsonArr.getString(respCtr);
					
					resultJson.put(""+(++deployCtr), response);
				}
				
				// Only the last array message is logged here, although all of them are in
				// resultJson.
				BaseLogger.log("3", userInfo , null, "response : ["+response+"]");
			} else {
				return serviceResponseJson.toString(); 
			}
			
			status = "success";
			responseJson = new JSONObject();
			responseJson.put("status",status);
			responseJson.put("results",resultJson);
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			BaseLogger.log("0", null , null, "UnsupportedOperationException :: writeFileObject : ["+e.getMessage()+"]");
			
			try {
				result = new E12GenericUtility().createErrorString(e);
				status = "exception";
				responseJson = new JSONObject();
				responseJson.put("status",status);
				responseJson.put("results",result);
			} catch (JSONException exp) {
				exp.printStackTrace();
				// Wraps the exception that started the error path, not the JSON failure raised
				// while reporting it.
				throw new ITMException(e);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			BaseLogger.log("0", null , null, "JSONException :: writeFileObject : ["+e.getMessage()+"]");
			
			try {
				result = new E12GenericUtility().createErrorString(e);
				status = "exception";
				responseJson = new JSONObject();
				responseJson.put("status",status);
				responseJson.put("results",result);
			} catch (JSONException exp) {
				exp.printStackTrace();
				throw new ITMException(e);
			}
		} catch (IOException e) {
			e.printStackTrace();
			BaseLogger.log("0", null , null, "IOException :: writeFileObject : ["+e.getMessage()+"]");
			
			try {
				result = new E12GenericUtility().createErrorString(e);
				status = "exception";
				responseJson = new JSONObject();
				responseJson.put("status",status);
				responseJson.put("results",result);
			} catch (JSONException exp) {
				exp.printStackTrace();
				throw new ITMException(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("0", null , null, "Exception :: writeFileObject : ["+e.getMessage()+"]");
			
			try {
				result = new E12GenericUtility().createErrorString(e);
				status = "exception";
				responseJson = new JSONObject();
				responseJson.put("status",status);
				responseJson.put("results",result);
			} catch (JSONException exp) {
				exp.printStackTrace();
				throw new ITMException(e);
			}
		}
		BaseLogger.log("3", userInfo , null, "resultJson : ["+responseJson+"]");
		
		return responseJson.toString();
	}
	
	/**
	 * All database work shares one connection with auto-commit off. Any exception sets isError so
	 * the finally block rolls back, and it is rethrown as ITMException. The result is a JSON array
	 * of status messages in the order the steps ran; when no design is found it is "[]".
	 */
	@Override
	public String deploy(String projectId, String designId, UserInfoBean userInfo) 
	throws ITMException {
		JSONArray resultJsonArr = new JSONArray();
		boolean isError = false;
		
		Connection mConnection = null;
		PreparedStatement pStmt = null;
		ResultSet mRs = null;
		
		try {
			BaseLogger.log("2", userInfo, null, "deploy :: designId ["+designId+"], projectId ["+projectId+"], userInfo ["+userInfo+"]");
			String response = "";
			
			ConnDriver mConnDriver = new ConnDriver();
			String transDB = userInfo.getTransDB();
			mConnection = mConnDriver.getConnectDB(transDB);
			mConnDriver = null;
			mConnection.setAutoCommit(false);
			
			E12GenericUtility genericUtility = new E12GenericUtility();
			
			String insertSql = "";
			String objName = "";
			String invokeMethod = "";
			String xpdlFileName = "";
			String wrkflwOpt ="";
			JSONObject wfDesignJson = null;
			JSONObject wfDesignData = null;
			JSONObject activityInputJson = null;
			String termId = "";
			
			// Both checks are needed. With projectId "../other", the project folder resolves to
			// JBOSSHOME/dump/other, so the first check fails. With designId "../../a", the file
			// leaves the project folder, so the second check fails.
			String dumpedFilePath = CommonConstants.JBOSSHOME+File.separator+"dump"+File.separator+"deploy"+File.separator+projectId+"";
			String dumpedDeployBasePath = CommonConstants.JBOSSHOME+File.separator+"dump"+File.separator+"deploy";
			//Get designer detail from the dumped json file, else from WFDesign.java
			File designDetJsonFile = new File(dumpedFilePath+File.separator+designId+".json");
			// A missing dumped file, or one that resolves outside these folders, falls back to
			// rebuilding the design through WFDesign.
			if(isWithinDir(dumpedDeployBasePath, designDetJsonFile) && isWithinDir(dumpedFilePath, designDetJsonFile) && designDetJsonFile.exists()) {
				String wfDesignDetailData = genericUtility.readFile(dumpedFilePath+File.separator+designId+".json");
				wfDesignJson = new JSONObject(wfDesignDetailData);
			} else {
				WFDesign wfDesign = new WFDesign();
				wfDesignJson = wfDesign.getWFDesign(designId, userInfo);
			}
			
			BaseLogger.log("3", userInfo , null, "wfDesignJson : ["+wfDesignJson+"]");
			
			// With no design nothing is written, yet the connection is still committed and an
			// empty array returned.
			if(wfDesignJson !=null) {
				JSONArray wfDesignDataArr = wfDesignJson.getJSONArray("WF_DESIGN");
				BaseLogger.log("3", userInfo , null, "wfDesignDataArr : ["+wfDesignDataArr+"]");
				
				// Only the first WF_DESIGN entry is used. An empty array or a missing key throws
				// here, so the whole deployment rolls back.
				wfDesignData = wfDesignDataArr.getJSONObject(0);
				BaseLogger.log("3", userInfo , null, "wfDesignData : ["+wfDesignData+"]");
				
				objName = wfDesignData.getString("OBJ_NAME__INVOKE");
				invokeMethod = wfDesignData.getString("INVOKE_METHOD");
				xpdlFileName = wfDesignData.getString("XPDL_FILE");
				
				 // The copy message is added even when deployWrkFlwXML copied nothing and returned
				 // an empty string.
				 response = deployWrkFlwXML(projectId, xpdlFileName, userInfo);
				
				resultJsonArr.put(response);
				setObjName(objName);
				
				// invokeMethod "0" maps to WORKFLOW_OPT "2", and "1" maps to "4". Any other value
				// leaves wrkflwOpt empty, and that empty value is still written to TRANSETUP.
				if(invokeMethod.equalsIgnoreCase("0")) {
					wrkflwOpt = "2";
				} else if(invokeMethod.equalsIgnoreCase("1")) {
					wrkflwOpt = "4";
				} 
				
				// Rows are matched on TRAN_WINDOW "w_" + objName, so objName "order" updates
				// w_order. Zero updated rows is reported as a message, not treated as an error,
				// and the deployment continues.
				insertSql = "UPDATE TRANSETUP SET WORKFLOW_OPT = ?, WRKFLW_INIT = ? WHERE TRAN_WINDOW = ?";
				pStmt = mConnection.prepareStatement(insertSql);
				pStmt.setString(1, wrkflwOpt);
				pStmt.setString(2, xpdlFileName);
				pStmt.setString(3,"w_"+objName);
				int updateCnt = pStmt.executeUpdate();
				
				if(pStmt != null) {
					pStmt.close();
					pStmt = null;
				}
				if(updateCnt > 0) {
					response = "WORKFLOW_OPT = '"+wrkflwOpt+"' has been updated in TRANSETUP for "+objName+" object";
				} else {
					response = "TRANSETUP has not been updated due to some reason";
				}
				BaseLogger.log("3", userInfo , null, "response : ["+response+"]");
				resultJsonArr.put(response);
				
				JSONArray wfRoleDataArr = wfDesignJson.getJSONArray("WF_DESIGN_ROLE");
				BaseLogger.log("3", userInfo , null, "wfRoleDataArr : ["+wfRoleDataArr+"]");
				int insertCnt = 0;
				
				// A role is inserted only when WF_ROLE has no row with its ROLE_CODE. Existing
				// roles are left unchanged and reported. insertCnt adds up WF_ROLE and
				// WF_ROLE_USERS inserts across roles and is used only in log lines.
				for(int roleCtr = 0; roleCtr<wfRoleDataArr.length(); roleCtr++) {
					wfDesignData = wfRoleDataArr.getJSONObject(roleCtr);
					BaseLogger.log("3", userInfo , null, "wfDesignRoleData : ["+wfDesignData+"]");
					
					String roleCode = wfDesignData.getString("ROLE_CODE");
					// Starts as true, so a count query returning no row would count the role as
					// existing and skip it.
					boolean isRoleExist = true;
					String wfRoleSql = "SELECT COUNT(*) FROM WF_ROLE WHERE ROLE_CODE = ?";
					pStmt = mConnection.prepareStatement(wfRoleSql);
					pStmt.setString(1,roleCode);
					mRs = pStmt.executeQuery();
					
					if(mRs.next()) {
						if(mRs.getInt(1)==0) {
							isRoleExist = false;
						}
					}
					
					if(mRs != null) {
						mRs.close();
						mRs = null;
					}
					if(pStmt != null) {
						pStmt.close();
						pStmt = null;
					}
					
					if(!isRoleExist) {
						String insertWfRoleSql = "INSERT INTO WF_ROLE (ROLE_CODE,ROLE_TYPE,EVENT_CARR,DESCR,USER_ID,SUBJECT_STR,INCLUDE_DATA,EMAIL_ADDR,ROLE_ENTITY,ROLE_ENTITY_SQL,DYN_ROLE_REF,CHG_DATE,CHG_USER,CHG_TERM) " +
												"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						pStmt = mConnection.prepareStatement(insertWfRoleSql);
						
						// getString throws on any missing key, so each role entry must carry all
						// eleven columns read below; one missing key rolls back the whole
						// deployment.
						String roleType = wfDesignData.getString("ROLE_TYPE");
						
						pStmt.setString(1,wfDesignData.getString("ROLE_CODE"));
						pStmt.setString(2,roleType);
						pStmt.setString(3,wfDesignData.getString("EVENT_CARR"));
						pStmt.setString(4,wfDesignData.getString("DESCR"));
						pStmt.setString(5,wfDesignData.getString("USER_ID"));
						pStmt.setString(6,wfDesignData.getString("SUBJECT_STR"));
						pStmt.setString(7,wfDesignData.getString("INCLUDE_DATA"));
						pStmt.setString(8,wfDesignData.getString("EMAIL_ADDR"));
						pStmt.setString(9,wfDesignData.getString("ROLE_ENTITY"));
						pStmt.setString(10,wfDesignData.getString("ROLE_ENTITY_SQL"));
						pStmt.setString(11,wfDesignData.getString("DYN_ROLE_REF"));
						pStmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
						pStmt.setString(13,userInfo.getLoginCode());
						pStmt.setString(14,userInfo.getTermId());
						insertCnt += pStmt.executeUpdate();
						
						BaseLogger.log("3", userInfo , null, "("+insertCnt+") record inserted");
						
						if(pStmt != null) {
							pStmt.close();
							pStmt = null;
						}
						response = roleCode+" has been inserted successfully in WF_ROLE";
						resultJsonArr.put(response);
						
						//inserting values in WF_ROLE_USERS
						if("S".equalsIgnoreCase(roleType)) {
							if("".equals(E12GenericUtility.checkNull(wfDesignData.getString("USER_ID")))) {
								response = roleCode+" role has not been inserted in WF_ROLE_USERS due to USERID is blank";
							} else {
								String insertWfRoleUsersSql = "INSERT INTO WF_ROLE_USERS (ROLE_CODE,USERID,CHG_DATE,CHG_USER,CHG_TERM) VALUES (?,?,?,?,?)";
								pStmt = mConnection.prepareStatement(insertWfRoleUsersSql);
								
								pStmt.setString(1,wfDesignData.getString("ROLE_CODE"));
								pStmt.setString(2,wfDesignData.getString("USER_ID"));
								pStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
								pStmt.setString(4,userInfo.getLoginCode());
								pStmt.setString(5,userInfo.getTermId());
								insertCnt += pStmt.executeUpdate();
								
								BaseLogger.log("3", userInfo , null, "("+insertCnt+") record inserted");
								
								if(pStmt != null) {
									pStmt.close();
									pStmt = null;
								}
								response = roleCode+" has been inserted successfully in WF_ROLE_USERS";
							}
							resultJsonArr.put(response);
						}
					} else {
						response = roleCode+" role has not been inserted due to already exist in WF_ROLE";
						resultJsonArr.put(response);
					}
					BaseLogger.log("3", userInfo , null, "response : ["+response+"]");
				}
				
				//Insert data in OBJ_ACTIONS if invoke_method is workflow event
				if(invokeMethod.equalsIgnoreCase("1")) {
					// Everything in this block runs only when OBJ_ACTIONS has no
					// Submit/wf_submit_auto row for the object. If that row exists, USER_RIGHTS
					// and SYSTEM_EVENTS are left alone as well.
					String serviceCode = "wf_submit_auto";
					boolean isSubmitEntryExist = true;
					//Checking entry in OBJ_ACTIONS for SERVICE_CODE = wf_submit_auto
					insertSql = "SELECT COUNT(1) FROM OBJ_ACTIONS WHERE OBJ_NAME = ? AND TITLE = ? AND SERVICE_CODE = ?";
					pStmt = mConnection.prepareStatement(insertSql);
					pStmt.setString(1,objName);
					pStmt.setString(2,"Submit");
					pStmt.setString(3,serviceCode);
					mRs = pStmt.executeQuery();
					
					if(mRs.next()) {
						if(mRs.getInt(1)==0) {
							isSubmitEntryExist = false;
						}
					}
					
					if(mRs != null) {
						mRs.close();
						mRs = null;
					}
					if(pStmt != null) {
						pStmt.close();
						pStmt = null;
					}
					
					if(!isSubmitEntryExist) {
						//If Entry not found the inserting data in OBJ_ACTIONS
						
						//Getting MAX(LINE_NO) from OBJ_ACTIONS for max
						int maxLineNo = 0;
						insertSql = "SELECT MAX(LINE_NO) AS LINE_NO FROM OBJ_ACTIONS WHERE OBJ_NAME = ?";
						pStmt = mConnection.prepareStatement(insertSql);
						pStmt.setString(1,objName);
						mRs = pStmt.executeQuery();
						
						if(mRs.next()) {
							maxLineNo = mRs.getInt("LINE_NO");
						}
						if(mRs != null) {
							mRs.close();
							mRs = null;
						}
						if(pStmt != null) {
							pStmt.close();
							pStmt = null;
						}
						
						termId = userInfo.getTermId();
						// The terminal id is cut to its first 10 characters and used as CHG_TERM
						// for the OBJ_ACTIONS and SYSTEM_EVENTS rows.
						if(termId!=null && termId.length()>10) {
							termId = termId.substring(0, 10);
						}
						insertSql = "INSERT INTO OBJ_ACTIONS (OBJ_NAME,LINE_NO,IMAGE,DESCRIPTION,SERVICE_CODE,INTERACTIVE,RIGHTS_CHAR,TITLE,FORM_NO,SERVICE_HANDLER,ACTION_TYPE,CHG_DATE,CHG_TERM,CHG_USER) " +
								"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						pStmt = mConnection.prepareStatement(insertSql);
						pStmt.setString(1,objName);
						pStmt.setInt(2,++maxLineNo);
						pStmt.setString(3,"ibase/resource/objaction/submit.svg");
						pStmt.setString(4,"Workflow Submit");
						pStmt.setString(5,serviceCode);
						pStmt.setString(6,"a");
						pStmt.setString(7,"S");
						pStmt.setString(8,"Submit");
						pStmt.setString(9,"1");
						pStmt.setString(10,"2");
						pStmt.setString(11,"U");
						pStmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
						pStmt.setString(13,termId);
						pStmt.setString(14,userInfo.getLoginCode());
						// Assigned rather than added, so the cache check below depends only on
						// this insert.
						insertCnt = pStmt.executeUpdate();
						
						BaseLogger.log("3", userInfo , null, "("+insertCnt+") record inserted");
						
						if(pStmt != null) {
							pStmt.close();
							pStmt = null;
						}
						response = serviceCode+" has been inserted successfully in OBJ_ACTIONS";
						resultJsonArr.put(response);
						
						// Clears the form data cache after a successful insert, and only when
						// caching is on and the static lookup produced a bean.
						if(insertCnt > 0 && CommonConstants.CACHE_OPT != 0 && infinispanLocalObj!=null) {
							
							infinispanLocalObj.clearFormDataCache(null);
							BaseLogger.log("3", userInfo , null, "infinispan data cleared");
						}
						
						//To give access of 'S' right to all saved in USER_RIGHTS
						int updateRightsCnt = 0;
						
						// This update has its own catch, so an SQLException here is only reported
						// as a message and the deployment goes on to commit. || is SQL string
						// concatenation: a RIGHTS value "AE" becomes "AES", while rows whose
						// RIGHTS is exactly '*' or NULL are not matched.
						try {
							insertSql = "UPDATE USER_RIGHTS SET RIGHTS = (RIGHTS || 'S') WHERE OBJ_NAME = ? AND RIGHTS <> '*'";
							pStmt = mConnection.prepareStatement(insertSql);
							pStmt.setString(1,objName);
							updateRightsCnt = pStmt.executeUpdate();
							
							BaseLogger.log("3", userInfo , null, "("+updateRightsCnt+") record updated");
							if(pStmt != null) {
								pStmt.close();
								pStmt = null;
							}
						} catch (SQLException e) {
							BaseLogger.log("3", userInfo , null, "SQLException :: while updating user_rights");
							e.printStackTrace();
							if(pStmt != null) {
								pStmt.close();
								pStmt = null;
							}
							response = "Getting exception ("+e.getMessage()+") while updating USER_RIGHTS";
							resultJsonArr.put(response);
						}
						
						// With no rows updated and no exception, nothing more is reported.
						if(updateRightsCnt > 0) {
							response = "Submit action has been updated in USER_RIGHTS";
							resultJsonArr.put(response);
						}
						
						//Checking entry in SYSTEM_EVENTS for OBJ_NAME and EVENT_CODE
						EventManagerEJB eventManager = new EventManagerEJB();
						// Looks up whether an event wf_submit_auto is already registered for
						// objName; a SYSTEM_EVENTS row is inserted only when it is absent.
						boolean isWfSubmitEventExist = eventManager.isEventExist(objName, serviceCode, userInfo);
						eventManager = null;
						if(!isWfSubmitEventExist) {
							// Binds wf_submit_auto on the object to the GenericSubmit component
							// through service prcm_default_ejb, with METHOD_RULE left NULL.
							insertSql = "INSERT INTO SYSTEM_EVENTS (OBJ_NAME,EVENT_CODE,EVENT_CONTEXT,SERVICE_CODE,METHOD_RULE,OVERWRITE_CORE,RESULT_HANDLE,COMP_TYPE,COMP_NAME,CHG_DATE,CHG_USER,CHG_TERM) " +
										" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,? ) ";
							pStmt = mConnection.prepareStatement(insertSql);
							
							pStmt.setString(1,objName);
							pStmt.setString(2,serviceCode);
							pStmt.setString(3,"1");
							pStmt.setString(4,"prcm_default_ejb");
							pStmt.setNull(5, Types.VARCHAR);
							pStmt.setString(6,"0");
							pStmt.setString(7,"2");
							pStmt.setString(8,"JB");
							pStmt.setString(9,"ibase.webitm.utility.GenericSubmit");
							pStmt.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
							pStmt.setString(11,userInfo.getLoginCode());
							pStmt.setString(12,termId);
							int insertSystemEventsCnt = pStmt.executeUpdate();
							
							BaseLogger.log("3", userInfo , null, "("+insertSystemEventsCnt+") record inserted into SYSTEM_EVENTS");
							
							if(pStmt != null) {
								pStmt.close();
								pStmt = null;
							}
							
							if(insertSystemEventsCnt > 0) {
								response = serviceCode+" event has been added in SYSTEM_EVENTS";
								resultJsonArr.put(response);
							}
						} else {
							response = serviceCode+" event has not been inserted due to already exist in SYSTEM_EVENTS";
							resultJsonArr.put(response);
						}
					} else {
						response = serviceCode+" action has not been inserted due to already exist in OBJ_ACTIONS";
						resultJsonArr.put(response);
					}
				}
				
				//Copy XSL files named in the route activity inputs to the deployed xsl folder
				JSONArray wfRouteDataArr = wfDesignJson.getJSONArray("WF_DESIGN_ROUTE");
				BaseLogger.log("3", userInfo , null, "wfRouteDataArr : ["+wfRouteDataArr+"]");
				
				for(int routeCtr = 0; routeCtr<wfRouteDataArr.length(); routeCtr++) {
					wfDesignData = wfRouteDataArr.getJSONObject(routeCtr);
					BaseLogger.log("3", userInfo , null, "wfDesignRoleData : ["+wfDesignData+"]");
					
					// Routes with no ACTIVITY_INPUT, or an empty one, are skipped. The value is a
					// JSON string parsed on its own, and invalid JSON throws and rolls back the
					// deployment.
					if(wfDesignData.has("ACTIVITY_INPUT")){
						
					String activityInput = wfDesignData.getString("ACTIVITY_INPUT");
					BaseLogger.log("3", userInfo , null, "activityInput : ["+activityInput+"]");
					
					if(activityInput!=null && activityInput.length()>0) {
						activityInputJson = new JSONObject(activityInput);
						BaseLogger.log("3", userInfo , null, "activityInputJson : ["+activityInputJson+"]");
						
						if(activityInputJson.has("xsl_file_name")) {
							String xslFileName = activityInputJson.getString("xsl_file_name");
							BaseLogger.log("3", userInfo , null, "xslFileName : ["+xslFileName+"]");
							
							// Each xsl_file_name adds a message, which is an empty string when no
							// source file was found.
							response = deployWrkFlwXSL(projectId, xslFileName, objName, userInfo);
							resultJsonArr.put(response);
						}
					}
					}
				}
			}
			
			// Commits once every step has succeeded; the finally block commits again on this path
			// before closing the connection.
			if(mConnection != null) {
				mConnection.commit();
			}
		} catch (ITMException itme) {
			isError = true;
			BaseLogger.log("0", null,null, "ITMException :: ObjDeploymentWorkflow : deploy : ["+itme.getMessage()+"]");
			itme.printStackTrace();
			throw itme;
		} catch (Exception e) {
			isError = true;
			BaseLogger.log("0", null,null, "Exception :: ObjDeploymentWorkflow : deploy : ["+e.getMessage()+"]");
			e.printStackTrace();
			throw new ITMException(e);
		}finally {
			// Closes whatever a failed step left open. Errors raised here are only printed, so
			// they never replace the exception already being thrown.
			try {
				if(mRs != null) {
					mRs.close();
					mRs = null;
				}
				if(pStmt != null) {
					pStmt.close();
					pStmt = null;
				}
				if(mConnection != null) {
					if(!isError) {
						mConnection.commit();
					} else {
						mConnection.rollback();
					}
					mConnection.close();
					mConnection = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		BaseLogger.log("3", userInfo , null, "responseJson : ["+resultJsonArr+"]");
		
		return resultJsonArr.toString();
	}

	/**
	 * Copies <xpdlFileName>.xml from the dumped project folder into ibase.ear/metadata/wrkflw. It
	 * returns an empty string when the source is missing or either path leaves its folder, and it
	 * never overwrites an existing destination. Any exception from copyFile propagates to deploy,
	 * which rolls back.
	 */
	private String deployWrkFlwXML(String projectId, String xpdlFileName,
			UserInfoBean userInfo) throws ITMException {
		String response = "";
		E12GenericUtility genericUtility = new E12GenericUtility();
		
		String dumpedFilePath = CommonConstants.JBOSSHOME+File.separator+"dump"+File.separator+"deploy"+File.separator+projectId+"";
		String xpdlFileDeployPath = CommonConstants.JBOSSHOME+File.separator+"server"+File.separator+"default"+File.separator+"deploy"+File.separator+"ibase.ear"+File.separator+"metadata"+File.separator+"wrkflw";
		String dumpedDeployBasePath = CommonConstants.JBOSSHOME+File.separator+"dump"+File.separator+"deploy";
		
		File src = new File(dumpedFilePath+File.separator+xpdlFileName+".xml");
		File dest = new File(xpdlFileDeployPath+File.separator+xpdlFileName+".xml");
		if(isWithinDir(dumpedDeployBasePath, src) && isWithinDir(dumpedFilePath, src) && isWithinDir(xpdlFileDeployPath, dest) && src.exists()) {
			if(!dest.exists()) {
				genericUtility.copyFile(src, dest);
				response = xpdlFileName+".xml"+" file copied successfully to the '"+xpdlFileDeployPath+"' path";
			} else {
				response = xpdlFileName+".xml"+" file has not been copied due to already exist at '"+xpdlFileDeployPath+"' path";
			}
		}
		BaseLogger.log("3", userInfo , null, "deployWrkFlwXML :: response : ["+response+"]");
		
		return response;
	}

	/**
	 * Tries sources in order: first the dumped <xslFileName>.xsl, then <objName>_preview.xsl from
	 * webitm/xsl/Standard, each copied as <xslFileName>.xsl into ibase.ear/xsl. For xslFileName
	 * approve and objName order, it tries dump/deploy/<projectId>/approve.xsl, then
	 * Standard/order_preview.xsl. Existing destinations are never overwritten, and an empty string
	 * comes back when nothing is copied.
	 */
	private String deployWrkFlwXSL(String projectId, String xslFileName,String objName,
			UserInfoBean userInfo) throws ITMException {
		String response = "";
		E12GenericUtility genericUtility = new E12GenericUtility();
		
		String dumpedXSLFilePath = CommonConstants.JBOSSHOME+File.separator+"dump"+File.separator+"deploy"+File.separator+projectId+"";
		String summaryXSLFilePath =CommonConstants.JBOSSHOME+File.separator+"server"+File.separator+"default"+File.separator+"deploy"+File.separator+"ibase.ear"+File.separator+"ibase.war"+File.separator+"webitm"+File.separator+"xsl"+File.separator+"Standard";
		String xslFileDeployPath = CommonConstants.JBOSSHOME+File.separator+"server"+File.separator+"default"+File.separator+"deploy"+File.separator+"ibase.ear"+File.separator+"xsl";
		String dumpedDeployBasePath = CommonConstants.JBOSSHOME+File.separator+"dump"+File.separator+"deploy";
		
		File xslFileSrc = new File(dumpedXSLFilePath+File.separator+xslFileName+".xsl");
		// The destination is checked before either source, so a name resolving outside the xsl
		// folder stops both copies.
		boolean isDestInDeployPath = isWithinDir(xslFileDeployPath, new File(xslFileDeployPath+File.separator+xslFileName+".xsl"));
		if(!isDestInDeployPath) {
			BaseLogger.log("3", userInfo , null, "xslFileDest is not within the deploy path");
		} else if(isWithinDir(dumpedDeployBasePath, xslFileSrc) && isWithinDir(dumpedXSLFilePath, xslFileSrc) && xslFileSrc.exists()) {
			BaseLogger.log("3", userInfo , null, "xslFileSrc is exist");
			File xslFileDest = new File(xslFileDeployPath+File.separator+xslFileName+".xsl");
			if(!xslFileDest.exists()) {
				BaseLogger.log("3", userInfo , null, "xslFileDest is not exist");
				genericUtility.copyFile(xslFileSrc, xslFileDest);
				response = xslFileName+".xsl"+" file copied successfully to the '"+xslFileDeployPath+"' path";
			} else {
				response = xslFileName+".xsl"+" file has not been copied due to already exist at '"+xslFileDeployPath+"' path";
			}
		} else {
			//Summary xsl file check
			BaseLogger.log("3", userInfo , null, "xslFileSrc is not exist");
			// The fallback is used both when the dumped file is missing and when its path resolves
			// outside the project folder.
			xslFileSrc = new File(summaryXSLFilePath+File.separator+objName+"_preview"+".xsl");	
			if(isWithinDir(summaryXSLFilePath, xslFileSrc) && xslFileSrc.exists()) {
				BaseLogger.log("3", userInfo , null, "summaryXSLFile is exist");
				File xslFileDest = new File(xslFileDeployPath+File.separator+xslFileName+".xsl");
				if(!xslFileDest.exists()) {
					BaseLogger.log("3", userInfo , null, "xslFileDest is not exist");
					genericUtility.copyFile(xslFileSrc, xslFileDest);
					response = xslFileName+".xsl"+" file copied successfully to the '"+xslFileDeployPath+"' path";
				} else {
					response = xslFileName+".xsl"+" file has not been copied due to already exist at '"+xslFileDeployPath+"' path";
				}
			}
		}
		BaseLogger.log("3", userInfo , null, "deployWrkFlwXSL :: response : ["+response+"]");
		
		return response;
	}

	/**
	 * Canonical paths resolve ".", ".." and symbolic links before a string prefix test. With base
	 * /a/deploy, /a/deploy/P1/x.json passes, while /a/deployX/x.json and /a/deploy itself fail. If
	 * canonicalization throws IOException, the method returns false, which every caller treats as
	 * outside.
	 */
	private static boolean isWithinDir(String baseDirPath, File file) {
		try {
			String basePath = new File(baseDirPath).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops sibling folders sharing a name prefix from matching. A
			// root base such as "/" already ends with the separator and is left as is.
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}
}
