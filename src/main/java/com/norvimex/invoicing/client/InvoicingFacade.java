/*
 * Takes raw request bytes, strips any text before the first '<', reads the XML root element name,
 * and uses it to look up a web-service configuration that sends the request as a SOAP POST, a REST
 * call (POST, GET or PUT) or an MQ put, returning the reply as bytes. On Java versions below 7,
 * SSL or api-key requests are instead forwarded as Base64 inside a JSON body to an agent whose
 * host:port is read from a file and cached in a static field. REST calls can move to the next
 * entry of a semicolon-separated host list, or retry the same host, through recursive calls
 * counted in the instance field responseTry, which messageReceived resets for each message.
 * Failures in the dispatch methods come back as fixed error strings, while messageReceived wraps
 * any throwable in RequestNotAcceptedException. The static responseClient holds the body read by
 * the last HTTP client call and is shared by all instances.
 */
package com.norvimex.invoicing.client;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.norvimex.fwk.communication.ICommunicationListener;
import com.norvimex.fwk.communication.RequestNotAcceptedException;
import com.norvimex.fwk.util.encode.Base64;
import com.norvimex.invoicing.client.factory.AuthSSLProtocolSocketFactory;
import com.norvimex.invoicing.constants.WebServicesConstants;
import com.norvimex.webServices.client.IWSRequestBuilder;
import com.norvimex.webServices.client.IWSResponseTranslator;
import com.norvimex.webServices.client.WebServiceConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Listener entry point for incoming requests; the implemented constants interface supplies shared
 * web-service constants to the class.
 */
