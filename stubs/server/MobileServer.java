/*
 * Stand-in for the company's mobile back-end (the real one cannot be had): a small HTTP server on 127.0.0.1 that
 * answers the app's LOGIN, SYNC_DATA, DUMP and LIGHT_SYNC posts (told apart by the Mobile-Operation header) from the
 * data in stubs/server/data.json. Posted work is applied to that data in memory only; the file is never written.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.server.MobileServer -Dexec.classpathScope=test -Dexec.args=8080
 * then type http://127.0.0.1:8080/mobile in the app's login URL field.
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileServer {

	private static final String[] REQUEST_LISTS = {"supplyOrderList", "newSrActivityList", "resolvedSRList", "newreadings",
			"pospayoutlist", "salesorderlist", "invadjlist", "newSRList", "shippingorderlist", "trackinglist",
			"assetauditlist", "changedvisitslist", "junocachelist", "junoprotocollist"};
	private static final String[] REFERENCE_LISTS = {"problems", "causesolutions", "assetmeters", "storerooms", "customers",
			"customerPriceList", "inventory", "routes", "routestops", "assets", "junoprotocol", "mobileSysProp", "paymentoptions"};

	private final HttpServer http;
	private final JSONObject data;

	private MobileServer(HttpServer http, JSONObject data) {
		this.http = http;
		this.data = data;
	}

	public static MobileServer start(int port) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		MobileServer server = new MobileServer(http, data);
		http.createContext("/", server::handle);
		http.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Servidor no ar: " + start(Integer.parseInt(args[0])).url());
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/mobile";
	}

	public JSONObject data() {
		return data;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			answer = answer(exchange.getRequestHeaders(), body.toString("UTF-8"));
		} catch (Exception e) {
			answer = error("protocol_error", "Requisição inválida: " + e.getMessage()).toString();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String answer(Headers headers, String body) throws Exception {
		if (!contains(data.getJSONArray("versions"), headers.getFirst("App-Version")))
			return error("version_error", "Esta versão do aplicativo não é mais suportada. Por favor, atualize o aplicativo.").toString();
		JSONObject user = find(data.getJSONArray("users"), "username", headers.getFirst("Username"));
		if (user == null || !user.getString("password").equals(headers.getFirst("Password")))
			return error("authentication_failed", "Usuário ou senha inválidos.").toString();
		JSONObject request;
		try {
			request = new JSONObject(body);
		} catch (JSONException e) {
			return error("protocol_error", "Requisição ilegível: o corpo não é um objeto JSON.").toString();
		}
		String operation = String.valueOf(headers.getFirst("Mobile-Operation"));
		switch (operation) {
			case "LOGIN": return login(user).toString();
			case "SYNC_DATA": return sync(user, request).toString();
			case "DUMP": return dump(user, request).toString();
			case "LIGHT_SYNC": return lightSync(user, request).toString();
			default: return error("protocol_error", "Operação desconhecida: " + operation).toString();
		}
	}

	private JSONObject login(JSONObject user) throws JSONException {
		return person(user)
				.put("isTrackingEnabled", "1".equals(sysProp("IS_TRACKING_ENABLED")) ? "1" : "0")
				.put("apps", user.getJSONArray("apps"));
	}

	private JSONObject dump(JSONObject user, JSONObject request) throws Exception {
		byte[] file;
		try {
			file = Base64.getDecoder().decode(request.getString("data").replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return error("protocol_error", "Arquivo de dump ilegível.");
		}
		Path folder = Paths.get("target", "server-dumps", user.getString("username"));
		Files.createDirectories(folder);
		Files.write(folder.resolve(Paths.get(request.getString("filename")).getFileName()), file);
		return new JSONObject().put("SUCCESS", true);
	}

	/** Marks the reported ids read, then hands over (and marks delivered) the user's messages not yet delivered. */
	private JSONObject lightSync(JSONObject user, JSONObject request) throws JSONException {
		JSONArray read = request.getJSONArray("readmessages");
		JSONArray messages = data.getJSONArray("mobileMessages");
		JSONArray out = new JSONArray();
		for (int i = 0; i < messages.length(); i++) {
			JSONObject m = messages.getJSONObject(i);
			if (!m.getString("USERNAME").equals(user.getString("username"))) continue;
			if (contains(read, m.get("MOBILEMSGID"))) m.put("READ", true).put("DELIVERED", true);
			if (m.getBoolean("DELIVERED")) continue;
			m.put("DELIVERED", true);
			out.put(new JSONObject().put("MOBILEMSGID", m.getInt("MOBILEMSGID")).put("SENTTS", m.getLong("SENTTS"))
					.put("MSGHEADER", m.getString("MSGHEADER")).put("MSGTEXT", m.getString("MSGTEXT")));
		}
		return new JSONObject().put("mobileMessages", out);
	}

	/** Applies each posted record (or lists it under errors.<key>), then answers every reference list as it now stands. */
	private JSONObject sync(final JSONObject user, JSONObject request) throws Exception {
		for (String name : REQUEST_LISTS) request.getJSONArray(name);
		final JSONObject errors = new JSONObject();
		final Map<String, String> newSrnums = new HashMap<>();

		each(request, "supplyOrderList", "supplyorder", errors, r -> {
			if (pos(r) == null) return "PDV desconhecido: " + r.opt("posid");
			for (JSONObject line : objects(r.getJSONArray("supplyOrderLines")))
				if (find(list("productList"), "PRODUCTNUM", line.opt("productnum")) == null) return "Produto desconhecido: " + line.opt("productnum");
			return null;
		});
		each(request, "newSRList", "sr", errors, r -> createSr(r, newSrnums));
		// A request made and resolved on the phone before its first sync comes only here, under the phone's number:
		// it is created first, so its comments in this sync land under the new number, and closed after them.
		final List<JSONObject> closing = new ArrayList<>();
		each(request, "resolvedSRList", "sr", errors, r -> {
			JSONObject sr = find(list("srList"), "SRNUM", r.opt("srnum"));
			if (sr == null && !r.has("customerid")) return "Chamado desconhecido ou já encerrado: " + r.opt("srnum");
			if (find(list("problems"), "PROBLEMID", r.opt("problemid")) == null) return "Problema desconhecido: " + r.opt("problemid");
			if (find(list("causesolutions"), "CAUSESOLUTIONID", r.opt("causesolutionid")) == null)
				return "Causa/solução desconhecida: " + r.opt("causesolutionid");
			for (JSONObject part : objects(r.getJSONArray("srpartlist")))
				if (find(list("partList"), "SUPPLYID", part.opt("supplyid")) == null) return "Peça desconhecida: " + part.opt("supplyid");
			if (sr == null) {
				String message = createSr(r, newSrnums);
				if (message != null) return message;
				sr = find(list("srList"), "SRNUM", r.getString("SRNUM"));
			}
			closing.add(sr);
			return null;
		});
		each(request, "newSrActivityList", "sractivity", errors, r -> {
			String srnum = newSrnums.containsKey(r.optString("srnum")) ? newSrnums.get(r.optString("srnum")) : r.optString("srnum");
			JSONObject sr = find(list("srList"), "SRNUM", srnum);
			if (sr == null) return "Chamado desconhecido: " + r.opt("srnum");
			sr.getJSONArray("srActivityList").put(new JSONObject().put("SRNUM", srnum).put("DESCRIPTION", r.optString("description"))
					.put("CREATEDATE", r.getLong("createdate")).put("ENTEREDBY_DISPLAYNAME", user.getString("displayname"))
					.put("STATUS", sr.getString("STATUS")).put("PERSONID", r.optString("personid")));
			return null;
		});
		for (JSONObject sr : closing) list("srList").remove(index(list("srList"), sr));
		each(request, "newreadings", "posread", errors, r -> {
			if (pos(r) == null) return "PDV desconhecido: " + r.opt("posid");
			for (JSONObject reading : objects(r.getJSONArray("readinglist")))
				if (meter(r, reading) == null) return "Medidor desconhecido: " + reading.opt("assetmeterid");
			for (JSONObject reading : objects(r.getJSONArray("readinglist")))
				meter(r, reading).put("LASTREADING", reading.getInt("newreading"))
						.put("LASTREADINGDATE", reading.optLong("readingdate", r.getLong("readingdate")));
			return null;
		});
		each(request, "pospayoutlist", "pospayout", errors, r -> pos(r) == null ? "PDV desconhecido: " + r.opt("posid") : null);
		each(request, "salesorderlist", "salesorder", errors, r -> {
			if (find(list("customers"), "CUSTOMERID", r.opt("customerid")) == null) return "Cliente desconhecido: " + r.opt("customerid");
			if (r.optInt("paymentoptionid") != 0 && find(list("paymentoptions"), "PAYMENTOPTIONID", r.opt("paymentoptionid")) == null)
				return "Forma de pagamento desconhecida: " + r.opt("paymentoptionid");
			for (JSONObject line : objects(r.getJSONArray("salesordersupplylist")))
				if (find(list("productList"), "PRODUCTID", line.opt("supplyid")) == null) return "Produto desconhecido: " + line.opt("supplyid");
			return null;
		});
		each(request, "invadjlist", "invadj", errors, r -> {
			if (find(list("storerooms"), "LOCATIONID", r.opt("storeroomid")) == null) return "Almoxarifado desconhecido: " + r.opt("storeroomid");
			for (JSONObject line : objects(r.getJSONArray("invadjlinelist")))
				if (find(list("productList"), "PRODUCTID", line.opt("supplyid")) == null) return "Produto desconhecido: " + line.opt("supplyid");
			for (JSONObject line : objects(r.getJSONArray("invadjlinelist")))
				inventory(r.get("storeroomid"), line.get("supplyid")).put("BALANCE", Double.parseDouble(line.getString("newcount")));
			return null;
		});
		each(request, "shippingorderlist", "shipping", errors, r -> {
			for (String key : new String[] {"fromstoreroom", "tostoreroom"})
				if (find(list("storerooms"), "LOCATIONID", r.opt(key)) == null) return "Almoxarifado desconhecido: " + r.opt(key);
			for (JSONObject line : objects(r.getJSONArray("shippingsupplylist")))
				if (find(list("productList"), "PRODUCTID", line.opt("productid")) == null) return "Produto desconhecido: " + line.opt("productid");
			for (JSONObject line : objects(r.getJSONArray("shippingsupplylist"))) {
				double amount = Double.parseDouble(line.getString("amount"));
				JSONObject from = inventory(r.get("fromstoreroom"), line.get("productid"));
				from.put("BALANCE", from.getDouble("BALANCE") - amount);
				JSONObject to = inventory(r.get("tostoreroom"), line.get("productid"));
				to.put("BALANCE", to.getDouble("BALANCE") + amount);
			}
			return null;
		});
		each(request, "changedvisitslist", null, errors, r -> {
			JSONObject visit = find(list("visitList"), "MOBILEVISITID", r.opt("mobilevisitid"));
			if (visit == null) return "Visita desconhecida: " + r.opt("mobilevisitid");
			visit.put("STATUS", r.optString("status")).put("START_KM", r.optInt("start_km")).put("FINISH_KM", r.optInt("finish_km"))
					.put("DELTA_KM", r.optInt("finish_km") - r.optInt("start_km")).put("REFERENCEDENTITYID", r.optInt("referencedentityid"));
			for (String ts : new String[] {"start_desloc_ts", "start_visit_ts", "finish_visit_ts"})
				if (r.optLong(ts) > 0) visit.put(ts.toUpperCase(), r.getLong(ts));
			for (String key : new String[] {"start_desloc_lat", "start_desloc_long", "start_visit_lat", "start_visit_long",
					"finish_visit_lat", "finish_visit_long", "signature", "signature_user_name", "signature_user_id"})
				if (r.has(key)) visit.put(key.toUpperCase(), r.getString(key));
			return null;
		});
		each(request, "junoprotocollist", null, errors, r -> {
			JSONObject protocol = find(list("junoprotocol"), "ASSETID", r.opt("assetid"));
			if (protocol == null) list("junoprotocol").put(protocol = new JSONObject().put("ASSETID", r.getString("assetid")));
			protocol.put("PROTOCOL", r.getString("protocol"));
			return null;
		});
		for (String kept : new String[] {"trackinglist", "assetauditlist", "junocachelist"})
			each(request, kept, null, errors, r -> null);

		JSONArray visits = new JSONArray();
		for (JSONObject visit : objects(list("visitList")))
			if (String.valueOf(visit.opt("RESPONSIBLEID")).equals(user.getString("personid"))) visits.put(visit);
		JSONObject response = new JSONObject()
				.put("persons", new JSONArray().put(person(user)))
				.put("supportingData", new JSONObject().put("posList", list("posList")).put("productList", list("productList"))
						.put("partList", list("partList")))
				.put("visitList", visits)
				.put("serviceRequests", new JSONObject().put("srList", list("srList")))
				.put("apps", user.getJSONArray("apps"));
		for (String key : REFERENCE_LISTS) response.put(key, list(key));
		if (errors.length() > 0) response.put("errors", errors);
		return response;
	}

	private interface Rec {
		/** Applies the record to the data, or returns why it cannot be applied (nothing applied then). */
		String apply(JSONObject record) throws Exception;
	}

	/** Gives a posted new request the next number, checking its customer and asset, and opens it. */
	private String createSr(JSONObject r, Map<String, String> newSrnums) throws JSONException {
		JSONObject customer = find(list("customers"), "CUSTOMERID", r.opt("customerid"));
		if (customer == null) return "Cliente desconhecido: " + r.opt("customerid");
		JSONObject asset = find(list("assets"), "ASSETID", r.optString("assetid"));
		if (asset == null && !r.optString("assetid").isEmpty()) return "Equipamento desconhecido: " + r.opt("assetid");
		String srnum = String.valueOf(data.getInt("nextSrnum"));
		data.put("nextSrnum", data.getInt("nextSrnum") + 1);
		newSrnums.put(r.optString("srnum"), srnum);
		r.put("SRNUM", srnum);
		list("srList").put(new JSONObject().put("SRNUM", srnum).put("CUSTOMERID", customer.getString("CUSTOMERID"))
				.put("ASSETID", r.optString("assetid")).put("CUST_TRADINGNAME", customer.getString("TRADINGNAME"))
				.put("ASSET_ASSETNUM", asset == null ? "" : asset.getString("ASSETNUM"))
				.put("MODELNUM", asset == null ? "" : asset.getString("MODELNUM")).put("DESCRIPTION", r.optString("description"))
				.put("STATUS", "Aberto").put("FULLADDRESS", customer.optString("FULLADDRESS")).put("srActivityList", new JSONArray()));
		return null;
	}

	/** Runs each record of a posted list; accepted ones are kept under data.received.<list>, refused ones go to errors.<key>. */
	private void each(JSONObject request, String listName, String errorKey, JSONObject errors, Rec rec) throws JSONException {
		for (JSONObject record : objects(request.getJSONArray(listName))) {
			String message;
			try {
				message = rec.apply(record);
			} catch (Exception e) {
				message = "Registro ilegível: " + e.getMessage();
			}
			if (message == null) {
				if (!data.has("received")) data.put("received", new JSONObject());
				if (!data.getJSONObject("received").has(listName)) data.getJSONObject("received").put(listName, new JSONArray());
				data.getJSONObject("received").getJSONArray(listName).put(record);
			} else if (errorKey != null) {
				if (!errors.has(errorKey)) errors.put(errorKey, new JSONArray());
				errors.getJSONArray(errorKey).put(new JSONObject().put("id", record.opt("id")).put("entity", errorKey).put("message", message));
			}
		}
	}

	private JSONArray list(String key) throws JSONException {
		return data.getJSONArray(key);
	}

	private JSONObject pos(JSONObject record) throws JSONException {
		return find(list("posList"), "POSID", record.opt("posid"));
	}

	private JSONObject meter(JSONObject posRead, JSONObject reading) throws JSONException {
		JSONObject meter = find(list("assetmeters"), "ASSETMETERID", reading.opt("assetmeterid"));
		return meter != null && meter.getString("POSID").equals(posRead.optString("posid")) ? meter : null;
	}

	/** The inventory row of a product in a storeroom, created with balance 0 when there is none. */
	private JSONObject inventory(Object storeroomId, Object supplyId) throws JSONException {
		int maxId = 0;
		for (JSONObject row : objects(list("inventory"))) {
			if (row.getString("STOREROOMID").equals(String.valueOf(storeroomId)) && row.getString("SUPPLYID").equals(String.valueOf(supplyId)))
				return row;
			maxId = Math.max(maxId, Integer.parseInt(row.getString("INVENTORYID")));
		}
		JSONObject row = new JSONObject().put("INVENTORYID", String.valueOf(maxId + 1)).put("STOREROOMID", String.valueOf(storeroomId))
				.put("SUPPLYID", String.valueOf(supplyId)).put("BALANCE", 0);
		list("inventory").put(row);
		return row;
	}

	private String sysProp(String name) throws JSONException {
		JSONObject prop = find(list("mobileSysProp"), "NAME", name);
		return prop == null ? null : prop.optString("VALUE");
	}

	private static JSONObject person(JSONObject user) throws JSONException {
		return new JSONObject().put("personnum", user.getString("personnum")).put("personid", user.getString("personid"))
				.put("displayname", user.getString("displayname")).put("storeroomid", user.getString("storeroomid"));
	}

	private static JSONObject error(String key, String message) {
		try {
			return new JSONObject().put(key, message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** First row whose key holds the value's text; null when none. */
	private static JSONObject find(JSONArray array, String key, Object value) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject row = array.optJSONObject(i);
			if (row != null && row.has(key) && String.valueOf(row.opt(key)).equals(String.valueOf(value))) return row;
		}
		return null;
	}

	private static boolean contains(JSONArray array, Object value) {
		for (int i = 0; i < array.length(); i++) if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) return true;
		return false;
	}

	private static int index(JSONArray array, Object element) {
		for (int i = 0; i < array.length(); i++) if (array.opt(i) == element) return i;
		return -1;
	}

	private static Iterable<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) objects.add(array.getJSONObject(i));
		return objects;
	}
}
