// Stand-in for the host platform's bean of the signed-in user.
package ibase.utility;

public class UserInfoBean {

	private String loginCode;
	private String siteCode;
	private String termId;
	private String transDB = "Driver";

	public UserInfoBean(String loginCode, String siteCode, String termId) {
		this.loginCode = loginCode;
		this.siteCode = siteCode;
		this.termId = termId;
	}

	public String getLoginCode() {
		return loginCode;
	}

	public String getSiteCode() {
		return siteCode;
	}

	public String getTermId() {
		return termId;
	}

	public String getTransDB() {
		return transDB;
	}

	public String toString() {
		return "UserInfoBean[" + loginCode + ", " + siteCode + ", " + termId + "]";
	}
}
