/*
 * Socket factory for Commons HttpClient that builds a TLS SSLContext from two key stores named by
 * URL. The key store supplies the client certificate, and the trust store decides which server
 * certificates are accepted. The context is built on first use and cached, and every createSocket
 * method takes its sockets from it.
 */
package com.norvimex.invoicing.client.factory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets that present the client certificate of a key store and trust
 * the certificates of a trust store.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final URL keystoreUrl;
	private final String keystorePassword;
	private final URL truststoreUrl;
	private final String truststorePassword;
	/**
	 * Stays null until getSSLContext first succeeds; it is read and written only under that
	 * method's lock.
	 */
	private SSLContext sslcontext;

	public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword,
			URL truststoreUrl, String truststorePassword) {
		this.keystoreUrl = keystoreUrl;
		this.keystorePassword = keystorePassword;
		this.truststoreUrl = truststoreUrl;
		this.truststorePassword = truststorePassword;
	}

	/**
	 * Both stores are opened as KeyStore.getDefaultType, so each file must load as the JVM's
	 * default type. The password must be non-null.
	 */
	private static KeyStore load(URL url, String password) throws IOException, GeneralSecurityException {
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = url.openStream();
		try {
			keystore.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return keystore;
	}

	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslcontext == null) {
			try {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The key store's password also unlocks its private keys, so the store and its
				// keys must share one password.
				kmf.init(load(keystoreUrl, keystorePassword), keystorePassword.toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(load(truststoreUrl, truststorePassword));
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				sslcontext = context;
			} catch (GeneralSecurityException e) {
				// Security failures are rewrapped because createSocket declares only IOException.
				// sslcontext then stays null, so the next call builds the context again.
				throw new IOException(e.getMessage(), e);
			}
		}
		return sslcontext;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort, HttpConnectionParams params) throws IOException {
		Socket socket = getSSLContext().getSocketFactory().createSocket();
		// Binds before connecting so the requested local address and port apply; a null
		// localAddress binds the wildcard address.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// A connection timeout of 0 in params waits without limit.
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Layers TLS over a socket that is already connected. autoClose decides whether closing
		// the TLS socket also closes the underlying one.
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
