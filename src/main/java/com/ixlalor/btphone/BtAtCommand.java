/*
 * Maps between numeric command codes and the text lines of a line-based AT-style protocol, in both
 * directions. A static initializer registers each code with its name, which starts with "AT" or
 * "*I", in two maps. Each entry is a CMD_FORMATTER that holds a printf pattern and a field count.
 * ENCODER turns a code and an argument array into bytes ending in CR LF; for SMS first-line and
 * content indications the trailing text field is written as big-endian UTF-16, while the rest
 * stays ASCII. DECODER takes raw bytes in any chunking, frames them into lines with a small state
 * machine, decodes each line and queues the parsed commands for the caller to peek at and dequeue.
 */
package com.ixlalor.btphone;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class BtAtCommand {

    /**
     * Each command pairs a private name with a public code. The name is what travels on the wire;
     * the code is what callers pass to ENCODER or read back from DECODER. Codes must stay distinct
     * because the formatter's switch uses them as case labels.
     */
    private static final String AT_DUMMY = "AT";
    public static final int CMD_AT_DUMMY = 0;

    private static final String IND_DUMMY = "*I";
    public static final int CMD_IND_DUMMY = CMD_AT_DUMMY + 1;

    private static final String REQ_AUTH = "AT" + "AUTH";
    public static final int CMD_REQ_AUTH = CMD_AT_DUMMY + 2;

    private static final String IND_SECCODE = "*I" + "SECE";
    public static final int CMD_IND_SECCODE = CMD_AT_DUMMY + 3;

    private static final String SEC_CONFIRM = "AT" + "SECE";
    public static final int CMD_SEC_CONFIRM = CMD_AT_DUMMY + 4;

    static final String IND_SYSTIME = "*I" + "TIME";
    public static final int CMD_IND_SYSTIME = CMD_AT_DUMMY + 5;

    private static final String READ_NEW_SMS_TOTALCOUNT = "AT" + "MRNT";
    private static final String READ_NEW_SMS_HEADER = "AT" + "MRNH";
    private static final String READ_NEW_SMS_FIRSTLINE = "AT" + "MRNF";
    private static final String READ_NEW_SMS_CONTENT = "AT" + "MRNC";
    /**
     * The three SMS read families interleave. TOTALCOUNT codes are 0x100, 0x101 and 0x102 for new,
     * old and STR, and each later step adds 3, so HEADER is 0x103..0x105, FIRSTLINE is
     * 0x106..0x108 and CONTENT is 0x109..0x10B.
     */
    public static final int CMD_READ_NEW_SMS_TOTALCOUNT = CMD_AT_DUMMY + 0x100;
    public static final int CMD_READ_NEW_SMS_HEADER = CMD_READ_NEW_SMS_TOTALCOUNT + 3;
    public static final int CMD_READ_NEW_SMS_FIRSTLINE = CMD_READ_NEW_SMS_HEADER + 3;
    public static final int CMD_READ_NEW_SMS_CONTENT = CMD_READ_NEW_SMS_FIRSTLINE + 3;

    private static final String READ_OLD_SMS_TOTALCOUNT = "AT" + "MROT";
    private static final String READ_OLD_SMS_HEADER = "AT" + "MROH";
    private static final String READ_OLD_SMS_FIRSTLINE = "AT" + "MROF";
    private static final String READ_OLD_SMS_CONTENT = "AT" + "MROC";
    public static final int CMD_READ_OLD_SMS_TOTALCOUNT = CMD_READ_NEW_SMS_TOTALCOUNT + 1;
    public static final int CMD_READ_OLD_SMS_HEADER = CMD_READ_OLD_SMS_TOTALCOUNT + 3;
    public static final int CMD_READ_OLD_SMS_FIRSTLINE = CMD_READ_OLD_SMS_HEADER + 3;
    public static final int CMD_READ_OLD_SMS_CONTENT = CMD_READ_OLD_SMS_FIRSTLINE + 3;

    private static final String READ_STR_SMS_TOTALCOUNT = "AT" + "MRST";
    private static final String READ_STR_SMS_HEADER = "AT" + "MRSH";
    private static final String READ_STR_SMS_FIRSTLINE = "AT" + "MRSF";
    private static final String READ_STR_SMS_CONTENT = "AT" + "MRSC";
    public static final int CMD_READ_STR_SMS_TOTALCOUNT = CMD_READ_OLD_SMS_TOTALCOUNT + 1;
    public static final int CMD_READ_STR_SMS_HEADER = CMD_READ_STR_SMS_TOTALCOUNT + 3;
    public static final int CMD_READ_STR_SMS_FIRSTLINE = CMD_READ_STR_SMS_HEADER + 3;
    public static final int CMD_READ_STR_SMS_CONTENT = CMD_READ_STR_SMS_FIRSTLINE + 3;

    private static final String SEND_SMS_HEADER = "AT" + "MSH";
    private static final String SEND_SMS_CONTENT = "AT" + "MSC";
    private static final String SEND_STR_SMS = "AT" + "MSS";
    private static final String SEND_FWD_SMS = "AT" + "MSF";
    private static final String SEND_SMS_CANCEL = "AT" + "MSD";
    private static final String SEND_SMS_EASY = "AT" + "MSE";
    /**
     * Send commands take the consecutive codes 0x200 to 0x205.
     */
    public static final int CMD_SEND_SMS_HEADER = CMD_AT_DUMMY + 0x200;
    public static final int CMD_SEND_SMS_CONTENT = CMD_SEND_SMS_HEADER + 1;
    public static final int CMD_SEND_STR_SMS = CMD_SEND_SMS_CONTENT + 1;
    public static final int CMD_SEND_FWD_SMS = CMD_SEND_STR_SMS + 1;
    public static final int CMD_SEND_SMS_CANCEL = CMD_SEND_FWD_SMS + 1;
    public static final int CMD_SEND_SMS_EASY = CMD_SEND_SMS_CANCEL + 1;

    static final String IND_NEW_SMS = "*I" + "MNMI";
    private static final String IND_SEND_SMS_STATUS = "*I" + "MSRT";
    private static final String IND_DELIVERY_SMS_STATUS = "*I" + "MSDT";
    public static final int CMD_IND_NEW_SMS = CMD_AT_DUMMY + 0x400;
    public static final int CMD_IND_SEND_SMS_STATUS = CMD_IND_NEW_SMS + 1;
    /**
     * IND_NEW_SMS is 0x400 and the send status is 0x401. The indication families below fill 0x402
     * to 0x40D in the same interleaved steps of 3, and 0x401 + 0xD puts the delivery status at
     * 0x40E, just past them.
     */
    public static final int CMD_IND_DELIVERY_SMS_STATUS = CMD_IND_SEND_SMS_STATUS + 0xD;

    private static final String IND_NEW_SMS_TOTALCOUNT = "*I" + "MRNT";
    private static final String IND_NEW_SMS_HEADER = "*I" + "MRNH";
    private static final String IND_NEW_SMS_FIRSTLINE = "*I" + "MRNF";
    private static final String IND_NEW_SMS_CONTENT = "*I" + "MRNC";
    public static final int CMD_IND_NEW_SMS_TOTALCOUNT = CMD_IND_SEND_SMS_STATUS + 1;
    public static final int CMD_IND_NEW_SMS_HEADER = CMD_IND_NEW_SMS_TOTALCOUNT + 3;
    public static final int CMD_IND_NEW_SMS_FIRSTLINE = CMD_IND_NEW_SMS_HEADER + 3;
    public static final int CMD_IND_NEW_SMS_CONTENT = CMD_IND_NEW_SMS_FIRSTLINE + 3;

    private static final String IND_OLD_SMS_TOTALCOUNT = "*I" + "MROT";
    private static final String IND_OLD_SMS_HEADER = "*I" + "MROH";
    private static final String IND_OLD_SMS_FIRSTLINE = "*I" + "MROF";
    private static final String IND_OLD_SMS_CONTENT = "*I" + "MROC";
    public static final int CMD_IND_OLD_SMS_TOTALCOUNT = CMD_IND_NEW_SMS_TOTALCOUNT + 1;
    public static final int CMD_IND_OLD_SMS_HEADER = CMD_IND_OLD_SMS_TOTALCOUNT + 3;
    public static final int CMD_IND_OLD_SMS_FIRSTLINE = CMD_IND_OLD_SMS_HEADER + 3;
    public static final int CMD_IND_OLD_SMS_CONTENT = CMD_IND_OLD_SMS_FIRSTLINE + 3;

    private static final String IND_STR_SMS_TOTALCOUNT = "*I" + "MRST";
    private static final String IND_STR_SMS_HEADER = "*I" + "MRSH";
    private static final String IND_STR_SMS_FIRSTLINE = "*I" + "MRSF";
    private static final String IND_STR_SMS_CONTENT = "*I" + "MRSC";
    public static final int CMD_IND_STR_SMS_TOTALCOUNT = CMD_IND_OLD_SMS_TOTALCOUNT + 1;
    public static final int CMD_IND_STR_SMS_HEADER = CMD_IND_STR_SMS_TOTALCOUNT + 3;
    public static final int CMD_IND_STR_SMS_FIRSTLINE = CMD_IND_STR_SMS_HEADER + 3;
    public static final int CMD_IND_STR_SMS_CONTENT = CMD_IND_STR_SMS_FIRSTLINE + 3;

    /**
     * Returned by DECODER.getNextCommand when the queue is empty. It is not registered, so
     * encodeCommand returns null for it.
     */
    public static final int CMD_INVALID = 0xFFF;

    /**
     * These flags select the encoding of SMS text fields in both ENCODER and DECODER. UCS-2 is
     * checked first, so it wins if both are set. They are mutable statics shared by every
     * instance.
     */
    private static boolean SUPPORT_UTF8 = false;
    private static boolean SUPPORT_UCS2 = true;

    private static final String CRLF = "\r\n";
    /**
     * Capacity of the framing buffer; AtStateMachine discards any line longer than this.
     */
    private static final int AT_MAX_BYTES = 2048;

    /**
     * Describes one command: its code, its field count including the name, and the String.format
     * pattern used to write it. The same instance serves encoding, where it is found by code, and
     * decoding, where it is found by name.
     */
    static final class CMD_FORMATTER {
        int CODE;
        int ARGC;
        String FORMATTER;

        /**
         * Picks the argument pattern by code. A code with no case takes no arguments, so its
         * pattern is just the name followed by CR LF.
         */
        public CMD_FORMATTER(int code, String cmd) {
            CODE = code;
            String fmt = null;
            switch (code) {
                case CMD_IND_SECCODE:
                case CMD_SEC_CONFIRM:
                    fmt = ",%s";
                    break;

                case CMD_IND_SYSTIME:
                    fmt = ",%s,%d";
                    break;

                case CMD_IND_NEW_SMS_HEADER:
                case CMD_IND_OLD_SMS_HEADER:
                case CMD_IND_STR_SMS_HEADER:
                    fmt = ",%d,%s,%s,%s";
                    break;

                case CMD_IND_NEW_SMS_FIRSTLINE:
                case CMD_IND_OLD_SMS_FIRSTLINE:
                case CMD_IND_STR_SMS_FIRSTLINE:
                    fmt = ",%d,%d,%s";
                    break;

                case CMD_IND_NEW_SMS_CONTENT:
                case CMD_IND_OLD_SMS_CONTENT:
                case CMD_IND_STR_SMS_CONTENT:
                    fmt = ",%d,%d,%d,%s";
                    break;

                case CMD_IND_NEW_SMS_TOTALCOUNT:
                case CMD_IND_OLD_SMS_TOTALCOUNT:
                case CMD_IND_STR_SMS_TOTALCOUNT:
                    fmt = ",%d";
                    break;

                case CMD_READ_NEW_SMS_HEADER:
                case CMD_READ_OLD_SMS_HEADER:
                case CMD_READ_STR_SMS_HEADER:
                    fmt = ",%d";
                    break;

                case CMD_READ_NEW_SMS_FIRSTLINE:
                case CMD_READ_OLD_SMS_FIRSTLINE:
                case CMD_READ_STR_SMS_FIRSTLINE:
                    fmt = ",%d,%d";
                    break;

                case CMD_READ_NEW_SMS_CONTENT:
                case CMD_READ_OLD_SMS_CONTENT:
                case CMD_READ_STR_SMS_CONTENT:
                    fmt = ",%d";
                    break;

                case CMD_IND_SEND_SMS_STATUS:
                case CMD_IND_DELIVERY_SMS_STATUS:
                    fmt = ",%d";
                    break;

                case CMD_IND_NEW_SMS:
                    fmt = ",%d";
                    break;

                case CMD_SEND_FWD_SMS:
                    fmt = ",%s";
                    break;

                case CMD_SEND_SMS_EASY:
                    fmt = ",%s,%d,%s";
                    break;

                case CMD_SEND_STR_SMS:
                    fmt = ",%d,%s";
                    break;

                case CMD_SEND_SMS_CONTENT:
                    fmt = ",%d,%d,%s";
                    break;

                case CMD_SEND_SMS_HEADER:
                    fmt = ",%s";
                    break;
            }

            if (fmt != null) {
                FORMATTER = cmd + fmt + CRLF;
            } else {
                FORMATTER = cmd + CRLF;
            }

            // Counts the name plus each pattern field. For example, "ATSECE,%s\r\n" splits into
            // two parts and "AT\r\n" into one. Decoding relies on this count to know how many
            // commas a line must have.
            ARGC = FORMATTER.split(",").length;
        }

        /**
         * Returns the index just after the (ARGC-1)th comma, which is where the last field starts.
         * For "*IMRNF,1,2,..." ARGC is 4, so the scan stops right after the third comma, at index
         * 11. If the buffer has fewer commas, the result is buf.length.
         */
        public int getLastFieldPos(byte[] buf) {
            int comma = ARGC - 1;
            int i = 0;
            int count = buf.length;
            while (i < count && comma > 0) {
                if (buf[i] == ',') {
                    comma--;
                }
                i++;
            }

            return i;
        }
    }

    /**
     * Registers one command in both maps under the same formatter; it is called only from the
     * static block below.
     */
    private static void updateDecEncTable(int code, String cmd) {
        CMD_FORMATTER fmt = new CMD_FORMATTER(code, cmd);
        mEncCmdTable.put(code, fmt);
        mDecCmdTable.put(cmd, fmt);
    }

    /**
     * Code-to-formatter and name-to-formatter lookups. They are declared before the static block
     * so they exist when it fills them; moving the block above these lines would make it write to
     * null maps.
     */
    final static Map<Integer, CMD_FORMATTER> mEncCmdTable = new HashMap<Integer, CMD_FORMATTER>();
    final static Map<String, CMD_FORMATTER> mDecCmdTable = new HashMap<String, CMD_FORMATTER>();

    static {
        // Names must be unique as well as codes, since a repeated name would overwrite the decoder
        // entry of the earlier code.
        updateDecEncTable(CMD_AT_DUMMY, AT_DUMMY);
        updateDecEncTable(CMD_IND_DUMMY, IND_DUMMY);
        updateDecEncTable(CMD_REQ_AUTH, REQ_AUTH);
        updateDecEncTable(CMD_IND_SECCODE, IND_SECCODE);
        updateDecEncTable(CMD_SEC_CONFIRM, SEC_CONFIRM);
        updateDecEncTable(CMD_IND_SYSTIME, IND_SYSTIME);

        updateDecEncTable(CMD_READ_NEW_SMS_TOTALCOUNT, READ_NEW_SMS_TOTALCOUNT);
        updateDecEncTable(CMD_READ_NEW_SMS_HEADER, READ_NEW_SMS_HEADER);
        updateDecEncTable(CMD_READ_NEW_SMS_FIRSTLINE, READ_NEW_SMS_FIRSTLINE);
        updateDecEncTable(CMD_READ_NEW_SMS_CONTENT, READ_NEW_SMS_CONTENT);

        updateDecEncTable(CMD_READ_OLD_SMS_TOTALCOUNT, READ_OLD_SMS_TOTALCOUNT);
        updateDecEncTable(CMD_READ_OLD_SMS_HEADER, READ_OLD_SMS_HEADER);
        updateDecEncTable(CMD_READ_OLD_SMS_FIRSTLINE, READ_OLD_SMS_FIRSTLINE);
        updateDecEncTable(CMD_READ_OLD_SMS_CONTENT, READ_OLD_SMS_CONTENT);

        updateDecEncTable(CMD_READ_STR_SMS_TOTALCOUNT, READ_STR_SMS_TOTALCOUNT);
        updateDecEncTable(CMD_READ_STR_SMS_HEADER, READ_STR_SMS_HEADER);
        updateDecEncTable(CMD_READ_STR_SMS_FIRSTLINE, READ_STR_SMS_FIRSTLINE);
        updateDecEncTable(CMD_READ_STR_SMS_CONTENT, READ_STR_SMS_CONTENT);

        updateDecEncTable(CMD_SEND_SMS_HEADER, SEND_SMS_HEADER);
        updateDecEncTable(CMD_SEND_SMS_CONTENT, SEND_SMS_CONTENT);
        updateDecEncTable(CMD_SEND_STR_SMS, SEND_STR_SMS);
        updateDecEncTable(CMD_SEND_FWD_SMS, SEND_FWD_SMS);
        updateDecEncTable(CMD_SEND_SMS_CANCEL, SEND_SMS_CANCEL);
        updateDecEncTable(CMD_SEND_SMS_EASY, SEND_SMS_EASY);

        updateDecEncTable(CMD_IND_NEW_SMS, IND_NEW_SMS);
        updateDecEncTable(CMD_IND_SEND_SMS_STATUS, IND_SEND_SMS_STATUS);
        updateDecEncTable(CMD_IND_DELIVERY_SMS_STATUS, IND_DELIVERY_SMS_STATUS);
        updateDecEncTable(CMD_IND_NEW_SMS_TOTALCOUNT, IND_NEW_SMS_TOTALCOUNT);
        updateDecEncTable(CMD_IND_NEW_SMS_HEADER, IND_NEW_SMS_HEADER);
        updateDecEncTable(CMD_IND_NEW_SMS_FIRSTLINE, IND_NEW_SMS_FIRSTLINE);
        updateDecEncTable(CMD_IND_NEW_SMS_CONTENT, IND_NEW_SMS_CONTENT);

        updateDecEncTable(CMD_IND_OLD_SMS_TOTALCOUNT, IND_OLD_SMS_TOTALCOUNT);
        updateDecEncTable(CMD_IND_OLD_SMS_HEADER, IND_OLD_SMS_HEADER);
        updateDecEncTable(CMD_IND_OLD_SMS_FIRSTLINE, IND_OLD_SMS_FIRSTLINE);
        updateDecEncTable(CMD_IND_OLD_SMS_CONTENT, IND_OLD_SMS_CONTENT);

        updateDecEncTable(CMD_IND_STR_SMS_TOTALCOUNT, IND_STR_SMS_TOTALCOUNT);
        updateDecEncTable(CMD_IND_STR_SMS_HEADER, IND_STR_SMS_HEADER);
        updateDecEncTable(CMD_IND_STR_SMS_FIRSTLINE, IND_STR_SMS_FIRSTLINE);
        updateDecEncTable(CMD_IND_STR_SMS_CONTENT, IND_STR_SMS_CONTENT);
    }

    /**
     * Both lookups return null for anything not registered.
     */
    static final CMD_FORMATTER getCmdFormatter(int cmd_code) {
        return mEncCmdTable.get(cmd_code);
    }

    static final CMD_FORMATTER getCmdFormatter(String cmd_prefix) {
        return mDecCmdTable.get(cmd_prefix);
    }

    /**
     * Finds the formatter for a raw line by reading the bytes up to the first comma or CR as
     * ASCII, so "*IMRNC,1,..." gives the name "*IMRNC". A line that starts with a comma or CR
     * leaves the name null; the HashMap then finds no such key and returns null.
     */
    static final CMD_FORMATTER getCmdFormatter(byte[] data) {
        int pos;
        int count = data.length;

        byte comma = ',';
        byte cr = '\r';

        for (pos = 0; pos < count; pos++) {
            if (comma == data[pos] || cr == data[pos]) {
                break;
            }
        }

        String cmd = null;
        if (pos > 0) {
            try {
                byte[] temp = new byte[pos];
                System.arraycopy(data, 0, temp, 0, pos);

                cmd = new String(temp, CHARSET_ASCII);
            } catch (UnsupportedEncodingException e) {
            }
        }

        return BtAtCommand.getCmdFormatter(cmd);
    }

    static class ENCODER {
        public ENCODER() {}

        /**
         * Builds the wire bytes for a code, or returns null when the code is unknown or a charset
         * is unavailable. The special cases cast their arguments, so an args array of the wrong
         * length or types throws rather than returning null.
         */
        public byte[] encodeCommand(int cmd, Object[] args) {
            CMD_FORMATTER formatter = mEncCmdTable.get(cmd);
            byte[] data = null;
            if (formatter != null) {
                switch (cmd) {
                    case CMD_IND_NEW_SMS_FIRSTLINE:
                    case CMD_IND_OLD_SMS_FIRSTLINE:
                    case CMD_IND_STR_SMS_FIRSTLINE:
                        {
                            if (SUPPORT_UCS2) { // use ucs-2 be
                                // Formats only the ASCII head. The pattern is cut just after its
                                // last comma, so "*IMRNF,%d,%d,%s\r\n" becomes "*IMRNF,%d,%d,",
                                // and the text field is appended below as raw bytes.
                                int pos = formatter.FORMATTER.lastIndexOf(",");
                                if (pos >= 0) {
                                    String fmt = formatter.FORMATTER.substring(0, pos + 1);
                                    String s = String.format(fmt, (Integer) args[0], (Integer) args[1]);

                                    try {
                                        byte[] buf1 = s.getBytes(CHARSET_ASCII);
                                        // Java's UTF-16 encoder writes big-endian with a leading
                                        // two-byte byte-order mark. The mark is skipped when
                                        // copying, so only the text bytes go on the wire.
                                        byte[] buf2 = ((String)args[2]).getBytes(CHARSET_UCS2);
                                        byte[] buf3 = CRLF.getBytes();

                                        int len2 = buf2.length;
                                        // Output shorter than the mark yields no text bytes, so
                                        // the head is followed directly by CR LF.
                                        if (len2 >= BOM_LEN_UCS2) {
                                            len2 -= BOM_LEN_UCS2;
                                        } else {
                                            len2 = 0;
                                        }

                                        // Layout is ASCII head, then text bytes, then CR LF. For
                                        // example, an 11-byte head and a two-character text (4
                                        // bytes) give 17 bytes.
                                        data = new byte[buf1.length + len2 + buf3.length];
                                        System.arraycopy(buf1, 0, data, 0, buf1.length);

                                        if (len2 > 0) {
                                            System.arraycopy(/* src */buf2, /* src.bom */BOM_LEN_UCS2, data, buf1.length, len2);
                                        }

                                        System.arraycopy(buf3, 0, data, buf1.length + len2, buf3.length);
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                }
                            } else if (SUPPORT_UTF8) {
                                String s = String.format(formatter.FORMATTER, (Integer) args[0], (String) args[1]);

                                try {
                                    data = s.getBytes(CHARSET_UTF8);
                                } catch (UnsupportedEncodingException e) {
                                }
                            }
                        }

                        break;

                    case CMD_IND_NEW_SMS_CONTENT:
                    case CMD_IND_OLD_SMS_CONTENT:
                    case CMD_IND_STR_SMS_CONTENT:
                        {
                            if (SUPPORT_UCS2) { // use ucs-2 be
                                // Same split as the first-line case, with three numbers in the
                                // ASCII head and the text taken from args[3].
                                int pos = formatter.FORMATTER.lastIndexOf(",");
                                if (pos >= 0) {
                                    String fmt = formatter.FORMATTER.substring(0, pos + 1);
                                    String s = String.format(fmt, (Integer) args[0], (Integer) args[1],
                                            (Integer) args[2]);

                                    try {
                                        byte[] buf1 = s.getBytes(CHARSET_ASCII);
                                        byte[] buf2 = ((String)args[3]).getBytes(CHARSET_UCS2);
                                        byte[] buf3 = CRLF.getBytes();

                                        int len2 = buf2.length;
                                        if (len2 >= BOM_LEN_UCS2) {
                                            len2 -= BOM_LEN_UCS2;
                                        } else {
                                            len2 = 0;
                                        }

                                        data = new byte[buf1.length + len2 + buf3.length];
                                        System.arraycopy(buf1, 0, data, 0, buf1.length);

                                        if (len2 > 0) {
                                            System.arraycopy(/* src */buf2, /* src.bom */BOM_LEN_UCS2, data, buf1.length, len2);
                                        }

                                        System.arraycopy(buf3, 0, data, buf1.length + len2, buf3.length);
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                }
                            } else if (SUPPORT_UTF8) {
                                String s = String.format(formatter.FORMATTER, (Integer) args[0], (Integer) args[1],
                                        (Integer) args[2], (String) args[3]);

                                try {
                                    data = s.getBytes(CHARSET_UTF8);
                                } catch (UnsupportedEncodingException e) {
                                }
                            }
                        }
                        break;

                    default:
                        // Other commands are formatted whole and sent as ASCII. args is passed as
                        // the varargs array, so its elements fill the pattern in order:
                        // CMD_SEC_CONFIRM with {"1234"} gives "ATSECE,1234\r\n". The encoder
                        // replaces non-ASCII characters instead of failing.
                        String s = String.format(formatter.FORMATTER, args);
                        try {
                            data = s.getBytes(CHARSET_ASCII);
                        } catch (UnsupportedEncodingException e) {
                        }

                        break;
                }
            }

            return data;
        }
    }
    
    /**
     * Charset names for String and getBytes. Java's "UTF-16" encodes big-endian with a byte-order
     * mark and, when decoding, honours a leading mark; both ENCODER and DECODER rely on this.
     */
    static final String CHARSET_ASCII = "US-ASCII";
    static final String CHARSET_UCS2 = "UTF-16"; // use BOM, so use BE
    static final String CHARSET_UTF8 = "UTF-8";
    static final String CHARSET_UCSBE = "UTF-16BE";
    static final String CHARSET_UCSLE = "UTF-16LE";
    /**
     * Byte length of the UTF-16 byte-order mark that the encoder strips.
     */
    static final int BOM_LEN_UCS2 = 2;
    
    /**
     * One decoded line: the formatter that matched its name, the raw line without CR LF, and its
     * comma-split fields with the name first.
     */
    static class DECODED_CMD {
    	private final CMD_FORMATTER mFmt;
    	private final String[] mCmds;
    	private final String mOrigCmd;
    	
    	/**
    	 * Copied from the formatter so that getNextCommand can read the code directly.
    	 */
    	int mCode;
    	
    	public DECODED_CMD(CMD_FORMATTER fmt, String orig_cmd, String[] cmds) {
    		mCode = fmt.CODE;
    		mFmt = fmt;
    		mCmds = cmds;
    		mOrigCmd = orig_cmd;
    	}
    	
    	/**
    	 * Converts fields 1..ARGC-1 according to the matching pattern item: %d and %x give an
    	 * Integer (decimal or hex), and %s gives a String. A malformed number throws
    	 * NumberFormatException, which the decoder uses to reject lines. Positions with no field
    	 * stay null, and a command with no arguments returns an empty array.
    	 */
    	public Object[] getArguments() {
    		int argc = mFmt.ARGC-1; // the first field is the command name, ignore it
    		Object[] args = new Object[argc];
   		
    		if (argc > 0) {
    			String[] fmts = mFmt.FORMATTER.split(",");
    			// Without this, the last pattern item would still carry the formatter's CR LF and
    			// would not match, because '.' in these regexes does not match line terminators.
    			fmts[argc] = fmts[argc].replace(CRLF, ""); // last field
    			
    			// mCmds can be shorter than argc; the second bound stops the loop from reading
    			// past it.
    			for (int i = 1; i <= argc && i < mCmds.length; i++) {
        			if (fmts[i].matches("%.*d")) {
        				args[i-1] = Integer.valueOf(mCmds[i]);
        			} else if (fmts[i].matches("%.*s")) {
        				args[i-1] = new String(mCmds[i]);
        			} else if (fmts[i].matches("%.*x")) {
        				args[i-1] = Integer.valueOf(mCmds[i], 16); // hex
        			}
        		}
    		}
    		
    		return args;
    	}
    	
    	public String getOriginalCommand() {
    		return mOrigCmd;
    	}
    }
    
    /**
     * Stateful decoder for one stream. Bytes go in through queueBytes, complete lines become
     * DECODED_CMD entries in a FIFO, and the caller drains them with getNextCommand and
     * dequeueCommand. Its state is mutable and has no locking.
     */
    static class DECODER {
    	/**
    	 * Holds decoded text not yet cut into lines. After each queueOneCommandBytes call, it
    	 * holds no complete CR LF line.
    	 */
    	StringBuilder mBuilder = new StringBuilder();
    	Queue<DECODED_CMD> mCmdQueue = new LinkedList<DECODED_CMD>();
    	
    	private static final byte[] crlf = CRLF.getBytes();
    	private static final byte[] ucs_bom = {(byte)0xFE, (byte)0xFF}; // BE, as the encoder writes the text
    	private static final byte[] utf8_bom = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
    	
    	/**
    	 * Cuts the line that ends at crlf_pos, together with its CR LF, off the front of mBuilder
    	 * and parses it. The line is queued only if its name is registered, it has at least ARGC
    	 * fields, and its numeric fields parse. Any other line is dropped without notice, but is
    	 * still removed from the builder.
    	 */
    	private void enqueueDecodedCommand(int crlf_pos) {
    		int crlf_len = CRLF.length();
    		
    		int cmd_line_len = crlf_pos + crlf_len;
    		String cmd_line = "";
    		// A line that is only CR LF is removed and then matches no registered name.
    		if (crlf_pos > 0) {
    			cmd_line = mBuilder.substring(0, crlf_pos);
    		}
    		mBuilder.delete(0, cmd_line_len);
    		
    		// Splits the name off first. For example, "*IMRNF,1,2,a, b" gives ["*IMRNF", "1,2,a,
    		// b"]. Since ARGC is 4, the re-split below gives ["*IMRNF","1","2","a, b"], so commas
    		// inside the last field are kept.
    		String[] fields = cmd_line.split(",", 2);
    		CMD_FORMATTER cmd = getCmdFormatter(fields[0]);
    		
    		if (cmd != null) {
    			if (fields.length < cmd.ARGC) {
    				// then use special argc
    				fields = cmd_line.split(",", cmd.ARGC);
    			}
    			if (fields.length >= cmd.ARGC) {
    				DECODED_CMD decoded = new DECODED_CMD(cmd, cmd_line, fields);
    				try {
    					// This call only validates the fields; the result is discarded, and
    					// getArguments recomputes it on each call.
    					decoded.getArguments();
    					mCmdQueue.add(decoded);
    				} catch (NumberFormatException e) {
    					// malformed numeric field, drop the command
    				}
    			}
    		}
    	}
    	
    	private void clearBuilder() {
    		int len = mBuilder.length();
    		if (len > 0) {
    			mBuilder.delete(0, len);
    		}
    	}
    	
    	/**
    	 * Frames the byte stream into lines that start with "AT" or "*I" and end with CR LF,
    	 * dropping any bytes between lines. Each complete line, CR LF included, is handed to
    	 * queueOneCommandBytes. Because it matches on bytes, it also works for lines whose text
    	 * field is UTF-16.
    	 */
    	private class AtStateMachine {
    	    private static final int AT_WAIT_INIT = 0;
    	    private static final int AT_WAIT_T = 1;
    	    private static final int AT_WAIT_I = 2;
    	    private static final int AT_WAIT_CR = 3;
    	    private static final int AT_WAIT_LF = 4;
    	    
    	    /**
    	     * Bytes of the line being framed; the buffer is reused for every line.
    	     */
    	    private byte[] mAtBuf;
    	    private int mAtState;
    	    private int mAtLength;
    	    
    	    public AtStateMachine(int max_len) {
        		mAtBuf = new byte[max_len];
    	    	mAtState = AT_WAIT_INIT;
    	    	mAtLength = 0;
    	    }
    	    
    	    public void queueBytes(byte[] data) {
    			for (byte b : data) {
    			    queueByte(b);
    			}
    	    }
    	    
        	/**
        	 * Advances by one byte. A mismatch in the two-byte prefix returns to waiting without
        	 * re-checking that byte, so "AAT..." loses its start: the second 'A' fails the 'T'
        	 * test, and the 'T' is then skipped.
        	 */
        	private void queueByte(byte b) {
    			switch (mAtState) {
    			default:
    			    mAtState = AT_WAIT_INIT;
    			    break;
    			case AT_WAIT_INIT:
    			    mAtLength = 0;
    			    if ('A' == b) {
    			        mAtBuf[mAtLength++] = b;
    					mAtState = AT_WAIT_T;
    			    } else if ('*' == b) {
    			        mAtBuf[mAtLength++] = b;
    					mAtState = AT_WAIT_I;
    			    }
    			    break;
    			case AT_WAIT_T:
    			    if ('T' == b) {
    			        mAtBuf[mAtLength++] = b;
    					mAtState = AT_WAIT_CR;
    			    } else {
    			        mAtState = AT_WAIT_INIT;
    			    }
    			    break;
    			case AT_WAIT_I:
    			    if ('I' == b) {
    			        mAtBuf[mAtLength++] = b;
    					mAtState = AT_WAIT_CR;
    			    } else {
    			        mAtState = AT_WAIT_INIT;
    			    }
    			    break;
    			// Every byte is stored, including the CR that moves the state to AT_WAIT_LF.
    			case AT_WAIT_CR:
    			    if ('\r' == b) {
    			        mAtState = AT_WAIT_LF; // just change state
    			    }
    			    // continue to pickup bytes until '\r'
    			    if (mAtLength < mAtBuf.length) {
    			    	mAtBuf[mAtLength++] = b;
    			    } else {
				        // The byte that finds the buffer full is dropped along with the partial
				        // line.
				        mAtState = AT_WAIT_INIT; // overflow. start again
    			    }
    			    break;
    			// A CR ends a line only when LF follows it. After CR LF the line is emitted; after
    			// another CR the machine keeps waiting; any other byte returns it to collecting.
    			// So UTF-16 text such as a line break, 00 0D 00 0A, stays inside one line, because
    			// its 0D is followed by 00.
    			case AT_WAIT_LF:
        			if (mAtLength < mAtBuf.length) {
        			    mAtBuf[mAtLength++] = b;
    			        if ('\n' == b) {
    			            byte[] msg = new byte[mAtLength];
    			            System.arraycopy(mAtBuf, 0, msg, 0, msg.length);
    			            // msg is a fresh copy, because the next line overwrites mAtBuf.
    			            queueOneCommandBytes(msg);
    			            mAtState = AT_WAIT_INIT;
    			        } else if ('\r' != b) {
    			            mAtState = AT_WAIT_CR;
    			        } // not need to change for another '\r'
        			} else {
				        mAtState = AT_WAIT_INIT;
        			}
        			break;
    			}
        	}
    	}
    	/**
    	 * Field order puts this after mBuilder and mCmdQueue, which it reaches through its
    	 * callback to queueOneCommandBytes.
    	 */
    	private AtStateMachine mStateMachine = new AtStateMachine(AT_MAX_BYTES);

        /**
         * Accepts any chunking: a line may span several calls, or one call may hold several lines,
         * because the framing state carries over between calls.
         */
        public void queueBytes(byte[] data) {
        	mStateMachine.queueBytes(data);
        }
    	
    	/**
    	 * Turns one framed line into text in mBuilder and queues every complete line. Lines with a
    	 * UTF-16 text field are decoded in two parts and queued inside tryUcs2Processing; all
    	 * others are read as ASCII.
    	 */
    	private void queueOneCommandBytes(byte[] data) {
    		boolean converted = false;
    		if (SUPPORT_UCS2) { // use ucs-2 be
    			converted = tryUcs2Processing(data);
    		}

    		if (!converted && SUPPORT_UTF8) {
    			converted = tryUtf8Processing(data);
    		}

    		// Fallback for lines without a text field, lines with unknown names, and failed
    		// conversions. ASCII decoding replaces non-ASCII bytes rather than raising an error.
    		if (!converted) { // also as buf
    			try {
        			String result = new String(data, CHARSET_ASCII);
        			mBuilder.append(result);
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
    		}

    		// Cut & process one command each time
    		int crlf_pos = mBuilder.indexOf(CRLF);
    		// Drains every complete line, so none is left in the builder.
    		while (crlf_pos >= 0) {
    			enqueueDecodedCommand(crlf_pos);
    			crlf_pos = mBuilder.indexOf(CRLF);
    		}
    	}
    	
    	/**
    	 * Peeks without removing: returns the code of the oldest queued command, or CMD_INVALID
    	 * when the queue is empty.
    	 */
    	public int getNextCommand() {
    		DECODED_CMD cmd = mCmdQueue.peek();
    		return (cmd != null ? cmd.mCode : CMD_INVALID);
    	}

    	/**
    	 * Removes and returns the oldest command, or null when the queue is empty.
    	 */
    	public DECODED_CMD dequeueCommand() {
    		return mCmdQueue.poll();
    	}
    	
    	/**
    	 * Drops queued commands and pending text, but the framing state machine keeps any partly
    	 * received line.
    	 */
    	public void reset() {
    		mCmdQueue.clear();
    		clearBuilder();
    	}
    	
    	/**
    	 * Returns true only when array is strictly longer than suffix and ends with it, so a line
    	 * that is just CR LF returns false.
    	 */
    	private boolean ends_with(byte[] array, byte[] suffix) {
    		boolean result = false;
    		if (array.length > suffix.length) {
    			result = true;
    			for (int i = 1; i <= suffix.length; i++) {
    				if (array[array.length-i] != suffix[suffix.length-i]) {
    					result = false;
    					break;
    				}
    			}
    		}

    		return result;
    	}
    	
    	/**
    	 * Handles lines whose last field is UTF-16 text. The bytes before that field are read as
    	 * ASCII; the rest, minus the CR LF, is decoded with a big-endian byte-order mark
    	 * prepended. Returns true only when the line was decoded and queued; false sends it down
    	 * the ASCII path.
    	 */
    	private boolean tryUcs2Processing(byte[] data) {
    		boolean result = false;

			if (ends_with(data, crlf)) {
				CMD_FORMATTER cmd = getCmdFormatter(data);
				if (cmd != null) { // split to ASCII and UCS-2 part
					switch (cmd.CODE) {
				    	case CMD_IND_NEW_SMS_CONTENT:
				    	case CMD_IND_OLD_SMS_CONTENT:
				    	case CMD_IND_STR_SMS_CONTENT:
				    	case CMD_IND_NEW_SMS_FIRSTLINE:
				    	case CMD_IND_OLD_SMS_FIRSTLINE:
				    	case CMD_IND_STR_SMS_FIRSTLINE:
				    	case CMD_SEND_SMS_EASY:
				    		{
				    			// Worked case: "*IMRNF,1,2," followed by four text bytes and CR LF
				    			// is 17 bytes. The last field starts at 11, so buf1 takes 11 bytes
				    			// and buf2 gets 2 + 17 - 11 - 2 = 6 bytes: the mark plus the four
				    			// text bytes.
				    			int unicode_pos = cmd.getLastFieldPos(data);
				    			if (unicode_pos >= data.length) {
				    				break; // too few fields: the ASCII path drops the command
				    			}
				    			try {
					    			byte[] buf1 = new byte[unicode_pos];
					    			byte[] buf2 = new byte[ucs_bom.length + data.length - unicode_pos - crlf.length];
					    			
					    			System.arraycopy(data, 0, buf1, 0, buf1.length);
					    			System.arraycopy(ucs_bom, 0, buf2, 0, ucs_bom.length);
					    			// Copies the text bytes after the mark, leaving off the final
					    			// CR LF.
					    			System.arraycopy(data, buf1.length, buf2, ucs_bom.length, buf2.length-ucs_bom.length);
					    			
					    			String str1 = new String(buf1, BtAtCommand.CHARSET_ASCII);
					    			String str2 = new String(buf2, BtAtCommand.CHARSET_UCS2);
					    			
					    			// Set only after both decodes succeed, so a charset failure
					    			// leaves result false.
					    			result = true;
					    			mBuilder.append(str1);
					    			mBuilder.append(str2);
					    			mBuilder.append(CRLF);
					    			// cut at the line's own end: the text may hold CR LF itself
					    			enqueueDecodedCommand(mBuilder.length() - CRLF.length());
				    			} catch (UnsupportedEncodingException e) {
				    				e.printStackTrace();
				    			}
				    		}
				    		break;
				    }
    			}
			}
			
			return result;
    	}
    	
    	/**
    	 * Uses the same split as tryUcs2Processing, but decodes the text as UTF-8 after prepending
    	 * the UTF-8 mark. It leaves the line in mBuilder for the caller's loop to cut, and is
    	 * reached only when SUPPORT_UTF8 is set.
    	 */
    	private boolean tryUtf8Processing(byte[] data) {
    		boolean result = false;
    		CMD_FORMATTER cmd = null;
    		
    		if (ends_with(data, crlf)) {
    			cmd = getCmdFormatter(data);
				switch (cmd.CODE) {
			    	case CMD_IND_NEW_SMS_CONTENT:
			    	case CMD_IND_OLD_SMS_CONTENT:
			    	case CMD_IND_STR_SMS_CONTENT:
			    	case CMD_IND_NEW_SMS_FIRSTLINE:
			    	case CMD_IND_OLD_SMS_FIRSTLINE:
			    	case CMD_IND_STR_SMS_FIRSTLINE:
			    		{
			    			int unicode_pos = cmd.getLastFieldPos(data);
			    			try {
				    			byte[] buf1 = new byte[unicode_pos];
				    			byte[] buf2 = new byte[utf8_bom.length + data.length - unicode_pos - crlf.length];

				    			System.arraycopy(data, 0, buf1, 0, buf1.length);
				    			System.arraycopy(utf8_bom, 0, buf2, 0, utf8_bom.length);
				    			System.arraycopy(data, buf1.length, buf2, utf8_bom.length, buf2.length - utf8_bom.length);

				    			String str1 = new String(buf1, BtAtCommand.CHARSET_ASCII);
				    			String str2 = new String(buf2, BtAtCommand.CHARSET_UTF8);

				    			result = true;
				    			mBuilder.append(str1);
				    			mBuilder.append(str2);
				    			mBuilder.append(CRLF);
			    			} catch (UnsupportedEncodingException e) {
			    				e.printStackTrace();
			    			}
			    		}
			    		break;
			    }
    		}
    		
			return result;
    	}
    };
}
