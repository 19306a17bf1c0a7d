/*
 * A plain stand-in for the database-security appliance's REST API, for trying and testing the
 * two GUIs here: not the appliance, nor a rebuild of it. It answers the calls in
 * ../shared/appliance-api.md over HTTPS on port 8443 (a self-signed certificate for localhost,
 * made with the JDK's keytool at start) and does their work on an in-memory H2 database loaded
 * from the SQL files it is given (stubs/schema.sql first).
 *
 * Usage: ApplianceStandIn TOKEN SQL_FILE...
 */
package appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApplianceStandIn {

	public static final int PORT = 8443;

	private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
	private static final Pattern NOW = Pattern.compile("NOW(?:\\s*([+-])\\s*(\\d+)\\s+(MINUTE|HOUR|DAY|WEEK|MONTH))?");

	private final String token;
	private final Connection db;
	private final HttpsServer server;

	/** An error answer: its HTTP status and message. */
	private static class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public ApplianceStandIn(String token, String... sqlFiles) throws Exception {
		this.token = token;
		db = DriverManager.getConnection("jdbc:h2:mem:");
		for (String file : sqlFiles) {
			execute(Files.readString(Path.of(file)));
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		// The default executor handles one exchange at a time, so the one connection is never shared.
		server.createContext("/restAPI/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		new ApplianceStandIn(args[0], Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Appliance stand-in listening on https://localhost:" + PORT);
	}

	public void stop() throws SQLException {
		server.stop(0);
		db.close();
	}

	private static SSLContext sslContext() throws Exception {
		Path store = Files.createTempDirectory("stand-in").resolve("localhost.p12");
		String password = new String(STORE_PASSWORD);
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", password, "-keypass", password)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool could not make the certificate");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (var in = Files.newInputStream(store)) {
			keyStore.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonElement answer;
		try {
			if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				throw new ApiError(401, "Invalid access token");
			}
			String call = exchange.getRequestMethod() + " "
					+ exchange.getRequestURI().getPath().substring("/restAPI/".length());
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			JsonObject body = "GET".equals(exchange.getRequestMethod()) ? new JsonObject()
					: JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
							.getAsJsonObject();
			answer = switch (call) {
			case "GET report" -> column("SELECT name FROM report ORDER BY name");
			case "GET report_parameter" -> reportParameters(query.get("reportName"));
			case "POST online_report" -> onlineReport(body);
			case "GET group" -> groups();
			case "GET group_member" -> members(query.get("desc"), query.get("api_target_host"));
			case "POST group_member" -> addMember(body);
			case "DELETE group_member" -> removeMember(body);
			case "POST policy_install" -> installPolicies(body);
			case "POST reinstall_policy" -> reinstallPolicy(body);
			case "POST import_definitions" -> importDefinitions(body);
			default -> throw new ApiError(404, "No such call: " + call);
			};
		} catch (ApiError e) {
			status = e.status;
			answer = error(status, e.getMessage());
		} catch (SQLException | RuntimeException e) {
			status = 500;
			answer = error(status, e.getMessage());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("ErrorCode", code);
		error.addProperty("ErrorMessage", message);
		return error;
	}

	private static JsonObject message(String text) {
		JsonObject message = new JsonObject();
		message.addProperty("ID", 0);
		message.addProperty("Message", text);
		return message;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static String text(JsonObject body, String name) {
		JsonElement value = body.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** Runs SQL text of one or more statements. */
	private void execute(String sql) throws SQLException {
		try (Statement statement = db.createStatement()) {
			statement.execute(sql);
		}
	}

	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	private int update(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(sql, values)) {
			return statement.executeUpdate();
		}
	}

	private JsonArray column(String sql, Object... values) throws SQLException {
		JsonArray column = new JsonArray();
		try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				column.add(rs.getString(1));
			}
		}
		return column;
	}

	private boolean exists(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
			return rs.next();
		}
	}

	/** The unit a command runs on: "" for the host itself, else a managed unit. */
	private String target(String apiTargetHost) throws SQLException, ApiError {
		if (apiTargetHost == null || apiTargetHost.isEmpty()) {
			return "";
		}
		if (!exists("SELECT 1 FROM managed_unit WHERE host = ?", apiTargetHost)) {
			throw new ApiError(400, "Unknown managed unit: " + apiTargetHost);
		}
		return apiTargetHost;
	}

	private static String unitName(String unit) {
		return unit.isEmpty() ? "the host" : unit;
	}

	private List<String> parameterNames(String reportName) throws SQLException, ApiError {
		JsonArray parameters = column("SELECT parameters FROM report WHERE name = ?", reportName);
		if (parameters.isEmpty()) {
			throw new ApiError(404, "No report named " + reportName);
		}
		List<String> names = new ArrayList<>();
		for (String name : parameters.get(0).getAsString().split(",")) {
			if (!name.isBlank()) {
				names.add(name.trim());
			}
		}
		return names;
	}

	private JsonArray reportParameters(String reportName) throws SQLException, ApiError {
		JsonArray parameters = new JsonArray();
		parameterNames(reportName).forEach(parameters::add);
		return parameters;
	}

	/** "NOW", "NOW -n UNIT", "NOW +n UNIT" or "yyyy-mm-dd hh:mm:ss" as a timestamp. */
	private static Timestamp period(String value) throws ApiError {
		Matcher now = NOW.matcher(value.trim());
		try {
			if (!now.matches()) {
				return Timestamp.valueOf(value.trim());
			}
			LocalDateTime time = LocalDateTime.now();
			if (now.group(1) != null) {
				long amount = Long.parseLong(now.group(2));
				time = time.plus("-".equals(now.group(1)) ? -amount : amount, ChronoUnit.valueOf(now.group(3) + "S"));
			}
			return Timestamp.valueOf(time);
		} catch (IllegalArgumentException e) {
			throw new ApiError(400, "Invalid period: " + value);
		}
	}

	private JsonArray onlineReport(JsonObject body) throws SQLException, ApiError {
		String reportName = text(body, "reportName");
		JsonObject given = body.has("reportParameter") ? body.getAsJsonObject("reportParameter") : new JsonObject();
		List<Object> values = new ArrayList<>();
		for (String name : parameterNames(reportName)) {
			String value = text(given, name);
			if (value == null) {
				throw new ApiError(400, "Missing parameter " + name + " of report " + reportName);
			}
			values.add(name.equals("QUERY_FROM_DATE") || name.equals("QUERY_TO_DATE") ? period(value) : value);
		}
		int indexFrom = body.get("indexFrom").getAsInt();
		int fetchSize = body.get("fetchSize").getAsInt();
		String sql = column("SELECT query FROM report WHERE name = ?", reportName).get(0).getAsString();
		JsonArray rows = new JsonArray();
		try (PreparedStatement statement = prepare(sql, values.toArray()); ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData columns = rs.getMetaData();
			for (int index = 1; rs.next() && rows.size() < fetchSize; index++) {
				if (index < indexFrom) {
					continue;
				}
				JsonObject row = new JsonObject();
				for (int i = 1; i <= columns.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					if (value instanceof Number) {
						row.addProperty(columns.getColumnLabel(i), (Number) value);
					} else {
						row.addProperty(columns.getColumnLabel(i), value == null ? "" : value.toString());
					}
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private JsonArray groups() throws SQLException {
		JsonArray groups = new JsonArray();
		try (PreparedStatement statement = prepare("SELECT description, type FROM grp ORDER BY description");
				ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				JsonObject group = new JsonObject();
				group.addProperty("description", rs.getString(1));
				group.addProperty("type", rs.getString(2));
				groups.add(group);
			}
		}
		return groups;
	}

	private void checkGroup(String groupDesc) throws SQLException, ApiError {
		if (!exists("SELECT 1 FROM grp WHERE description = ?", groupDesc)) {
			throw new ApiError(404, "No group named " + groupDesc);
		}
	}

	private JsonArray members(String groupDesc, String apiTargetHost) throws SQLException, ApiError {
		target(apiTargetHost);
		checkGroup(groupDesc);
		return column("SELECT member FROM grp_member WHERE group_desc = ? ORDER BY member", groupDesc);
	}

	private JsonObject addMember(JsonObject body) throws SQLException, ApiError {
		String groupDesc = text(body, "desc");
		String member = text(body, "member");
		target(text(body, "api_target_host"));
		checkGroup(groupDesc);
		if (exists("SELECT 1 FROM grp_member WHERE group_desc = ? AND member = ?", groupDesc, member)) {
			throw new ApiError(409, member + " is already a member of " + groupDesc);
		}
		update("INSERT INTO grp_member VALUES (?, ?)", groupDesc, member);
		return message("Member " + member + " added to " + groupDesc);
	}

	private JsonObject removeMember(JsonObject body) throws SQLException, ApiError {
		String groupDesc = text(body, "desc");
		String member = text(body, "member");
		target(text(body, "api_target_host"));
		checkGroup(groupDesc);
		if (update("DELETE FROM grp_member WHERE group_desc = ? AND member = ?", groupDesc, member) == 0) {
			throw new ApiError(404, member + " is not a member of " + groupDesc);
		}
		return message("Member " + member + " removed from " + groupDesc);
	}

	private JsonObject installPolicies(JsonObject body) throws SQLException, ApiError {
		String unit = target(text(body, "api_target_host"));
		List<String> policies = new ArrayList<>();
		for (String policy : text(body, "policy").split("\\|")) {
			if (!exists("SELECT 1 FROM policy WHERE description = ?", policy.trim())) {
				throw new ApiError(404, "No policy named " + policy.trim());
			}
			policies.add(policy.trim());
		}
		update("DELETE FROM installed_policy WHERE unit = ?", unit);
		for (int i = 0; i < policies.size(); i++) {
			update("INSERT INTO installed_policy VALUES (?, ?, ?)", unit, i + 1, policies.get(i));
		}
		return message("Installed " + String.join(", ", policies) + " on " + unitName(unit));
	}

	private JsonObject reinstallPolicy(JsonObject body) throws SQLException, ApiError {
		String unit = target(text(body, "api_target_host"));
		String policy = text(body, "policy").trim();
		if (!exists("SELECT 1 FROM installed_policy WHERE unit = ? AND policy = ?", unit, policy)) {
			throw new ApiError(400, policy + " is not installed on " + unitName(unit));
		}
		return message("Reinstalled " + policy + " on " + unitName(unit));
	}

	private JsonObject importDefinitions(JsonObject body) throws SQLException {
		execute(text(body, "definitions"));
		return message("Imported " + text(body, "fileName"));
	}
}
