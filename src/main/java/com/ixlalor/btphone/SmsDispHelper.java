/*
 * Splits message text into lines for a small display, either by summed per-character pixel widths
 * against a 128-pixel line or by fixed character counts under a line limit, with an overflow
 * notice as the last line.
 */
package com.ixlalor.btphone;

import java.util.ArrayList;

public class SmsDispHelper {


	private final static int	SMS_DISP_MAX_PIXELS	= 128;
	private final static int	UCS_CHAR_WIDTH		= 16;
	
	private final static int	ASCII_START_CHAR	= 0x0020;
	/**
	 * Widths in pixels indexed by code minus ASCII_START_CHAR, sixteen per row from 0x20.
	 */
	private final static int[]  asciiCharWidth = {
		/* 0x20 */ 8, 1, 3, 7, 8, 8, 7, 1, 3, 3, 5, 7, 3, 3, 8, 3,
		/* 0x30 */ 8, 4, 7, 7, 8, 7, 7, 7, 8, 7, 1, 2, 3, 6, 7, 6,
		/* 0x40 */ 4, 8, 9, 8, 8, 8, 7, 7, 8, 7, 2, 7, 7, 7, 8, 7,
		/* 0x50 */ 7, 8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 3, 7,
		/* 0x60 */ 6, 1, 8, 7, 8, 7, 8, 7, 8, 7, 2, 5, 7, 2, 8, 7,
		/* 0x70 */ 8, 7, 7, 6, 7, 6, 7, 8, 8, 8, 8, 7, 4, 1, 4, 7,
		/* 0x80 */ 5,
	};
	private final static int	ASCII_END_CHAR		= ASCII_START_CHAR + asciiCharWidth.length - 1;
	
	
	/**
	 * 获取字符显示宽度
	 * @param ch: 字符
	 * @return: 字符显示宽度(像素)
	 */
	private static int getCharDispWidth(char ch) {
		int unich = ch;
		
		if (ASCII_START_CHAR <= unich && unich <= ASCII_END_CHAR) {
			// One pixel of spacing is added, so 'A' (table 8) takes 9; anything outside
			// 0x20..0x80, CJK included, takes 16.
			return SmsDispHelper.asciiCharWidth[unich - ASCII_START_CHAR] + 1;
		}
		
		return SmsDispHelper.UCS_CHAR_WIDTH;
	}
	
	/**
	 * 分割长文本:根据屏幕像素显示要求
	 * @param text: 待分割文本
	 * @return: 分割后的文本数组
	 */
	public static String[] splitText(String text) {
		ArrayList<String>	arrayList = new ArrayList<String>();
		char[]				textChars = text.toCharArray();
		int 				totalPixels = 0;
		int 				lastIndex = 0;
		
		for (int i = 0; i < textChars.length; i++) {
			totalPixels += SmsDispHelper.getCharDispWidth(textChars[i]); 
			// Example: fourteen 'A' sum to 126, the fifteenth makes 135, so the line keeps
			// fourteen and the next line starts at 9.
			if (totalPixels > SmsDispHelper.SMS_DISP_MAX_PIXELS) {
				// 链表中添加一行短信子内容
				String msgLine = text.substring(lastIndex, i);
				arrayList.add(msgLine);
				
				lastIndex = i;
				totalPixels = SmsDispHelper.getCharDispWidth(textChars[i]);
			}
		}
		
		// Empty text gives an empty array.
		if (totalPixels > 0) {
			// 链表中添加一行短信子内容
			String msgLine = text.substring(lastIndex, textChars.length);
			arrayList.add(msgLine);
		}
		
		return arrayList.toArray(new String[0]);
	}
	
	/* 
	 * 分割长文本:根据最大显示行数, 每行最大显示字符数
	 * @param text: 待分割文本
	 * @param maxCharsPerLine: 每行最大显示字符数
	 * @param maxLines: 本函数最大可产生的行数
	 * @return: 分割后的文本数组
	 */
	public static String[] splitText(String text, int maxCharsPerLine, int maxLines) {
		ArrayList<String>	arrayList = new ArrayList<String>();
		int 				Length = text.length();
		int 				offset = 0;
		int 				split = maxCharsPerLine;
		int 				linesLeft = maxLines;
		
		// One line is held back for either the remainder or the overflow notice.
		while ((Length > split) && (linesLeft > 1)) {
			linesLeft--;
			Length -= split;
			String msgLine = text.substring(offset, offset + split);
			arrayList.add(msgLine);
			
			offset += split;
		}
		
		// 考虑是否需要添加最后一行的内容
		if (Length > split) {
			// 超出最大显示行数
			String msgLine = String.format("...(too long, %d chars cutted!)", Length);
			arrayList.add(msgLine);
			
		} else if (Length > 0) {
			// 添加剩余内容
			String msgLine = text.substring(offset, offset + Length);
			arrayList.add(msgLine);
		}
		
		return arrayList.toArray(new String[0]);
	}
	
}
