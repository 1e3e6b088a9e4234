// Stand-in for the host platform's cryptography utility: HS256 JWTs through java-jwt.
package ibase.utility;

import java.util.HashMap;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

public class CryptographyUtil {

	/** The text claims of a token verified with the shared key; throws when it does not verify. */
	public static HashMap<String, String> parseBase64EncodedJWTToken(String jwt, String sharedKey) {
		HashMap<String, String> claims = new HashMap<String, String>();
		JWT.require(Algorithm.HMAC256(sharedKey)).build().verify(jwt).getClaims().forEach((name, claim) -> {
			if (claim.asString() != null) {
				claims.put(name, claim.asString());
			}
		});
		return claims;
	}
}
