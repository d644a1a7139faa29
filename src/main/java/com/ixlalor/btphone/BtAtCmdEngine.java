/*
 * Sits between a Bluetooth byte stream and an SMS command handler. Incoming bytes are queued in an
 * AT decoder, and each complete command is passed to a CMD_READER; outgoing commands are encoded
 * and handed to a CMD_WRITER. SIMPLE_SERVER_READER answers inbox queries (counts, headers, first
 * lines, split content) from the phone's SMS store, keeping a per-mailbox cache of the last
 * message read, and pushes a new-SMS indication per arrived message through a content observer.
 * SIMPLE_CLIENT_READER runs on the other end, unpacking indication argument arrays into typed
 * callbacks.
 */
package com.ixlalor.btphone;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

public class BtAtCmdEngine {
    private static final String TAG = "BtphoneSMSEngine";
    
	/**
	 * Receives each decoded command with its argument array; checkSmsUnreadChanged switches
	 * watching of unread SMS on or off.
	 */
	interface CMD_READER {
		public void onCmdReceived(int cmd, Object[] args);
		public void checkSmsUnreadChanged(boolean enabled);
	};
	
	/**
	 * Sink for encoded command bytes, such as the Bluetooth output stream.
	 */
	interface CMD_WRITER {
		public void writeData(byte[] data);
	};
	
	private final BtAtCommand.DECODER mAtDecoder;
	private final BtAtCommand.ENCODER mAtEncoder;
	
	private final CMD_READER mCmdReader;
	private final CMD_WRITER mCmdWriter;
	
    /**
     * Passed with SMS_MAX_CHARS_PER_PART to SmsDispHelper.splitText as the part limit when message
     * content is split for transfer.
     */
    private final static int SMS_MAX_PARTS_PER_MSG = 15;
    private final static int SMS_MAX_CHARS_PER_PART = 112;
	
	public BtAtCmdEngine(CMD_READER cmdReader, CMD_WRITER cmdWriter) {
		mCmdReader = cmdReader;
		mCmdWriter = cmdWriter;
		
		mAtDecoder = new BtAtCommand.DECODER();
        mAtEncoder = new BtAtCommand.ENCODER();
	}
	
    /**
     * A chunk may hold part of a command or several commands. The loop dispatches every complete
     * one, and any trailing partial command stays queued in the decoder until later bytes complete
     * it.
     */
    public void recvBytes(byte[] array) {
        mAtDecoder.queueBytes(array);

        // CMD_INVALID: no complete command left in the decoder
        int nextCmd = mAtDecoder.getNextCommand();
        while (BtAtCommand.CMD_INVALID != nextCmd) {
            BtAtCommand.DECODED_CMD cmd = mAtDecoder.dequeueCommand();
            // The next command code is fetched before handling so the loop condition reflects what
            // remains after this dequeue.
            nextCmd = mAtDecoder.getNextCommand();
            
            handleDecodedCommand(cmd);
        }
    }
    
    /**
     * If no writer was given, the encoded bytes are dropped without error.
     */
    public void sendCommand(int code, Object[] args) {
		byte[] bytes = mAtEncoder.encodeCommand(code, args);
		if (null != mCmdWriter) {
			mCmdWriter.writeData(bytes);
		}
	}
    
    /**
     * Protected so subclasses can intercept decoded commands; with a null reader the command is
     * discarded.
     */
    protected void handleDecodedCommand(BtAtCommand.DECODED_CMD cmd) {
    	Object[] in_args = cmd.getArguments();
    	if (null != mCmdReader) {
    		mCmdReader.onCmdReceived(cmd.mCode, in_args);
    	}
    }
    
    public void checkForUnreadCount(boolean enabled) {
    	if (null != mCmdReader) {
    		mCmdReader.checkSmsUnreadChanged(enabled);
    	}
    }
    
    /**
     * Phone-side reader: answers SMS queries from the inbox and sends replies through sendInd,
     * which subclasses implement together with the authentication handlers.
     */
    static abstract class SIMPLE_SERVER_READER implements CMD_READER {
        public abstract void handleReqAuth(Object[] args);

        public abstract void handleSecConfirm(Object[] args);
        
