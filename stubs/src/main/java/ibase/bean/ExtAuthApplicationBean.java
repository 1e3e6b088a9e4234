// Stand-in for the host platform's bean of a registered external application.
package ibase.bean;

public class ExtAuthApplicationBean {

	private final String sharedKey;

	public ExtAuthApplicationBean(String sharedKey) {
		this.sharedKey = sharedKey;
	}

	public String getSharedKey() {
		return sharedKey;
	}
}
