/*
 * The start: launches the app on Robolectric the way Android does and plays the car unit over SPP.
 * The phone's world is the stand-ins of this folder: the SMS store (SmsStore, seeded from
 * stubs/sms.csv), the SMS radio (SmsRadio) and Bluetooth switched on (BluetoothStub).
 * BtSmsMainActivity is set up and OK tapped; BtSmsService is created from the very intent that the
 * activity sent and its start command run; then the unit connects to the server socket that the app
 * opened and plays a session file (-Dsession=..., default stubs/session.txt), printing every line
 * that the phone sends. Run it with: mvn -q test -Dtest=CarUnit
 *
 * Session lines: "AT..." goes to the phone with CR LF (ATMSE's text field in UCS-2 big-endian, as
 * the app's decoder reads it); "SMS <number>,<text>" an SMS arrives in the inbox; "SENT <code>" and
 * "DELIVERED <code>" the radio's result of the last send (-1 ok, 1 generic failure, 2 radio off,
 * 4 no service); "DISCONNECT" and "CONNECT" the unit drops and comes back; "REQUEST <name>" another
 * app's request intent to the running service; "#" a remark. After each line the unit prints what
 * the phone sends, and Robolectric's clock moves on by a second, so that delayed indications come out.
 * The tests use the same pieces.
 */
package com.ixlalor.btphone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.ixlalor.btphone.BtSmsMainActivity;
import com.ixlalor.btphone.BtSmsService;
import com.ixlalor.btphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothStub.class)
public class CarUnit {
	/** How long the unit waits for the phone's next line before it takes the phone to be done. */
	static final long QUIET_MS = 300;
	public static final long TIMEOUT_MS = 5000;

	public final Application app = RuntimeEnvironment.getApplication();
	private final SmsStore mSmsStore;
	public ServiceController<BtSmsService> service;
	public BluetoothStub.Listening listening;
	private int mStartId;
	private boolean mDestroyed;
	private OutputStream mToPhone;
	private AtomicBoolean mLinked;
	private BlockingQueue<String> mFromPhone;

	/** The phone's world: the SMS store, the SMS radio and Bluetooth switched on. */
	public CarUnit() {
		mSmsStore = Robolectric.setupContentProvider(SmsStore.class, "sms");
		SmsRadio.install();
		BluetoothStub.clear();
		((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
	}

	/** Stores one SMS: type 1 inbox, 2 sent; read 0 or 1; date in ms since 1970. */
	public void store(int type, int read, String address, long date, String body) {
		ContentValues values = new ContentValues();
		values.put("read", read);
		values.put("address", address);
		values.put("date", date);
		values.put("body", body);
		app.getContentResolver().insert(Uri.parse(type == 1 ? "content://sms/inbox" : "content://sms/sent"), values);
	}

	/** Seeds the store from a file of lines "type,read,address,date,body". */
	public void seed(File file) throws IOException {
		for (String line : lines(file)) {
			String[] f = line.split(",", 5);
			store(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], Long.parseLong(f[3]), f[4]);
		}
	}

	/** Launches the main screen, taps OK, and starts the service from the intent that it sent. */
	public void startApp() {
		Activity main = Robolectric.buildActivity(BtSmsMainActivity.class).setup().get();
		main.findViewById(R.id.desc_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(BtSmsService.class, intent).create();
		mStartId = 1;
		service.startCommand(0, mStartId);
	}

	/** Hands each intent that was sent to startService to the running service, as Android does. */
	public void deliverRequests() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			service.withIntent(intent).startCommand(0, ++mStartId);
		}
	}

	/** Another app's request intent to the running service. */
	public void request(String name) {
		app.startService(new Intent(app, BtSmsService.class).putExtra("request", name));
		deliverRequests();
	}

	/** Waits until the service stops itself, then destroys it as Android does; false if it did not. */
	public boolean awaitStopped() throws InterruptedException {
		for (long waited = 0; !shadowOf(service.get()).isStoppedBySelf(); waited += 10) {
			if (waited > TIMEOUT_MS) {
				return false;
			}
			Thread.sleep(10);
		}
		service.destroy();
		mDestroyed = true;
		return true;
	}

	/**
	 * Ends the run as Android ends the app: the service destroyed and the unit's link dropped, then
	 * waits until the app's server thread has let go of the SMS store, its last step, and closes
	 * the store, so that nothing of this run goes on into the next.
	 */
	public void shutdown() throws Exception {
		if (service != null && !mDestroyed) {
			service.destroy();
			mDestroyed = true;
		}
		if (mToPhone != null) {
			disconnect();
		}
		for (long waited = 0; !shadowOf(app.getContentResolver()).getContentObservers(SmsStore.CONVERSATIONS).isEmpty(); waited += 10) {
			if (waited > TIMEOUT_MS) {
				throw new IllegalStateException("the app's server thread goes on");
			}
			Thread.sleep(10);
		}
		mSmsStore.shutdown();
	}

