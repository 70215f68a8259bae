/*
 * Creates a fresh RSA key pair with the JDK's keytool, then starts the echo server over HTTPS with
 * client authentication. That one pair serves as both the server's and the client's certificate,
 * and a JKS trust store holds its exported certificate.
 */
package com.norvimex.invoicing.client;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client-certificate TLS, with one key pair, made by keytool, for the
 * stand-in and the client alike.
 */
public class TlsTest extends StandInSupport {

	@BeforeClass
	public static void start() throws Exception {
		new File("target/stores").mkdirs();
		// The old files are deleted first because keytool refuses to generate a key pair under an
		// alias that already exists.
		for (String store : new String[] { "client.p12", "trust.jks", "standin.cer" }) {
			new File("target/stores", store).delete();
		}
		keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", "target/stores/client.p12", "-storepass", "changeit");
		keytool("-exportcert", "-alias", "standin", "-keystore", "target/stores/client.p12", "-storepass", "changeit", "-file", "target/stores/standin.cer");
		keytool("-importcert", "-noprompt", "-alias", "standin", "-file", "target/stores/standin.cer", "-storetype", "JKS",
				"-keystore", "target/stores/trust.jks", "-storepass", "changeit");
		startStandIn("target/stores/client.p12", "target/stores/trust.jks", "changeit");
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// Runs the keytool of the JVM running the test, and fails the setup on any non-zero exit.
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void clientCertificateIsPresentedFromTheKeyStore() throws Exception {
		assertEquals("<echo><method>POST</method><path>/rest/tls</path><Content-Type>application/json; charset=UTF-8</Content-Type>"
				+ "<body>{\"FOLIO\":\"A-1001\",\"TOTAL\":\"150.00\"}</body></echo>", call("tls"));
		// The server refuses the operation without a client key during the handshake, and the
		// facade reports that as ERROR DE SISTEMA.
		assertEquals("ERROR DE SISTEMA", call("tlsWithoutClientKey"));
	}

	@Test
	public void onJava6TheWholeRequestGoesThroughTheAgentOverTls() throws Exception {
		assertEquals("<echo><method>POST</method><path>/bridge-server-ws-liverpool/agent/processService</path><Content-Type>application/json</Content-Type>"
				+ "<body>&lt;restAgentTls&gt;&lt;FOLIO&gt;A-1001&lt;/FOLIO&gt;&lt;/restAgentTls&gt;</body></echo>",
				sendOnJava6("<restAgentTls><FOLIO>A-1001</FOLIO></restAgentTls>"));
	}
}