        public abstract void sendInd(int cmd, Object[] args);
        
        public abstract void handleNewSmsCountChanged();

        public void handleAtDummy() {
            sendInd(BtAtCommand.CMD_IND_DUMMY, new Object[] { });
        }
        
        public void handleNewMessageInd(int index) {
        	sendInd(BtAtCommand.CMD_IND_NEW_SMS, new Object[] { index });
        }
        
        /**
         * Indices into mSmsInfos, so unread and read requests each keep their own cached message
         * and do not evict each other.
         */
        private final int SMS_INBOX_UNREAD = 0;
        private final int SMS_INBOX_READ = 1;
        /**
         * Passed as-is to select unread messages and negated to select read ones.
         */
        private final boolean CHECK_SMS_UNREAD_NUM = true;
        
        private final Context mContext;
        private SMS_INFO[] mSmsInfos;
        
		/**
		 * new Handler() binds to the Looper of the constructing thread, so this reader must be
		 * built on a thread that has one, and onChange runs on that thread.
		 */
		private final ContentObserver mObserver = new ContentObserver(new Handler()) {
			public boolean deliverSelfNotifications() {
				return super.deliverSelfNotifications();
			}

			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				
				// The result holds an inclusive index range; for start 3 and end 5 the loop sends
				// three indications, for indices 3, 4 and 5.
				int[] arrivedSms = BtSmsManager.getArrivedNewSms(mContext);
				if (null != arrivedSms) {
					Log.d(TAG, "new SMS: start = " + arrivedSms[0] + ", end = " + arrivedSms[1]);
					for (int idx = arrivedSms[0]; idx <= arrivedSms[1]; ++idx) {
						handleNewMessageInd(idx);
					}
				}
			}
		};
		
        /**
         * Three cache slots are created; the constants above select the first two.
         */
        public SIMPLE_SERVER_READER(Context context) {
        	mContext = context;
        	mSmsInfos = new SMS_INFO[] {
        			new SMS_INFO(), new SMS_INFO(), new SMS_INFO()
        			};        	
        }

		/**
		 * Enabling also calls getInboxSmsCount for unread messages, whose result is not used here,
		 * before registering the observer; disabling only unregisters it.
		 */
		public void checkSmsUnreadChanged(boolean enabled) {
			if (enabled) {
				BtSmsManager.getInboxSmsCount(mContext,
						CHECK_SMS_UNREAD_NUM);
				BtSmsManager.setSmsUnreadNumObserver(mContext, mObserver);
			} else {
				BtSmsManager.clearSmsUnreadNumObserver(mContext, mObserver);
			}
		}

