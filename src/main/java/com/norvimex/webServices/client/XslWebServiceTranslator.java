/*
 * Compiles one XSLT stylesheet into Templates and runs it in both directions. buildRequest turns a
 * terminal's XML bytes into the text sent to the service, and translate turns the service's reply
 * text into the terminal's reply. setStylesheet must run before either method, or templates is
 * null.
 */
package com.norvimex.webServices.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

/**
 * Builds a service's request from the terminal's XML, and translates the
 * service's reply, with an XSLT stylesheet.
 */
public class XslWebServiceTranslator implements IWSRequestBuilder,
		IWSResponseTranslator {

	private final static Logger logger = Logger.getLogger(XslWebServiceTranslator.class);
	/**
	 * Templates is the reusable compiled form. A fresh Transformer is made for each call, because
	 * one Transformer must not be used by two threads at once.
	 */
	private Templates templates;

	public void setStylesheet(Resource stylesheet) throws Exception {
		InputStream in = stylesheet.getInputStream();
		try {
			templates = TransformerFactory.newInstance().newTemplates(new StreamSource(in));
		} finally {
			in.close();
		}
	}

	private String transform(Source source) throws TransformerException {
		StringWriter out = new StringWriter();
		templates.newTransformer().transform(source, new StreamResult(out));
		return out.toString();
	}

	public String buildRequest(byte[] message) throws Exception {
		return transform(new StreamSource(new ByteArrayInputStream(message)));
	}

	/** The translated reply, or a text starting with ERROR. */
	public Object translate(String response) {
		try {
			return transform(new StreamSource(new StringReader(response)));
		} catch (Exception e) {
			logger.error("The reply could not be translated", e);
			// Unlike buildRequest, this method never lets a failure escape: a reply that cannot be
			// translated comes back as ERROR followed by the exception's message.
			return "ERROR " + e.getMessage();
		}
	}
}
