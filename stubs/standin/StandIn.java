/*
 * STAND-IN, not part of the server: one small HTTP server on this machine that setup.ini names as
 * the proxy (proxy_name, proxy_port). It stands in for the HTTP proxy (Basic credentials when
 * proxy_user is set), the update server (/czech/jserver.dat and the gate classes) and an
 * operator's web SMS gateway (/sms, /send, /xml). Started from the run folder:
 * java -cp ../target/test-classes standin.StandIn
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandIn {

	/** Each SMS the gateway took, as "phone:text", in the order received. */
	public static final List received = Collections.synchronizedList(new ArrayList());

	private static final String UPDATE_LIST = "WebSms_ver=1.0\n"
			+ "WebSms_url=http://updates.example/czech/WebSms.class\n";

	private static final Set tokens = new HashSet();
	private static int credit = 10000; // v haléřích

	public static void main(String[] args) throws IOException {
		start("setup.ini");
		System.out.println("Stand-in běží, přijaté SMS se vypisují sem.");
	}

	/** Reads proxy_port, proxy_user, proxy_pwd and proxy_realm from the given setup.ini. */
	public static void start(String setupIni) throws IOException {
		Properties setup = new Properties();
		FileInputStream in = new FileInputStream(setupIni);
		setup.load(in);
		in.close();
		String user = setup.getProperty("proxy_user", "");
		String realm = setup.getProperty("proxy_realm", "");
		String credentials = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + setup.getProperty("proxy_pwd", "")).getBytes(StandardCharsets.ISO_8859_1));
		HttpServer server = HttpServer.create(
				new InetSocketAddress("localhost", Integer.parseInt(setup.getProperty("proxy_port"))), 0);
		// Every request is answered here, whatever its host, where a real HTTP proxy would forward
		// it to that host; only the Proxy-Authorization check and the 407 with a
		// Proxy-Authenticate challenge act as a proxy does, and they apply only when proxy_user is
		// set.
		server.createContext("/", exchange -> {
			try {
				if (!user.equals("") && !credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
					exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"" + realm + "\"");
					answer(exchange, 407, "text/plain", "Proxy Authentication Required".getBytes());
				} else {
					handle(exchange);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/czech/jserver.dat")) {
			answer(exchange, 200, "text/plain", UPDATE_LIST.getBytes());
		} else if (path.startsWith("/czech/") && path.endsWith(".class")) {
			InputStream gate = StandIn.class.getResourceAsStream("/scripts/" + path.substring(7));
			if (gate == null) {
				answer(exchange, 404, "text/plain", "Not found".getBytes());
			} else {
				answer(exchange, 200, "application/octet-stream", gate.readAllBytes());
			}
		} else if (path.equals("/sms")) {
			String token = UUID.randomUUID().toString();
			synchronized (tokens) {
				tokens.add(token);
			}
			page(exchange, "<form action=\"/send\" method=\"post\">\n"
					+ "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">\n"
					+ "<input type=\"text\" name=\"prefix\"><input type=\"text\" name=\"number\">\n"
					+ "<textarea name=\"text\"></textarea>\n</form>");
		} else if (path.equals("/send")) {
			Map form = new HashMap();
			for (String pair : body.split("&")) {
				String[] nv = pair.split("=", 2);
				form.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
			}
			boolean known;
			synchronized (tokens) {
				known = tokens.remove(form.get("token"));
			}
			if (!known) {
				page(exchange, "Chyba: formulář vypršel.");
			} else {
				page(exchange, sms((String) form.get("prefix"), (String) form.get("number"), (String) form.get("text")));
			}
		} else if (path.equals("/xml")) {
			page(exchange, sms(element(body, "prefix"), element(body, "number"), element(body, "text")));
		} else {
			answer(exchange, 404, "text/plain", "Not found".getBytes());
		}
	}

	/** Takes a 3-digit prefix and a 6-digit number, records the SMS and answers with the credit left. */
	private static synchronized String sms(String prefix, String number, String text) {
		String phone = prefix + number;
		if (!prefix.matches("[0-9]{3}") || !number.matches("[0-9]{6}")) {
			return "Chyba: neplatné číslo " + phone + ".";
		}
		received.add(phone + ":" + text);
		System.out.println("SMS pro " + phone + ": " + text);
		credit -= 150;
		return "Zpráva odeslána. Kredit: " + credit / 100 + "," + String.format("%02d", credit % 100) + " Kč";
	}

	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static void page(HttpExchange exchange, String text) throws IOException {
		answer(exchange, 200, "text/html; charset=UTF-8",
				("<html><body>\n" + text + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		exchange.getResponseBody().write(data);
	}
}
