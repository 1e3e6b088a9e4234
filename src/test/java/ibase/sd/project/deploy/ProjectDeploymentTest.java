/*
 * Runs the project deployment action handlers end to end against REST servers started on free
 * ports. The tests cover a test deployment to the project's test enterprise, a live deployment to
 * each enterprise linked to a confirmed project, and failures from a missing URL or a token signed
 * with the wrong key. enterprise and project insert the rows a deployment reads, and project also
 * adds the design through Fixtures.design and a TRANSETUP row for the object's window. Each test
 * checks the handler's returned error XML, then the rows and, for the test deployment, the files
 * left behind.
 */
package ibase.sd.project.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Fixtures;
import host.Host;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProjectDeploymentTest {

	/**
	 * The user is given as key=value pairs joined by ~~, and Host.action builds its UserInfoBean
	 * from loginCode, loginSiteCode and termId.
	 */
	private static final String USER = "loginCode=ADMIN~~loginSiteCode=S01~~termId=T1";
	private static Server server, secondServer;

	@BeforeClass
	public static void startServers() throws Exception {
		// Clears JBOSSHOME so that files left by earlier runs cannot satisfy the file assertions.
		Fixtures.cleanHome();
		server = Host.serve(0);
		// A second server gives the live test two enterprises with distinct URLs.
		secondServer = Host.serve(0);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		server.stop();
		secondServer.stop();
	}

	/** An enterprise whose app has key, with its long-lived token signed with tokenKey. */
	private static void enterprise(String enterprise, String key, String tokenKey, Server testServer, Server liveServer) throws Exception {
		// When key differs from tokenKey, the stored token fails the app's signature check, which
		// the refused-token test relies on for PD_BAD.
		Fixtures.exec("INSERT INTO EXT_AUTH_APPLICATION VALUES (?, ?)", enterprise, key);
		Fixtures.exec("INSERT INTO USER_ACC_CHANNEL VALUES (?, ?)", enterprise, Fixtures.token(enterprise, tokenKey));
		// A null server leaves that URL column null, and otherwise the port is read from the
		// started server.
		Fixtures.exec("INSERT INTO ENTERPRISE (ENTERPRISE, SERVER_URL_TEST, SERVER_URL_PROD) VALUES (?, ?, ?)", enterprise,
				testServer == null ? null : "http://localhost:" + testServer.getURI().getPort(), liveServer == null ? null : "http://localhost:" + liveServer.getURI().getPort());
	}

	/** A project with the design as its W component, beside a component of another type. */
	private static void project(String projectId, String confirmed, String testEnterprise, String designId, String objName) throws Exception {
		Fixtures.exec("INSERT INTO SD_PROJECTS (PROJECT_ID, CONFIRMED, ENTERPRISE_TEST) VALUES (?, ?, ?)", projectId, confirmed, testEnterprise);
		// Component 1 is of type R, so only the W component, the design, is expected in
		// SD_LOG_COMP.
		Fixtures.exec("INSERT INTO SD_PROJECT_COMP VALUES (?, 1, 'R', 'report', '1'), (?, 2, 'W', ?, '1')", projectId, projectId, designId);
		Fixtures.design(designId, objName);
		Fixtures.exec("INSERT INTO TRANSETUP (TRAN_WINDOW) VALUES (?)", "w_" + objName);
	}

	@Test
	public void deploysToTheTestEnterprise() throws Exception {
		enterprise("PD_TEST", "test-key", "test-key", server, null);
		project("PDP1", "N", "PD_TEST", "PD1", "pd_order");
		// Characters such as &, % and + check that the description reaches the dumped PD1.json
		// unchanged.
		Fixtures.exec("UPDATE WF_DESIGN SET DESCR = 'Orders & returns: 100% = +5' WHERE WF_DESIGN_ID = 'PD1'");

		String result = Host.action("ibase.sd.project.deploy.ProjectTestDeployment", "PDP1", USER);

		assertTrue(result, result.contains("<error id=\"PRJTESTSUC\""));
		// DEPLOY_STATUS 1 with an end time marks a finished deployment, and its TRAN_ID links the
		// log to its component rows.
		String tranId = Fixtures.value("SELECT TRAN_ID FROM SD_LOG WHERE SD_PROJ_ID = 'PDP1' AND DEPLOY_STATUS = '1' AND END_DEPLOY_TIME IS NOT NULL");
		assertTrue(Fixtures.value("SELECT DEPLOY_RESPONSE FROM SD_LOG WHERE TRAN_ID = ?", tranId).contains("wf_submit_auto event has been added"));
		assertEquals("1 PD1 pd_order", Fixtures.value("SELECT COUNT(*) || ' ' || MAX(COMP_NAME) || ' ' || MAX(OBJ_NAME) FROM SD_LOG_COMP WHERE TRAN_ID = ?", tranId));
		// WORKFLOW_OPT 4 and WRKFLW_INIT naming the XPDL file show that the object's window was
		// switched to the workflow.
		assertEquals("4 PD1_xpdl", Fixtures.value("SELECT WORKFLOW_OPT || ' ' || WRKFLW_INIT FROM TRANSETUP WHERE TRAN_WINDOW = 'w_pd_order'"));
		assertTrue(new E12GenericUtility().readFile(CommonConstants.JBOSSHOME + "/dump/deploy/PDP1/PD1.json").contains("\"Orders & returns: 100% = +5\""));
		assertTrue(new File(CommonConstants.JBOSSHOME + "/server/default/deploy/ibase.ear/metadata/wrkflw/PD1_xpdl.xml").exists());
	}

	@Test
	public void deploysLiveOnlyAConfirmedProjectToEachOfItsEnterprises() throws Exception {
		enterprise("PD_LIVE1", "live1-key", "live1-key", null, server);
		enterprise("PD_LIVE2", "live2-key", "live2-key", null, secondServer);
		project("PDP2", "N", null, "PD2", "pd_draft");
		project("PDP3", "Y", null, "PD3", "pd_live");
		Fixtures.exec("INSERT INTO SDK_PROJECT_ENT VALUES ('PDP2', 'PD_LIVE1'), ('PDP3', 'PD_LIVE1'), ('PDP3', 'PD_LIVE2')");

		// PDP2 is not confirmed (N), so the live deployment answers PRJLIVEFL and writes no SD_LOG
		// row.
		assertTrue(Host.action("ibase.sd.project.deploy.ProjectLiveDeployment", "PDP2", USER).contains("<error id=\"PRJLIVEFL\""));
		assertEquals("0", Fixtures.value("SELECT COUNT(*) FROM SD_LOG WHERE SD_PROJ_ID = 'PDP2'"));

		String result = Host.action("ibase.sd.project.deploy.ProjectLiveDeployment", "PDP3", USER);
		assertTrue(result, result.contains("<error id=\"PRJLIVESUC\""));
		// Both enterprises linked to PDP3 in SDK_PROJECT_ENT must log the submit event, and
		// LISTAGG ordered by name gives PD_LIVE1 PD_LIVE2.
		assertEquals("PD_LIVE1 PD_LIVE2", Fixtures.value("SELECT LISTAGG(ENTERPRISE, ' ') WITHIN GROUP (ORDER BY ENTERPRISE) FROM SD_LOG "
				+ "WHERE SD_PROJ_ID = 'PDP3' AND DEPLOY_RESPONSE LIKE '%wf_submit_auto%'"));
	}

	@Test
	public void endsInAnErrorWithNoUrlOrARefusedToken() throws Exception {
		// PD_NOURL has only a live URL, so a test deployment has no target and reports INVENTURL.
		enterprise("PD_NOURL", "nourl-key", "nourl-key", null, server);
		project("PDP4", "N", "PD_NOURL", "PD4", "pd_nourl");
		enterprise("PD_BAD", "bad-key", "wrong-key", server, null);
		project("PDP5", "N", "PD_BAD", "PD5", "pd_bad");

		assertTrue(Host.action("ibase.sd.project.deploy.ProjectTestDeployment", "PDP4", USER).contains("<error id=\"INVENTURL\""));
		String result = Host.action("ibase.sd.project.deploy.ProjectTestDeployment", "PDP5", USER);
		assertTrue(result, result.contains("<Errors>") && result.contains("Invalid JWT"));
		// Neither failure may leave component log rows or change the target window.
		assertEquals("0", Fixtures.value("SELECT COUNT(*) FROM SD_LOG_COMP WHERE COMP_NAME IN ('PD4', 'PD5')"));
		assertEquals(null, Fixtures.value("SELECT WORKFLOW_OPT FROM TRANSETUP WHERE TRAN_WINDOW = 'w_pd_bad'"));
	}
}
