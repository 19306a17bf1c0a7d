package com.ibm.sel.guardium.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.sel.guardium.tools.gui.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Client of the appliance's REST API (https://HOST:PORT/restAPI/...). Every request carries the
 * access token; bodies and answers are JSON. A failure is printed and answered with the member's
 * failure value.
 */
public class GuardiumAPI {

	/**
	 * Parameters that the GUIs fill themselves, so they are left out of getReportParameters.
	 */
	private static final List<String> GUI_PARAMETERS = List.of("QUERY_FROM_DATE", "QUERY_TO_DATE", "REMOTE_SOURCE",
			"SHOW_ALIASES");

	private final String baseUrl;
	private final String accessToken;
	private final HttpClient client;
	/**
	 * True only once the probe in the constructor has answered 200 with JSON.
	 */
	private boolean initialized;

	/**
	 * An appliance error answer, or no answer at all.
	 */
	private static class ApiException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ApiException(String message) {
			super(message);
		}
	}

	/**
	 * A failed probe is printed and leaves isInitialized false; the constructor does not throw for
	 * it.
	 */
	public GuardiumAPI(String host, int port, String accessToken) {
		this.baseUrl = "https://" + host + ":" + port + "/restAPI/";
		this.accessToken = accessToken;
		// An IllegalStateException from trustAllContext escapes the constructor, since only
		// ApiException is caught below.
		this.client = HttpClient.newBuilder().sslContext(trustAllContext()).build();
		try {
			// The answer is discarded; only whether the call throws matters.
			call("GET", "report", null);
			initialized = true;
		} catch (ApiException e) {
			System.out.println("Connecting to " + host + " failed: " + e.getMessage());
		}
	}

	/**
	 * The appliance presents a self-signed certificate, so every certificate is accepted.
	 */
	private static SSLContext trustAllContext() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
				public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return context;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Sends one request and returns the parsed answer; an error answer or no answer throws
	 * ApiException with the reason.
	 */
	private JsonElement call(String method, String path, JsonObject body) {
		// Every request carries the Bearer token and a JSON content type, even when there is no
		// body.
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Authorization", "Bearer " + accessToken).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body.toString()))
				.build();
		HttpResponse<String> response;
		try {
			// Transport failures become ApiException, so callers handle a single type.
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException | IllegalArgumentException e) {
			throw new ApiException(e.toString());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread can still see it was interrupted.
			Thread.currentThread().interrupt();
			throw new ApiException(e.toString());
		}
		JsonElement answer;
		try {
			// The body is parsed before the status is checked, so an answer that is not JSON still
			// gives ApiException with the raw body.
			answer = JsonParser.parseString(response.body());
		} catch (RuntimeException e) {
			throw new ApiException("HTTP " + response.statusCode() + ": " + response.body());
		}
		// Only 200 counts as success; any other code, other 2xx included, is an error.
		if (response.statusCode() != 200) {
			// ErrorMessage is used when the error body is an object holding it, otherwise the
			// whole body.
			JsonObject error = answer.isJsonObject() ? answer.getAsJsonObject() : new JsonObject();
			throw new ApiException("HTTP " + response.statusCode() + ": "
					+ (error.has("ErrorMessage") ? error.get("ErrorMessage").getAsString() : response.body()));
		}
		return answer;
	}

	/**
	 * Form encoding: spaces become "+", e.g. "Sessions by DB User" gives "Sessions+by+DB+User".
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static void printFailure(String what, ApiException e) {
		System.out.println(what + " failed: " + e.getMessage());
	}

	/**
	 * Runs a command and returns its Message, or the error message when it fails.
	 */
	private String command(String what, String path, JsonObject body) {
		try {
			// The caller gets either the Message or the error text as a String, so the two cannot
			// be told apart by type.
			return call("POST", path, body).getAsJsonObject().get("Message").getAsString();
		} catch (ApiException e) {
			printFailure(what, e);
			return e.getMessage();
		}
	}

	/**
	 * @throws IllegalStateException when the host cannot list its reports
	 */
	public JsonArray getAllReports() {
		try {
			return call("GET", "report", null).getAsJsonArray();
		} catch (ApiException e) {
			printFailure("Listing the reports", e);
			// Unlike the other listings, a failure here throws instead of answering an empty
			// value.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public Queue<String> getReportParameters(String reportName) {
		Queue<String> parameters = new LinkedList<>();
		try {
			call("GET", "report_parameter?reportName=" + encode(reportName), null).getAsJsonArray()
					.forEach(parameter -> parameters.add(parameter.getAsString()));
		} catch (ApiException e) {
			printFailure("Reading the parameters of \"" + reportName + "\"", e);
		}
		// Dropped after the call, every occurrence wherever it stands; after a failure the queue
		// is simply empty.
		parameters.removeAll(GUI_PARAMETERS);
		return parameters;
	}

	/**
	 * @return the rows, each keyed by column title, or null when the report fails
	 */
	public JsonArray getReport(String reportName, int indexFrom, int fetchSize, Map<String, String> params) {
		JsonObject body = new JsonObject();
		body.addProperty("reportName", reportName);
		body.addProperty("indexFrom", indexFrom);
		// Sent as given; getManagedUnits passes 1 and Integer.MAX_VALUE so the client sets no row
		// limit.
		body.addProperty("fetchSize", fetchSize);
		JsonObject reportParameter = new JsonObject();
		// Each entry becomes a string property; an empty map sends an empty reportParameter
		// object.
		params.forEach(reportParameter::addProperty);
		body.add("reportParameter", reportParameter);
		try {
			return call("POST", "online_report", body).getAsJsonArray();
		} catch (ApiException e) {
			printFailure("Running report \"" + reportName + "\"", e);
			return null;
		}
	}

	public JsonArray getManagedUnits() {
		JsonArray units = getReport("Managed Units", 1, Integer.MAX_VALUE, Map.of());
		// A failed report gives an empty array here, not null.
		return units == null ? new JsonArray() : units;
	}

	public JsonArray getAllGroups() {
		try {
			return call("GET", "group", null).getAsJsonArray();
		} catch (ApiException e) {
			printFailure("Listing the groups", e);
			return new JsonArray();
		}
	}

	/**
	 * @return the tuples of the group's type, in order, or null when a part of the type matches no
	 *         tuple, the group is unknown or the call fails
	 */
	public List<Constants.Tuples> getGroupDefinition(String groupDesc) {
		try {
			// The whole group list is fetched and matched on the exact, case-sensitive
			// description; the first match wins.
			for (JsonElement group : call("GET", "group", null).getAsJsonArray()) {
				if (group.getAsJsonObject().get("description").getAsString().equals(groupDesc)) {
					List<Constants.Tuples> tuples = new ArrayList<>();
					// One tuple per "/"-separated part, in order, e.g. a type "A/B" gives two
					// tuples.
					for (String part : group.getAsJsonObject().get("type").getAsString().split("/")) {
						Constants.Tuples tuple = Constants.Tuples.valueOfGroupType(part);
						if (tuple == null) {
							System.out.println("Group \"" + groupDesc + "\" has the type part \"" + part
									+ "\", which matches no tuple");
							return null;
						}
						tuples.add(tuple);
					}
					return tuples;
				}
			}
			System.out.println("Group \"" + groupDesc + "\" not found");
		} catch (ApiException e) {
			printFailure("Reading group \"" + groupDesc + "\"", e);
		}
		return null;
	}

	/**
	 * @return one object a member, its "+"-separated parts keyed by the tuples' labels in order, or
	 *         null when the call fails
	 */
	public JsonArray getTuplesGroupMembers(String groupDesc, String apiTargetHost, Constants.Tuples... tuples) {
		String path = "group_member?desc=" + encode(groupDesc)
				+ (apiTargetHost == null ? "" : "&api_target_host=" + encode(apiTargetHost));
		try {
			JsonArray members = new JsonArray();
			for (JsonElement member : call("GET", path, null).getAsJsonArray()) {
				// The "+" is escaped because split takes a regex; limit -1 keeps empty parts, e.g.
				// "a++c" gives a, "", c, so each part stays under its own label.
				String[] parts = member.getAsString().split("\\+", -1);
				JsonObject row = new JsonObject();
				// Extra parts or extra tuples are ignored; a row gets as many properties as the
				// shorter of the two.
				for (int i = 0; i < tuples.length && i < parts.length; i++) {
					row.addProperty(tuples[i].label(), parts[i]);
				}
				members.add(row);
			}
			return members;
		} catch (ApiException e) {
			printFailure("Reading the members of \"" + groupDesc + "\"", e);
			return null;
		}
	}

	private boolean changeMember(String method, String member, String groupDesc, String apiTargetHost) {
		JsonObject body = new JsonObject();
		body.addProperty("desc", groupDesc);
		body.addProperty("member", member);
		// A null host still puts the key, as JSON null.
		body.addProperty("api_target_host", apiTargetHost);
		try {
			call(method, "group_member", body);
			return true;
		} catch (ApiException e) {
			printFailure(method + " member " + member + " of \"" + groupDesc + "\"", e);
			return false;
		}
	}

	public boolean addMemberToGroup(String member, String groupDesc, String apiTargetHost) {
		return changeMember("POST", member, groupDesc, apiTargetHost);
	}

	/**
	 * The group comes first here, unlike addMemberToGroup.
	 */
	public boolean removeMemberFromGroup(String groupDesc, String member, String apiTargetHost) {
		return changeMember("DELETE", member, groupDesc, apiTargetHost);
	}

	/**
	 * @param policies the policies to install, in order, separated by "|"
	 */
	public String installPolicy(String policies, String apiTargetHost) {
		JsonObject body = new JsonObject();
		body.addProperty("policy", policies);
		body.addProperty("api_target_host", apiTargetHost);
		return command("Installing " + policies, "policy_install", body);
	}

	public String reinstallPolicy(String policyDesc, String apiTargetHost) {
		JsonObject body = new JsonObject();
		body.addProperty("policy", policyDesc);
		body.addProperty("api_target_host", apiTargetHost);
		return command("Reinstalling " + policyDesc, "reinstall_policy", body);
	}

	/**
	 * Sends the definition file shipped on the classpath at /resources/fileName.
	 */
	public String importReportDefinition(String fileName) {
		// The leading "/" makes the lookup start at the classpath root, not this class's package.
		try (InputStream in = GuardiumAPI.class.getResourceAsStream("/resources/" + fileName)) {
			if (in == null) {
				// A missing file takes the same print-and-return path as a read failure.
				throw new IOException("definition file " + fileName + " not found");
			}
			JsonObject body = new JsonObject();
			body.addProperty("fileName", fileName);
			// The file travels as UTF-8 text inside the JSON body.
			body.addProperty("definitions", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return command("Importing " + fileName, "import_definitions", body);
		} catch (IOException e) {
			System.out.println("Importing " + fileName + " failed: " + e);
			return e.toString();
		}
	}
}
