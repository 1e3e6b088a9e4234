// Stand-in for the host platform that loads the project's modules: runs them from the command line.
package host;

import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ValidatorEJB;

public class Host {

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		if ("validate".equals(command) && args.length >= 4) {
			// As when a user saves the form: the form's XML, its number and the user's extra parameters.
			ValidatorEJB validator = (ValidatorEJB) Class.forName(args[1]).getDeclaredConstructor().newInstance();
			String formXml = new E12GenericUtility().readFile(args[2]);
			System.out.println(validator.wfValData(formXml, "", "", args[3], "A", args.length > 4 ? args[4] : ""));
		} else {
			System.err.println("usage: validate <validator class> <xml file> <form no> [xtraParams]");
			System.exit(2);
		}
	}
}
