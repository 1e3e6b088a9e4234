// Stand-in for the host platform's constants, read from system properties.
package ibase.utility;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonConstants {

	public static final String JBOSSHOME = System.getProperty("jboss.home.dir", "target/home");

	public static final JSONObject ENTERPRISE_DET_JSON = enterpriseDetails();

	// The form cache is not run by the stand-in host.
	public static final int CACHE_OPT = 0;

	private static JSONObject enterpriseDetails() {
		String det = System.getProperty("enterprise.det");
		try {
			return det == null ? null : new JSONObject(det);
		} catch (JSONException e) {
			throw new IllegalArgumentException("enterprise.det is no JSON object: " + e.getMessage(), e);
		}
	}
}
