/*
 * Stand-in for the phone's SMS store (the system's content://sms provider), which Robolectric lacks.
 * One SQLite table (_id, type 1 inbox / 2 sent, read, address, body, date) seen through
 * content://sms (all), content://sms/inbox (type 1) and content://sms/sent (type 2); an update of
 * content://sms/inbox/<id> changes that row; an insert into content://sms/inbox is an SMS arriving.
 * After each insert and update it notifies content://mms-sms/conversations/ as Android's store does.
 * Register it with Robolectric.setupContentProvider(SmsStore.class, "sms").
 */
package com.ixlalor.btphone.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class SmsStore extends ContentProvider {
	public static final Uri CONVERSATIONS = Uri.parse("content://mms-sms/conversations/");
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL,"
				+ " read INTEGER NOT NULL DEFAULT 0, address TEXT, body TEXT, date INTEGER)");
		return true;
	}

	/** The type that the uri's view shows: 1 for inbox, 2 for sent, null for all. */
	private static String typeOf(Uri uri) {
		String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if ("inbox".equals(box)) {
			return "1";
		} else if ("sent".equals(box)) {
			return "2";
		} else if (box.isEmpty()) {
			return null;
		}
		throw new IllegalArgumentException("unknown uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("sms");
		String type = typeOf(uri);
		String[] args = selectionArgs;
		if (type != null) {
			builder.appendWhere("type = ?");
			args = concat(new String[] {type}, selectionArgs);
		}
		return builder.query(mDb, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String type = typeOf(uri);
		if (type != null) {
			row.put("type", Integer.valueOf(type));
		}
		long id = mDb.insertOrThrow("sms", null, row);
		getContext().getContentResolver().notifyChange(CONVERSATIONS, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** Updates content://sms/inbox/<id> or content://sms/sent/<id>, as the app marks an SMS read. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDb.update("sms", values, "type = ? AND _id = ?",
				new String[] {typeOf(uri), uri.getPathSegments().get(1)});
		getContext().getContentResolver().notifyChange(CONVERSATIONS, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app deletes no SMS");
	}

	@Override
	public void shutdown() {
		mDb.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String[] concat(String[] first, String[] second) {
		if (second == null) {
			return first;
		}
		String[] all = new String[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
