package com.norvimex.fwk.communication;

/**
 * Receives the requests that the communication framework reads from a
 * terminal and answers them.
 */
public interface ICommunicationListener {

	Object messageReceived(Object message) throws RequestNotAcceptedException;
}