        /**
         * Arguments are cast without checks, so a wrong type throws ClassCastException and too few
         * arguments throws ArrayIndexOutOfBoundsException. Unknown codes are ignored.
         */
        public void onCmdReceived(int cmd, Object[] args) {
            switch (cmd) {
            case BtAtCommand.CMD_AT_DUMMY:
                handleAtDummy();
                break;
            case BtAtCommand.CMD_REQ_AUTH:
                handleReqAuth(args);
                break;
            case BtAtCommand.CMD_SEC_CONFIRM:
                handleSecConfirm(args);
                break;

            case BtAtCommand.CMD_READ_NEW_SMS_TOTALCOUNT:
            	handleReadNewSmsCount();
                break;
            case BtAtCommand.CMD_READ_OLD_SMS_TOTALCOUNT:
            	handleReadOldSmsCount();
                break;
            case BtAtCommand.CMD_READ_STR_SMS_TOTALCOUNT:
            	handleReadStrSmsCount();
                break;
            case BtAtCommand.CMD_READ_NEW_SMS_HEADER:
            	handleReadNewSmsHeader((Integer)args[0]);
                break;
            case BtAtCommand.CMD_READ_OLD_SMS_HEADER:
            	handleReadOldSmsHeader((Integer)args[0]);
                break;
            case BtAtCommand.CMD_READ_STR_SMS_HEADER:
            	handleReadStrSmsHeader((Integer)args[0]);
            	break;
            case BtAtCommand.CMD_READ_NEW_SMS_FIRSTLINE:
            	handleReadNewSmsFirstLine((Integer)args[0], (Integer)args[1]);
            	break;
            case BtAtCommand.CMD_READ_OLD_SMS_FIRSTLINE:
            	handleReadOldSmsFirstLine((Integer)args[0], (Integer)args[1]);
            	break;
            case BtAtCommand.CMD_READ_STR_SMS_FIRSTLINE:
            	handleReadStrSmsFirstLine((Integer)args[0], (Integer)args[1]);
            	break;
            case BtAtCommand.CMD_READ_NEW_SMS_CONTENT:
            	handleReadNewSmsContent((Integer)args[0]);
            	break;
            case BtAtCommand.CMD_READ_OLD_SMS_CONTENT:
            	handleReadOldSmsContent((Integer)args[0]);
            	break;
            case BtAtCommand.CMD_READ_STR_SMS_CONTENT:
            	handleReadStrSmsContent((Integer)args[0]);
            	break;

            case BtAtCommand.CMD_SEND_SMS_HEADER:
            	handleSendSmsHeader(args);
            	break;
            case BtAtCommand.CMD_SEND_SMS_CONTENT:
            	handleSendSmsContent(args);
            	break;
            case BtAtCommand.CMD_SEND_STR_SMS:
            	handleSendStrSms(args);
            	break;
            case BtAtCommand.CMD_SEND_FWD_SMS:
            	handleSendFwdSms(args);
            	break;
            case BtAtCommand.CMD_SEND_SMS_CANCEL:
            	handleSendSmsCancel(args);
            	break;
            case BtAtCommand.CMD_SEND_SMS_EASY:
            	// The number is taken from the first argument and the content from the third; the
            	// second argument is not read.
            	handleSendSmsEasy((String)args[0], (String)args[2]);
            	break;
            default:
                break;
            }
        }

        public void handleReadNewSmsCount() {
        	// The short count is widened into an Integer for the argument array.
        	short count = BtSmsManager.getInboxSmsCount(mContext, CHECK_SMS_UNREAD_NUM);
        	Object[] args = new Object[] { Integer.valueOf(count) };
        	sendInd(BtAtCommand.CMD_IND_NEW_SMS_TOTALCOUNT, args);
        }
        
        public void handleReadNewSmsHeader(int index) {
        	SMS_INFO info = mSmsInfos[SMS_INBOX_UNREAD];
        	Object[] args = readInboxSmsAndGetHeader(info, index, true);
        	
        	sendInd(BtAtCommand.CMD_IND_NEW_SMS_HEADER, args);
        }
        
        public void handleReadNewSmsFirstLine(int index, int maxChars) {
        	SMS_INFO info = mSmsInfos[SMS_INBOX_UNREAD];
        	Object[] args = readInboxSmsAndGetFirstLine(info, index, maxChars, true);
        	
        	sendInd(BtAtCommand.CMD_IND_NEW_SMS_FIRSTLINE, args);
        }
        
        /**
         * Sends the whole unread message as one indication per text part and marks it as read in
         * the store.
         */
        public void handleReadNewSmsContent(int index) {
        	SMS_INFO info = mSmsInfos[SMS_INBOX_UNREAD];
        	Object[] args;
        	
        	updateSmsInfo(info, index, true);

    		// smsIndex -1 means no message was read; a single reply with part -1 and end flag 1
    		// tells the peer there is nothing more.
    		if (-1 == info.smsIndex) {
    			args = new Object[] { index, -1, 1, "" };
    			sendInd(BtAtCommand.CMD_IND_NEW_SMS_CONTENT, args);

    		} else {
    			// updateSmsInfo has just set info.unread to true, so the id is looked up among
    			// unread messages.
    			int smsId = BtSmsManager.getInboxSmsIdFromIndex(index,
    					info.unread);
    			boolean marked = BtSmsManager.markInboxSmsAsRead(mContext, smsId);
    			if (marked) {
    				// Once marked, the cached entry is flagged as read, so a later unread request
    				// for the same index no longer matches the cache and reads the store again.
    				info.unread = !marked;
    			}
    			// smsTexts is non-null here because readInboxSms sets smsIndex and smsTexts
    			// together. For three parts, getSmsTextPart yields end flags 0, 0, 1.
    			int parts = info.smsTexts.length;

    			for (int part = 0; part < parts; ++part) {
    				args = getSmsTextPart(info, index, part);
    				sendInd(BtAtCommand.CMD_IND_NEW_SMS_CONTENT, args);
    			}
    		}        	
        }
        
