package com.norvimex.fwk.communication;

/**
 * A request that the listener could not answer.
 */
public class RequestNotAcceptedException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestNotAcceptedException(String message, Throwable cause,
			boolean flag) {
		super(message, cause);
	}
}
