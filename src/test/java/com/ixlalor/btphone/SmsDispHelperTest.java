package com.ixlalor.btphone;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** SmsDispHelper.splitText, by display pixels and by parts. */
public class SmsDispHelperTest {
	private static String times(String s, int n) {
		return new String(new char[n]).replace("\0", s);
	}

	@Test
	public void pixelFormCountsTableWidthPlusGapAnd16ForOtherChars() {
		// 'A' is 8 + 1 pixels: 14 fit in 128; the overflowing char starts the next line with its own width.
		String text = times("A", 14) + times("\u4f60", 8) + "A";
		assertArrayEquals(new String[] {times("A", 14), times("\u4f60", 8), "A"}, SmsDispHelper.splitText(text));
		assertArrayEquals(new String[0], SmsDispHelper.splitText(""));
	}

	@Test
	public void partsFormFitsExactlyOrCutsTheRest() {
		assertArrayEquals(new String[] {"abcde", "fghij"}, SmsDispHelper.splitText("abcdefghij", 5, 2));
		assertArrayEquals(new String[] {"abcdefghij", "...(too long, 15 chars cutted!)"},
				SmsDispHelper.splitText("abcdefghijklmnopqrstuvwxy", 10, 2));
	}
}
