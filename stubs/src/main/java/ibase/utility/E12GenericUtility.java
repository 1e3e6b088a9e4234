// Stand-in for the host platform's general utility: XML, messages, files and REST calls.
package ibase.utility;

import ibase.system.config.ConnDriver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.xml.parsers.DocumentBuilderFactory;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class E12GenericUtility {

	public static String checkNull(String value) {
		return value == null ? "" : value.trim();
	}

	public Document parseString(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Text of the first element named column in the document, or null when there is none. */
	public String getColumnValue(String column, Document dom) {
		NodeList nodes = dom.getElementsByTagName(column);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/** Value of name in extra parameters written as name=value pairs joined by "~~", or "". */
	public String getValueFromXTRA_PARAMS(String xtraParams, String name) {
		if (xtraParams != null) {
			for (String pair : xtraParams.split("~~")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return "";
	}

	public String getErrorString(String fieldName, String errCode, String userId) throws SQLException {
		return getErrorString(fieldName, errCode, userId, "", null);
	}

	/**
	 * Error XML for errCode, with message and description from table MESSAGES; a code with no row
	 * is its own message text. A null conn opens one of the host's own.
	 */
	public String getErrorString(String fieldName, String errCode, String userId, String traceInfo, Connection conn) throws SQLException {
		String type = "E", message = errCode, descr = "";
		Connection msgConn = conn == null ? new ConnDriver().getConnectDB("Driver") : conn;
		try (PreparedStatement pstmt = msgConn.prepareStatement("SELECT MSG_TYPE, MSG_STR, MSG_DESCR FROM MESSAGES WHERE MSG_NO = ?")) {
			pstmt.setString(1, errCode);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				type = rs.getString(1);
				message = rs.getString(2);
				descr = checkNull(rs.getString(3));
			}
		} finally {
			if (conn == null) {
				msgConn.close();
			}
		}
		return errorXml(errCode, type, message, descr + checkNull(traceInfo));
	}

	public String createErrorString(Exception e) {
		return errorXml("EXCEPTION", "E", e.getClass().getName(), checkNull(e.getMessage()));
	}

	private static String errorXml(String id, String type, String message, String descr) {
		return "<Root><Errors><error id=\"" + escape(id) + "\" type=\"" + escape(type) + "\"><message>" + escape(message)
				+ "</message><description>" + escape(descr) + "</description></error></Errors></Root>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String readFile(String path) throws IOException {
		return Files.readString(new File(path).toPath(), StandardCharsets.UTF_8);
	}

	public void writeFile(String folder, String fileName, String text, boolean append) {
		new File(folder).mkdirs();
		try (FileWriter writer = new FileWriter(new File(folder, fileName), StandardCharsets.UTF_8, append)) {
			writer.write(text);
			writer.write(System.lineSeparator());
		} catch (IOException e) {
			BaseLogger.log("0", null, null, "writeFile failed : [" + e.getMessage() + "]");
		}
	}

	public void copyFile(File src, File dest) {
		try {
			dest.getParentFile().mkdirs();
			Files.copy(src.toPath(), dest.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Posts params, a ready "name=value&amp;..." string, as the form body; returns the JSON answer. */
	public static JSONObject callJsonResponseService(String url, String params, HashMap<String, String> headers) throws IOException, JSONException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (headers != null) {
			headers.forEach(con::setRequestProperty);
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(params.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Posts a File value as a file part and the others as text parts; returns the JSON answer. */
	public static JSONObject callMultipartJsonResponseService(String url, HashMap<String, Object> params) throws JSONException {
		FormDataMultiPart multiPart = new FormDataMultiPart();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (param.getValue() instanceof File) {
				multiPart.bodyPart(new FileDataBodyPart(param.getKey(), (File) param.getValue()));
			} else {
				multiPart.field(param.getKey(), String.valueOf(param.getValue()));
			}
		}
		Client client = ClientBuilder.newClient().register(MultiPartFeature.class);
		try {
			return new JSONObject(client.target(url).request().post(Entity.entity(multiPart, multiPart.getMediaType()), String.class));
		} finally {
			client.close();
		}
	}
}
