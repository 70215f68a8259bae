package com.norvimex.invoicing.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = System.in.read(buffer)) != -1;) {
			request.write(buffer, 0, read);
		}
		try {
			System.out.write((byte[]) new InvoicingFacade().messageReceived(request.toByteArray()));
			System.out.flush();
		} catch (RequestNotAcceptedException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
