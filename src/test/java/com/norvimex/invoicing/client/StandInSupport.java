package com.norvimex.invoicing.client;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts stubs/WebServiceStandIn.java in the test's JVM and points the test
 * configuration, and the agent's address, at it.
 */
public abstract class StandInSupport {

	protected static final String CODE_03 = "<CODIGO>03</CODIGO>";
	private static ServerSocket silent;

	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Starts the stand-in, over HTTPS when given its stores and password. */
	protected static void startStandIn(String... stores) throws Exception {
		String port = String.valueOf(freePort());
		silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		System.setProperty("standin.port", port);
		System.setProperty("closed.port", String.valueOf(freePort()));
		System.setProperty("silent.port", String.valueOf(silent.getLocalPort()));
		System.setProperty("config.file", "classpath:test-context.xml");
		System.setProperty("agent.eic", "target/agent.eic");
		FileOutputStream agent = new FileOutputStream("target/agent.eic");
		agent.write(("127.0.0.1:" + port + "\n").getBytes("UTF-8"));
		agent.close();
		String[] args = new String[stores.length + 1];
		args[0] = port;
		System.arraycopy(stores, 0, args, 1, stores.length);
		Class.forName("WebServiceStandIn").getMethod("main", String[].class).invoke(null, (Object) args);
	}

	protected static String send(String request) throws Exception {
		return new String((byte[]) new InvoicingFacade().messageReceived(request.getBytes("UTF-8")), "UTF-8");
	}

	/** Sends a sale for the operation. */
	protected static String call(String operation) throws Exception {
		return send("<" + operation + "><FOLIO>A-1001</FOLIO><TOTAL>150.00</TOTAL></" + operation + ">");
	}

	/** Sends a sale for the operation; the reply is followed by the stand-in's lines for the requests it got. */
	protected static String callLogged(String operation) throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			return call(operation) + "\n" + log;
		} finally {
			System.setOut(out);
		}
	}

	/** Sends the request as the facade does on a JVM older than 7. */
	protected static String sendOnJava6(String request) throws Exception {
		String version = System.getProperty("java.version");
		System.setProperty("java.version", "1.6.0_45");
		try {
			return send(request);
		} finally {
			System.setProperty("java.version", version);
		}
	}
}
