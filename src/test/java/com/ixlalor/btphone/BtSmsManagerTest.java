/*
 * Tests BtSmsManager's static helpers against the SMS content provider and radio that CarUnit
 * installs. Each test gets a new CarUnit, which is shut down afterwards. The inbox helper inserts
 * rows with a chosen _id, read flag, address and date string, and the body "text <id>". The tests
 * cover how positions of unread messages map to ids as messages arrive, date formatting, multipart
 * sending through Robolectric's SmsManager shadow, and the error strings of the display-name
 * lookup.
 */
package com.ixlalor.btphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SmsManager;

import com.ixlalor.btphone.stubs.CarUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.TimeZone;

/** BtSmsManager on the SMS store and radio of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BtSmsManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CarUnit phone;

	@Before
	public void emptyStore() {
		phone = new CarUnit();
	}

	@After
	public void closeStore() throws Exception {
		// Shutting the unit down closes the store, so no rows or observers carry into the next
		// test.
		phone.shutdown();
	}

	private void inbox(int id, int read, String address, Object date) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("read", read);
		values.put("address", address);
		// The date goes in as a string, so a test can store a non-number such as "soon".
		values.put("date", String.valueOf(date));
		values.put("body", "text " + id);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	@Test
	public void arrivalsAreAppendedSoEarlierPositionsKeepTheirMeaning() {
		inbox(5, 0, "+5", 1000);
		inbox(7, 0, "+7", 2000);
		assertEquals(2, BtSmsManager.getInboxSmsCount(app, true));
		inbox(9, 0, "+9", 3000);
		// The two known unread messages sit at positions 0 and 1, and 0 names 7, the newer one.
		// The arrival 9 goes to position 2 rather than the front, and the arrival report is {2,
		// 2}.
		assertArrayEquals(new int[] {2, 2}, BtSmsManager.getArrivedNewSms(app));
		assertEquals(7, BtSmsManager.getInboxSmsIdFromIndex(0, true));
		assertEquals(9, BtSmsManager.getInboxSmsIdFromIndex(2, true));
		// Positions past the end, such as 3 here, or below zero give -1.
		assertEquals(-1, BtSmsManager.getInboxSmsIdFromIndex(3, true));
		assertEquals(-1, BtSmsManager.getInboxSmsIdFromIndex(-1, true));
		BtSmsManager.markInboxSmsAsRead(app, 5);
		inbox(11, 0, "+11", 4000);
		// Marking 5 read and adding 11 leaves the unread count at 2, as last reported, so there is
		// nothing to report.
		assertNull("one read and one arrived: the unread count is unchanged", BtSmsManager.getArrivedNewSms(app));
	}

	@Test
	public void smsInfoFormatsTheDateInGmtOrFallsBackToTheDefault() {
		inbox(1, 1, "+1", 0);
		inbox(2, 1, "+2", "soon");
		TimeZone local = TimeZone.getDefault();
		// New York is behind GMT, so a local-time format of date 0 would fall in 1969. The
		// expected 19700101000000 requires GMT.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertArrayEquals(new String[] {"19700101000000", "+1", "text 1"}, BtSmsManager.getSmsInfo(app, 1));
		} finally {
			TimeZone.setDefault(local);
		}
		// A date that does not parse yields the default date string, and id 3, which has no row,
		// yields null.
		assertEquals(BtSmsManager.getSmsDefaultDate(), BtSmsManager.getSmsInfo(app, 2)[0]);
		assertNull(BtSmsManager.getSmsInfo(app, 3));
	}

	@Test
	public void sendPutsTheIntentsOnTheLastPartOnlyAndEmptyTextSendsNothing() {
		BtSmsManager.sendTextMessage(app, "+1", "");
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		// 200 chars is more than one SMS part holds, so the send is split into several parts whose
		// joined text must equal the input.
		String text = new String(new char[200]).replace("\0", "x");
		BtSmsManager.sendTextMessage(app, "+1", text);
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(text, String.join("", sent.getParts()));
		for (List<PendingIntent> intents : List.of(sent.getSentIntents(), sent.getDeliveryIntents())) {
			assertEquals(sent.getParts().size(), intents.size());
			assertTrue(intents.size() > 1);
			// Both intent lists have one slot per part. Only the last slot is filled, so one sent
			// and one delivery result come back per message.
			assertNull(intents.get(0));
			assertNotNull(intents.get(intents.size() - 1));
		}
	}

	@Test
	public void displayNameGivesTheAddressErrorNoNumberOrTheContactsLookup() {
		inbox(1, 0, null, 1000);
		inbox(2, 0, "+2", 1000);
		// The inbox holds two rows, so position 3 is invalid, and IS_ERROR_STRING recognises the
		// result as an error.
		String unknownSms = BtSmsManager.getInboxSmsDisplayName(app, 3);
		assertEquals("gowii.sms.err.InvalidPosition", unknownSms);
		assertTrue(BtSmsManager.IS_ERROR_STRING(unknownSms));
		// Position 1 gives NoPhoneNumber in this store, where one of the two rows has a null
		// address.
		assertEquals("gowii.sms.err.NoPhoneNumber", BtSmsManager.getInboxSmsDisplayName(app, 1));
		// No contacts provider answers on Robolectric, so the lookup of a number says so.
		assertEquals("gowii.sms.err.NoPhonebook", BtSmsManager.getInboxSmsDisplayName(app, 2));
	}
}
