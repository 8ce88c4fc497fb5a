package com.torvolia.myesb.connect.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Wraps a stream and recognises a Unicode byte-order mark at its start; skipBOM() drops it, else
 * the mark is read like any other bytes.
 */
public class UnicodeBOMInputStream extends InputStream {

	private static final byte[][] BOMS = { { 0x00, 0x00, (byte) 0xFE, (byte) 0xFF }, // UTF-32 BE
			{ (byte) 0xFF, (byte) 0xFE, 0x00, 0x00 }, // UTF-32 LE
			{ (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, // UTF-8
			{ (byte) 0xFE, (byte) 0xFF }, // UTF-16 BE
			{ (byte) 0xFF, (byte) 0xFE } }; // UTF-16 LE

	private final PushbackInputStream in;
	private final byte[] bom;
	private boolean skipped = false;

	public UnicodeBOMInputStream(InputStream inputStream) throws IOException {
		in = new PushbackInputStream(inputStream, 4);
		byte[] head = new byte[4];
		int read = 0;
		int n;
		while (read < 4 && (n = in.read(head, read, 4 - read)) != -1) {
			read += n;
		}
		byte[] found = new byte[0];
		for (byte[] candidate : BOMS) {
			if (startsWith(head, read, candidate)) {
				found = candidate;
				break;
			}
		}
		bom = found;
		if (read > 0) {
			in.unread(head, 0, read);
		}
	}

	private static boolean startsWith(byte[] head, int length, byte[] candidate) {
		if (length < candidate.length) {
			return false;
		}
		for (int i = 0; i < candidate.length; i++) {
			if (head[i] != candidate[i]) {
				return false;
			}
		}
		return true;
	}

	/** The byte-order mark found at the start, empty when there is none. */
	public byte[] getBOM() {
		return bom.clone();
	}

	public synchronized UnicodeBOMInputStream skipBOM() throws IOException {
		if (!skipped) {
			long left = bom.length;
			while (left > 0) {
				left -= in.skip(left);
			}
			skipped = true;
		}
		return this;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
