/*
 * Turns a workflow design into an XPDL 2.1 document and writes it to disk. buildWrkflwXPDL loads
 * the design through WFDesign, builds the Package with its header and one Participant per role,
 * then walks the route rows in the order given. For each row it looks up the activity's class and
 * method in WF_ACTIVITY with one reused prepared statement, adds an Application and an Activity
 * that share the id ACT_<LINE_NO>, and links the row to the one before it by a Transition.
 * addElement creates every element in the XPDL namespace and appends it to its parent, and the
 * finished DOM is written indented and its path returned.
 */
package ibase.sd.project.deploy.wrkflw;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the XPDL 2.1 file of a workflow design, "<XPDL_FILE>.xpdl" under the dump folder: a
 * Participant per design role and one WorkflowProcess with an Activity per route line, performed
 * by the line's role and implemented by its WF_ACTIVITY class and method, each line leading to the
 * next.
 */
public class WrkflwXPDLObject {

	/**
	 * Every element is created in this namespace, while the attributes set by addElement carry
	 * none.
	 */
	private static final String XPDL_NS = "http://www.wfmc.org/2008/XPDL2.1";

	public String buildWrkflwXPDL(String designId, UserInfoBean userInfo) throws ITMException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			// WFDesign opens and closes its own connection, separate from the one opened further
			// down for WF_ACTIVITY.
			JSONObject wfDesignJson = new WFDesign().getWFDesign(designId, userInfo);
			// An unknown design id gives an empty WF_DESIGN array, so getJSONObject(0) throws
			// JSONException and the call ends in ITMException.
			JSONObject wfDesignData = wfDesignJson.getJSONArray("WF_DESIGN").getJSONObject(0);
			
			Document xpdl = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element xpdlPackage = addElement(xpdl, "Package", "Id", designId, "Name", wfDesignData.getString("DESCR"));
			addElement(addElement(xpdlPackage, "PackageHeader"), "XPDLVersion").setTextContent("2.1");
			
			Element participants = addElement(xpdlPackage, "Participants");
			JSONArray wfRoleDataArr = wfDesignJson.getJSONArray("WF_DESIGN_ROLE");
			for (int roleCtr = 0; roleCtr < wfRoleDataArr.length(); roleCtr++) {
				JSONObject wfRoleData = wfRoleDataArr.getJSONObject(roleCtr);
				Element participant = addElement(participants, "Participant", "Id", wfRoleData.getString("ROLE_CODE"), "Name", wfRoleData.getString("DESCR"));
				addElement(participant, "ParticipantType", "Type", "ROLE");
			}
			
			Element process = addElement(addElement(xpdlPackage, "WorkflowProcesses"), "WorkflowProcess", "Id", designId, "Name", wfDesignData.getString("DESCR"));
			Element applications = addElement(process, "Applications");
			Element activities = addElement(process, "Activities");
			Element transitions = addElement(process, "Transitions");
			
			ConnDriver connDriver = new ConnDriver();
			conn = connDriver.getConnectDB(userInfo.getTransDB());
			connDriver = null;
			// The statement is prepared once and rebound for each route line, and each result set
			// is closed before the next execution.
			pstmt = conn.prepareStatement("SELECT CLASS_NAME, METHOD_NAME FROM WF_ACTIVITY WHERE ACTIVITY_CODE = ?");
			
			JSONArray wfRouteDataArr = wfDesignJson.getJSONArray("WF_DESIGN_ROUTE");
			String previousId = null;
			for (int routeCtr = 0; routeCtr < wfRouteDataArr.length(); routeCtr++) {
				JSONObject wfRouteData = wfRouteDataArr.getJSONObject(routeCtr);
				String activityCode = wfRouteData.getString("ACTIVITY_CODE");
				// With LINE_NO 2 the id is ACT_2, and the Application, the Activity and its
				// TaskApplication reference all use it, which is how an activity finds its class
				// and method.
				String activityId = "ACT_" + wfRouteData.getString("LINE_NO");
				
				String className = "", methodName = "";
				pstmt.setString(1, activityCode);
				ResultSet rs = pstmt.executeQuery();
				// An activity code missing from WF_ACTIVITY leaves the class and method as empty
				// strings rather than failing.
				if (rs.next()) {
					className = E12GenericUtility.checkNull(rs.getString("CLASS_NAME"));
					methodName = E12GenericUtility.checkNull(rs.getString("METHOD_NAME"));
				}
				rs.close();
				
				Element pojo = addElement(addElement(addElement(applications, "Application", "Id", activityId), "Type"), "Pojo");
				addElement(pojo, "Class").setTextContent(className);
				addElement(pojo, "Method").setTextContent(methodName);
				
				Element activity = addElement(activities, "Activity", "Id", activityId, "Name", activityCode);
				addElement(addElement(addElement(activity, "Implementation"), "Task"), "TaskApplication", "Id", activityId);
				addElement(addElement(activity, "Performers"), "Performer").setTextContent(wfRouteData.getString("ROLE_CODE"));
				
				// The first route line has no predecessor, so n lines give n-1 transitions. The id
				// uses the loop index, so the transition into the third line (index 2) is TRN_2.
				if (previousId != null) {
					addElement(transitions, "Transition", "Id", "TRN_" + routeCtr, "From", previousId, "To", activityId);
				}
				previousId = activityId;
			}
			
			// The file goes under JBOSSHOME/dump and is named by the design's XPDL_FILE column, so
			// XP1_xpdl gives dump/XP1_xpdl.xpdl. mkdirs creates the folder when it is missing.
			File xpdlFile = new File(CommonConstants.JBOSSHOME + File.separator + "dump", wfDesignData.getString("XPDL_FILE") + ".xpdl");
			xpdlFile.getParentFile().mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(xpdl), new StreamResult(xpdlFile));
			BaseLogger.log("3", userInfo, null, "buildWrkflwXPDL :: xpdl file : [" + xpdlFile.getPath() + "]");
			return xpdlFile.getPath();
		} catch (ITMException e) {
			// An ITMException from WFDesign has already been logged there, so it passes on
			// unwrapped.
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "Exception :: buildWrkflwXPDL : [" + e.getMessage() + "]");
			throw new ITMException(e);
		} finally {
			// A SQLException while closing is printed, not thrown.
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * parent is either the Document itself, for the root, or an element whose owner document
	 * creates the child. attributes must alternate name and value: with an odd count the last read
	 * of attributes[attrCtr + 1] is out of bounds.
	 */
	private static Element addElement(Node parent, String name, String... attributes) {
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element element = document.createElementNS(XPDL_NS, name);
		for (int attrCtr = 0; attrCtr < attributes.length; attrCtr += 2) {
			element.setAttribute(attributes[attrCtr], attributes[attrCtr + 1]);
		}
		parent.appendChild(element);
		return element;
	}
}
