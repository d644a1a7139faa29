/*
 * Runs the app end to end as CarUnit starts it, with three inbox messages stored: two unread at
 * dates 3000 and 2000 ms, and one read at 1000 ms. Each test connects the simulated car unit to
 * the server socket the app opens and compares the exact lines the phone sends back. Robolectric's
 * main looper is paused, so delayed indications and broadcast results only appear after
 * CarUnit.advance runs it. Other replies are read with a timeout. The default time zone is saved
 * at construction and restored after each test, because one test changes it.
 */
package com.ixlalor.btphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.ixlalor.btphone.stubs.BluetoothStub;
import com.ixlalor.btphone.stubs.CarUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSmsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

/**
 * BtSmsService, BtSppServerHandler and BtAtCmdEngine as the app joins them, the car unit
 * on Robolectric's Bluetooth socket, the SMS store and radio of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothStub.class)
public class BtSmsServiceTest {
	/**
	 * LONG is read out over two *IMRNC lines, cut at char 112, and the send test doubles it to
	 * force a multipart SMS.
	 */
	private static final String LONG = "The quick brown fox jumps over the lazy dog, then runs far away to the woods "
			+ "behind the old mill where nobody sees it any more at all.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();
	private CarUnit unit;

	@Before
	public void phoneWithSms() {
		BtSppServerHandler.setServerStateSync(false);
		unit = new CarUnit();
		unit.store(1, 0, "+111", 3000, "Unread newest");
		unit.store(1, 0, "+222", 2000, LONG);
		unit.store(1, 1, "+333", 1000, "Read one");
	}

	@After
	public void shutdown() throws Exception {
		unit.shutdown();
		TimeZone.setDefault(zone);
	}

	private void expect(String... lines) throws InterruptedException {
		for (String line : lines) {
			assertEquals(line, unit.readLine(CarUnit.TIMEOUT_MS));
		}
	}

	@SuppressWarnings("deprecation")
	private static String systemTime() {
		Date now = new Date(System.currentTimeMillis());
		// Builds the expected *ITIME line from the JVM clock and the default zone: month-day,
		// 24-hour hour and minute, then Date.getDay's weekday, 0 for Sunday to 6.
		return "*ITIME," + new SimpleDateFormat("MM-dd HH:mm").format(now) + "," + now.getDay();
	}

	/** The app started from its main screen, the unit connected and told the time and unread count. */
	private void connected() throws Exception {
		unit.startApp();
		unit.connect();
		expect(systemTime());
		// The unread count follows one second after connecting, so the clock must move on before
		// *IMRNT,2 can arrive.
		CarUnit.advance(1000);
		expect("*IMRNT,2");
	}

	private int unreadInStore() {
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"), null, "read = 0", null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void serverShowsItsNotificationServesOneUnitAndListensAgain() throws Exception {
		unit.startApp();
		unit.connect();
		assertEquals("BtPhone SMS", unit.listening.name);
		assertEquals(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"), unit.listening.uuid);
		Notification n = shadowOf(unit.service.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.bt_sms_running), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.sms_notify, n.icon);
		assertEquals(BtSmsMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		expect(systemTime());
		// No second server socket opens within 300 ms while a unit is connected. After the unit
		// drops, the app listens again and the reconnect gets a fresh *ITIME.
		assertNull("listens while a unit is connected", BluetoothStub.nextListening(300));
		unit.disconnect();
		unit.connect();
		expect(systemTime());
	}

	@Test
	public void bluetoothOffStartsNothing() throws Exception {
		((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(false);
		unit.startApp();
		assertNull(BluetoothStub.nextListening(300));
		assertNull(shadowOf(unit.service.get()).getLastForegroundNotification());
		// With the adapter off there is no server socket and no foreground notification, and the
		// server state stays stopped.
		assertFalse(BtSppServerHandler.checkServerStartedSync());
	}

	@Test
	public void onConnectTimeThenUnreadCountOneSecondLater() throws Exception {
		// a zone where it is now 15 o'clock, so that the hour shows whether *ITIME keeps 24 hours
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		// The offset picks a zone where the local hour is 15. At 9 UTC, (27-9)%24-12 = 6 gives 15;
		// at 20 UTC, (27-20)%24-12 = -5 gives 15 as well. A 12-hour format would show 03.
		TimeZone.setDefault(new SimpleTimeZone(((27 - utcHour) % 24 - 12) * 3600000, "PM"));
		unit.startApp();
		unit.connect();
		expect(systemTime());
		CarUnit.advance(999);
		// At 999 ms nothing has come, so the count is held back a full second.
		assertNull(unit.readLine(300));
		CarUnit.advance(1);
		expect("*IMRNT,2");
	}

	@Test
	public void atGetsStarI() throws Exception {
		connected();
		unit.send("AT");
		expect("*I");
	}

	@Test
	public void unreadSmsAreReadOutAndMarkedRead() throws Exception {
		connected();
		unit.send("ATMRNT");
		unit.send("ATMRNH,0");
		unit.send("ATMRNF,0,6");
		// Position 0 is the newest unread message, from +111, with date 3000 shown as
		// 19700101000003. ATMRNF,0,6 returns its first 6 chars with 6 in the field before them.
		expect("*IMRNT,2", "*IMRNH,0,19700101000003,+111,", "*IMRNF,0,6,Unread");
		unit.send("ATMRNC,1");
		// Position 1 holds LONG. Its text comes out as chars 0 to 111 in a line marked 0,0, then
		// the rest in a line marked 1,1.
		expect("*IMRNC,1,0,0," + LONG.substring(0, 112), "*IMRNC,1,1,1," + LONG.substring(112));
		// After these reads the store's unread count has dropped from 2 to 1.
		assertEquals(1, unreadInStore());
		unit.send("ATMRNH,7");
		unit.send("ATMRNF,7,6");
		unit.send("ATMRNC,7");
		// Position 7 is past the end. The header gets the fixed default date with empty fields,
		// while fragment and content answer with -1 and empty text.
		expect("*IMRNH,7,20120720010101,,", "*IMRNF,7,-1,", "*IMRNC,7,-1,1,");
	}

	@Test
	public void readSmsAreReadOutAndStayAsTheyAre() throws Exception {
		connected();
		unit.send("ATMROT");
		unit.send("ATMROH,0");
		unit.send("ATMROF,0,50");
		unit.send("ATMROC,0");
		// ATMROF,0,50 allows up to 50 chars, but "Read one" has 8, so the field is 8. Reading out
		// read messages leaves both unread ones unread.
		expect("*IMROT,1", "*IMROH,0,19700101000001,+333,", "*IMROF,0,8,Read one", "*IMROC,0,0,1,Read one");
		assertEquals(2, unreadInStore());
	}

	@Test
	public void sendsTheSmsAndReportsTheRadioResults() throws Exception {
		connected();
		String text = LONG + ", and back, " + LONG;
		unit.send("ATMSE,+444," + text.length() + "," + text);
		ShadowSmsManager.TextMultipartParams sent = null;
		// The SMS may not be sent yet when send returns, so the shadow is polled every 10 ms for
		// up to TIMEOUT_MS.
		for (int waited = 0; sent == null && waited < CarUnit.TIMEOUT_MS; waited += 10) {
			Thread.sleep(10);
			sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		}
		assertEquals("+444", sent.getDestinationAddress());
		assertEquals(text, String.join("", sent.getParts()));
		assertTrue(sent.getParts().size() > 1);
		// The radio result reaches the app through a pending intent whose receiver runs on the
		// main looper. advance(0) runs it before each indication is expected.
		unit.radioResult(false, Activity.RESULT_OK);
		CarUnit.advance(0);
		expect("*IMSRT,0");
		unit.radioResult(true, SmsManager.RESULT_ERROR_NO_SERVICE);
		CarUnit.advance(0);
		expect("*IMSDT,2");
	}

	@Test
	public void anArrivingSmsIsIndicatedWithItsIndex() throws Exception {
		connected();
		// The new unread message is the third unread one. Once advance(0) lets the store's
		// observer run, it is indicated at position 2, after the two unread messages already
		// known.
		unit.store(1, 0, "+555", 4000, "New");
		CarUnit.advance(0);
		expect("*IMNMI,2");
		unit.send("ATMRNH,2");
		expect("*IMRNH,2,19700101000004,+555,");
	}

	@Test
	public void requestsToTheRunningService() throws Exception {
		connected();
		// The static helpers only send intents through startService, and deliverRequests hands
		// them to the running service. The stop request makes the service stop itself and clears
		// the shared server state.
		BtSmsService.indicateNewMessage(app);
		unit.deliverRequests();
		expect("*IMNMI,0");
		BtSmsService.indicateSystimeChanged(app);
		unit.deliverRequests();
		expect(systemTime());
		BtSmsService.stopSppServer(app);
		unit.deliverRequests();
		assertTrue(unit.awaitStopped());
		assertFalse(BtSppServerHandler.checkServerStartedSync());
	}
}