public class InvoicingFacade implements ICommunicationListener,
		WebServicesConstants {

	/**************************************************************************
	 * V A R I A B L E S
	 **************************************************************************/
	private final static Logger logger = Logger.getLogger(InvoicingFacade.class);
	/**
	 * Together with CONEXION_ERROR, builds the reply "<CODIGO>03</CODIGO>" that SOAP and REST
	 * return for non-success statuses and for translator output starting with ERROR.
	 */
	private final static String CODIGORESPUESTA = "CODIGO";
	private final static String CONEXION_ERROR = "03";
	private static final String SOAPACTION = "SOAPAction";
	public static final String APPLICATION_JSON = "application/json";
	private static final String APPLICATION_XML = "application/xml";
	public static final String UTF8 = "UTF-8";
	/**
	 * Sentinel returned by getWSOperationFromRequestMessage on parse failure, also checked as a
	 * prefix of translated responses.
	 */
	private static final String ERROR = "ERROR";
	private static final String SECURE_PROTOCOL = "https";
	private static final String AGENT_MESSAGE_TYPE = "messageType";
	private static final String AGENT_MSG_WS = "agentMsgWS";
	private static final String AGENT_RESPONSE_MSG_WS = "agentResponseMsg";
	public static final String METHOD_TYPE_POST = "POST";
	public static final String METHOD_TYPE_GET = "GET";
	public static final String METHOD_TYPE_PUT = "PUT";
	/**
	 * Cached agent "host:port"; null until getAgentConfig reads the file successfully, and shared
	 * by all instances because it is static.
	 */
	private  static String agentAddress;
	/**
	 * Counts same-host REST retries for the current message; messageReceived sets it to 0 and
	 * executeRest increments it before each recursive retry.
	 */
	private int responseTry;
	/**
	 * Written by executeRest after each HTTP client call and read later in the same call to build
	 * the result; being static, the last body is visible to every instance.
	 */
	public static byte[] responseClient = new byte[0];
	/**************************************************************************
	 * C O N S T R U C T O R S
	 **************************************************************************/
	public InvoicingFacade() {
		logger.info("Instantiating InvoicingFacade.");
	}

	/**
	 * Casts the input to byte[], so any other type raises ClassCastException inside the try and
	 * becomes a RequestNotAcceptedException; a recognised operation returns the reply bytes of the
	 * chosen transport.
	 */
	public Object messageReceived(Object byteInputMessage)
			throws RequestNotAcceptedException {
		
		try {
			byte[] bytes = (byte[]) byteInputMessage;
			// Encodes the full message, header included, so the agent and the bearer-token lookup
			// in executeRest still see the text before the XML.
			String requestMessage =  Base64.encodeBytes(bytes,2);
			logger.debug("messageReceived::");
			// The header is removed before parsing because the XML parser would reject any leading
			// non-XML text.
			byte[] msgBytesNoHeader = removeHeader(bytes);

			String webServiceOperation = getWSOperationFromRequestMessage(msgBytesNoHeader);
			logger.debug("webServiceOperation:: "+webServiceOperation);
			if (bytes != null) {
				logger.debug("Received message: \n" + new String(bytes));
			}
			logger.debug("\tJar Version 1.00.04 date 2019 Feb");
			logger.debug("\tTranslating xml to object...");
			// Null or ERROR means the root element could not be read, so control falls through to
			// the invalid-request exception below.
			if (webServiceOperation != null && !webServiceOperation.equals(ERROR)) {
				WebServiceConfiguration wsConfig = BeanLocator
						.getInstance().getConfiguration().getWsConfiguration()
						.get(webServiceOperation);
				if (wsConfig != null && wsConfig.getWsType() != null) {
					// Resetting here makes the retry limit in executeRest apply per incoming
					// message rather than across messages.
					responseTry=0;
					if (wsConfig.getWsType().equals("SOAP")) {
						logger.debug("\tTranslation completed!");
						// The SOAP reply string is turned into bytes with the platform default
						// charset.
						return executeSoap(msgBytesNoHeader, wsConfig,requestMessage).getBytes();
					} else if (wsConfig.getWsType().equals("REST")) {
						logger.debug("\tTranslation completed!");
						return executeRest(msgBytesNoHeader, wsConfig, 0,requestMessage);
					}else if(wsConfig.getWsType().equals("MQ")){
						return executeMQ(msgBytesNoHeader, wsConfig);
					}
				}
			} 
		} 
		catch (Throwable e) {
			// Any throwable from parsing, lookup or the transports ends up here and is reported as
			// a connection error, with the cause only logged.
			logger.debug("Error in Web service connection: ", e);
			throw new RequestNotAcceptedException(
					"Error in Web service connection\n",
					null, true);
		}
		// Reached when the operation is null or ERROR, has no configuration, has no type, or has a
		// type other than SOAP, REST or MQ.
		logger.debug("\tMessage could not be identified as a valid request.");
		RequestNotAcceptedException exception=new RequestNotAcceptedException(
				"Invalid xml content in input:\n"
						+ new String((byte[]) byteInputMessage), null, true);
		logger.error(
				exception.getMessage(),
				exception);
		throw exception;
	}

	/**
	 * Trims the text and keeps it from the first '<' on; for example "TOKEN <Req/>" becomes
	 * "<Req/>", and text with no '<' is returned trimmed but otherwise unchanged.
	 */
	private byte[] removeHeader(byte[] msgBytes) {
		String msg = new String(msgBytes);
		msg = msg.trim();
		int xmlStartIndex = -1;
		if (msg != null) {
			xmlStartIndex = msg.indexOf("<");
			if (xmlStartIndex != -1) {
				msg = msg.substring(xmlStartIndex);
			}
		}
		return msg.getBytes();
	}

	/**
	 * Returns the root element name as the operation key; for example "<Invoice><a/></Invoice>"
	 * gives "Invoice", and any parse or configuration failure gives ERROR.
	 */
	private String getWSOperationFromRequestMessage(byte[] msgBytes) {
		String msg = new String(msgBytes);
		String operation = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// No external entities or DTDs are resolved while parsing the request
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(new InputSource(new StringReader(msg)));
			Node root = xmlDoc.getDocumentElement();
			if (root.getNodeType() == Node.ELEMENT_NODE) {
				operation = root.getNodeName();
			}
		} catch (SAXException e) {
			logger.fatal("Error parsing XML request!", e);
			operation = ERROR;
		} catch (IOException e) {
			logger.fatal("Error parsing XML request!", e);
			operation = ERROR;
		} catch (ParserConfigurationException e) {
			logger.fatal("Error parsing XML request!", e);
			operation = ERROR;
		}
		return operation;
	}

	/**
	 * Builds the SOAP body with the configured request builder, POSTs it with a SOAPAction header,
	 * and returns the translated reply, the "<CODIGO>03</CODIGO>" code, or a fixed Spanish error
	 * text when an exception occurs.
	 */
	protected String executeSoap(byte[] msgBytes,
			WebServiceConfiguration wsConfig,String requestMsgBase64) {
		String endPoint = null;
		Integer timeOut = null;
		String action = null;
		String user = null;
		String pass = null;
		String message = null;
		String responseBodyAsString = null;
		PostMethod post = null;
		String wsResponse = ""; 
		HttpClient client = new HttpClient();
		String responseAgent;
		
		// A null configuration yields null rather than an error string.
		if (wsConfig == null) {
			return null;
		}
		endPoint = wsConfig.getEndPoint();
		action = wsConfig.getAction();
		timeOut = wsConfig.getTimeout();
		user = wsConfig.getUser();
		pass = wsConfig.getPass();
		try {
			// With SSL on, Java below 7 routes the request to the agent and returns its reply at
			// once; otherwise the call may configure client certificates and a null result lets
			// the normal POST go ahead.
			if (wsConfig.getConnectionSSL()) {
				 responseAgent = callPopulateSSLOrInvokeAgent(wsConfig, endPoint, client, requestMsgBase64);
				if(responseAgent!=null){
					return responseAgent;
				}
			}
			
			logger.debug("endpoint: " + endPoint);
			logger.debug("action: " + action);
			logger.debug("timeout: " + timeOut);
			logger.debug("user: " + user);
			logger.debug("pass: " + (pass != null ? "****" : null));

			message = wsConfig.getRequestBuilder().buildRequest(msgBytes);
			logger.debug("Request SOAP message is " + message);
			post = new PostMethod(endPoint);
			logger.debug("Post Method instantiated");
			RequestEntity entity = new StringRequestEntity(message,
					"text/xml", "utf-8");
			logger.debug("RequestEntity  instantiated");

			post.setRequestEntity(entity);
			logger.debug("RequestEntity assigned to Post Method");

			post.setRequestHeader(SOAPACTION, action);
			logger.debug("SOAPAction Header assigned to Post Method");
			// The configured timeout is in seconds; for example 30 becomes 30000 ms, used both as
			// socket read timeout and as connect timeout.
			final int connectionTimeout = timeOut.intValue() * 1000;
			client.getHttpConnectionManager().getParams()
					.setSoTimeout(connectionTimeout);
			client.getHttpConnectionManager().getParams()
					.setConnectionTimeout(connectionTimeout);
			if (pass != null && user != null) {
				// URL.getPort gives -1 when the endpoint has no explicit port, which AuthScope
				// treats as any port on that host.
				URL miUrl = new URL(endPoint);
				
				client.getState().setCredentials(
						new AuthScope(miUrl.getHost(), miUrl.getPort(),
								AuthScope.ANY_REALM),
						new UsernamePasswordCredentials(user, pass));
			}

			logger.debug("Timeout assigned to Http Client");
			int status = client.executeMethod(post);
			logger.debug("Client executed post method");
			responseBodyAsString = post.getResponseBodyAsString();
			logger.debug("status: " + status);
			logger.debug("response: " + responseBodyAsString);
			// Only HTTP 200 is success here; every other status, including 201, becomes the
			// connection error code.
			if (status == 200) {
				logger.debug("status 200");
				wsResponse = (String) wsConfig.getResponseTranslator()
						.translate(responseBodyAsString);
				// A translator result starting with ERROR is replaced by the same error code used
				// for bad statuses, so callers see one format.
				if (wsResponse.startsWith(ERROR)) {
					logger.debug("Error de conexion WS");
					wsResponse = "<" + CODIGORESPUESTA + ">" + CONEXION_ERROR
							+ "</" + CODIGORESPUESTA + ">";
				}
			} else {
				logger.debug("Error de conexion WS");
				wsResponse = "<" + CODIGORESPUESTA + ">" + CONEXION_ERROR + "</"
						+ CODIGORESPUESTA + ">";
			}
		} catch (ConnectException ex) {
			// The order of the catches matters: connection refusal and read timeout get their own
			// texts before the general Throwable case.
			wsResponse = "ERROR DE CONEXION";
			logger.error("Connection timeout", ex);
		}catch (SocketTimeoutException e) {
			wsResponse="TIEMPO DE ESPERA AGOTADO";
			logger.error("Web Service Timeout", e);
		} catch (Throwable e) {
			wsResponse = "ERROR DE SISTEMA";
			logger.error("Exception executing SOAP", e);
		} finally {
			// releasing the connection
			if (post != null) {
				 // Runs on success and failure alike so the pooled connection is always handed
				 // back.
				 post.releaseConnection();
			}
		}
		return wsResponse;
	}
	
	/**
	 * Maps the client's host to a protocol socket built from a client and a
	 * server certificate.
	 * */
	private void populateSSL(WebServiceConfiguration wsConfig, String endPoint,
			HttpClient client) throws MalformedURLException {
		Protocol authhttps = null;
		String keyStore = wsConfig.getKeyStore();
		String trustStore = wsConfig.getTrustStore();
		String password = wsConfig.getPassword();
		logger.debug("keyStore: " + keyStore);
		logger.debug("trustStore: " + trustStore);
		// Client certificates are set up only when both store locations are non-empty; otherwise
		// the client keeps its default https handling.
		if (keyStore != null && !keyStore.equals("") && trustStore != null
				&& !trustStore.equals("")) {
			URL urlWs = new URL(endPoint);
			// The same password opens both the key store and the trust store, and the store
			// locations must be valid URLs or a MalformedURLException is thrown.
			authhttps = new Protocol(SECURE_PROTOCOL, new AuthSSLProtocolSocketFactory(
					new URL(keyStore), password, new URL(trustStore), password),
					443);
			// The host configuration uses the endpoint's own port, while 443 is only the
			// protocol's default port when the URL has none.
			client.getHostConfiguration().setHost(urlWs.getHost(),
					urlWs.getPort(), authhttps);
			// registerProtocol replaces the global "https" protocol, so later HttpClient instances
			// in the same JVM also use this socket factory.
			Protocol.registerProtocol(SECURE_PROTOCOL, authhttps);
		}

	}	
	
	/**
	 * The host argument indexes the semicolon-separated host list; callers pass 0 and failover
	 * calls pass the next index.
	 */
	protected byte[] executeRest(byte[] msgBytes,
			WebServiceConfiguration wsConfig,int host,String requestMsgBase64) {
		String message = null;
		String[] hosts=null;
		HttpMethodBase httpMethod = null;
		String wsResponse = ""; 
		HttpClient client = new HttpClient();
		String responseAgent;
		
		if (wsConfig == null) {
			return null;
		}
		IWSResponseTranslator responseTranslator = wsConfig
				.getResponseTranslator();
		IWSRequestBuilder requestBuilder = wsConfig.getRequestBuilder();
		String endPoint = wsConfig.getEndPoint();
		Integer timeOut = wsConfig.getTimeout();
		String method = wsConfig.getMethod();
		String requestType = wsConfig.getRequestType();
		String pass = wsConfig.getPass();
		String user = wsConfig.getUser();
		String apiKey = wsConfig.getApiKey();
		final String basicAuthenticationKey = wsConfig.getBasicAuthenticationKey();
		String bearerAuthenticationKey = wsConfig.getBearerAuthenticationKey();
		final String marketplaceId = wsConfig.getMarketplaceId();
		final String requestBodyType = wsConfig.getRequestBodyType();
		String useTls = wsConfig.getUseTlsv();
		int retryTimeOutTry = wsConfig.getRetryTimeOut();
		// When the system property config.isagent is "true", same-host retries are switched off,
		// though host-list failover still applies.
		final boolean isAgent = Boolean.valueOf(System.getProperty("config.isagent","false"));
		if(isAgent){
			retryTimeOutTry=0;
		}
		if(wsConfig.getHostList()!=null)
		{
			hosts = parseList(wsConfig.getHostList());
		}
		if(hosts!=null){
			endPoint = hosts[host]+endPoint;
		}
		boolean isNeedAutentication=false;
		
		int status =0;
		try {
			if(wsConfig.getConnectionSSL()!=null)
			{
				if (wsConfig.getConnectionSSL()) {
					 responseAgent = callPopulateSSLOrInvokeAgent(wsConfig, endPoint, client, requestMsgBase64);
					 // Sets a JVM-wide property, so it affects every later https connection that
					 // reads it, not only this call.
					 System.setProperty("https.protocols", "SSLv2Hello,SSLv3,TLSv1,TLSv1.1,TLSv1.2");
					if(responseAgent!=null){
						return responseAgent.getBytes();
					}
				}
			}
			
			// Agent messages go to the agent endpoint, over plain http, or over https when the
			// Java major version is exactly 7.
			if(wsConfig.getAgentMsg()!=null && wsConfig.getAgentMsg()){
				
				logger.error("isAgentMsg");
				endPoint = getEndpointAgent();
				
				if(getJavaVersion()==7)
				{
					//Version Java TLS 1.2
					endPoint=getEndpointAgentSecurity();
				}
				
			}

			// Decodes the Base64 copy made by messageReceived, giving back the original bytes with
			// their header.
			byte[] token=Base64.decode(requestMsgBase64);
			
			if(bearerAuthenticationKey==null){
				
				// Without a configured bearer key, the text before the first '<' of the original
				// message becomes the token; for example "abc123<Req/>" gives "abc123".
				bearerAuthenticationKey=getHeaderToken(token);
			}
				
			logger.error("endpoint: " + endPoint);
			logger.error("method: " + method);
			logger.error("timeout: " + timeOut);
			logger.error("user: " + user);
			logger.error("pass: " + (pass != null ? "****" : null));
			logger.error("bearerAuthenticationKey: " + (bearerAuthenticationKey != null ? "****" : null));
			
			logger.error("marketplaceId: " + marketplaceId);
			logger.error("requestBodyType: " + requestBodyType);

			// Without a request builder, message stays null and later steps work on that null
			// value.
			if (requestBuilder != null){ message = requestBuilder.buildRequest(msgBytes);	}

			logger.error("REST parameters:"+message);

			final int connectionTimeout = timeOut.intValue() * 1000;
			client.getHttpConnectionManager().getParams()
					.setSoTimeout(connectionTimeout);
			client.getHttpConnectionManager().getParams()
					.setConnectionTimeout(connectionTimeout);
			// Credentials apply to the endpoint's host; the flag makes GET and PUT ask the client
			// to authenticate.
			if (pass != null && user != null){
				
				isNeedAutentication=true;
				URL miUrl = new URL(endPoint);
				
				client.getState().setCredentials(
						new AuthScope(miUrl.getHost(), miUrl.getPort(),
								AuthScope.ANY_REALM),
						new UsernamePasswordCredentials(user, pass));
			}

			logger.error("Timeout assigned to Http Client");
			String request = message;
			
			if(method != null && method.equals(METHOD_TYPE_POST)){
				// An api key on Java below 7 with no TLS setting hands the whole request to the
				// agent and returns its reply directly.
				if(StringUtils.isNotEmpty(apiKey) && getJavaVersion()<7  && (useTls==null || useTls.equals(""))){
					logger.error("se va al agente por post");
					return processAgentSecurity(wsConfig,requestMsgBase64).getBytes();
				}else{
					if(requestType != null && requestType.equals("JSON")){
						logger.error("Es un json..");
						final PostMethod methodPost = new PostMethod(endPoint);
						final RequestEntity se = new StringRequestEntity(request, APPLICATION_JSON, UTF8);
						methodPost.setRequestEntity(se);
						httpMethod = methodPost;
						// With neither api key nor TLS setting, only a bearer key on an SSL
						// connection goes through the direct SSL call; otherwise status stays 0
						// and the prepared POST is run by the HTTP client below.
						if(!StringUtils.isNotEmpty(apiKey) && !StringUtils.isNotEmpty(useTls)){
							logger.error("No traemos apiKey :(");
							if(StringUtils.isNotEmpty(bearerAuthenticationKey) && wsConfig.getConnectionSSL()!=null && wsConfig.getConnectionSSL())
							{
								logger.error("Traemos un bearerAuthenticationKey con SSL: ****");
								final CallSSLApiKey callSSLApiKey = new CallSSLApiKey();
								status = callSSLApiKey.executeRestSSL(METHOD_TYPE_POST,apiKey,endPoint,request,useTls,bearerAuthenticationKey,connectionTimeout,marketplaceId);
							}
							// Si no trae apiKey no se hace nada envia el request
						}else{
							// An api key or TLS setting sends the JSON through the direct SSL call
							// without the bearer key, and its status skips the client execution
							// below.
							logger.error("Traemos un apiKey: ****");
							final CallSSLApiKey callSSLApiKey = new CallSSLApiKey();
							status = callSSLApiKey.executeRestSSL(METHOD_TYPE_POST,apiKey,endPoint,request,useTls,null,connectionTimeout,marketplaceId);
						}
					}
					else{
						//httpMethod contiene el tipo de metodo http (Post or Get) ...
						httpMethod = new PostMethod(endPoint); 
						// Form parameters are split on '&' and '='; for example "a=1&b=2" adds a=1
						// and b=2, "x=1=2" adds x=1, and a pair without '=' throws and ends as
						// "ERROR DE SISTEMA".
						String[] params = message.split("&");
						try{
							for (int i=0; i < params.length; i++){
								String[] paramNameValue = params[i].split("=");
								((PostMethod)httpMethod).addParameter(paramNameValue[0], paramNameValue[1]);
							}
						}catch(ArrayIndexOutOfBoundsException e){
								logger.debug("Parameters format is not correct for POST Method");
								throw e;
						}
					}
				 }
			}
			else if(method != null && method.equals(METHOD_TYPE_GET)){
				request = endPoint + request;
				//httpMethod contiene el tipo de metodo http (Post or Get) ...
				httpMethod = new GetMethod(request); 
				if ( isNeedAutentication ){
					httpMethod.setDoAuthentication(isNeedAutentication);
				}
				if(StringUtils.isNotEmpty(apiKey)){
					logger.error(new StringBuffer().append("request:").append(request).toString());
					logger.error(new StringBuffer().append("endPoint:").append(endPoint).toString());
					if(getJavaVersion()<7){
						logger.error("se va al agente por get");
						return processAgentSecurity(wsConfig,requestMsgBase64).getBytes();
					}else{
						logger.error("Se ejecuta directo por get...");
						final CallSSLApiKey callSSLApiKey = new CallSSLApiKey();
						// The full URL is passed both as the target and as the request body to the
						// direct call.
						status = callSSLApiKey.executeRestSSL(METHOD_TYPE_GET,apiKey,request,request,useTls,bearerAuthenticationKey,connectionTimeout,marketplaceId);
					}
				}
			}
			else if(method != null && method.equals(METHOD_TYPE_PUT)){
				final PutMethod putMethod = new PutMethod(endPoint);
				putMethod.setRequestHeader("Accept", "text/xml,application/xml,*/*");
				// The PUT body type defaults to application/xml unless a request body type is
				// configured.
				String requestBodyTypeFinal = APPLICATION_XML;
				if(StringUtils.isNotEmpty(requestBodyType)){
					requestBodyTypeFinal = requestBodyType;
				}
				final RequestEntity se = new StringRequestEntity(request, requestBodyTypeFinal, UTF8);
				putMethod.setRequestEntity(se);
				httpMethod = putMethod;
				if ( isNeedAutentication )
				{
					httpMethod.setDoAuthentication(isNeedAutentication);
				}
				if(StringUtils.isNotEmpty(apiKey))
				{
					if(getJavaVersion()<7 )
					{
						logger.error("se va al agente por json/put");
						return processAgentSecurity(wsConfig,requestMsgBase64).getBytes();
					}else{
						logger.error("Se ejecuta directo por json/put...");
						final CallSSLApiKey callSSLApiKey = new CallSSLApiKey();
						status = callSSLApiKey.executeRestSSL(METHOD_TYPE_PUT,apiKey,endPoint,request,useTls,bearerAuthenticationKey,connectionTimeout,marketplaceId);
					}
				}				
			}
			else{
				//Si no es un POST, GET o PUT => Error en el parametro del method => no se puede componer el error 
				logger.error("Web service method is invalid or not implemented");
				// An unknown method leaves status at 0, so the catch below yields "ERROR DE
				// SISTEMA" and the finally block may still fail over or retry.
				throw new Exception("Web service method not valid");
			}
			
			// Headers are added to the prepared method, so they only take effect when the HTTP
			// client runs it below, not on direct SSL calls.
			if(StringUtils.isNotEmpty(basicAuthenticationKey)){
				logger.error(new StringBuffer().append("Se va a agregar Basic Authentication...").append("****").toString());
				httpMethod.addRequestHeader("Authorization","Basic " + basicAuthenticationKey);
			}
			if(StringUtils.isNotEmpty(bearerAuthenticationKey)){
				logger.error(new StringBuffer().append("Se va a agregar bearer Authentication...").append("****").toString());
				httpMethod.addRequestHeader("Authorization","Bearer " + bearerAuthenticationKey);
			}
			if(StringUtils.isNotEmpty(marketplaceId)){
				logger.error(new StringBuffer().append("Se agrega marketplaceId: ").append(marketplaceId).toString());
				httpMethod.addRequestHeader("marketplaceId",marketplaceId);
			}
			// Si el status ya se definio porque se llamo directamente no se vuelve ejecutar el servicio
			if(status==0) {
			logger.error("Ejecutaos el servicio...");
			status = client.executeMethod(httpMethod);
			responseClient = httpMethod.getResponseBody();
			}
			String strResponse="";
			
			logger.error("status:"+status);
			logger.error("response:"+new String(responseClient));
			
			// Both 200 and 201 count as success; with no translator the raw body bytes are
			// returned unchanged after a Base64 round trip.
			if (status == 200 || status == 201) {
				if(responseTranslator!=null){
					wsResponse = (String) responseTranslator.translate(new String(responseClient));
					if (wsResponse.startsWith(ERROR)) {
						logger.debug("Error de conexion WS");
						wsResponse = "<" + CODIGORESPUESTA + ">"
								+ CONEXION_ERROR + "</" + CODIGORESPUESTA
								+ ">";
					}
				}else{
					strResponse = Base64.encodeBytes(responseClient,2);
					logger.error("base 64 :"+strResponse);
					logger.error("Response : \n\n"+httpMethod.getResponseBodyAsString());
					logger.error("Fin---------------->>>>:");
					return Base64.decode(strResponse);
				}
			} else {
				// For 404, or for 400 when marketplaceId is "4" or "5", a non-empty body is passed
				// back as it is instead of the error code.
				boolean regresoResponse = marketplaceId!=null && !marketplaceId.equals("") && ( marketplaceId.equals("4") || marketplaceId.equals("5"));
				if( (status == 404 || ( regresoResponse && status == 400 ) ) && (responseClient != null && responseClient.length > 0 )){
					return responseClient;
				}
				wsResponse = "<" + CODIGORESPUESTA + ">" + CONEXION_ERROR + "</"
						+ CODIGORESPUESTA + ">";
			}
		} catch (ConnectException ex) {
			wsResponse = "ERROR DE CONEXION";
			logger.error("Connection timeout", ex);
		}catch (SocketTimeoutException e) {
			wsResponse="TIEMPO DE ESPERA AGOTADO";
			logger.error("Web Service Timeout", e);
		} catch (Throwable e) {
			wsResponse = "ERROR DE SISTEMA";
			logger.error("Exception executing REST", e);
		}finally {
			// releasing the connection
			if (httpMethod != null) {
								httpMethod.releaseConnection();
			}
			// maxRetries is one less than the configured count; for example 3 gives 2 extra
			// same-host attempts as responseTry goes 0, 1, 2, so 3 attempts in all.
			int maxRetries=retryTimeOutTry-1;
			// Host failover comes before same-host retries; the recursive result replaces
			// wsResponse, but if the try block already returned, that earlier value is what the
			// caller receives.
			if(status!=200 && status!=201 && hosts!=null && (hosts.length-1)>host)
			{
				wsResponse=new String(executeRest(msgBytes,wsConfig,++host,requestMsgBase64));
			}
			else if(status!=200 && status!=201 && responseTry<maxRetries && maxRetries>0)
			{					
				responseTry++;
				wsResponse=new String(executeRest(msgBytes,wsConfig,host,requestMsgBase64));
			}
			
		}
		return wsResponse.getBytes();
	}
	
	
	/**
	 * StringUtils.split drops empty entries, so "a;;b" gives two hosts, not three.
	 */
	private String[] parseList(String hostList) {
		return StringUtils.split(hostList, ";");
	}

	/**
	 * Sends the built request as one persistent string message to the configured queue and returns
	 * "SUCCESS" without reading any reply, or "ERROR DE SISTEMA" on any exception.
	 */
	private Object executeMQ(byte[] msgBytes, WebServiceConfiguration wsConfig) {
		String wsResponse = "";
		try {
			String msgToSend = wsConfig.getRequestBuilder().buildRequest(
					msgBytes);

			logger.debug("Mensaje a enviar: " + msgToSend);
			logger.debug("HostName: " + wsConfig.getHostMq());
			logger.debug("Port: " + wsConfig.getPortMq());
			logger.debug("Channel: " + wsConfig.getChannelMq());
			logger.debug("UserId: " + wsConfig.getUserMq());
			logger.debug("pass: " + (wsConfig.getPassMq() != null ? "****" : null));
			logger.debug("QueueName: " + wsConfig.getQueueNameMq());
			logger.debug("QueueManagerName: " + wsConfig.getQueueManagerMq());
			// MQEnvironment fields are static, so these values apply to every queue manager
			// connection made afterwards in the JVM.
			MQEnvironment.hostname = wsConfig.getHostMq();
			MQEnvironment.port = wsConfig.getPortMq();
			MQEnvironment.channel = wsConfig.getChannelMq();
			MQEnvironment.properties.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES);
			MQEnvironment.userID = wsConfig.getUserMq();
			MQEnvironment.password = wsConfig.getPassMq();
			

			MQQueueManager qMgr = new MQQueueManager(
					wsConfig.getQueueManagerMq());

			// open the queue for output
			final int openOptions = CMQC.MQOO_OUTPUT;

			
			// Opened only for output, which is enough for put but not for reading messages.
			MQQueue my_local_queue = qMgr.accessQueue(
					wsConfig.getQueueNameMq(), openOptions);

			MQMessage msg_to_send = new MQMessage();
			

			// string format, persistent message
			msg_to_send.format = CMQC.MQFMT_STRING;
			msg_to_send.persistence = CMQC.MQPER_PERSISTENT;
			msg_to_send.putApplicationName = "BC Napse";
			msg_to_send.writeString(msgToSend);

			MQPutMessageOptions pmo = new MQPutMessageOptions();

			logger.debug(" - put() message.");
			// Default put options are used, and the queue is closed and the manager disconnected
			// only after a successful put.
			my_local_queue.put(msg_to_send, pmo);

			logger.debug("Close() queue.");
			my_local_queue.close();

			logger.debug("Disconnect() queue manager.");
			qMgr.disconnect();

			wsResponse = "SUCCESS";

		} catch (MQException ex) {
			logger.error("--- A MQ error occurred : Completion code "
					+ ex.completionCode + " \nReason code: " + ex.reasonCode
					+ " \nMessage: " + ex.getMessage());
			wsResponse = "ERROR DE SISTEMA";
		} catch (Exception ex) {
			logger.error("An error occurred", ex);
			wsResponse = "ERROR DE SISTEMA";
		}
		return wsResponse.getBytes();
	}
	// Obtener version Java
	public int getJavaVersion(){
		String version = System.getProperty("java.version");
		logger.debug("Java version: "+version);
	    // Old-style versions keep the single digit after "1.", so "1.8.0_201" gives 8; newer ones
	    // keep the part before the first dot, so "11.0.2" gives 11 and "17" gives 17.
	    if(version.startsWith("1.")) {
	        version = version.substring(2, 3);
	    } else {
	        final int dot = version.indexOf(".");
	        if(dot != -1) { version = version.substring(0, dot); }
	    } return Integer.parseInt(version);
	}

	
	// Configura SSL en el cliente o, en su defecto, procesa la peticion con el agente
	private String callPopulateSSLOrInvokeAgent(
			WebServiceConfiguration wsConfig, String endPoint,
			HttpClient client, String requestMessage) throws Exception {
		// A non-null return is the agent's reply for the caller to return; null means local SSL
		// setup, if any, is done and the caller goes on.
		if (getJavaVersion()<7) {
			return processAgentSecurity(wsConfig,requestMessage);
		} else {
			if (wsConfig.getApiKey() == null  || wsConfig.getApiKey().equals(""))
			{
				populateSSL(wsConfig, endPoint, client);
			}
		}
		return null;
	}
	// Lee la direccion del agente desde el archivo de configuracion
	private void getAgentConfig(){
		// Once an address is loaded it is never re-read; after a failed read it stays null, so the
		// next call tries the file again.
		if(agentAddress != null){
			return;
		}
		FileInputStream fstream = null;
		BufferedReader br = null;
		try {
			// The file path comes from the agent.eic system property, with a built-in default
			// path.
			String strFileAgent = System.getProperty("agent.eic","q:/agent.eic");
			fstream = new FileInputStream(strFileAgent);
			DataInputStream in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));
			
			String strLine = null;
			// Each line read overwrites the address, so the last line of the file is kept, even an
			// empty one.
			while ((strLine = br.readLine()) != null) {
				agentAddress = strLine;
				logger.error(new StringBuffer().append("getAgentConfig:").append(agentAddress).toString());
				
			}
		} catch (FileNotFoundException e) {
			logger.error(new StringBuffer().append("Error leyendo - e:").append(e).toString(), e);
		} catch (IOException e) {
			logger.error(new StringBuffer().append("Error leyendo registro - e:").append(e).toString(), e);
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					logger.error(new StringBuffer().append("Error br close:").append(e).toString(), e);
				}
			if (fstream != null)
				try {
					fstream.close();
				} catch (IOException e) {
					logger.error(new StringBuffer().append("Error fstream close:").append(e).toString(), e);
				}
		}
	}
	
	
	
	/**
	 * POSTs {"messageType":"msgWS","agentMsgWS":<Base64 request>} to the plain-http agent and
	 * returns the Base64-decoded agentResponseMsg field of its JSON reply.
	 */
	private String processAgent(WebServiceConfiguration wsConfig, String requestMessage) throws Exception {
		final HttpClient clientAgente = new HttpClient();
		final int connectionTimeout = wsConfig.getTimeout().intValue() * 1000;
		clientAgente.getHttpConnectionManager().getParams()
				.setSoTimeout(connectionTimeout);
		clientAgente.getHttpConnectionManager().getParams()
				.setConnectionTimeout(connectionTimeout);
		String endPointAgent = getEndpointAgent();
		final PostMethod methodPost = new PostMethod(endPointAgent);
		
		final JSONObject jsonObjItem = new JSONObject();
		jsonObjItem.put(AGENT_MESSAGE_TYPE, "msgWS");
		logger.error(new StringBuffer().append("agentMsgWS:").append(requestMessage).toString());
		jsonObjItem.put(AGENT_MSG_WS,requestMessage);
		
		final RequestEntity se = new StringRequestEntity(
				jsonObjItem.toJSONString(), APPLICATION_JSON, UTF8);
		
		methodPost.setRequestEntity(se);
		// The HTTP status is not checked; a reply that is not a JSON object or lacks
		// agentResponseMsg throws, and the caller's handler reports it.
		clientAgente.executeMethod(methodPost);
		JSONParser parser=new JSONParser();
		JSONObject jsonObject = (JSONObject)parser.parse(new String(methodPost.getResponseBody()));
		String response = new String(Base64.decode(jsonObject.get(AGENT_RESPONSE_MSG_WS).toString()));
		logger.error(new StringBuffer().append("response:").append(response).toString());
		return response;
	}
	
	// Llamar al agente con SSL
	
	private String processAgentSecurity(final WebServiceConfiguration wsConfig, final String requestMessage) throws Exception {
		logger.error("New instance of client ws..");
		// If either store location is null or empty, the request goes to the plain-http agent
		// instead.
		if( wsConfig.getKeyStore()==null || ( wsConfig.getKeyStore()!=null && wsConfig.getKeyStore().equals("") ) || wsConfig.getTrustStore()==null || ( wsConfig.getTrustStore()!=null && wsConfig.getTrustStore().equals("") ) )
		{
			logger.error("Se va por agente no seguro..");
			 return processAgent(wsConfig,requestMessage);
		}
			
		String responseStr ="";
		
		String keyStore =wsConfig.getKeyStore();
		String trustStore =wsConfig.getTrustStore();
		// Here the configured password is Base64-decoded before use, while populateSSL passes it
		// on as it is.
		String password = new String(Base64.decode(wsConfig.getPassword()));
		// Called before agentAddress is split below, because it loads the cached address from the
		// file.
		String endPointAgent= getEndpointAgentSecurity();
		
		logger.error(new StringBuffer().append("endPointAgent: ").append(endPointAgent).toString());

		// These are JVM-wide properties that set TLS 1.2 and the key and trust stores for the
		// default SSL machinery used below.
		System.setProperty("https.protocols", "TLSv1.2");
		System.setProperty("jdk.tls.client.protocols", "TLSv1.2");
		System.setProperty("jdk.tls.disabledAlgorithms", "SSLv3,TLSv1.3");

		System.setProperty("javax.net.ssl.trustStore", trustStore);
		System.setProperty("javax.net.ssl.trustStorePassword", password);
		System.setProperty("javax.net.ssl.keyStoreType","pkcs12");
		System.setProperty("javax.net.ssl.trustStoreType","jks");
		
		System.setProperty("javax.net.ssl.keyStore", keyStore);
		System.setProperty("javax.net.ssl.keyStorePassword", password);
		// agentAddress tiene el formato host:puerto
		final String[] urlPort  = agentAddress.split(":");
		final String host = urlPort[0];
		final String port = urlPort[1];

		//Connect to SERVER using SSL using socket
		
		final SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory
				.getDefault();
		
		// A separate socket is opened and a TLS 1.2 handshake is done with a 20-second read
		// timeout, so a handshake failure throws before any request is sent.
		final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(host,
				Integer.valueOf(port).intValue());
		final SSLParameters params = new SSLParameters();
		params.setProtocols(new String[] {"TLSv1.2"});
		sslSocket.setSSLParameters(params);

		sslSocket.setSoTimeout(20000);
		sslSocket.startHandshake();
		
		final URL url = new URL(endPointAgent);
		SSLContext sslContext =  SSLContext.getInstance("TLSv1.2");
        sslContext.init(null,null,new SecureRandom());
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // The HTTPS connection uses the default socket factory, which carries the key and trust
        // store properties set above.
        connection.setSSLSocketFactory(socketFactory);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
	    connection.setRequestProperty("Content-Type", APPLICATION_JSON);

	    final JSONObject jsonObjItem = new JSONObject();
		jsonObjItem.put(AGENT_MESSAGE_TYPE, "msgWS");
		logger.error(new StringBuffer().append("agentMsgWS:").append(requestMessage).toString());
		jsonObjItem.put(AGENT_MSG_WS,requestMessage);

        final byte[] input = jsonObjItem.toString().getBytes();
	    // The JSON body is written to the output stream before the response code and body are
	    // read.
	    connection.getOutputStream().write(input, 0, input.length);
	    connection.connect();
	    logger.error(new StringBuffer().append("Responsecode: ").append(connection.getResponseCode()).toString());
	    
	    
	    final ByteArrayOutputStream result = new ByteArrayOutputStream();
	    final  byte[] buffer = new byte[1024];
	    int length;
	    // Reads the reply in 1024-byte chunks until end of stream; HttpURLConnection throws an
	    // IOException here for error statuses.
	    while ((length = connection.getInputStream().read(buffer)) != -1) {
	        result.write(buffer, 0, length);
	    }
		String resultStr = result.toString(UTF8);

		logger.error(new StringBuffer().append("resp: ").append(resultStr ).toString());
		final JSONParser parser=new JSONParser();
		final JSONObject jsonObject = (JSONObject)parser.parse(resultStr );
		// As in processAgent, the reply must be a JSON object whose agentResponseMsg field holds
		// the Base64-encoded response.
		responseStr = new String(Base64.decode(jsonObject.get(AGENT_RESPONSE_MSG_WS).toString()));
		logger.error(new StringBuffer().append("responseAgente: ").append(responseStr).toString());
		return responseStr;
		
	}
	
	// Endpoint del agente con SSL
	private String getEndpointAgentSecurity(){
		// Loads the agent address first, then appends a fixed service path to it.
		getAgentConfig();
		return new StringBuffer().append(SECURE_PROTOCOL).append("://").append(agentAddress).append("/bridge-server-ws-liverpool/agent/processService").toString();
	}
	
	// Endpoint del agente sin SSL
	private String getEndpointAgent(){
		getAgentConfig();
		return new StringBuffer().append("http://").append(agentAddress).append("/bridge-server-ws-liverpool/agent/processService").toString();
	}
	/**
	 * After trimming, returns the text before the first '<', or null when there is no '<' or only
	 * blanks precede it; for example "  tok1 <A/>" gives "tok1 " with its trailing space kept.
	 */
	private String getHeaderToken(byte[] token){
		String msg=new String(token);
		String header=null;
		msg = msg.trim();
		int xmlStartIndex = -1;
		if (msg != null) {
			xmlStartIndex = msg.indexOf("<");
			if (xmlStartIndex != -1) {
				msg = msg.substring(0, xmlStartIndex);
				if(msg!=null && StringUtils.isNotEmpty(msg.trim())){
				header=msg;
				}
			}
		}
		return header;
	}
	
}
