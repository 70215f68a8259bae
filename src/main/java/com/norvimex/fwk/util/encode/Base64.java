/*
 * Turns bytes into Base64 text and back using java.util.Base64. encodeBytes gzips the bytes first
 * when bit 2 of options is set. decode gunzips whenever the decoded bytes begin with the gzip
 * magic 0x1f 0x8b, so it reads either form without an option.
 */
package com.norvimex.fwk.util.encode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 text of bytes, gzip-compressed first with the option GZIP (2).
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source, int options) throws IOException {
		byte[] bytes = source;
		// Only bit 2 counts: options 3 gzips, while options 1 leaves the bytes as they are.
		if ((options & 2) != 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(source);
			// close() writes the gzip trailer, so reading out before it would give a truncated
			// stream.
			gzip.close();
			bytes = out.toByteArray();
		}
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/** The bytes of the text, un-gzipped where they start with the gzip magic. */
	public static byte[] decode(String source) throws IOException {
		byte[] bytes = java.util.Base64.getDecoder().decode(source);
		if (bytes.length < 2 || (bytes[0] & 0xff) != 0x1f || (bytes[1] & 0xff) != 0x8b) {
			return bytes;
		}
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = gzip.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
