package com.ixlalor.btphone;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

public class BtSmsService extends Service
{
    static final String TAG = "BtphoneSMS";
    private static boolean SHOW_NOTIFY_ICON = true;
    private static boolean ENABLE_SYSTEM_TIMETICK = false;  // for testing, not necessary for most cases
    static final String ACTION_SMS_SENT_RESULT = "com.ixlalor.btphone.sent";
    static final String ACTION_SMS_DELIVERY_RESULT = "com.ixlalor.btphone.delivery";
    static final String EXTRA_SPP_REQUEST = "request";
    static final String REQUEST_START_SPP_SERVER = "start_spp_server";
    static final String REQUEST_STOP_SPP_SERVER = "stop_spp_server";
    static final String REQUEST_IND_NEW_MESSAGE = "ind_new_message";
    static final String REQUEST_IND_SYSTEM_TIME = "ind_sys_time";
    private static final int REACHER_SPP_NOTIFY_ID = 1001;
    private BluetoothAdapter mBtAdapter;
    private Notification mSppNotification;
    private BtSppServerHandler mHandler;
    private HandlerThread mHandlerThread;
    private boolean mIsOnDestroy;
    private static int mSysApiVer;
    
    private static CMD_LISTENER mCmdListener;

    private BroadcastReceiver mSmsSysReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action))
            {
                mHandler.sendEmptyMessage(BtSppServerHandler.MSG_IND_SYSTIME_TICK);
            }
            else if (ACTION_SMS_SENT_RESULT.equals(action))
            {
                int res = getResultCode();
                if (BtSppServerHandler.checkServerStartedSync())
                    mHandler.obtainMessage(BtSppServerHandler.MSG_IND_SMS_SENT, getMappingResult(res), res).sendToTarget();
            }
            else if (ACTION_SMS_DELIVERY_RESULT.equals(action))
            {
                int res = getResultCode();
                if (BtSppServerHandler.checkServerStartedSync())
                    mHandler.obtainMessage(BtSppServerHandler.MSG_IND_SMS_DELIVERY, getMappingResult(res), res).sendToTarget();
            }
        }
        
        private int getMappingResult(int origRet)
        {
            int ret;
            switch (origRet)
            {
            case Activity.RESULT_OK:
                ret = 0;
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                ret = 1;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                ret = 2;
                break;
            default:
                ret = 3;
                break;
            }
            return ret;
        }
    };
    
    static int __LINE__()
    {
        StackTraceElement ste = new Throwable().getStackTrace()[1];
        return ste.getLineNumber();
    }

    static String getReadableHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for ( byte b : bytes )
        {
            sb.append(' ').append(Integer.toHexString(b>>4&0xF)).append(Integer.toHexString(b&0xF));
        }
        return sb.toString();
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        Log.i(TAG, "creating service ...");
        
        mIsOnDestroy = false;
        mCmdListener = null;
        
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        mHandlerThread = new HandlerThread("bt_handler_thread");
        mHandlerThread.start();
        mHandler = new BtSppServerHandler(this, mServerEventCb, mHandlerThread.getLooper());
        
        if ( SHOW_NOTIFY_ICON )
        {
            Notification n = new Notification();
            n.icon = R.drawable.sms_notify;
            n.flags = Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;

            Intent intent = new Intent(this, BtSmsMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pintent = PendingIntent.getActivity(this, 0/*request_code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            Resources res = getResources();
        
            n.setLatestEventInfo(this, res.getText(R.string.app_name), res.getText(R.string.bt_sms_running), pintent);
            mSppNotification = n;
        }

        IntentFilter sysFilter = new IntentFilter();
        if ( ENABLE_SYSTEM_TIMETICK )
            sysFilter.addAction(Intent.ACTION_TIME_TICK);
        sysFilter.addAction(ACTION_SMS_SENT_RESULT);
        sysFilter.addAction(ACTION_SMS_DELIVERY_RESULT);
        registerReceiver(mSmsSysReceiver, sysFilter);
        
        mSysApiVer = android.os.Build.VERSION.SDK_INT;
        Log.d(TAG, "system api level = " + mSysApiVer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        
        int ret = START_STICKY;
        
        if (mBtAdapter != null && mBtAdapter.isEnabled())
        {
            // ensure started state
            if ( !BtSppServerHandler.checkServerStartedSync() )
            {
                mHandler.sendEmptyMessage(BtSppServerHandler.MSG_START_SPP_SERVER);
            }
            else
            {
                String request;
                if ( null == intent )
                    request = "null_intent";
                else
                    request = intent.getStringExtra(EXTRA_SPP_REQUEST);
                
                // debug line
                Log.d(TAG, "request = " + request);
                
                if ( REQUEST_IND_SYSTEM_TIME.equals(request) )
                    mHandler.sendEmptyMessage(BtSppServerHandler.MSG_IND_SYSTIME_TICK);
                else if ( REQUEST_IND_NEW_MESSAGE.equals(request) )
                    mHandler.sendEmptyMessage(BtSppServerHandler.MSG_IND_NEW_MESSAGE);
                else if ( REQUEST_STOP_SPP_SERVER.equals(request) )
                    mHandler.sendEmptyMessage(BtSppServerHandler.MSG_STOP_SPP_SERVER);
            }
        }
        else
        {
            // check for stopping
            if (BtSppServerHandler.checkServerStartedSync())
            {
                String request;
                if ( null == intent )
                    request = "null_intent";
                else
                    request = intent.getStringExtra(EXTRA_SPP_REQUEST);
                
                if (REQUEST_STOP_SPP_SERVER.equals(request))
                    mHandler.sendEmptyMessage(BtSppServerHandler.MSG_STOP_SPP_SERVER);
            }
        }
        
        if ( mSysApiVer<0 && mSysApiVer>=7)
        {
            ret = START_REDELIVER_INTENT;
        }
        
        return ret;
    }
    
    private final BtSppServerHandler.ServerEventCallback mServerEventCb = new BtSppServerHandler.ServerEventCallback()
    {
        public void onReceiveCommand(BtAtCommand.DECODED_CMD command)
        {
            if ( mCmdListener != null )
            {
                mCmdListener.onReceiveCommand(command);
            }
        }
        
        public void onTransmitData(byte[] bytes)
        {
            if ( mCmdListener != null )
            {
                mCmdListener.onTransmitData(bytes);
            }
        }
        
        public void onSppServerStarted()
        {
            // start notification to make it foreground to non-kill-able
            if ( SHOW_NOTIFY_ICON )
            {
                mSppNotification.when = System.currentTimeMillis();
                startForeground(REACHER_SPP_NOTIFY_ID, mSppNotification);
            }
        }
        
        public void onSppServerStopped()
        {
            stopSelf();
        }
        
        public void onSppServerDestroyed()
        {
            if ( !mIsOnDestroy )
                stopSelf();   // assume the callback is triggered after  onSppServerStopped()
        }
        
        public boolean checkServiceReady()
        {
            return !mIsOnDestroy;
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "calling onDestroy ...");
        mIsOnDestroy = true;
        unregisterReceiver(mSmsSysReceiver);
        
        BtSppServerHandler.setServerStateSync(false);
        
        // should trigger stopping the thread synchronously!!!
        Thread.yield();
        
        // stop notification for foreground/non-kill-able
        if ( SHOW_NOTIFY_ICON )
            stopForeground(true);

        if ( null != mHandler )
            mHandler.closeBluetoothSockets();
        mHandlerThread.quit();
        
        super.onDestroy();
        Log.w(TAG, "service destroyed");
    }
    
    static void startSppServer(Context context)
    {
        Log.v(TAG, "request starting server ...");
        if ( !BtSppServerHandler.checkServerStartedSync() )
        {
            final Intent intent = new Intent(context, BtSmsService.class);
            context.startService(intent);
        }
    }
    
    static void restartSppServer(Context context)
    {
        Log.v(TAG, "request restarting server ...");
        if ( BtSppServerHandler.checkServerStartedSync() )
        {
            stopSppServer(context);
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException e)
            {
                Log.d(TAG, "Thread.sleep failed?");
            }
        }
        Log.v(TAG, "stopped? now restart server ...");
        final Intent intent = new Intent(context, BtSmsService.class);
        context.startService(intent);
    }
    
    static void stopSppServer(Context context)
    {
        Log.v(TAG, "request stopping server ...");
        if ( BtSppServerHandler.checkServerStartedSync() )
        {
            final Intent intent = new Intent(context, BtSmsService.class);
            intent.putExtra(EXTRA_SPP_REQUEST, REQUEST_STOP_SPP_SERVER);
            context.startService(intent);
        }
    }
    
    static void indicateNewMessage(Context context)
    {
        if ( BtSppServerHandler.checkServerStartedSync() )
        {
            final Intent intent = new Intent(context, BtSmsService.class);
            intent.putExtra(EXTRA_SPP_REQUEST, REQUEST_IND_NEW_MESSAGE);
            context.startService(intent);
        }
    }
    
    static void indicateSystimeChanged(Context context)
    {
        if ( BtSppServerHandler.checkServerStartedSync() )
        {
            final Intent intent = new Intent(context, BtSmsService.class);
            intent.putExtra(EXTRA_SPP_REQUEST, REQUEST_IND_SYSTEM_TIME);
            context.startService(intent);
        }
    }
    
    static void setCommandListener(CMD_LISTENER listener)
    {
        mCmdListener = listener;
    }
    
    static interface CMD_LISTENER
    {
        void onReceiveCommand(BtAtCommand.DECODED_CMD command);
        void onTransmitData(byte[] data);
    }
    
    static native String getSourceString();
    
    static native String getEncodedString(String source);
}
