/*
 * Drives InvoicingFacade.messageReceived end to end against the echo server that StandInSupport
 * starts once for the class. Each call sends a sale whose root element picks the operation in
 * test-context.xml. The server's XML echo of method, path, headers and body shows what the facade
 * sent. callLogged also appends the server's log lines, so the tests can count the requests.
 */
package com.norvimex.invoicing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norvimex.fwk.communication.RequestNotAcceptedException;

public class InvoicingFacadeTest extends StandInSupport {

	/**
	 * Tail shared by the JSON POST echoes: the Content-Type header, the body built from FOLIO and
	 * TOTAL, and the closing tag. Each test prefixes it with the method and the path.
	 */
	private static final String JSON = "<Content-Type>application/json; charset=UTF-8</Content-Type><body>{\"FOLIO\":\"A-1001\",\"TOTAL\":\"150.00\"}</body></echo>";

	@BeforeClass
	public static void start() throws Exception {
		startStandIn();
	}

	@Test
	public void requestThatIsNotXmlOrHasNoOperationIsNotAccepted() throws Exception {
		// One input is not XML, and the other names no configured operation. Both must throw
		// RequestNotAcceptedException, and fail reports whichever input got through.
		for (String request : new String[] { "not xml", "<sinOperacion/>" }) {
			try {
				send(request);
				fail(request);
			} catch (RequestNotAcceptedException expected) {
			}
		}
	}

	@Test
	public void soapReplyIsTranslatedFromTheEchoOfTheBuiltEnvelope() throws Exception {
		// The echoed envelope arrives escaped inside ENVIADO, so the reply translator worked on
		// the server's echo of the built SOAP request.
		assertEquals("<RESPUESTA><CODIGO>00</CODIGO><ACCION>urn:test</ACCION><ENVIADO>&lt;soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"&gt;&lt;soapenv:Body&gt;"
				+ "&lt;soap&gt;&lt;FOLIO&gt;A-1001&lt;/FOLIO&gt;&lt;TOTAL&gt;150.00&lt;/TOTAL&gt;&lt;/soap&gt;&lt;/soapenv:Body&gt;&lt;/soapenv:Envelope&gt;</ENVIADO></RESPUESTA>",
				call("soap"));
	}

	@Test
	public void soapStatusOtherThan200OrErrorTranslationGivesCode03() throws Exception {
		assertEquals(CODE_03, call("soapStatus"));
		assertEquals(CODE_03, call("soapError"));
	}

	@Test
	public void soapUserAndPassAnswerTheBasicChallenge() throws Exception {
		assertTrue(call("soapSecure").startsWith("<RESPUESTA><CODIGO>00</CODIGO>"));
	}

	@Test
	public void soapConnectionFailuresAreAnswered() throws Exception {
		// The closed port refuses the connection. The silent port is listening but never accepts,
		// so the read times out. The 4000 ms bound checks that the configured timeout, not an
		// endless wait, ended the call.
		assertEquals("ERROR DE CONEXION", call("soapClosed"));
		long start = System.currentTimeMillis();
		assertEquals("TIEMPO DE ESPERA AGOTADO", call("soapSilent"));
		assertTrue(System.currentTimeMillis() - start < 4000);
	}

	@Test
	public void mqWithNoQueueManagerIsASystemError() throws Exception {
		assertEquals("ERROR DE SISTEMA", call("mq"));
	}

	@Test
	public void restPostJson() throws Exception {
		assertEquals("<echo><method>POST</method><path>/rest/json</path>" + JSON, call("restJson"));
	}

	@Test
	public void restTokenBeforeTheXmlIsTheBearer() throws Exception {
		// Text before the first < is sent as the bearer token and is not part of the XML.
		assertEquals("<echo><method>POST</method><path>/rest/json</path><Authorization>Bearer tk-77</Authorization>" + JSON,
				send("tk-77<restJson><FOLIO>A-1001</FOLIO><TOTAL>150.00</TOTAL></restJson>"));
	}

	@Test
	public void restPostForm() throws Exception {
		assertEquals("<echo><method>POST</method><path>/rest/form</path><Content-Type>application/x-www-form-urlencoded</Content-Type>"
				+ "<body>FOLIO=A-1001&amp;TOTAL=150.00</body></echo>", call("restForm"));
	}

