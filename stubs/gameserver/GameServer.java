/*
 * Stand-in for the game's server, which is a host and not part of this library: a small HTTP
 * server (JDK com.sun.net.httpserver) on 127.0.0.1 at a free port, for the example and the
 * tests. It answers the login call and the base calls the library makes, from what it is sent
 * and what it has stored: the catalogue it is given and the keyword links it is sent. It does its
 * own AES with javax.crypto.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	public static final int ERROR_NO_VERSION = 101;
	public static final int ERROR_NOT_SOLD = 201;
	public static final int ERROR_NOT_LINKED = 301;

	private final String accessKey;
	private final JSONObject catalogue;
	/** Keyword links: "key-pass" to {uuid, type}. */
	private final Map<String, JSONObject> links = new ConcurrentHashMap<String, JSONObject>();
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	/**
	 * @param catalogue the items it sells, by list key: {id, product_id, name, icon, message,
	 *                  nonconsumable ("0" or "1")}
	 */
	public GameServer(String accessKey, JSONObject catalogue) {
		this.accessKey = accessKey;
		this.catalogue = catalogue;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String loginUrl() {
		return origin() + "/login";
	}

	public String baseUrl() {
		return origin() + "/game";
	}

	/** The base calls received so far, as "module_page". */
	public List<String> calls() {
		return new ArrayList<String>(calls);
	}

	private String origin() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			Map<String, String> params = new TreeMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			parseBody(exchange, params);
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/login")) {
				body = login(params.get("version")).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/game") && params.containsKey("f")) {
				String hash = exchange.getRequestHeaders().getFirst("X-Evrevan-base");
				if (hash != null && !hash.equals(requestHash(exchange, params, hash.substring(32)))) {
					status = 403;
					body = "request hash does not match".getBytes(StandardCharsets.UTF_8);
				} else {
					calls.add(params.get("f"));
					body = answer(params, exchange.getRequestHeaders().getFirst("X-Evrevan-header")).toString().getBytes(StandardCharsets.UTF_8);
					String mobile = exchange.getRequestHeaders().getFirst("X-Evrevan-mobile");
					if (mobile != null) {
						body = encryptForMobile(body, mobile);
					}
				}
			} else {
				status = 404;
				body = ("no such call: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private JSONObject login(String version) throws JSONException {
		JSONObject json = new JSONObject();
		if (version == null || version.isEmpty()) {
			return json.put("url", "").put("errorcode", ERROR_NO_VERSION).put("errormessage", "version is required");
		}
		return json.put("url", baseUrl());
	}

	private JSONObject answer(Map<String, String> params, String uuidHeader) throws Exception {
		String call = params.get("f");
		if (call.equals("payment_itemlist")) {
			JSONObject list = new JSONObject();
			for (Iterator<String> keys = catalogue.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject item = catalogue.getJSONObject(key);
				list.put(key, new JSONObject().put("id", item.optString("id")).put("product_id", item.optString("product_id"))
						.put("name", item.optString("name")).put("icon", item.optString("icon")).put("message", item.optString("message")));
			}
			return result(0, "", new JSONObject().put("list", list), new JSONObject());
		}
		if (call.equals("payment_ispurchase")) {
			return item(params.get("product_id")) != null ? result(0, "", new JSONObject(), new JSONObject())
					: result(ERROR_NOT_SOLD, "product is not sold", new JSONObject(), new JSONObject());
		}
		if (call.equals("payment_paymentgoogle")) {
			JSONObject item = item(new JSONObject(params.get("signatedData")).optString("productId"));
			if (item == null) {
				return result(ERROR_NOT_SOLD, "product is not sold", new JSONObject(), new JSONObject());
			}
			return result(0, "", new JSONObject(), new JSONObject().put("nonconsumable", item.optString("nonconsumable", "0")));
		}
		JSONObject key = new JSONObject(new String(decrypt(params.get("key"), params.get("iv")), StandardCharsets.UTF_8));
		if (call.equals("auth_registkey")) {
			JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(uuidHeader), StandardCharsets.UTF_8));
			String uuid = new String(decrypt(header.getString("uuid"), header.getString("iv")), StandardCharsets.UTF_8);
			links.put(key.getString("key") + "-" + key.getString("pass"), new JSONObject().put("uuid", uuid).put("type", key.getString("type")));
			return result(0, "", new JSONObject().put("uuid", uuid), new JSONObject());
		}
		if (call.equals("auth_registuuid")) {
			JSONObject link = links.get(key.getString("key") + "-" + key.getString("pass"));
			if (link == null || !link.getString("type").equals(key.getString("type"))) {
				return result(ERROR_NOT_LINKED, "keyword is not linked", new JSONObject(), new JSONObject());
			}
			return result(0, "", new JSONObject().put("uuid", link.getString("uuid")), new JSONObject());
		}
		if (call.equals("auth_isregistedhandover") || call.equals("auth_unregisthandovercode")) {
			boolean linked = call.equals("auth_isregistedhandover") ? links.containsKey(key.getString("handover_code"))
					: links.remove(key.getString("handover_code")) != null;
			return linked ? result(0, "", new JSONObject(), new JSONObject())
					: result(ERROR_NOT_LINKED, "handover code is not linked", new JSONObject(), new JSONObject());
		}
		throw new IllegalArgumentException("no such call: " + call);
	}

	private JSONObject item(String productId) throws JSONException {
		for (Iterator<String> keys = catalogue.keys(); keys.hasNext();) {
			JSONObject item = catalogue.getJSONObject(keys.next());
			if (item.optString("product_id").equals(productId)) {
				return item;
			}
		}
		return null;
	}

	/** result "1" with code 0, else "0" with the code and message. */
	private static JSONObject result(int code, String message, JSONObject data, JSONObject sysdata) throws JSONException {
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return new JSONObject().put("result", code == 0 ? "1" : "0").put("code", code).put("message", message)
				.put("data", encoder.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8)))
				.put("sysdata", encoder.encodeToString(sysdata.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** Parameters as the client sends them: k=v pairs joined by '&', not URL-encoded. */
	private static void parseForm(String form, Map<String, String> params) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
	}

	private static void parseBody(HttpExchange exchange, Map<String, String> params) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || body.isEmpty()) {
			return;
		}
		if (!type.startsWith("multipart/form-data")) {
			parseForm(body, params);
			return;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		if (!body.contains(boundary + "--")) {
			throw new IOException("the multipart body has no closing boundary");
		}
		for (String part : body.split(boundary)) {
			int name = part.indexOf("name=\"");
			int value = part.indexOf("\r\n\r\n");
			if (name >= 0 && value >= 0) {
				String key = part.substring(name + 6, part.indexOf('"', name + 6));
				String data = part.substring(value + 4, part.length() - 2);
				params.put(key, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The request hash the client must send: MD5 of the URL-encoded access key, host, path and
	 * sorted parameters, and salt; then the salt.
	 */
	private String requestHash(HttpExchange exchange, Map<String, String> params, String salt) throws Exception {
		String path = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String signed = URLEncoder.encode(accessKey + path + "/" + query + salt, "utf-8");
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex + salt;
	}

	private byte[] decrypt(String data, String iv) throws Exception {
		Base64.Decoder decoder = Base64.getUrlDecoder();
		return aes(Cipher.DECRYPT_MODE, decoder.decode(iv), decoder.decode(data));
	}

	/**
	 * "MODE=1" in a 16-byte head, then the body encrypted with the IV hidden in the mobile header:
	 * its Base64 with a random character put in at 2 and at 15.
	 */
	private byte[] encryptForMobile(byte[] body, String mobile) throws Exception {
		byte[] iv = Base64.getDecoder().decode(mobile.substring(0, 2) + mobile.substring(3, 15) + mobile.substring(16, 24) + "==");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("MODE=1          ".getBytes(StandardCharsets.US_ASCII));
		out.write(aes(Cipher.ENCRYPT_MODE, iv, body));
		return out.toByteArray();
	}

	private byte[] aes(int mode, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
