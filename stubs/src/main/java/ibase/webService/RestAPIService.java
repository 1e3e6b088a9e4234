// Stand-in for the host platform's base of REST services: checks the calling app and its token.
package ibase.webService;

import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;

import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

public class RestAPIService {

	public String validateAppId(HttpServletRequest request, String appId, String method) throws SQLException {
		return getCommonDBAccess().getExtAuthApplicationInfo(appId) != null ? "valid" : "Unknown APP_ID [" + appId + "] for " + method;
	}

	public DBAccessEJB getCommonDBAccess() {
		return new DBAccessEJB();
	}

	/** "valid" for an unexpired token issued for appId and signed with its key, else the reason. */
	public String validateJWT(String jwt, String appId, String sharedKey) {
		try {
			JWT.require(Algorithm.HMAC256(sharedKey)).withIssuer(appId).build().verify(jwt);
			return "valid";
		} catch (JWTVerificationException e) {
			return "Invalid JWT: " + e.getMessage();
		}
	}

	public UserInfoBean createUserInfo(HashMap<String, String> claims) {
		return new UserInfoBean(claims.get("loginCode"), claims.get("loginSiteCode"), claims.get("termId"));
	}
}
