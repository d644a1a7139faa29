package com.ixlalor.btphone;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BtSppServerHandler extends Handler
{
    private static final String TAG = "BtphoneSMSHandler";
    private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final String BLUETOOTH_SPP_NAME = "BtPhone SMS";
    private static final int SEND_SMS_IND_DELAY = 1000;
    static final int MSG_START_SPP_SERVER = 1001;
    static final int MSG_STOP_SPP_SERVER = 1002;
    static final int MSG_IND_NEW_MESSAGE = 1003;
    static final int MSG_IND_SYSTIME_TICK = 1004;
    static final int MSG_IND_SMS_SENT = 1005;
    static final int MSG_IND_SMS_DELIVERY = 1006;
    static final int MSG_IND_NEW_SMS_COUNT = 1007;
    private static boolean UPDATE_SERVER_SOCKET_EACH_TIME = true;
    private boolean CHECK_DEVICE_WITH_SEC_CODE = false;
    private final ServerEventCallback mCallback;
    private final Context mAppContext;
    private BluetoothAdapter mBtAdapter;
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mClientSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private BtAtCmdEngine mServerEngine;
    private boolean mClientDeviceValid;
    private String mLocalRandom;
    private static boolean mSppServerStarted;
    
    BtSppServerHandler(Context ctx, ServerEventCallback cb, Looper looper)
    {
        super(looper);
        mAppContext = ctx;
        mCallback = cb;
        mClientDeviceValid = false;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        initBtServerEngine();
    }
    
    private BluetoothServerSocket createSppServerSocket(BluetoothAdapter adapter) throws IOException
    {
        BluetoothServerSocket sk;
        try
        {
            sk = BtServerSocketHigh.getSocket(adapter);
        }
        catch (UnsatisfiedLinkError e)
        {
            sk = BtServerSocketLow.getSocket(adapter);
        }
        catch (NoSuchMethodError e)
        {
            sk = BtServerSocketLow.getSocket(adapter);
        }
        return sk;
    }

    private static class BtServerSocketHigh
    {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1) 
        static BluetoothServerSocket getSocket(BluetoothAdapter adapter) throws IOException
        {
            if ( BuildConfig.DEBUG )
                Log.d(TAG, "getSocket for " + BLUETOOTH_SPP_NAME);
            return adapter.listenUsingRfcommWithServiceRecord(BLUETOOTH_SPP_NAME, BLUETOOTH_SPP_UUID);
        }
    }
    
    private static class BtServerSocketLow
    {
        static BluetoothServerSocket getSocket(BluetoothAdapter adapter) throws IOException
        {
            return adapter.listenUsingRfcommWithServiceRecord(BLUETOOTH_SPP_NAME, BLUETOOTH_SPP_UUID);
        }
    }
    
    private void initBtServerEngine()
    {
        mServerEngine = new BtServerEngine(new BtAtCmdEngine.SIMPLE_SERVER_READER(mAppContext)
        {
            @Override
            public void handleSecConfirm(Object[] args)
            {
                if ( CHECK_DEVICE_WITH_SEC_CODE && null != mLocalRandom )
                {
                    String remote = (String)args[0];
                    String local = BtSmsService.getEncodedString(mLocalRandom);
                    if (local.regionMatches(true, 0, remote, 0, local.length()))
                    {
                        mClientDeviceValid = true;
                        checkAndSendIndMsgWhenConnected();
                    }
                }
            }
            
            @Override
            public void handleReqAuth(Object[] args)
            {
                if ( CHECK_DEVICE_WITH_SEC_CODE )
                {
                    mLocalRandom = BtSmsService.getSourceString();
                    sendInd(3, new Object[]{mLocalRandom});
                }
            }
            
            @Override
            public void sendInd(int type, Object[] args)
            {
                mServerEngine.sendCommand(type, args);
            }
            
            @Override
            public void handleNewSmsCountChanged()
            {
                BtSppServerHandler.this.removeMessages(MSG_IND_NEW_SMS_COUNT);
                BtSppServerHandler.this.sendEmptyMessageDelayed(MSG_IND_NEW_SMS_COUNT, SEND_SMS_IND_DELAY);
            }
        },
        new BtAtCmdEngine.CMD_WRITER()
        {
            @Override
            public void writeData(byte[] bytes)
            {
                synchronized(mServerEngine)
                {
                    try
                    {
                        if ( null != mOutputStream )
                            mOutputStream.write(bytes);
                        if ( null != mCallback )
                        {
                            mCallback.onTransmitData(bytes);
                        }
                    }
                    catch (IOException e)
                    {
                        Log.d(TAG, "writeData ex = " + e);
                    }
                }
            }
        });
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        case MSG_START_SPP_SERVER:
            Log.i(TAG, "recv MSG_START_SPP_SERVER");
            if ( null != mCallback )
                mCallback.onSppServerStarted();
            
            // start a thread for listening connection (accept) ...
            new Thread()
            {
                public void run()
                {
                    mServerEngine.checkForUnreadCount(true);

                    if ( !UPDATE_SERVER_SOCKET_EACH_TIME )
                    {
                        try
                        {
                            mServerSocket = createSppServerSocket(mBtAdapter);
                            setServerStateSync(true);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        while ( checkServerStartedSync() && mBtAdapter.isEnabled() )
                        {
                            manageOneSocketConnection();
                        }
                    }
                    else
                    {
                        while ( null != mBtAdapter && mCallback.checkServiceReady() && mBtAdapter.isEnabled() )
                        {
                            manageOneSocketConnection();
                        }
                    }

                    // try again to clear
                    mServerEngine.checkForUnreadCount(false);
                    
                    // announce server destroyed time
                    if ( null != mCallback )
                        mCallback.onSppServerDestroyed();
                }
            }.start();
            break;
        case MSG_STOP_SPP_SERVER:
            Log.i(TAG, "recv MSG_STOP_SPP_SERVER");
            if ( null != mCallback )
                mCallback.onSppServerStopped();
            break;
        case MSG_IND_NEW_MESSAGE:
            // assume the handler is only accessed when connected
            if (mClientDeviceValid)
                mServerEngine.sendCommand(BtAtCommand.CMD_IND_NEW_SMS, new Object[]{0});
            break;
        case MSG_IND_SYSTIME_TICK:
            if (mClientDeviceValid)
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
                Date d = new Date(System.currentTimeMillis());
                String curtime = dateFormat.format(d);
                int day = d.getDay();   // day of week, and "0" is Sunday
                mServerEngine.sendCommand(BtAtCommand.CMD_IND_SYSTIME, new Object[]{curtime, day});
            }
            break;
        case MSG_IND_SMS_SENT:
            // assume the handler is only accessed when connected
            if (mClientDeviceValid)
                mServerEngine.sendCommand(BtAtCommand.CMD_IND_SEND_SMS_STATUS, new Object[]{msg.arg1});
            break;
        case MSG_IND_SMS_DELIVERY:
            // assume the handler is only accessed when connected
            if (mClientDeviceValid)
                mServerEngine.sendCommand(BtAtCommand.CMD_IND_DELIVERY_SMS_STATUS, new Object[]{msg.arg1});
            break;
        case MSG_IND_NEW_SMS_COUNT:
            if (mClientDeviceValid)
            {
                int cnt = BtSmsManager.getInboxSmsCount(mAppContext, true);
                Log.d(TAG, "ind count, unread = " + cnt);
                mServerEngine.sendCommand(BtAtCommand.CMD_IND_NEW_SMS_TOTALCOUNT, new Object[]{cnt});
            }
            break;
        }
    }
    
    private void checkAndSendIndMsgWhenConnected()
    {
        removeMessages(BtSppServerHandler.MSG_IND_NEW_SMS_COUNT);
        sendEmptyMessageDelayed(BtSppServerHandler.MSG_IND_NEW_SMS_COUNT, SEND_SMS_IND_DELAY);
        sendEmptyMessage(BtSppServerHandler.MSG_IND_SYSTIME_TICK);
    }

    private void manageOneSocketConnection()
    {
        mClientSocket = null;
        mInputStream = null;
        mOutputStream = null;
        try
        {
            // wait for a connection to be accepted
            if ( UPDATE_SERVER_SOCKET_EACH_TIME )
            {
                mServerSocket = null;
                
                mServerSocket = createSppServerSocket(mBtAdapter);
                setServerStateSync(true);
                mClientSocket = mServerSocket.accept();
                
                mServerSocket.close();
                mServerSocket = null;
            }
            else
            {
                mClientSocket = mServerSocket.accept();
            }
            mInputStream = mClientSocket.getInputStream();
            mOutputStream = mClientSocket.getOutputStream();

            if ( !CHECK_DEVICE_WITH_SEC_CODE )
            {
                mClientDeviceValid = true;
                checkAndSendIndMsgWhenConnected();
            }

            int iCnt;
            byte[] ibuffer = new byte[64];
            while ( true )
            {
                iCnt = mInputStream.read(ibuffer);
                if ( iCnt <= 0 )
                    break;
                
                byte[] bytes = new byte[iCnt];
                System.arraycopy(ibuffer, 0, bytes, 0, iCnt);
                
                mServerEngine.recvBytes(bytes);
            }
        }
        catch (IOException e)
        {
            Log.d(TAG, "manageOneSocketConnection ex = " + e);
        }
        finally
        {
            try
            {
                if ( null != mInputStream )
                    mInputStream.close();
                mInputStream = null;
            }
            catch (IOException e)
            {
                Log.w(TAG, "Close input stream failed");
            }
            try
            {
                if ( null != mOutputStream )
                    mOutputStream.close();
                mOutputStream = null;
            }
            catch (IOException e)
            {
                Log.w(TAG, "Close output stream failed");
            }
            try
            {
                if ( null != mClientSocket )
                    mClientSocket.close();
                mClientSocket = null;
            }
            catch (IOException e)
            {
                Log.w(TAG, "Close client socket failed");
            }
            
            if ( UPDATE_SERVER_SOCKET_EACH_TIME )
            {
                try
                {
                    if ( null != mServerSocket )
                        mServerSocket.close();
                    mServerSocket = null;
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Close server socket failed");
                }
                
                setServerStateSync(false);
            }
            mClientDeviceValid = false;
        }
    }
    
    void closeBluetoothSockets()
    {
        try
        {
            if ( null != mServerSocket )
                mServerSocket.close();
            mServerSocket = null;
        }
        catch (IOException e)
        {
        }
        try
        {
            if ( null != mClientSocket )
                mClientSocket.close();
            mClientSocket = null;
        }
        catch (IOException e)
        {
        }
        Thread.yield();
    }

    private class BtServerEngine extends BtAtCmdEngine
    {
        public BtServerEngine(CMD_READER reader, CMD_WRITER writer)
        {
            super(reader, writer);
        }
        
        @Override
        protected void handleDecodedCommand(BtAtCommand.DECODED_CMD command)
        {
            // only these commands are handled before the client device is validated
            boolean ignore_cmd;
            switch(command.mCode)
            {
            case 0:
            case 2:
            case 4:
                ignore_cmd = false;
                break;
            default:
                ignore_cmd = true;
                break;
            }
            
            if ( mClientDeviceValid || !ignore_cmd )
            {
                if ( null != mCallback )
                {
                    mCallback.onReceiveCommand(command);
                }
                
                super.handleDecodedCommand(command);
            }
        }
    }
     
    static void setServerStateSync(boolean state)
    {
        synchronized(BtSmsService.class)
        {
            mSppServerStarted = state;
        }
    }
    
    static boolean checkServerStartedSync()
    {
        synchronized(BtSmsService.class)
        {
            return mSppServerStarted;
        }
    }
    
    static interface ServerEventCallback
    {
        void onReceiveCommand(BtAtCommand.DECODED_CMD command);
        void onTransmitData(byte[] data);
        void onSppServerStarted();
        void onSppServerStopped();
        void onSppServerDestroyed();
        boolean checkServiceReady();
    }
}
