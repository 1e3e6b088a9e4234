/*
 * Exposes POST /WorkFlowService/deployComponents, which checks the calling application's id and
 * its JWT, then deploys workflow components for a project and design as the user named in the
 * token. Every outcome is returned with HTTP 200 and a JSON body holding "status" and "results".
 * Each request also writes a timestamped line to a daily log file in the project's folder under
 * the deploy dump directory. That write happens only if the resolved path stays inside that
 * directory.
 */
package ibase.sd.project.services.wrkflw;

import ibase.bean.ExtAuthApplicationBean;
import ibase.sd.project.deploy.wrkflw.ObjDeploymentWorkflow;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.CryptographyUtil;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webService.RestAPIService;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Path("/WorkFlowService")
public class WorkFlowService extends RestAPIService {

	@POST
	@Path("/deployComponents")
	@Produces("application/json")
	public Response deployComponent(@FormParam("DESIGN_ID") String designId, @FormParam("PROJECT_ID") String projectId, @FormParam("JWT") String jwtToken, @FormParam("APP_ID") String appId, @Context HttpServletRequest request) throws ITMException, JSONException{
		String result = "";
		String status = "error";
		JSONObject resultJson = new JSONObject();
		StringBuffer	logBuff	=	new StringBuffer();
		// The formatter is local to the call, so concurrent requests don't share an instance.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try {
			logBuff.append("/deployComponents").append(" ").append(formatter.format(new Date())).append(" ");
			// Any answer other than "valid" leaves that message as the result and status as
			// "error", and no deployment runs.
			result = validateAppId(request, appId, "deployComponents");
			if("valid".equalsIgnoreCase(result)) {
				ExtAuthApplicationBean applicationBean = getCommonDBAccess().getExtAuthApplicationInfo(appId);
				result = validateJWT(jwtToken, appId, applicationBean.getSharedKey());
				if("valid".equalsIgnoreCase(result)) {
					// The token is parsed only after validateJWT has accepted it with the same
					// shared key.
					HashMap<String, String> jwtData = CryptographyUtil.parseBase64EncodedJWTToken(jwtToken, applicationBean.getSharedKey());
					UserInfoBean userInfo = createUserInfo(jwtData);
					ObjDeploymentWorkflow deploymentWorkflow = new ObjDeploymentWorkflow();
					result = deploymentWorkflow.deploy(projectId, designId, userInfo);
					status = "success";
				}
			}
			resultJson.put("status", status);
			resultJson.put("results", result);
		}
		catch(Exception e) {
			e.printStackTrace();
			BaseLogger.log("0", null, null, "Exception in ExtAuthAppService :: fileWrite : [" + e.getMessage()+"]");
			status = "exception";
			result = "Getting exception ("+e.getMessage()+") while deploy workflow components.";
			resultJson.put("status", status);
			resultJson.put("results", result);
		}
		finally {
			// The line has the form "/deployComponents <start> <end> <status> <result>".
			logBuff.append(formatter.format(new Date())).append(" ").append(status).append(" ").append(result);
			BaseLogger.log("3", null, null, "logBuff : ["+ logBuff.toString() +"]");
			String fileName =  "log_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt" ;
			String baseLoc  = (CommonConstants.JBOSSHOME + File.separator +"dump"+ File.separator +"deploy");
			String fileLoc  = (baseLoc + File.separator +projectId + File.separator  +"log");
			if(isInsideFolder(baseLoc, fileLoc)) {
				new E12GenericUtility().writeFile(fileLoc, fileName, logBuff.toString(), true);
			}
			else {
				BaseLogger.log("0", null, null, "Log location outside deploy folder, log not written for project : ["+ projectId +"]");
			}
		}
		return Response.status(200).entity(resultJson.toString()).build();
	}

	/**
	 * Canonical paths resolve ".." and links before the comparison. With projectId "../x", the log
	 * path resolves beside the deploy folder rather than in it, so this returns false. The
	 * trailing separator stops a sibling such as "deploy2" from matching "deploy". An IOException
	 * also gives false.
	 */
	private static boolean isInsideFolder(String baseLoc, String fileLoc) {
		try {
			String basePath = new File(baseLoc).getCanonicalPath() + File.separator;
			String filePath = new File(fileLoc).getCanonicalPath() + File.separator;
			return filePath.startsWith(basePath);
		}
		catch(IOException e) {
			return false;
		}
	}
}
