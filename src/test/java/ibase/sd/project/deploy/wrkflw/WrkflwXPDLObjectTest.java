/*
 * Builds the XPDL of a three-line fixture design and reads the written file back with a
 * namespace-aware parser. It checks the root namespace, the participants in ROLE_CODE order, and
 * the second activity's name, performer and linked application. It also checks the two transitions
 * that chain the activities in route order.
 */
package ibase.sd.project.deploy.wrkflw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Fixtures;
import ibase.utility.UserInfoBean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WrkflwXPDLObjectTest {

	@Test
	public void buildsParticipantsActivitiesAndTransitionsOfTheDesign() throws Exception {
		Fixtures.design("XP1", "xp_order");

		String path = new WrkflwXPDLObject().buildWrkflwXPDL("XP1", new UserInfoBean("ADMIN", "S01", "T1"));
		assertTrue(path, path.endsWith("dump/XP1_xpdl.xpdl"));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Namespace awareness is needed for getNamespaceURI to report the XPDL namespace instead
		// of null.
		Document xpdl = factory.newDocumentBuilder().parse(path);
		assertEquals("http://www.wfmc.org/2008/XPDL2.1", xpdl.getDocumentElement().getNamespaceURI());

		NodeList participants = xpdl.getElementsByTagName("Participant");
		assertEquals(2, participants.getLength());
		// Roles are read ordered by ROLE_CODE, so XP1_FIN comes first although it was inserted
		// second.
		assertEquals("XP1_FIN", ((Element) participants.item(0)).getAttribute("Id"));
		assertEquals("XP1_MGR", ((Element) participants.item(1)).getAttribute("Id"));

		NodeList activities = xpdl.getElementsByTagName("Activity");
		assertEquals(3, activities.getLength());
		Element second = (Element) activities.item(1);
		assertEquals("APPROVE", second.getAttribute("Name"));
		assertEquals("XP1_FIN", second.getElementsByTagName("Performer").item(0).getTextContent());
		String appId = ((Element) second.getElementsByTagName("TaskApplication").item(0)).getAttribute("Id");
		Element application = (Element) xpdl.getElementsByTagName("Application").item(1);
		assertEquals(appId, application.getAttribute("Id"));
		assertEquals("wf.OrderAPPROVE", application.getElementsByTagName("Class").item(0).getTextContent());
		assertEquals("run2", application.getElementsByTagName("Method").item(0).getTextContent());

		NodeList transitions = xpdl.getElementsByTagName("Transition");
		assertEquals(2, transitions.getLength());
		String[] ids = { ((Element) activities.item(0)).getAttribute("Id"), second.getAttribute("Id"), ((Element) activities.item(2)).getAttribute("Id") };
		// Three activities give two transitions, 1 to 2 and 2 to 3.
		for (int i = 0; i < 2; i++) {
			assertEquals(ids[i], ((Element) transitions.item(i)).getAttribute("From"));
			assertEquals(ids[i + 1], ((Element) transitions.item(i)).getAttribute("To"));
		}
	}
}
