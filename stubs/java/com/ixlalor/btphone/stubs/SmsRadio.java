/*
 * Stand-in for the phone's SMS radio service ("isms"), which Robolectric lacks: without it
 * SmsManager.divideMessage throws "Sms is not supported". It answers the one question that
 * SmsManager asks of it on the way to a send (which subscription sends); the framework's own
 * SmsMessage divides the text, and Robolectric's ShadowSmsManager records the multipart send
 * (getLastSentMultipartTextMessageParams). The radio's results are delivered by firing the
 * recorded PendingIntents with a result code (see CarUnit and the tests).
 */
package com.ixlalor.btphone.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

public class SmsRadio extends ISms.Default {
	private final Binder mBinder = new Binder();

	/** Registers the radio as the "isms" service of this Robolectric run. */
	public static void install() {
		ShadowServiceManager.addBinderService("isms", ISms.class, new SmsRadio());
	}

	@Override
	public int getPreferredSmsSubscription() {
		return SubscriptionManager.getDefaultSmsSubscriptionId();
	}

	@Override
	public IBinder asBinder() {
		return mBinder;
	}
}
