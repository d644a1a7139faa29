/*
 * Runs the Bluetooth SMS server's launcher screen, closing at once when the device has no
 * Bluetooth adapter. The layout decides the mode. The debug layout offers start and stop buttons
 * and shows traffic on three text lines while mCmdListener is registered with BtSmsService between
 * onResume and onPause. Any other layout shows a description and posts mStartServer, which starts
 * the SPP server and closes the screen.
 */
package com.ixlalor.btphone;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BtSmsMainActivity extends Activity implements View.OnClickListener {
	static final int MSG_UPDATE_RECV = 1;
	static final int MSG_UPDATE_SEND = 2;
	private static final int DISPLAY_DESC_DELAY_TIME = 5000;
	private boolean IN_DEBUG_MODE;
	/**
	 * Shared by every instance and created with the class; UI updates and the delayed server start
	 * all go through it, and onDestroy removes mStartServer from it.
	 */
	private static final Handler mHandler = new Handler();
	private BluetoothAdapter mBtAdapter;
	private TextView mViewRecv;
	private TextView mViewResp;
	private TextView mViewSend;
	private final BtSmsService.CMD_LISTENER mCmdListener = 
			new BtSmsService.CMD_LISTENER() {
		// Decodes the bytes the service transmits so outgoing traffic is shown parsed: system-time
		// and new-SMS indications go to line three, anything else to line two.
		private BtAtCmdEngine mClientEng = new BtAtCmdEngine(null, null) {
			@Override
			protected void handleDecodedCommand(final BtAtCommand.DECODED_CMD command) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String text = command.getOriginalCommand();
						if (text.startsWith(BtAtCommand.IND_SYSTIME) || 
								text.startsWith(BtAtCommand.IND_NEW_SMS)) {
							if(mViewSend != null) {
								mViewSend.setText(text);
							}
						}
						else {
							if(mViewResp != null) {
								mViewResp.setText(text);
							}
						}
					}
				});
			}
		};

		@Override
		public void onReceiveCommand(final BtAtCommand.DECODED_CMD command) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String text = command.getOriginalCommand();
					if (mViewRecv != null) {
						mViewRecv.setText(text);
					}
				}
			});
		}

		@Override
		public void onTransmitData(byte[] data) {
			mClientEng.recvBytes(data);
		}
    };
	private Runnable mStartServer = new Runnable() {
		@Override
		public void run() {
			// The screen closes right after the start, so the description view lasts only until
			// the server is launched.
			BtSmsService.startSppServer(BtSmsMainActivity.this);
			
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBtAdapter == null) {
			finish();
		}
		else {
			setContentView(R.layout.sms_manager_rel);
			// Only the debug layout has this button; IN_DEBUG_MODE then makes onResume and onPause
			// attach and detach mCmdListener.
			if(findViewById(R.id.start_sms_manager) != null) {
				IN_DEBUG_MODE = true;
				findViewById(R.id.start_sms_manager).setOnClickListener(this);
				findViewById(R.id.stop_sms_manager).setOnClickListener(this);
				findViewById(R.id.locatl_test).setOnClickListener(this);
				try {
					mViewRecv = (TextView)findViewById(R.id.disp_line1);
					mViewResp = (TextView)findViewById(R.id.disp_line2);
					mViewSend = (TextView)findViewById(R.id.disp_line3);
				}
				catch (Exception ex) {	}
			}
			else {
				Button btn = (Button)findViewById(R.id.desc_ok);
				if (btn != null) {
					// The description stays up for 5000 ms; tapping OK removes that pending start
					// and reposts it with a 50 ms delay, so the server starts once either way.
					mHandler.postDelayed(mStartServer, DISPLAY_DESC_DELAY_TIME);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mHandler.removeCallbacks(mStartServer);
							mHandler.postDelayed(mStartServer, 50);
						}
					});
				}
				else {
					// With no OK button the server starts on the next handler turn.
					mHandler.post(mStartServer);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// A start still pending is dropped; the screen made again posts its own.
		mHandler.removeCallbacks(mStartServer);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(IN_DEBUG_MODE) {
			BtSmsService.setCommandListener(null);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(IN_DEBUG_MODE) {
			BtSmsService.setCommandListener(mCmdListener);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.start_sms_manager: //test start server
			BtSmsService.restartSppServer(this);
			finish();
			break;
		case R.id.stop_sms_manager: //test stop server
			BtSmsService.stopSppServer(this);
			finish();
			break;
		case R.id.locatl_test:
			break;
		}
	}
}