	/** Connects to the next server socket that the app listens on. */
	public void connect() throws Exception {
		listening = BluetoothStub.nextListening(TIMEOUT_MS);
		if (listening == null) {
			throw new IOException("the app does not listen");
		}
		BluetoothSocket socket = shadowOf(listening.socket).deviceConnected(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		mToPhone = shadowOf(socket).getInputStreamFeeder();
		mFromPhone = new LinkedBlockingQueue<String>();
		final InputStream in = shadowOf(socket).getOutputStreamSink();
		final BlockingQueue<String> queue = mFromPhone;
		final AtomicBoolean linked = mLinked = new AtomicBoolean(true);
		Thread reader = new Thread("car-unit-reader") {
			// The pipe wakes a blocked read only once a second when the writer does not flush, so
			// the unit looks for bytes every few ms instead, until it drops the link.
			@Override
			public void run() {
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				try {
					while (linked.get()) {
						if (in.available() == 0) {
							Thread.sleep(5);
							continue;
						}
						int b = in.read();
						line.write(b);
						byte[] bytes = line.toByteArray();
						if (b == '\n' && bytes.length > 1 && bytes[bytes.length - 2] == '\r') {
							queue.add(show(bytes));
							line.reset();
						}
					}
				} catch (IOException | InterruptedException e) {
					// the phone's side is gone
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** The unit drops the connection: the phone reads the end of its stream. */
	public void disconnect() throws IOException {
		mLinked.set(false);
		mToPhone.close();
	}

	/** Sends one command line; ATMSE's text field goes in UCS-2 big-endian. */
	public void send(String command) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int text = command.startsWith("ATMSE,") ? nthComma(command, 3) : -1;
		if (text < 0) {
			bytes.write(command.getBytes(StandardCharsets.US_ASCII));
		} else {
			bytes.write(command.substring(0, text + 1).getBytes(StandardCharsets.US_ASCII));
			bytes.write(command.substring(text + 1).getBytes(StandardCharsets.UTF_16BE));
		}
		bytes.write(new byte[] {'\r', '\n'});
		mToPhone.write(bytes.toByteArray());
		mToPhone.flush();
	}

	/** The phone's next line without CR LF, UCS-2 text fields shown as text; null if none came. */
	public String readLine(long timeoutMs) throws InterruptedException {
		return mFromPhone.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper's due work (observers, receivers) and moves the clock on by ms. */
	public static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Fires the last send's sent (or delivery) intent with the radio's result code. */
	public void radioResult(boolean delivery, int code) throws PendingIntent.CanceledException {
		ShadowSmsManager.TextMultipartParams params = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		List<PendingIntent> intents = delivery ? params.getDeliveryIntents() : params.getSentIntents();
		intents.get(intents.size() - 1).send(app, code, null);
	}

	/** Shows a line from the phone: UCS-2 big-endian text fields of *IMRNF/*IMROF/*IMRNC/*IMROC as text. */
	static String show(byte[] bytes) {
		String ascii = new String(bytes, 0, bytes.length - 2, StandardCharsets.ISO_8859_1);
		int commas = ascii.startsWith("*IMRNF,") || ascii.startsWith("*IMROF,") ? 3
				: ascii.startsWith("*IMRNC,") || ascii.startsWith("*IMROC,") ? 4 : 0;
		int text = commas > 0 ? nthComma(ascii, commas) : -1;
		if (text < 0) {
			return ascii;
		}
		return ascii.substring(0, text + 1)
				+ new String(bytes, text + 1, bytes.length - 2 - (text + 1), StandardCharsets.UTF_16BE);
	}

	private static int nthComma(String s, int n) {
		int pos = -1;
		while (n-- > 0 && (pos = s.indexOf(',', pos + 1)) >= 0) {
		}
		return pos;
	}

	private static List<String> lines(File file) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			return in.lines().filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(java.util.stream.Collectors.toList());
		}
	}

	/**
	 * Prints what the phone sends until it has been quiet for QUIET_MS, running the main looper
	 * meanwhile; then moves the clock on by a second, so that delayed indications come out too.
	 */
	private void printReplies() throws InterruptedException {
		for (boolean later = false; ; ) {
			advance(0);
			String line = readLine(QUIET_MS);
			if (line != null) {
				System.out.println("phone < " + line);
			} else if (later) {
				return;
			} else {
				later = true;
				advance(1000);
			}
		}
	}

	@Test
	public void play() throws Exception {
		File base = new File("stubs");
		String session = System.getProperty("session");
		seed(new File(base, "sms.csv"));
		startApp();
		System.out.println("-- app started: main screen, OK, " + service.get().getClass().getSimpleName() + " created");
		connect();
		System.out.println("-- unit connected to \"" + listening.name + "\" " + listening.uuid);
		printReplies();
		for (String line : lines(session != null ? new File(session) : new File(base, "session.txt"))) {
			String[] word = line.split(" ", 2);
			if (line.startsWith("AT")) {
				System.out.println("unit  > " + line);
				send(line);
			} else if ("SMS".equals(word[0])) {
				System.out.println("-- SMS arrives: " + word[1]);
				String[] sms = word[1].split(",", 2);
				store(1, 0, sms[0], System.currentTimeMillis(), sms[1]);
			} else if ("SENT".equals(word[0]) || "DELIVERED".equals(word[0])) {
				ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
				System.out.println("-- radio: " + line + " for the SMS to " + sent.getDestinationAddress() + ": " + sent.getParts());
				radioResult("DELIVERED".equals(word[0]), Integer.parseInt(word[1]));
			} else if ("DISCONNECT".equals(word[0])) {
				System.out.println("-- unit disconnects");
				disconnect();
			} else if ("CONNECT".equals(word[0])) {
				connect();
				System.out.println("-- unit connected again");
			} else if ("REQUEST".equals(word[0])) {
				System.out.println("-- request to the service: " + word[1]);
				request(word[1]);
				if ("stop_spp_server".equals(word[1])) {
					System.out.println(awaitStopped() ? "-- service stopped" : "-- service still running");
				}
			} else {
				throw new IllegalArgumentException("unknown session line: " + line);
			}
			printReplies();
		}
		shutdown();
	}
}
