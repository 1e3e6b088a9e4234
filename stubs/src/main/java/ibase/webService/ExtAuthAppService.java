// Stand-in for the host platform's ExtAuthAppService: exchanges an app's long-lived token for a
// short-lived one, and writes the files that a source server sends into the dump folder.
package ibase.webService;

import ibase.utility.CommonConstants;
import ibase.utility.CryptographyUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONException;
import org.json.JSONObject;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

@Path("/ExtAuthAppService")
public class ExtAuthAppService extends RestAPIService {

	private static final long SHORT_LIVED_MILLIS = 30 * 60 * 1000L;

	/** A short-lived token with the same user claims as the app's valid long-lived one. */
	@POST
	@Path("/tokenExchange")
	@Produces("application/json")
	public Response tokenExchange(@FormParam("JWT") String jwt, @FormParam("APP_ID") String appId, @Context HttpServletRequest request) throws Exception {
		String result = validate(request, jwt, appId, "tokenExchange");
		if (!"valid".equalsIgnoreCase(result)) {
			return answer("error", result);
		}
		String sharedKey = getCommonDBAccess().getExtAuthApplicationInfo(appId).getSharedKey();
		JWTCreator.Builder token = JWT.create().withExpiresAt(new Date(System.currentTimeMillis() + SHORT_LIVED_MILLIS));
		CryptographyUtil.parseBase64EncodedJWTToken(jwt, sharedKey).forEach(token::withClaim);
		return answer("success", token.sign(Algorithm.HMAC256(sharedKey)));
	}

	@POST
	@Path("/fileWrite")
	@Produces("application/json")
	public Response fileWrite(@FormParam("fileData") String fileData, @FormParam("fileDetails") String fileDetails, @FormParam("JWT") String jwt,
			@FormParam("APP_ID") String appId, @Context HttpServletRequest request) throws Exception {
		return writeFile(request, new ByteArrayInputStream(fileData.getBytes(StandardCharsets.UTF_8)), fileDetails, jwt, appId, "fileWrite");
	}

	@POST
	@Path("/writeFileObject")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces("application/json")
	public Response writeFileObject(@FormDataParam("file") InputStream file, @FormDataParam("fileDetails") String fileDetails, @FormDataParam("JWT") String jwt,
			@FormDataParam("APP_ID") String appId, @Context HttpServletRequest request) throws Exception {
		return writeFile(request, file, fileDetails, jwt, appId, "writeFileObject");
	}

	/** Writes content to JBOSSHOME/dump/<file_loc>/<file_name>.<file_type> of fileDetails. */
	private Response writeFile(HttpServletRequest request, InputStream content, String fileDetails, String jwt, String appId, String method) throws Exception {
		String result = validate(request, jwt, appId, method);
		if (!"valid".equalsIgnoreCase(result)) {
			return answer("error", result);
		}
		JSONObject details = new JSONObject(fileDetails);
		File file = new File(CommonConstants.JBOSSHOME + File.separator + "dump" + File.separator + details.getString("file_loc"),
				details.getString("file_name") + "." + details.getString("file_type"));
		file.getParentFile().mkdirs();
		Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		JSONObject written = new JSONObject();
		written.put("file_loc", details.getString("file_loc"));
		written.put("file_name", details.getString("file_name"));
		return answer("success", written.toString());
	}

	private String validate(HttpServletRequest request, String jwt, String appId, String method) throws SQLException {
		String result = validateAppId(request, appId, method);
		return "valid".equalsIgnoreCase(result) ? validateJWT(jwt, appId, getCommonDBAccess().getExtAuthApplicationInfo(appId).getSharedKey()) : result;
	}

	private static Response answer(String status, String results) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("status", status);
		answer.put("results", results);
		return Response.status(200).entity(answer.toString()).build();
	}
}
