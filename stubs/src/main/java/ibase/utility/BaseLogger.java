// Stand-in for the host platform's logger: writes each message with its level to standard error.
package ibase.utility;

public class BaseLogger {

	public static void log(String level, UserInfoBean userInfo, Object x, String message) {
		System.err.println("[" + level + "] " + message);
	}
}
