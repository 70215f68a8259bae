/*
 * Sends one HTTP request with HttpURLConnection and returns the status. The reply's bytes are left
 * in the static InvoicingFacade.responseClient for the caller to read afterwards. Only HTTPS
 * connections get their own SSLContext; plain HTTP endpoints skip that step.
 */
package com.norvimex.invoicing.client;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StreamUtils;

/**
 * Calls a REST service directly, with its API key, bearer key and marketplace
 * as headers, over the TLS version that the service asks for.
 */
public class CallSSLApiKey {

	private final static Logger logger = Logger.getLogger(CallSSLApiKey.class);

	/**
	 * Sends the request and keeps the reply's body in
	 * InvoicingFacade.responseClient.
	 * 
	 * @return the reply's status
	 */
	public int executeRestSSL(String method, String apiKey, String endPoint,
			String request, String useTls, String bearerAuthenticationKey,
			int connectionTimeout, String marketplaceId) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(endPoint).openConnection();
		if (connection instanceof HttpsURLConnection) {
			// An empty or null useTls falls back to TLSv1.2; a name such as TLSv1.3 is passed to
			// SSLContext.getInstance as given.
			SSLContext sslContext = SSLContext.getInstance(StringUtils.isNotEmpty(useTls) ? useTls : "TLSv1.2");
			// Null managers make the context use the JDK's default key and trust managers.
			sslContext.init(null, null, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		connection.setRequestMethod(method);
		connection.setConnectTimeout(connectionTimeout);
		// One value serves both timeouts, and 0 waits without limit.
		connection.setReadTimeout(connectionTimeout);
		if (StringUtils.isNotEmpty(apiKey)) {
			connection.setRequestProperty("x-api-key", apiKey);
		}
		if (StringUtils.isNotEmpty(bearerAuthenticationKey)) {
			connection.setRequestProperty("Authorization", "Bearer " + bearerAuthenticationKey);
		}
		if (StringUtils.isNotEmpty(marketplaceId)) {
			connection.setRequestProperty("marketplaceId", marketplaceId);
		}
		// Every header is set before getOutputStream or getResponseCode, because those open the
		// connection and a header set afterwards throws IllegalStateException. Only POST and PUT
		// send a body.
		if (InvoicingFacade.METHOD_TYPE_POST.equals(method) || InvoicingFacade.METHOD_TYPE_PUT.equals(method)) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", InvoicingFacade.APPLICATION_JSON);
			connection.getOutputStream().write(request.getBytes(InvoicingFacade.UTF8));
		}
		int status = connection.getResponseCode();
		logger.debug("executeRestSSL " + method + " " + endPoint + ": " + status);
		InvoicingFacade.responseClient = StreamUtils.copyToByteArray(
				status >= 400 ? connection.getErrorStream() : connection.getInputStream());
		connection.disconnect();
		return status;
	}
}
