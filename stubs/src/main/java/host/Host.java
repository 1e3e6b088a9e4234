// Stand-in for the host platform that loads the project's modules: serves its REST services and
// runs its action handlers and validators from the command line.
package host;

import ibase.sd.project.services.wrkflw.WorkFlowService;
import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webService.ExtAuthAppService;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ValidatorEJB;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class Host {

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		if ("serve".equals(command)) {
			Server server = serve(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
			System.out.println("Serving " + server.getURI() + "ibase/rest");
			server.join();
		} else if ("action".equals(command) && args.length >= 3) {
			System.out.println(action(args[1], args[2], args.length > 3 ? args[3] : ""));
		} else if ("validate".equals(command) && args.length >= 4) {
			// As when a user saves the form: the form's XML, its number and the user's extra parameters.
			ValidatorEJB validator = (ValidatorEJB) Class.forName(args[1]).getDeclaredConstructor().newInstance();
			String formXml = new E12GenericUtility().readFile(args[2]);
			System.out.println(validator.wfValData(formXml, "", "", args[3], "A", args.length > 4 ? args[4] : ""));
		} else {
			System.err.println("usage: serve [port] | action <handler class> <projectId> [xtraParams] | validate <validator class> <xml file> <form no> [xtraParams]");
			System.exit(2);
		}
	}

	/** As when a user presses an action button: the user of xtraParams runs the handler on tranId. */
	public static String action(String handlerClass, String tranId, String xtraParams) throws Exception {
		E12GenericUtility utility = new E12GenericUtility();
		ActionHandlerEJB handler = (ActionHandlerEJB) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
		handler.setUserInfo(new UserInfoBean(utility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"),
				utility.getValueFromXTRA_PARAMS(xtraParams, "loginSiteCode"), utility.getValueFromXTRA_PARAMS(xtraParams, "termId")));
		return handler.action(tranId, xtraParams, "");
	}

	/** Starts the REST services at /ibase/rest on port (0 takes a free one). */
	public static Server serve(int port) throws Exception {
		ResourceConfig services = new ResourceConfig(WorkFlowService.class, ExtAuthAppService.class, MultiPartFeature.class);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServletContainer(services)), "/ibase/rest/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		// The first connection creates the tables, so that SQL can be loaded while the server runs.
		new ConnDriver().getConnectDB("Driver").close();
		return server;
	}
}
