package com.norvimex.webServices.client;

/**
 * Builds what is sent to a service from a terminal's request.
 */
public interface IWSRequestBuilder {

	String buildRequest(byte[] message) throws Exception;
}
