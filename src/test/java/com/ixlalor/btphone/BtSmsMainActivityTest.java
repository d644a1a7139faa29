/*
 * Drives BtSmsMainActivity on Robolectric's paused main looper and checks when the server start
 * intent goes out. It goes out 50 ms after OK, or 5000 ms after the screen is set up, and the
 * screen finishes at that moment. The server state in BtSppServerHandler is static and is reset to
 * stopped before each test. tapWithServerStarted first sets that state to running, then clicks a
 * bare View carrying a debug button's id.
 */
package com.ixlalor.btphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;

/** The main screen, and the debug screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class BtSmsMainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void serverStopped() {
		// The state is static and would otherwise carry over from an earlier test.
		BtSppServerHandler.setServerStateSync(false);
	}

	/** Moves the main looper's clock to `at` ms of uptime, running what falls due. */
	private static void idleUntil(long at) {
		// idleFor takes a relative duration, so the absolute uptime target is turned into the gap
		// from the current uptime.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at - SystemClock.uptimeMillis()));
	}

	private void assertStartedServer(Intent intent) {
		assertEquals(BtSmsService.class.getName(), intent.getComponent().getClassName());
		// A plain start carries no request extra, which tells it apart from the stop request
		// checked below.
		assertNull(intent.getStringExtra(BtSmsService.EXTRA_SPP_REQUEST));
	}

	@Test
	public void okStartsTheServer50msLaterAndCloses() {
		Activity main = Robolectric.buildActivity(BtSmsMainActivity.class).setup().get();
		assertEquals(app.getString(R.string.sms_desc), ((TextView) main.findViewById(R.id.sms_desc)).getText().toString());
		long tap = SystemClock.uptimeMillis();
		main.findViewById(R.id.desc_ok).performClick();
		// Nothing has started at 49 ms and everything has at 50 ms, so the delay is exactly 50 ms.
		idleUntil(tap + 49);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(main.isFinishing());
		idleUntil(tap + 50);
		assertStartedServer(shadowOf(app).getNextStartedService());
		assertTrue(main.isFinishing());
		idleUntil(tap + 6000);
		// Runs well past 5000 ms to show that the tap dropped the automatic start, which would
		// otherwise send a second start intent.
		assertNull("the 5000 ms start was not cancelled", shadowOf(app).getNextStartedService());
	}

	@Test
	public void withoutOkTheServerStartsAfter5000ms() {
		long shown = SystemClock.uptimeMillis();
		Activity main = Robolectric.buildActivity(BtSmsMainActivity.class).setup().get();
		// The time is taken before setup, so 4999 and 5000 bracket the automatic start measured
		// from showing the screen.
		idleUntil(shown + 4999);
		assertNull(shadowOf(app).getNextStartedService());
		idleUntil(shown + 5000);
		assertStartedServer(shadowOf(app).getNextStartedService());
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutBluetoothTheScreenClosesAndNothingStarts() {
		// With no adapter the screen finishes at once, desc_ok is never found, and no start is
		// scheduled.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity main = Robolectric.buildActivity(BtSmsMainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertNull(main.findViewById(R.id.desc_ok));
		idleUntil(SystemClock.uptimeMillis() + 6000);
		assertNull(shadowOf(app).getNextStartedService());
	}

	private void assertStopRequest(Intent intent) {
		assertEquals(BtSmsService.class.getName(), intent.getComponent().getClassName());
		assertEquals(BtSmsService.REQUEST_STOP_SPP_SERVER, intent.getStringExtra(BtSmsService.EXTRA_SPP_REQUEST));
	}

	/** Taps a debug button of a new main screen while the server runs; the shipped layout has none. */
	private BtSmsMainActivity tapWithServerStarted(int id) {
		BtSppServerHandler.setServerStateSync(true);
		BtSmsMainActivity main = Robolectric.buildActivity(BtSmsMainActivity.class).setup().get();
		View button = new View(main);
		button.setId(id);
		// Calls onClick directly, so only the view's id decides which action runs.
		main.onClick(button);
		return main;
	}

	@Test
	public void debugStartRestartsAndStopStopsTheServerThenTheScreenCloses() {
		BtSmsMainActivity main = tapWithServerStarted(R.id.start_sms_manager);
		// Start while running sends a stop request and then a plain start. Stop, below, sends only
		// the stop request.
		assertStopRequest(shadowOf(app).getNextStartedService());
		assertStartedServer(shadowOf(app).getNextStartedService());
		assertTrue(main.isFinishing());

		main = tapWithServerStarted(R.id.stop_sms_manager);
		assertStopRequest(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(main.isFinishing());
	}
}