	@Test
	public void restGetSendsTheBuiltQuery() throws Exception {
		// GET carries the fields in the query string and sends an empty body.
		assertEquals("<echo><method>GET</method><path>/rest/get?FOLIO=A-1001&amp;TOTAL=150.00</path><body></body></echo>", call("restGet"));
	}

	@Test
	public void restPutSendsXmlWithBasicAuthentication() throws Exception {
		assertEquals("<echo><method>PUT</method><path>/rest/put</path><Authorization>Basic Y2FqYTpzZWNyZXRv</Authorization>"
				+ "<Content-Type>application/xml; charset=UTF-8</Content-Type><body>&lt;soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"&gt;&lt;soapenv:Body&gt;"
				+ "&lt;restPut&gt;&lt;FOLIO&gt;A-1001&lt;/FOLIO&gt;&lt;TOTAL&gt;150.00&lt;/TOTAL&gt;&lt;/restPut&gt;&lt;/soapenv:Body&gt;&lt;/soapenv:Envelope&gt;</body></echo>",
				call("restPut"));
	}

	@Test
	public void restApiKeyIsCalledDirectlyWithItsHeaders() throws Exception {
		assertEquals("<echo><method>POST</method><path>/rest/apikey</path><x-api-key>clave-1</x-api-key><marketplaceId>7</marketplaceId>"
				+ "<Content-Type>application/json</Content-Type><body>{\"FOLIO\":\"A-1001\",\"TOTAL\":\"150.00\"}</body></echo>", call("restApiKey"));
	}

	@Test
	public void restReplyIsTranslated() throws Exception {
		assertEquals("<RESPUESTA><CODIGO>00</CODIGO><ACCION/><ENVIADO>{\"FOLIO\":\"A-1001\",\"TOTAL\":\"150.00\"}</ENVIADO></RESPUESTA>", call("restTranslated"));
	}

	@Test
	public void restBodyIsAnsweredFor404AndFor400OfMarketplace4Only() throws Exception {
		assertTrue(call("rest404").startsWith("<echo><method>POST</method><path>/status/404/rest</path>"));
		assertTrue(call("rest400Marketplace4").startsWith("<echo><method>POST</method><path>/status/400/rest</path><marketplaceId>4</marketplaceId>"));
		// A 400 without marketplace 4, and a 404 with no body, both fall back to code 03.
		assertEquals(CODE_03, call("rest400"));
		assertEquals(CODE_03, call("rest404Empty"));
	}

	@Test
	public void restFailsOverAndRetriesUntilTheStatusIs200Or201() throws Exception {
		// Only requests that reach the echo server are logged. The failover call logs a single
		// 200, and 201 is accepted like 200. The 500 is logged twice before code 03 is returned.
		assertEquals("<echo><method>POST</method><path>/rest/failover</path>" + JSON + "\nPOST /rest/failover -> 200\n", callLogged("restFailover"));
		assertEquals("<RESPUESTA><CODIGO>00</CODIGO><ACCION/><ENVIADO>{\"FOLIO\":\"A-1001\",\"TOTAL\":\"150.00\"}</ENVIADO></RESPUESTA>\nPOST /status/201/rest -> 201\n",
				callLogged("restCreated"));
		assertEquals(CODE_03 + "\nPOST /status/500/rest -> 500\nPOST /status/500/rest -> 500\n", callLogged("restRetried"));
	}

	@Test
	public void agentMsgGoesToTheAgentsPath() throws Exception {
		assertEquals("<echo><method>POST</method><path>/bridge-server-ws-liverpool/agent/processService</path>" + JSON, call("restAgentMsg"));
	}

	@Test
	public void onJava6TheWholeRequestGoesThroughTheAgent() throws Exception {
		// With java.version forced to 1.6, the raw request, token included, goes to the agent
		// path. The echoed body is what the server unpacked from agentMsgWS.
		assertEquals("<echo><method>POST</method><path>/bridge-server-ws-liverpool/agent/processService</path><Content-Type>application/json; charset=UTF-8</Content-Type>"
				+ "<body>tk-77&lt;restAgent&gt;&lt;FOLIO&gt;A-1001&lt;/FOLIO&gt;&lt;/restAgent&gt;</body></echo>",
				sendOnJava6("tk-77<restAgent><FOLIO>A-1001</FOLIO></restAgent>"));
	}
}
