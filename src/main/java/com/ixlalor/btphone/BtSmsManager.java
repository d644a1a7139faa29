/*
 * Reads and updates the device SMS store and contacts through ContentResolver queries, and sends
 * text messages with SmsManager. Lookups return either the value or one of the ERR_ constant
 * strings, and callers tell them apart with IS_ERROR_STRING. Inbox ids are cached in static state.
 * getInboxSmsCount fills mInboxOldSmsIdArr or mInboxNewSmsIdList, and getInboxSmsIdFromIndex maps
 * a position in that cache to a message id. getArrivedNewSms appends newly unread ids to the same
 * list. Sent and delivery results come back as broadcasts carrying the BtSmsService action
 * strings.
 */
package com.ixlalor.btphone;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class BtSmsManager {

	static final String TAG = "BtphoneSMSManager";
	private static final String  ERR_INVALID_MESSAGE = "gowii.sms.err.InvalidMessage";
	private static final String  ERR_INVALID_POSITION = "gowii.sms.err.InvalidPosition";
	private static final String  ERR_ADDRESS_FAILED = "gowii.sms.err.AddressFailed";
	private static final String  ERR_DISPLAY_NAME_FAILED = "gowii.sms.err.DisplayNameFailed";
	private static final String  ERR_DATE_FAILED = "gowii.sms.err.DateFailed";
	private static final String  ERR_BODY_FAILED = "gowii.sms.err.BodyFailed";
	private static final String  ERR_FIELD_FAILED = "gowii.sms.err.FieldFailed";
	private static final String  ERR_NO_PHONE_NUMBER = "gowii.sms.err.NoPhoneNumber";
	private static final String  ERR_NO_MESSAGE = "gowii.sms.err.NoMessage";
	private static final String  ERR_NO_PHONEBOOK = "gowii.sms.err.NoPhonebook";
	private static final String  PB_FIELD_DISPLAY_NAME = "display_name";
	private static final String  SEL_SMS_INBOX = "type = 1";
	private static final String  SEL_SMS_SENTBOX = "type = 2";
	private static final String  SEL_READ_SMS = "read = 1";
	private static final String  SEL_UNREAD_SMS = "read = 0";
	private static final String  SMS_FIELD_ID = "_id";
	private static final String  SMS_FIELD_ADDRESS = "address";
	private static final String  SMS_FIELD_BODY = "body";
	private static final String  SMS_FIELD_DATE = "date";
	private static final String  SMS_SORT_ORDER = "date desc";
	private static final Uri URI_SMS_INBOX = Uri.parse("content://sms/inbox");
	private static final Uri URI_SMS_SENT = Uri.parse("content://sms/sent");
	private static final Uri URI_SMS_ALL = Uri.parse("content://sms");
	/**
	 * Lists every value IS_ERROR_STRING recognises; a new ERR_ constant must be added here to be
	 * treated as an error.
	 */
	private static final String[] ERR_STRINGS = {
		ERR_INVALID_MESSAGE, ERR_INVALID_POSITION, 
		ERR_ADDRESS_FAILED, ERR_DISPLAY_NAME_FAILED, 
		ERR_DATE_FAILED, ERR_BODY_FAILED, ERR_FIELD_FAILED,
		ERR_NO_PHONE_NUMBER, ERR_NO_MESSAGE, ERR_NO_PHONEBOOK
	};
	
	static boolean IS_ERROR_STRING(String check) {
		boolean found = false;
		for(String err : ERR_STRINGS) {
			// Compares references, not text, so only these constant instances count as errors; an
			// equal string read from the database does not.
			if(err == check) {
				found = true;
				break;
			}
		}
		return found;
	}

	static String getSmsField(Context context, String option, int sms_id, String field) {
		@SuppressWarnings("deprecation")
		ContentResolver resolver = context.getContentResolver();
		String ret_value;
		String[] columns = {field};
		Cursor cursor = null;

		try {
			// The box selection is joined with the id, for example type = 1 and _id=42 for an
			// inbox message, so an id from the other box yields ERR_INVALID_POSITION.
			String msg_option = option + " and " + SMS_FIELD_ID + "=" + sms_id;
			cursor = resolver.query(URI_SMS_ALL, columns, msg_option, null, SMS_SORT_ORDER);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					// A missing column gives ERR_FIELD_FAILED rather than an exception; a null
					// column value is returned as null, which IS_ERROR_STRING does not match.
					int index = cursor.getColumnIndex(field);
					if(-1 == index) {
						ret_value = ERR_FIELD_FAILED;
					}
					else {
						ret_value = cursor.getString(index);
					}
				}
				else {
					ret_value = ERR_INVALID_POSITION;
				}
				cursor.deactivate();
			}
			else {
				ret_value = ERR_NO_MESSAGE;
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		
		return ret_value;
	}
	
	static String getInboxSmsField(Context context, int sms_id, String field) {
		return getSmsField(context, SEL_SMS_INBOX, sms_id, field);
	}
	
	static String getSentboxSmsField(Context context, int sms_id, String field) {
		return getSmsField(context, SEL_SMS_SENTBOX, sms_id, field);
	}
	
	static String getDisplayNameFromPhoneNumber(Context context, String phone_number) {
		@SuppressWarnings("deprecation")
		ContentResolver resolver = context.getContentResolver();
		String disp_name;
		Cursor cursor = null;
		// PhoneLookup matches the number against stored numbers; the first matching contact's
		// display name is returned, and no match gives ERR_INVALID_MESSAGE.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone_number);
        String[] columns = {PB_FIELD_DISPLAY_NAME};
        
        try {
			cursor = resolver.query(uri, columns, null, null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(PB_FIELD_DISPLAY_NAME);
					if(-1 == index) {
						disp_name = ERR_DISPLAY_NAME_FAILED;
					}
					else {
						disp_name = cursor.getString(index);
					}
				}
				else {
					disp_name = ERR_INVALID_MESSAGE;
				}
				cursor.deactivate();
			}
			else {
				disp_name = ERR_NO_PHONEBOOK;
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

        return disp_name;
	}

	/**
	 * Ids of read inbox messages, newest first, replaced by each getInboxOldSmsCount call.
	 */
	private static int[] mInboxOldSmsIdArr = {};
	/**
	 * Ids of unread inbox messages; getInboxSmsCount clears and refills it, while getArrivedNewSms
	 * only appends to it, so positions handed out between refills keep their ids.
	 */
	private static List<Integer> mInboxNewSmsIdList = new LinkedList<Integer>();

	public static short getInboxOldSmsCount(Context context) {
		@SuppressWarnings("deprecation")
		ContentResolver resolver = context.getContentResolver();
		String[] columns = {SMS_FIELD_ID};
		short count = 0;
		Cursor cursor = null;

		try {
			cursor = resolver.query(URI_SMS_INBOX, columns, SEL_READ_SMS, null,
			          SMS_SORT_ORDER);
			if(cursor != null) {
				count = (short)cursor.getCount();
				int[] idArr = new int[count];
				int index =  cursor.getColumnIndex(SMS_FIELD_ID);
				int i = 0;
				if(cursor.moveToFirst()) {
					do {
						idArr[i++] = cursor.getInt(index);
					} while (cursor.moveToNext());
				}
				// The cache is replaced only when the query returns a cursor; otherwise the
				// previous ids stay and 0 is returned.
				mInboxOldSmsIdArr = idArr;
				cursor.deactivate();
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		return count;
	}

	public static short getInboxNewSmsCount(Context context, List<Integer> idList) {
		@SuppressWarnings("deprecation")
		ContentResolver resolver = context.getContentResolver();
		String[] columns = {SMS_FIELD_ID};
		short count = 0;
		Cursor cursor = null;

		try {
			cursor = resolver.query(URI_SMS_INBOX, columns, SEL_UNREAD_SMS, null,
			          SMS_SORT_ORDER);
			if(cursor != null) {
				count = (short)cursor.getCount();
				// With a null list only the count is taken, which getArrivedNewSms uses as a quick
				// change check.
				if(idList != null) {
					int[] idArr = new int[count];
					int index =  cursor.getColumnIndex(SMS_FIELD_ID);
					int i = 0;
					if(cursor.moveToFirst()) {
						do {
							idArr[i++] = cursor.getInt(index);
						} while (cursor.moveToNext());
					}
					idList.clear();
					for(int id: idArr) {
						idList.add(Integer.valueOf(id));
					}
				}
				cursor.deactivate();
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		return count;
	}

	/**
	 * Unread count as of the last full list refresh; getArrivedNewSms compares the current count
	 * against it.
	 */
	private static short mUnreadSmsCount;
	public static short getInboxSmsCount(Context context, boolean newSms) {
		// Must run before getInboxSmsIdFromIndex, which reads the cache this call fills.
		return newSms ? (mUnreadSmsCount = getInboxNewSmsCount(context, mInboxNewSmsIdList))
				: getInboxOldSmsCount(context);
	}
	public static int getInboxSmsIdFromIndex(int index, boolean newSms) {
		if(newSms) {
			// Out-of-range positions give -1; with cached ids [9, 7], index 1 gives 7 and index 2
			// gives -1.
			return (index < 0 || index >= mInboxNewSmsIdList.size()) ?
					-1 : mInboxNewSmsIdList.get(index);
		}
		else {
			return (index < 0 || index >= mInboxOldSmsIdArr.length) ?
					-1 : mInboxOldSmsIdArr[index];
		}
	}

	/**
	 * return NULL or a integer array as {start_pos, end_pos}
	 */
	public static int[] getArrivedNewSms(Context context) {
		int[] ret_value = null;
		int count = getInboxNewSmsCount(context, null);
		// The list is rescanned only when the unread count differs from mUnreadSmsCount; an equal
		// count returns null without comparing ids.
		if(count != mUnreadSmsCount) {
			int pos = mInboxNewSmsIdList.size();
			List<Integer> list = new LinkedList<Integer>();
			List<Integer> oldList = mInboxNewSmsIdList;
			mUnreadSmsCount = getInboxNewSmsCount(context, list);
			Iterator<Integer> havings = oldList.iterator();
			int size = list.size();
			// Ids already in the old list are removed from the fresh one; the loop stops once
			// nothing is left, and old ids that are no longer unread stay in the old list.
			while(havings.hasNext() && 
					size > 0) {
				if(list.remove(havings.next())) {
					--size;
				}
			}
			if(size > 0) {
				Iterator<Integer> arrivals = list.iterator();
				while(arrivals.hasNext()) {
					oldList.add(arrivals.next());
				}
				// Example: old list [5, 4], fresh ids [7, 5, 4]; pos is 2, the removal leaves [7],
				// 7 is appended and {2, 2} is returned, the position of 7 for
				// getInboxSmsIdFromIndex.
				ret_value = new int[]{pos, pos + size - 1};
			}
		}

		return ret_value;
	}
	
	public static short getSentboxSmsCount(Context context) {
		@SuppressWarnings("deprecation")
		ContentResolver resolver = context.getContentResolver();
		short count = 0;
		Cursor cursor = null;

		// All columns of the sent box are queried, but only the row count is used.
		try {cursor = resolver.query(URI_SMS_SENT, null, null, null, null);
			if(cursor != null) {
				count = (short)cursor.getCount();
				cursor.deactivate();
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}

		return count;
	}

	public static String getInboxSmsDisplayName(Context context, int sms_id) {
		String phone_number;
		String disp_name = null;
		
		phone_number = getInboxSmsField(context, sms_id, SMS_FIELD_ADDRESS);
		// A missing address column becomes ERR_ADDRESS_FAILED; any other lookup error is passed
		// through as the result.
		if(IS_ERROR_STRING(phone_number)) {
			if(ERR_FIELD_FAILED == phone_number) {
				disp_name = ERR_ADDRESS_FAILED;
			}
			else {
				disp_name = phone_number;
			}
			phone_number = null;
		}
		// An error from the address lookup yields that error. A null address column yields
		// ERR_NO_PHONE_NUMBER.
		disp_name = (phone_number != null) ? getDisplayNameFromPhoneNumber(context, phone_number) :
				(disp_name != null) ? disp_name : ERR_NO_PHONE_NUMBER;

		return disp_name;
	}

	public static String getSmsDefaultDate() {
		// Fallback for getSmsInfo, in the same 14-digit yyyyMMddHHmmss form as a formatted date.
		return "20120720010101";
	}

	static String[] getSmsInfo(Context context, int sms_id) {
		@SuppressWarnings("deprecation")
		ContentResolver resolver = context.getContentResolver();
		String[] columns = {SMS_FIELD_DATE, SMS_FIELD_ADDRESS, SMS_FIELD_BODY};
		String option;
        String[] ret_value = null;
		Cursor cursor = null;

		String stime, saddr, sbody, sdate;

		try {
			// Only the id selects the row, so the message may be in any box.
			option = SMS_FIELD_ID + "=" + sms_id;
			cursor = resolver.query(URI_SMS_ALL, columns, option, null, SMS_SORT_ORDER);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					// These throw if a column is missing, unlike getSmsField, which returns an
					// error string.
					int date =  cursor.getColumnIndexOrThrow(SMS_FIELD_DATE);
					int addr =  cursor.getColumnIndexOrThrow(SMS_FIELD_ADDRESS);
					int body =  cursor.getColumnIndexOrThrow(SMS_FIELD_BODY);
					stime = cursor.getString(date);
					saddr = cursor.getString(addr);
					sbody = cursor.getString(body);

					try {
						// The stored date is milliseconds since the epoch and is formatted in GMT;
						// a null or non-numeric value falls back to getSmsDefaultDate.
						SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
						Date d = new Date(Long.parseLong(stime));
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						sdate=dateFormat.format(d);
					} catch (Exception ex) {
						sdate = getSmsDefaultDate();
					}
					// Result order is date, address, body; null is returned when no row matches or
					// the cursor is null.
					ret_value = new String[]{sdate, saddr, sbody};
				}
				cursor.deactivate();
			}
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		
		return ret_value;
	}

	public static boolean markInboxSmsAsRead(Context context, int sms_id) {
		@SuppressWarnings("deprecation")
		ContentResolver resolver = context.getContentResolver();
		String id = Integer.valueOf(sms_id).toString();
        boolean result = true;
        
		if(id != null && !IS_ERROR_STRING(id)) {
	        // The id is appended to the inbox URI, and only that row's read flag is set to 1; the
	        // number of rows updated is not checked.
	        Uri unread_path = Uri.withAppendedPath(URI_SMS_INBOX, id);
	        if (unread_path != null)
	        {
	            ContentValues contentVal = new ContentValues();
	            contentVal.put("read", 1);
	            resolver.update(unread_path, contentVal, null, null);
	        }
		}
		else {
			result = false;
		}

        return result;
	}

	public static void setSmsUnreadNumObserver(Context context, ContentObserver observer) {
		Uri uri = Uri.parse("content://mms-sms/conversations/");
		ContentResolver resolver = context.getContentResolver();
		// Observes the conversations URI and everything under it, then sends a change notification
		// on that URI.
		resolver.registerContentObserver(uri, true, observer);
		resolver.notifyChange(uri, observer);
	}
	public static void clearSmsUnreadNumObserver(Context context, ContentObserver observer) {
		ContentResolver resolver = context.getContentResolver();
		resolver.unregisterContentObserver(observer);
	}
	public static void sendTextMessage(Context context, String number, String content) {
		// content must not be null; empty content sends nothing.
		if(content.length() > 0) {
			Intent sentIntentBase = new Intent(BtSmsService.ACTION_SMS_SENT_RESULT);
			// Request code 0 with one fixed action per intent gives every send the same
			// PendingIntent per action, and FLAG_ONE_SHOT lets it fire once.
			PendingIntent sentIntent = PendingIntent.getBroadcast(context,
					0, sentIntentBase, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent deliveryIntentBase = new Intent(BtSmsService.ACTION_SMS_DELIVERY_RESULT);
			PendingIntent deliveryIntent = PendingIntent.getBroadcast(context,
					0, deliveryIntentBase, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

			SmsManager smsMgr = SmsManager.getDefault();
			ArrayList<String> wraps = smsMgr.divideMessage(content);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(wraps.size());
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(wraps.size());
			// only the last part carries the sent/delivery intents
			for(int i = wraps.size() - 1; --i >= 0; ) {
				sentIntents.add(null);
				deliveryIntents.add(null);
			}
			// The loop adds one null per part except the last: for three parts i goes 1 then 0 and
			// adds two nulls, so both lists match wraps in size with the real intents last; a
			// single part adds none.
			sentIntents.add(sentIntent);
			deliveryIntents.add(deliveryIntent);
			smsMgr.sendMultipartTextMessage(number, null, wraps, sentIntents, deliveryIntents);
		}
	}
}