        public void handleReadOldSmsCount() {
        	short count = BtSmsManager.getInboxSmsCount(mContext, !CHECK_SMS_UNREAD_NUM);
        	Object[] args = new Object[] { Integer.valueOf(count) };
            sendInd(BtAtCommand.CMD_IND_OLD_SMS_TOTALCOUNT, args);
        }
        
        public void handleReadOldSmsHeader(int index) {
        	SMS_INFO info = mSmsInfos[SMS_INBOX_READ];
        	Object[] args = readInboxSmsAndGetHeader(info, index, false);
        	
        	sendInd(BtAtCommand.CMD_IND_OLD_SMS_HEADER, args);
        }
        
        public void handleReadOldSmsFirstLine(int index, int maxChars) {
        	SMS_INFO info = mSmsInfos[SMS_INBOX_READ];
        	Object[] args = readInboxSmsAndGetFirstLine(info, index, maxChars, false);
        	
        	sendInd(BtAtCommand.CMD_IND_OLD_SMS_FIRSTLINE, args);
        }
        
        /**
         * Same as the unread path, but the message is not marked and the read-message cache slot
         * is used.
         */
        public void handleReadOldSmsContent(int index) {
        	SMS_INFO info = mSmsInfos[SMS_INBOX_READ];
        	Object[] args;
        	
        	updateSmsInfo(info, index, false);
        	
        	if (-1 == info.smsIndex) {
        		args = new Object[] { index, -1, 1, "" };
        		sendInd(BtAtCommand.CMD_IND_OLD_SMS_CONTENT, args);
        		
        	} else {
        		int parts = info.smsTexts.length;
        		for (int part = 0; part < parts; ++part) {
        			args = getSmsTextPart(info, index, part);
        			sendInd(BtAtCommand.CMD_IND_OLD_SMS_CONTENT, args);
        		}
        	}
        }
        
        public void handleReadStrSmsCount() {
        	
        }
        
        public void handleReadStrSmsHeader(int index) {
        	
        }

        public void handleReadStrSmsFirstLine(int index, int maxChars) {
        	
        }

        public void handleReadStrSmsContent(int index) {
        	
        }
        
        public void handleSendSmsHeader(Object[] args) {
        	
        }
        
        public void handleSendSmsContent(Object[] args) {
        	
        }
        
        public void handleSendStrSms(Object[] args) {
        	
        }
        
        public void handleSendFwdSms(Object[] args) {
        	
        }
        
        public void handleSendSmsCancel(Object[] args) {
        	
        }
        
        public void handleSendSmsEasy(String number, String content) {
            BtSmsManager.sendTextMessage(mContext, number, content);
        }

        /**
         * Cached copy of one inbox message, keyed by smsIndex and unread; smsIndex -1 marks an
         * empty entry.
         */
        private class SMS_INFO {
        	int smsIndex = -1;
        	boolean unread = false;
        	String date = null;
        	String number = null;
        	String name = null;
        	String content = null;
        	String[] smsTexts = null;
        	SMS_INFO() {
        	}
        }

