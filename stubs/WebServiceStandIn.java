/*
 * A stand-in for the web services that the invoicing client calls, and for
 * its bridge agent, for tries and tests on this machine: not the real
 * services. It answers each request with an XML echo of what it received.
 *
 *   java stubs/WebServiceStandIn.java PORT [KEYSTORE TRUSTSTORE PASSWORD]
 *
 * With the stores it serves HTTPS and requires a client certificate.
 * A path with a segment /status/NNN answers with that status; a path under
 * /secure/ answers 401 with a Basic challenge while the request has no
 * Authorization header; a path under /empty/ answers with no body. On the
 * agent's path a JSON body with agentMsgWS (Base64 of the gzipped request) is
 * answered as the agent does: {"agentResponseMsg": Base64 of the echo of the
 * decoded request}.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class WebServiceStandIn {

	private static final String[] ECHOED_HEADERS = { "SOAPAction", "Authorization", "x-api-key", "marketplaceId", "Content-Type" };
	private static final Pattern STATUS = Pattern.compile("/status/(\\d{3})(?=[/?]|$)");
	private static final Pattern AGENT_MSG = Pattern.compile("\"agentMsgWS\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
		HttpServer server;
		if (args.length > 3) {
			char[] password = args[3].toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(args[1], password), password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(args[2], password));
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context) {
				public void configure(HttpsParameters params) {
					SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
					ssl.setNeedClientAuth(true);
					params.setSSLParameters(ssl);
				}
			});
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", WebServiceStandIn::answer);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("WebServiceStandIn listening on " + (args.length > 3 ? "https://" : "http://")
				+ address.getAddress().getHostAddress() + ":" + server.getAddress().getPort());
	}

	private static KeyStore load(String file, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password);
		}
		return store;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().toString();
		byte[] body = read(exchange.getRequestBody());
		int status = 200;
		Matcher statusMatch = STATUS.matcher(path);
		if (statusMatch.find()) {
			status = Integer.parseInt(statusMatch.group(1));
		}
		if (path.startsWith("/secure/") && !exchange.getRequestHeaders().containsKey("Authorization")) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
			status = 401;
		}
		Matcher agentMsg = AGENT_MSG.matcher(new String(body, "UTF-8"));
		String reply;
		if (path.endsWith("/agent/processService") && agentMsg.find()) {
			byte[] request = read(new GZIPInputStream(new ByteArrayInputStream(
					Base64.getDecoder().decode(agentMsg.group(1).replace("\\/", "/")))));
			reply = "{\"agentResponseMsg\":\"" + Base64.getEncoder().encodeToString(echo(exchange, request).getBytes("UTF-8")) + "\"}";
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		} else {
			reply = echo(exchange, body);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
		byte[] bytes = path.startsWith("/empty/") ? new byte[0] : reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String echo(HttpExchange exchange, byte[] body) throws IOException {
		StringBuilder xml = new StringBuilder("<echo><method>").append(exchange.getRequestMethod())
				.append("</method><path>").append(escape(exchange.getRequestURI().toString())).append("</path>");
		for (String name : ECHOED_HEADERS) {
			String value = exchange.getRequestHeaders().getFirst(name);
			if (value != null) {
				xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
			}
		}
		return xml.append("<body>").append(escape(new String(body, "UTF-8"))).append("</body></echo>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
