package com.norvimex.webServices.client;

/**
 * Translates a service's reply into the terminal's.
 */
public interface IWSResponseTranslator {

	Object translate(String response) throws Exception;
}