        /**
         * Loads the message at index from the inbox and fills info. A result other than exactly
         * three fields (date, number, content) clears the entry. Returns whether the load
         * succeeded.
         */
        private boolean readInboxSms(SMS_INFO info, int index, boolean unread) {
        	boolean ret = false;
        	int smsId = BtSmsManager.getInboxSmsIdFromIndex(index,unread);
			String[] smsInfo = BtSmsManager.getSmsInfo(mContext, smsId);
			// Recorded even when the read fails; since smsIndex becomes -1, a repeat request for a
			// valid index still misses the cache and retries.
			info.unread = unread;

        	if (null != smsInfo && smsInfo.length == 3) {
        		ret = true;

        		info.smsIndex = index;
        		info.date = smsInfo[0];
        		info.number = smsInfo[1];
        		info.content = smsInfo[2];
        		// The content is split into transfer parts here, once per load, so repeated
        		// content requests reuse the same parts.
        		info.smsTexts = SmsDispHelper.splitText(smsInfo[2],
        				SMS_MAX_CHARS_PER_PART, SMS_MAX_PARTS_PER_MSG);
        		// No contact name lookup is done here; the header always carries an empty name.
        		info.name = "";
        	} else {
        		// 没读到短信
        		info.smsIndex = -1;
        		info.date = null;
        		info.number = null;
        		info.name = null;
        		info.content = null;
        		info.smsTexts = null;

        	}

        	return ret;
        }
        /**
         * Reloads only when the requested index or mailbox differs from the cached one. Callers
         * ignore the return value and check smsIndex or smsTexts instead.
         */
        private boolean updateSmsInfo(SMS_INFO info, int index, boolean unread) {
        	if (info.smsIndex != index || info.unread != unread) {
        		return readInboxSms(info, index, unread);
        	} else {
        		return true;
        	}
        }
        
        /**
         * Header reply is index, date, number, name. If nothing was read, it falls back to the
         * default date from BtSmsManager with empty number and name.
         */
        private Object[] readInboxSmsAndGetHeader(SMS_INFO info, int index, boolean unread) {
        	Object[] args;
        	
            updateSmsInfo(info, index, unread);
            
            if (null != info.smsTexts) {
            	args = new Object[] { 
            			index,
        				info.date,
        				info.number,
        				info.name
            		};
            	
            } else {
            	String today = BtSmsManager.getSmsDefaultDate();
				args = new Object[] { 
						index,
						today,
						"",
						""
					};
            }
        	
        	return args;
        }
        
        /**
         * Reply is index, character count, text. Count -1 with empty text means no message.
         * maxChars is clamped to the content length: for 30 characters of content and maxChars 50,
         * the reply carries 30 and the full text.
         */
        private Object[] readInboxSmsAndGetFirstLine(SMS_INFO info, int index, int maxChars, boolean unread) {
        	Object[] args;

        	updateSmsInfo(info, index, unread);

        	if (-1 == info.smsIndex) { // 未从数据库中读到 
				args = new Object[] { index,
						-1,	
						"" };

			} else {
				if (info.content.length() < maxChars) {
					maxChars = info.content.length();
				}
				// A negative maxChars would make substring throw, since only the upper bound is
				// clamped.
				String firstPart = info.content.substring(0, maxChars);

				args = new Object[] { index,
						maxChars,
						firstPart};
			}
        	
        	return args;
        }
        
