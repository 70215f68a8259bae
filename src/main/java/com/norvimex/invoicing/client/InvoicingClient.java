package com.norvimex.invoicing.client;

import java.io.IOException;

import org.springframework.util.StreamUtils;

import com.norvimex.fwk.communication.RequestNotAcceptedException;

/**
 * Does the communication framework's part for one request: reads it from
 * standard input, hands it to the facade and writes the reply to standard
 * output.
 */
public final class InvoicingClient {

	private InvoicingClient() {
	}

	public static void main(String[] args) throws IOException {
		try {
			System.out.write((byte[]) new InvoicingFacade().messageReceived(StreamUtils.copyToByteArray(System.in)));
			System.out.flush();
		} catch (RequestNotAcceptedException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
