/*
 * Calls WFActivity.wfValData directly with form XML, as the platform does on save, and checks the
 * returned error XML. The cases are a blank or already used activity code, the order in which
 * later fields are checked, and an edit that keeps its own code. A last test checks that neither a
 * normal call nor a failing one leaves a database session open.
 */
package ibase.sd.project.design.masters.wrkflw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Fixtures;

import org.junit.Test;

public class WFActivityTest {

	/**
	 * Every field after the code is filled, so a result depends only on the activity code placed
	 * before it.
	 */
	private static final String COMPLETE_REST = "<descr>Check order</descr><activity_type>M</activity_type><invoke_sync>Y</invoke_sync>"
			+ "<class_name>wf.Check</class_name><excp_sort_class>wf.Sort</excp_sort_class><method_name>run</method_name>";

	/** As the platform calls it when a user saves form 1 of the activity master. */
	private static String validate(String fields) throws Exception {
		return validate(fields, "1", "A");
	}

	private static String validate(String fields, String formNo, String editFlag) throws Exception {
		// The fields are wrapped in Root/Detail1, and the last argument carries the user as
		// xtraParams.
		return new WFActivity().wfValData("<Root><Detail1>" + fields + "</Detail1></Root>", "", "", formNo, editFlag, "loginCode=ADMIN~~termId=T1");
	}

	@Test
	public void blankCodeThenExistingCodeThenCompleteForm() throws Exception {
		// MERGE keeps a single VT_USED row across runs on the shared database.
		Fixtures.exec("MERGE INTO WF_ACTIVITY (ACTIVITY_CODE, DESCR) KEY (ACTIVITY_CODE) VALUES ('VT_USED', 'Used')");

		String blank = validate("<activity_code> </activity_code>" + COMPLETE_REST);
		assertTrue(blank, blank.contains("<error id=\"VTWFNULL01\" type=\"E\"><message>Activity code cannot be blank</message>"));
		assertTrue(validate("<activity_code>VT_USED</activity_code>" + COMPLETE_REST).contains("id=\"VTWFNULL02\""));
		// An empty string means the form passed with no error.
		assertEquals("", validate("<activity_code>VT_NEW</activity_code>" + COMPLETE_REST));
	}

	@Test
	public void laterFieldsAreCheckedInFormOrder() throws Exception {
		assertTrue(validate("<activity_code>VT_NEW</activity_code><descr></descr><method_name></method_name>").contains("id=\"WRDESRVNUL\""));
		// Here method_name comes before a blank code in the XML, and the expected error changes
		// from VTWFNULL01 to VTWFNULL06.
		assertTrue(validate("<method_name></method_name><activity_code></activity_code>").contains("id=\"VTWFNULL06\""));
	}

	@Test
	public void anEditKeepsItsOwnCode() throws Exception {
		Fixtures.exec("MERGE INTO WF_ACTIVITY (ACTIVITY_CODE, DESCR) KEY (ACTIVITY_CODE) VALUES ('VT_EDIT', 'Edited')");

		// Edit mode E accepts a code already in WF_ACTIVITY, which add mode rejects with
		// VTWFNULL02.
		assertEquals("", validate("<activity_code>VT_EDIT</activity_code>" + COMPLETE_REST, "1", "E"));
	}

	@Test
	public void aFailureIsAnErrorAndEveryCallClosesItsConnection() throws Exception {
		// Counting H2 sessions before and after the calls shows whether any call leaves a
		// connection open.
		String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
		String before = Fixtures.value(sessions);
		validate("<activity_code>VT_NEW</activity_code>" + COMPLETE_REST);
		validate("<activity_code></activity_code>");
		assertEquals(before, Fixtures.value(sessions));

		// Form 2 with only a Detail1 section makes the call fail with an Errors block, and the
		// session count must still be unchanged.
		String missingSection = validate("<activity_code>VT_NEW</activity_code>", "2", "A");
		assertTrue(missingSection, missingSection.contains("<Errors>"));
		assertEquals(before, Fixtures.value(sessions));
	}
}
