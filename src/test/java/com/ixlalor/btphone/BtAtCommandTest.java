/*
 * Feeds raw bytes into a BtAtCmdEngine and checks what it decodes, then checks the bytes that
 * sendCommand writes. The engine's handleDecodedCommand is overridden to only collect each decoded
 * command, and its writer lambda appends every emitted byte array to a buffer. No socket is
 * involved.
 */
package com.ixlalor.btphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** BtAtCommand's DECODER and ENCODER, through BtAtCmdEngine.recvBytes and sendCommand. */
public class BtAtCommandTest {
	private final List<BtAtCommand.DECODED_CMD> decoded = new ArrayList<BtAtCommand.DECODED_CMD>();
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	/**
	 * The first constructor argument is null. The writer lambda appends each byte array that
	 * sendCommand emits to the buffer, in call order.
	 */
	private final BtAtCmdEngine engine = new BtAtCmdEngine(null, bytes -> written.write(bytes, 0, bytes.length)) {
		@Override
		protected void handleDecodedCommand(BtAtCommand.DECODED_CMD command) {
			decoded.add(command);
		}
	};

	private void recv(String ascii) {
		// ISO-8859-1 maps each char below 256 to exactly one byte, so the test strings reach the
		// decoder byte for byte.
		engine.recvBytes(ascii.getBytes(StandardCharsets.ISO_8859_1));
	}

	private String decodedCommands() {
		StringBuilder all = new StringBuilder();
		for (BtAtCommand.DECODED_CMD command : decoded) {
			// Renders each command as "code original;", so one string compare checks the codes,
			// the order and the count together.
			all.append(command.mCode).append(' ').append(command.getOriginalCommand()).append(';');
		}
		return all.toString();
	}

	@Test
	public void commandsAreFramedAcrossReadsAndNoiseBeforeAtIsSkipped() {
		// Splits the input across reads: the "xx" noise and the lone CR LF before the first AT
		// must be skipped, and ATMRNT arrives over three calls.
		recv("xx\r\nA");
		recv("TMR");
		recv("NT\r");
		recv("\nAT\r\nATMROT\r\n");
		assertEquals("256 ATMRNT;0 AT;257 ATMROT;", decodedCommands());
	}

	@Test
	public void unknownMalformedAndOverlongLinesAreDroppedAndTheNextDecodes() {
		StringBuilder overlong = new StringBuilder("ATSECE,");
		// Grows the line to 2049 chars, one past 2048, so that it counts as overlong.
		while (overlong.length() <= 2048) {
			overlong.append('x');
		}
		// The input holds an unknown command, an ATMRNH with a non-numeric argument, an ATMSE
		// without its text field and the overlong line. Only the final ATMRNH may decode, with an
		// Integer argument.
		recv("ATXYZ,1\r\nATMRNH,abc\r\nATMSE,+4930111,7\r\n" + overlong + "\r\nATMRNH,4\r\n");
		assertEquals("259 ATMRNH,4;", decodedCommands());
		assertArrayEquals(new Object[] {4}, decoded.get(0).getArguments());
	}

	@Test
	public void argumentsAreTypedByTheFormatAndAtmseTextIsUcs2() {
		recv("ATMRNF,3,20\r\n");
		ByteArrayOutputStream atmse = new ByteArrayOutputStream();
		atmse.writeBytes("ATMSE,+4930111,7,".getBytes(StandardCharsets.US_ASCII));
		// The text holds a comma and a CR LF of its own, and the expected arguments keep both.
		// This shows that the UCS-2 field is not cut at those chars.
		atmse.writeBytes("Hi,\r\n\u4f60\u597d!".getBytes(StandardCharsets.UTF_16BE));
		atmse.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
		engine.recvBytes(atmse.toByteArray());
		assertArrayEquals(new Object[] {3, 20}, decoded.get(0).getArguments());
		assertArrayEquals(new Object[] {"+4930111", 7, "Hi,\r\n\u4f60\u597d!"}, decoded.get(1).getArguments());
	}

	@Test
	public void encoderWritesPlainFieldsAndUcs2BigEndianText() {
		engine.sendCommand(BtAtCommand.CMD_IND_NEW_SMS_TOTALCOUNT, new Object[] {5});
		engine.sendCommand(BtAtCommand.CMD_IND_NEW_SMS_HEADER, new Object[] {1, "20120720010101", "+4930111", "Bob"});
		engine.sendCommand(BtAtCommand.CMD_IND_NEW_SMS_CONTENT, new Object[] {2, 0, 1, "Hi\u4f60"});
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Numbers and ASCII fields go out as plain bytes, but the last *IMRNC field is UCS-2
		// big-endian. So 'H' becomes 0,'H' and U+4F60 becomes 0x4f,0x60, followed by a plain
		// one-byte CR LF.
		expected.writeBytes("*IMRNT,5\r\n*IMRNH,1,20120720010101,+4930111,Bob\r\n*IMRNC,2,0,1,".getBytes(StandardCharsets.US_ASCII));
		expected.writeBytes(new byte[] {0, 'H', 0, 'i', 0x4f, 0x60, '\r', '\n'});
		assertArrayEquals(expected.toByteArray(), written.toByteArray());
	}
}
