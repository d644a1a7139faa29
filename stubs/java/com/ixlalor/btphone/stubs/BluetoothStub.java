/*
 * Stand-in for the phone's Bluetooth stack: Robolectric's own adapter shadow, plus a hand-over of
 * each RFCOMM server socket that the app opens, so that a car unit played by CarUnit or a test can
 * connect to it (ShadowBluetoothServerSocket.deviceConnected). Robolectric lists no such sockets.
 * Use it with @Config(shadows = BluetoothStub.class).
 */
package com.ixlalor.btphone.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothAdapter.class)
public class BluetoothStub extends ShadowBluetoothAdapter {
	/** A server socket that the app listens on, with the name and UUID that it gave. */
	public static class Listening {
		public final BluetoothServerSocket socket;
		public final String name;
		public final UUID uuid;

		Listening(BluetoothServerSocket socket, String name, UUID uuid) {
			this.socket = socket;
			this.name = name;
			this.uuid = uuid;
		}
	}

	private static final BlockingQueue<Listening> sOpened = new LinkedBlockingQueue<Listening>();

	@Implementation
	@Override
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
		BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		sOpened.add(new Listening(socket, name, uuid));
		return socket;
	}

	/** The next server socket that the app opens, waiting up to timeoutMs for it; null if none. */
	public static Listening nextListening(long timeoutMs) throws InterruptedException {
		return sOpened.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Forgets the sockets of an earlier run. */
	public static void clear() {
		sOpened.clear();
	}
}