        /**
         * Reply is index, part, end, text, where end is 1 only on the last part. An out-of-range
         * part gives part -1 with end 1 and empty text.
         */
        private Object[] getSmsTextPart(SMS_INFO info, int index, int part) {
        	Object[] args;

        	if (part < info.smsTexts.length && part >= 0) {
        		String aPart = info.smsTexts[part];
        		int end=  (part == info.smsTexts.length -1) ? 1 : 0; 

        		args = new Object[] {
        				index,
        				part,
        				end,
        				aPart
						};
        	} else { // 消息数据库中索引不存在或分段数据小于请求分段数量，不应该发生
        		args = new Object[] { 
        				index,
        				-1,
        				1,
        				""
        				};
        	}
        	return args;
        }
    }
    
    /**
     * Peer-side reader: turns indications from the phone into typed callbacks. Unread watching
     * does nothing here, and the STR and send-status callbacks default to empty bodies.
     */
    static abstract class SIMPLE_CLIENT_READER implements CMD_READER {
    	public void checkSmsUnreadChanged(boolean enabled) {
    		
    	}
    	
        public abstract void handleIndNewSms(int index);
        
        public abstract void handleIndNewSmsCount(int newCount);
        
        public abstract void handleIndNewSmsHeader(int index, String date, String number, String name);
        public abstract void handleIndNewSmsFirstLine(int index, int firstLineCount, String firstLine);
        public abstract void handleIndNewSmsContent(int index, int part, int end, String aPart);
        
        public abstract void handleIndOldSmsCount(int oldCount);
        
        public abstract void handleIndOldSmsHeader(int index, String date, String number, String name);
        public abstract void handleIndOldSmsFirstLine(int index, int firstLineCount, String firstLine);
        public abstract void handleIndOldSmsContent(int index, int part, int end, String aPart);
        
        public abstract void handleIndSecCode(Object[] args);
        
        public void handleIndDummy() {
        }
        
        public void handleIndStrSmsCount(int strCount) {
        }
        
        public void handleIndStrSmsHeader(int index, String date, String number, String name) {
        	
        }
        	
        public void handleIndStrSmsFirstLine(int index, int firstLineCount, String firstLine) {
        	
        }
        	
        public void handleIndStrSmsContent(int index, int part, int end, String aPart) {
        	
        }
        
        public void handleIndSendSmsStatus(int error) {
        	
        }

    	/**
    	 * Argument order per indication mirrors what SIMPLE_SERVER_READER builds, for example
    	 * index, part, end, text for content. Casts are unchecked, so mismatched arguments throw,
    	 * and unknown codes are ignored.
    	 */
    	public void onCmdReceived(int cmd, Object[] args) {
    		switch(cmd) {
    		case BtAtCommand.CMD_IND_DUMMY:
    			handleIndDummy();
    			break;
    		case BtAtCommand.CMD_IND_NEW_SMS:
    			handleIndNewSms((Integer)args[0]);
    			break;
    		case BtAtCommand.CMD_IND_NEW_SMS_TOTALCOUNT:
    			handleIndNewSmsCount((Integer)args[0]);
    			break;
    		case BtAtCommand.CMD_IND_NEW_SMS_HEADER:
    			handleIndNewSmsHeader((Integer)args[0], (String)args[1], (String)args[2], (String)args[3]);
    			break;
    		case BtAtCommand.CMD_IND_NEW_SMS_FIRSTLINE:
    			handleIndNewSmsFirstLine((Integer)args[0], (Integer)args[1], (String)args[2]);
    			break;
    		case BtAtCommand.CMD_IND_NEW_SMS_CONTENT:
    			handleIndNewSmsContent((Integer)args[0], (Integer)args[1], (Integer)args[2], (String)args[3]);
    			break;
    			
    		case BtAtCommand.CMD_IND_OLD_SMS_TOTALCOUNT:
    			handleIndOldSmsCount((Integer)args[0]);
    			break;
    		case BtAtCommand.CMD_IND_OLD_SMS_HEADER:
    			handleIndOldSmsHeader((Integer)args[0], (String)args[1], (String)args[2], (String)args[3]);
    			break;
    		case BtAtCommand.CMD_IND_OLD_SMS_FIRSTLINE:
    			handleIndOldSmsFirstLine((Integer)args[0], (Integer)args[1], (String)args[2]);
    			break;
    		case BtAtCommand.CMD_IND_OLD_SMS_CONTENT:
    			handleIndOldSmsContent((Integer)args[0], (Integer)args[1], (Integer)args[2], (String)args[3]);
    			break;

    		case BtAtCommand.CMD_IND_STR_SMS_TOTALCOUNT:
    			handleIndStrSmsCount((Integer)args[0]);
    			break;
    		case BtAtCommand.CMD_IND_STR_SMS_HEADER:
    			handleIndStrSmsHeader((Integer)args[0], (String)args[1]
    					, (String)args[2], (String)args[3]);
    			break;
    		case BtAtCommand.CMD_IND_STR_SMS_FIRSTLINE:
    			// The count is read from the third argument and the text from the second, in that
    			// order.
    			handleIndStrSmsFirstLine((Integer)args[0], (Integer)args[2] 
    					, (String)args[1]);
    			break;
    		case BtAtCommand.CMD_IND_STR_SMS_CONTENT:
    			handleIndStrSmsContent((Integer)args[0], (Integer)args[1] 
    					, (Integer)args[2], (String)args[3]);
    			break;
    		case BtAtCommand.CMD_IND_SEND_SMS_STATUS:
    			handleIndSendSmsStatus((Integer)args[0]);
    			break;
    		case BtAtCommand.CMD_IND_SECCODE:
    			handleIndSecCode(args);
    			break;
    		default:
    			break;
    		}
    	}
    }
}
