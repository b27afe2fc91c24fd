// Stand-in for the maker's web API, for local runs and tests: JDK only, all state in memory.
//
// Run with: java stubs/webapi/WebApi.java [port]   (default port 8089, bound on 127.0.0.1 only)
//
// Every call is answered with JSON (application/json) and HTTP 200; unknown paths get 404.
// Parameters are read from the query string and, for form posts, from the
// application/x-www-form-urlencoded body (body values win over query values).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class WebApi {

	static final int DEFAULT_PORT = 8089;

	// Parameters never written to the log
	static final Set<String> SECRET_PARAMS = Set.of("pin", "target_pin", "pass");

	static final SecureRandom RANDOM = new SecureRandom();

	static class Client {
		String jid;
		String pin;
		String platform;
		String publicKey;
		String pushId;
		String email;
		String pass;
		String nickname;
		String phone;
	}

	static class Attachment {
		int id;
		String fromJid;
		String targetJid;
		String data;
	}

	// All state below is guarded by LOCK
	static final Object LOCK = new Object();
	static final Map<String, Client> clientsByJid = new HashMap<String, Client>();
	static final Map<String, Client> clientsByPin = new HashMap<String, Client>();
	static final Set<String> issuedPins = new HashSet<String>();
	static final Map<Integer, Attachment> attachments = new HashMap<Integer, Attachment>();
	static int lastAttachmentId = 0;

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		if (args.length > 0) {
			port = Integer.parseInt(args[0].trim());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		server.createContext("/", new Handler());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log("web API stand-in listening on http://127.0.0.1:" + port);
	}

	static class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String method = exchange.getRequestMethod();
				byte[] body = readAll(exchange.getRequestBody());
				String path = exchange.getRequestURI().getPath();
				if (!"POST".equals(method) && !"GET".equals(method)) {
					log(method + " " + path + " -> 405");
					send(exchange, 405, "{\"status\":\"failed\",\"error\":\"method not allowed\"}");
					return;
				}
				Map<String, String> params = new LinkedHashMap<String, String>();
				parseUrlEncoded(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				if (body.length > 0 && contentType != null
						&& contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
					Charset charset = charsetOf(contentType);
					parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), charset, params);
				}
				log(method + " " + path + " " + describe(params));

				String answer = dispatch(path, params);
				if (answer == null) {
					log("  -> 404 unknown path " + path);
					send(exchange, 404, "{\"status\":\"failed\",\"error\":\"not found\"}");
					return;
				}
				send(exchange, 200, answer);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(exchange, 500, "{\"status\":\"failed\",\"error\":\"internal error\"}");
			} finally {
				exchange.close();
			}
		}
	}

	static String dispatch(String path, Map<String, String> p) {
		synchronized (LOCK) {
			switch (path) {
				case "/clients/register":
					return register(p);
				case "/clients/regenerate_pin":
					return regeneratePin(p);
				case "/clients/client_info_for_pin":
					return clientInfoForPin(p);
				case "/clients/add_email_pass":
					return addEmailPass(p);
				case "/clients/forgot_pass":
					return forgotPass(p);
				case "/clients/push":
					return push(p);
				case "/attachments/deposit":
					return deposit(p);
				case "/attachments/fetch":
					return fetch(p);
				default:
					return null;
			}
		}
	}

	// ---- endpoints (called with LOCK held) ----

	static String register(Map<String, String> p) {
		Client client = new Client();
		client.jid = newJid();
		client.pin = newPin();
		client.platform = p.get("platform");
		client.publicKey = p.get("public_key");
		client.pushId = p.get("push_id");
		client.email = p.get("email");
		client.pass = p.get("pass");
		client.nickname = p.get("nickname");
		client.phone = p.get("phone");
		clientsByJid.put(client.jid, client);
		clientsByPin.put(client.pin, client);
		log("  -> registered client " + client.jid + " (" + clientsByJid.size() + " clients)");
		return json("jid", client.jid, "pin", client.pin);
	}

	static String regeneratePin(Map<String, String> p) {
		Client client = authenticate(p);
		if (client == null) {
			return failed("jid/pin mismatch");
		}
		clientsByPin.remove(client.pin);
		client.pin = newPin();
		clientsByPin.put(client.pin, client);
		log("  -> new pin issued for " + client.jid);
		return json("pin", client.pin);
	}

	static String clientInfoForPin(Map<String, String> p) {
		if (authenticate(p) == null) {
			return failed("jid/pin mismatch");
		}
		Client target = clientsByPin.get(p.get("target_pin"));
		if (target == null) {
			return failed("unknown target pin");
		}
		log("  -> target pin belongs to " + target.jid);
		return json("jid", target.jid, "nickname", target.nickname, "public_key", target.publicKey);
	}

	static String addEmailPass(Map<String, String> p) {
		Client target = clientsByPin.get(p.get("target_pin"));
		if (target == null) {
			return failed("unknown target pin");
		}
		if (p.containsKey("email")) {
			target.email = p.get("email");
		}
		if (p.containsKey("pass")) {
			target.pass = p.get("pass");
		}
		if (p.containsKey("nickname")) {
			target.nickname = p.get("nickname");
		}
		if (p.containsKey("phone")) {
			target.phone = p.get("phone");
		}
		log("  -> updated details of " + target.jid);
		return json("status", "ok");
	}

	static String forgotPass(Map<String, String> p) {
		Client client = clientsByJid.get(p.get("jid"));
		String email = p.get("email");
		if (client == null || email == null || client.email == null
				|| !client.email.trim().equalsIgnoreCase(email.trim())) {
			return failed("jid/email mismatch");
		}
		log("  -> would mail a password reminder to " + client.email + " for " + client.jid);
		return json("status", "ok");
	}

	static String push(Map<String, String> p) {
		Client client = authenticate(p);
		if (client == null) {
			return failed("jid/pin mismatch");
		}
		String target = p.get("target_jid");
		log("  -> push to " + target + (clientsByJid.containsKey(target) ? "" : " (unknown client)")
				+ " from " + client.jid + ": alert=\"" + p.get("alert") + "\" sound=" + p.get("sound")
				+ " badge=" + p.get("badge"));
		return json("status", "ok");
	}

	static String deposit(Map<String, String> p) {
		Client client = authenticate(p);
		if (client == null) {
			return failed("jid/pin mismatch");
		}
		String target = p.get("target_jid");
		String data = p.get("data");
		if (target == null || target.isEmpty() || data == null) {
			return failed("target_jid and data are required");
		}
		Attachment attachment = new Attachment();
		attachment.id = ++lastAttachmentId;
		attachment.fromJid = client.jid;
		attachment.targetJid = target;
		attachment.data = data;
		attachments.put(attachment.id, attachment);
		log("  -> attachment " + attachment.id + " from " + client.jid + " for " + target
				+ " (" + data.length() + " chars)");
		return "{\"status\":\"ok\",\"id\":" + attachment.id + "}";
	}

	static String fetch(Map<String, String> p) {
		Client client = authenticate(p);
		Attachment attachment = null;
		try {
			attachment = attachments.get(Integer.valueOf(String.valueOf(p.get("id")).trim()));
		} catch (NumberFormatException e) {
			attachment = null;
		}
		if (client == null || attachment == null
				|| !(client.jid.equals(attachment.fromJid) || client.jid.equals(attachment.targetJid))) {
			log("  -> no attachment for this caller");
			return "{\"attachments\":[]}";
		}
		log("  -> attachment " + attachment.id + " handed to " + client.jid);
		return "{\"attachments\":[{\"data\":" + quote(attachment.data) + "}]}";
	}

	// ---- helpers ----

	// The client whose jid and PIN both match, or null
	static Client authenticate(Map<String, String> p) {
		Client client = clientsByJid.get(p.get("jid"));
		String pin = p.get("pin");
		if (client == null || pin == null || !pin.equals(client.pin)) {
			return null;
		}
		return client;
	}

	// Random plain jid: lowercase letters and digits only, 40 random bits
	static String newJid() {
		String jid;
		do {
			jid = "pt" + randomHex(10);
		} while (clientsByJid.containsKey(jid));
		return jid;
	}

	// Random 8-digit PIN never handed out before by this process
	static String newPin() {
		String pin;
		do {
			pin = String.valueOf(10000000 + RANDOM.nextInt(90000000));
		} while (issuedPins.contains(pin));
		issuedPins.add(pin);
		return pin;
	}

	static String randomHex(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(RANDOM.nextInt(16)));
		}
		return sb.toString();
	}

	static String failed(String reason) {
		log("  -> failed: " + reason);
		return json("status", "failed");
	}

	// Builds a flat JSON object from key/value pairs (null values become JSON null)
	static String json(String... keysAndValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
		}
		return sb.append('}').toString();
	}

	static String quote(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.append('"').toString();
	}

	static void parseUrlEncoded(String raw, Charset charset, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key, charset), decode(value, charset));
		}
	}

	static String decode(String s, Charset charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (IllegalArgumentException e) {
			// Malformed %-escape: keep the raw text
			return s;
		}
	}

	static Charset charsetOf(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
				try {
					return Charset.forName(part.substring(8).trim().replace("\"", ""));
				} catch (RuntimeException e) {
					break;
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	static String describe(Map<String, String> params) {
		List<String> parts = new ArrayList<String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			String key = e.getKey();
			if (SECRET_PARAMS.contains(key)) {
				continue;
			}
			if ("data".equals(key)) {
				parts.add("data=<" + e.getValue().length() + " chars>");
			} else {
				parts.add(key + "=" + e.getValue());
			}
		}
		return parts.toString();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void log(String line) {
		synchronized (System.out) {
			System.out.println(LocalTime.now().withNano(0) + " " + line);
			System.out.flush();
		}
	}
}
