/*
 * Frames byte arrays for TCP with MLLP: serialize writes SB, the payload, EB and CR, then flushes,
 * and deserialize checks for that framing and returns only the bytes between SB and EB.
 */
package com.torvolia.myesb.connect.tcp.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.integration.ip.tcp.serializer.AbstractByteArraySerializer;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;
import org.springframework.integration.mapping.MessageMappingException;

public class MLLPSerializer extends AbstractByteArraySerializer {

	/**
	 * End of buffer byte
	 */
	public static final char EB = 0x1c;
	/**
	 * Start of buffer byte
	 */
	public static final char SB = 0x0b;
	/**
	 * Carriage return. Only used when EB is sent
	 */
	public static final char CR = 0x0D;



	public MLLPSerializer() {
		super();
	}


	@Override
	public byte[] deserialize(InputStream inputStream) throws IOException {

		logger.debug("deserializing from MLLP");
		int bite = inputStream.read();

		// A closed stream before any byte of a new frame signals a soft end between messages, not
		// a broken one.
		if (bite < 0) {
			throw new SoftEndOfStreamException("Stream closed between payloads");
		}
		if (bite != SB ) {
			throw new MessageMappingException ("Expected SB to begin message");
		}

		int n = 0;
		// The buffer always has maxMessageSize bytes, and the check below throws once n reaches
		// it, so the longest accepted payload is maxMessageSize - 1; with 2048 that is 2047 bytes.
		byte[] buffer = new byte[maxMessageSize];

		while(true) {
			bite = inputStream.read();
			// The EB test comes before checkClosure, so the terminator is never stored; an end of
			// stream mid-frame is left to checkClosure.
			if ( bite == EB ) {
				break;
			}
			checkClosure(bite);
			buffer[n++] = (byte) bite;
			if (n>=maxMessageSize) {
				throw new IOException("EB not found before max message length: " + maxMessageSize);
			}
		}
		// \r
		bite = inputStream.read();
		// EB must be followed directly by CR, or the frame is rejected even though its payload was
		// fully read.
		if ( bite != CR ) {
			throw new MessageMappingException("Expected EB CR to end message");
		}


		// The result is trimmed to the n bytes actually read, not the full buffer.
		byte[] assembledData = new byte[n];
		System.arraycopy(buffer, 0, assembledData, 0, n);
		return assembledData;
	}


	@Override
	public void serialize(byte[] bytes, OutputStream outputStream)
			throws IOException {
		logger.debug("Serializing to MLLP");
		outputStream.write(SB);
		outputStream.write(bytes);
		outputStream.write(EB);
		// \r
		outputStream.write(CR);

		outputStream.flush();


	}




}
