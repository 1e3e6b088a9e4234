/*
 * Posts to the deployComponents REST service as a source server would, after dumping a design to
 * the project's deploy folder and deleting its WF_DESIGN row, so the service can only install from
 * the dump. One test posts twice and checks that one copy remains of each role, role user, submit
 * action and event, that user rights are merged, and that the XPDL, the XSL and a single log file
 * are written. Another checks that with no rights rows only the submit action is reported. The
 * last checks that a bad signature or an unknown app id changes nothing.
 */
package ibase.sd.project.services.wrkflw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Fixtures;
import host.Host;
import ibase.sd.project.deploy.wrkflw.WFDesign;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorkFlowServiceTest {

	private static final String DEPLOY = CommonConstants.JBOSSHOME + "/server/default/deploy/ibase.ear";
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		Fixtures.cleanHome();
		server = Host.serve(0);
		// MERGE keeps one WS_ENT row with key ws-key across test classes that share the database.
		Fixtures.exec("MERGE INTO EXT_AUTH_APPLICATION KEY (APP_ID) VALUES ('WS_ENT', 'ws-key')");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** As the source server posts it. */
	private static JSONObject post(String designId, String projectId, String jwt, String appId) throws Exception {
		// The body is form-encoded with DESIGN_ID, PROJECT_ID, JWT and APP_ID.
		return E12GenericUtility.callJsonResponseService("http://localhost:" + server.getURI().getPort() + "/ibase/rest/WorkFlowService/deployComponents",
				"DESIGN_ID=" + designId + "&PROJECT_ID=" + projectId + "&JWT=" + jwt + "&APP_ID=" + appId, null);
	}

	/** The design as the source dumps it, then gone from the tables so that only the dump can give it. */
	private static void dump(String designId, String objName, String projectId) throws Exception {
		Fixtures.design(designId, objName);
		String folder = CommonConstants.JBOSSHOME + "/dump/deploy/" + projectId;
		E12GenericUtility utility = new E12GenericUtility();
		// The JSON that WFDesign produces is written as the dump the service reads back.
		utility.writeFile(folder, designId + ".json", new WFDesign().getWFDesign(designId, new UserInfoBean("ADMIN", "S01", "T1")).toString(), false);
		utility.writeFile(folder, designId + "_xpdl.xml", "<Package/>", false);
		utility.writeFile(folder, designId + "_form.xsl", "<xsl/>", false);
		// Only the WF_DESIGN row is deleted, while the role and route rows stay.
		Fixtures.exec("DELETE FROM WF_DESIGN WHERE WF_DESIGN_ID = ?", designId);
		Fixtures.exec("INSERT INTO TRANSETUP (TRAN_WINDOW) VALUES (?)", "w_" + objName);
	}

	private static String count(String table, String where, Object... params) throws Exception {
		return Fixtures.value("SELECT COUNT(*) FROM " + table + " WHERE " + where, params);
	}

	@Test
	public void installsTheDumpedDesignOnce() throws Exception {
		dump("WS1", "ws_order", "WSP");
		Fixtures.exec("INSERT INTO USER_RIGHTS VALUES ('ws_order', 'U1', 'AE'), ('ws_order', 'U2', '*')");

		// Posting twice checks that a repeated install adds nothing, since each count must be the
		// same after the second post.
		for (int post = 1; post <= 2; post++) {
			JSONObject answer = post("WS1", "WSP", Fixtures.token("WS_ENT", "ws-key"), "WS_ENT");
			assertEquals(answer.toString(), "success", answer.getString("status"));
			// The change user and terminal come from the token's claims, and WF_ROLE keeps the
			// full TERMINAL-000123.
			assertEquals("2", count("WF_ROLE", "ROLE_CODE LIKE 'WS1_%' AND CHG_USER = 'ADMIN' AND CHG_TERM = 'TERMINAL-000123'"));
			assertEquals("1", count("WF_ROLE_USERS", "ROLE_CODE = 'WS1_MGR' AND USERID = 'U1'"));
			// OBJ_ACTIONS holds TERMINAL-0, the token's termId cut to its first 10 characters.
			assertEquals("1", count("OBJ_ACTIONS", "OBJ_NAME = 'ws_order' AND TITLE = 'Submit' AND CHG_USER = 'ADMIN' AND CHG_TERM = 'TERMINAL-0'"));
			assertEquals("1", count("SYSTEM_EVENTS", "OBJ_NAME = 'ws_order' AND EVENT_CODE = 'wf_submit_auto' AND CHG_USER = 'ADMIN'"));
			// U1's AE becomes AES, while U2's * stays as it was.
			assertEquals("AES", Fixtures.value("SELECT RIGHTS FROM USER_RIGHTS WHERE USER_ID = 'U1'"));
			assertEquals("*", Fixtures.value("SELECT RIGHTS FROM USER_RIGHTS WHERE USER_ID = 'U2'"));
		}
		assertEquals("4 WS1_xpdl", Fixtures.value("SELECT WORKFLOW_OPT || ' ' || WRKFLW_INIT FROM TRANSETUP WHERE TRAN_WINDOW = 'w_ws_order'"));
		assertTrue(new File(DEPLOY + "/metadata/wrkflw/WS1_xpdl.xml").exists());
		assertTrue(new File(DEPLOY + "/xsl/WS1_form.xsl").exists());
		// Two posts leave one file in the project's log folder.
		assertEquals(1, new File(CommonConstants.JBOSSHOME + "/dump/deploy/WSP/log").list().length);
	}

	@Test
	public void reportsTheSubmitActionOnceWhenNoRightsChange() throws Exception {
		dump("WS2", "ws_norights", "WSP2");

		String results = post("WS2", "WSP2", Fixtures.token("WS_ENT", "ws-key"), "WS_ENT").getString("results");
		// Splitting on the phrase gives one more part than it has occurrences, so the result 1
		// means the action is reported once.
		assertEquals(results, 1, results.split("inserted successfully in OBJ_ACTIONS").length - 1);
		assertTrue(results, !results.contains("USER_RIGHTS"));
	}

	@Test
	public void refusesAnUnknownAppOrAForeignTokenAndChangesNothing() throws Exception {
		dump("WS3", "ws_refused", "WSP3");

		// A token signed with other-key fails the check against WS_ENT's key ws-key.
		JSONObject answer = post("WS3", "WSP3", Fixtures.token("WS_ENT", "other-key"), "WS_ENT");
		assertEquals("error", answer.getString("status"));
		assertTrue(answer.getString("results"), answer.getString("results").contains("Signature"));
		// A valid token posted under an unknown app id is refused as well.
		assertEquals("error", post("WS3", "WSP3", Fixtures.token("WS_ENT", "ws-key"), "NO_APP").getString("status"));
		assertEquals("0", count("WF_ROLE", "ROLE_CODE LIKE 'WS3_%'"));
		assertEquals("0", count("OBJ_ACTIONS", "OBJ_NAME = 'ws_refused'"));
		assertEquals(null, Fixtures.value("SELECT WORKFLOW_OPT FROM TRANSETUP WHERE TRAN_WINDOW = 'w_ws_refused'"));
	}
}
