/*
 * Commands go out in the order exe_Cmd queues them. A single worker thread takes one package at a
 * time, sends it through BluetoothLeService and then waits on mReplied. gattReceiver releases
 * mReplied when a data or disconnect broadcast arrives, and otherwise the worker waits up to
 * REPLY_TIMEOUT_MS before the next package. Commands reach the device only after
 * bindBluetoothService has delivered the service and a connection is up. Replies end the wait
 * early only while registerGattReceiver is in effect; without it every command waits out the full
 * timeout. killCommandLoop ends the worker and drops what is queued, and the next exe_Cmd starts a
 * new worker.
 */
package com.lorratix.comboray;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lorratix.comboray.BLE.BluetoothLeService;
import com.lorratix.comboray.Im.cImColorSet;
import com.lorratix.comboray.Im.cImDateTime;
import com.lorratix.comboray.Im.cImDef;
import com.lorratix.comboray.Im.cImPkg;
import com.lorratix.comboray.Im.cImProgramSet;
import com.lorratix.comboray.activity.MainActivityConnection;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Holds the device settings, binds BluetoothLeService, turns its broadcasts into
 * MainActivityConnection calls and sends commands to the device one at a time.
 */
public class ComborayApp extends Application {
    private static final String TAG = ComborayApp.class.getSimpleName();
    /**
     * How long the command loop waits for the device's reply before it sends the next command.
     */
    private static final int REPLY_TIMEOUT_MS = 2000;

    /**
     * Six colour sets, each filled by the initializer block below, so no entry is ever null; the
     * whole object is handed to Build_IMLCMD_RF2_SETTING_APP2DEV.
     */
    public cImColorSet[] mColorSet = new cImColorSet[6];
    public cImProgramSet[] mProgramSet = new cImProgramSet[cImDef.NUM_OF_PROGRAMS];
    /**
     * Indices into mColorSet and mProgramSet; nothing in this class checks their range.
     */
    public int mCurColorSet = 0;
    public int mCurProgramSet = 0;
    public boolean use_debug_time = false;
    public cImDateTime debug_time = new cImDateTime();

    /**
     * Null until onServiceConnected runs and again after unbind or loss of the service, so each
     * caller here checks it before use.
     */
    private BluetoothLeService mService;
    /**
     * Keeps bind and unbind from running twice; it stays false when bindService refuses, so a
     * later call tries again.
     */
    private boolean mBound = false;
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this flag guards it.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Single listener, possibly null; every callback site checks it first.
     */
    private MainActivityConnection mConnection;

    /**
     * Unbounded FIFO, so exe_Cmd never blocks the caller.
     */
    private final LinkedBlockingQueue<cImPkg> mCmdQueue = new LinkedBlockingQueue<>();
    /**
     * Starts with no permits; a permit means the device replied or the link dropped since the last
     * send.
     */
    private final Semaphore mReplied = new Semaphore(0);
    /**
     * The worker compares this field with its own thread on every turn; volatile makes
     * killCommandLoop's null visible to it.
     */
    private volatile Thread mCmdLoop;

    {
        // Runs before any constructor body, so the arrays are full by the time the system creates
        // the Application.
        for (int i = 0; i < mColorSet.length; i++) mColorSet[i] = new cImColorSet();
        for (int i = 0; i < mProgramSet.length; i++) mProgramSet[i] = new cImProgramSet();
    }

    /**
     * A later call replaces the earlier listener; passing null silences all callbacks.
     */
    public void setMainActivityConnection(MainActivityConnection connection) {
        mConnection = connection;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // Looked up on each call; BluetoothManager.getAdapter returns null on hardware without
        // Bluetooth.
        return ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only because the service runs in this process and hands back its
            // LocalBinder.
            mService = ((BluetoothLeService.LocalBinder) binder).getService();
            // A failed initialize is only logged, and mService stays assigned.
            if (!mService.initialize())
                Log.e(TAG, "Unable to initialize Bluetooth");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process is lost, not after unbindService,
            // so unbindBluetoothService clears mService itself.
            mService = null;
        }
    };

    public void bindBluetoothService() {
        if (!mBound)
            mBound = bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindBluetoothService() {
        if (mBound) {
            // unbindService does not lead to onServiceDisconnected, so the fields are reset by
            // hand here.
            unbindService(serviceConnection);
            mBound = false;
            mService = null;
        }
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_TEXT);
                // Length travels separately from the byte array and defaults to 0 when the extra
                // is absent.
                int length = intent.getIntExtra(BluetoothLeService.EXTRA_DATA, 0);
                // Released before the listener check, so a reply ends the worker's wait even if no
                // one is listening or the packet is too short to forward.
                mReplied.release();
                if (mConnection != null && length >= cImPkg.DATA_OFFSET)
                    mConnection.onBleRx(new cImPkg(data).cmd, data, length);
                // Data broadcasts carry no device, so they must stop here, before the device is
                // read from the same EXTRA_DATA key.
                return;
            }
            // For the other two actions EXTRA_DATA holds the BluetoothDevice rather than a length.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothLeService.EXTRA_DATA);
            // onConnect fires only once services are discovered, not when the link first comes up.
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                if (mConnection != null)
                    mConnection.onConnect(device);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // A disconnect ends the worker's wait at once instead of after the full timeout;
                // its next command then finds no connection and is reported through OnBleError.
                mReplied.release();
                if (mConnection != null)
                    mConnection.onDisconnect(device);
            }
        }
    };

    public void registerGattReceiver() {
        // Registering twice would put the same receiver in twice, so a repeat call returns here.
        if (mReceiverRegistered)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        registerReceiver(gattReceiver, filter);
        mReceiverRegistered = true;
    }

    public void unregisterGattReceiver() {
        if (mReceiverRegistered) {
            unregisterReceiver(gattReceiver);
            mReceiverRegistered = false;
        }
    }

    public void createConnection(String address) {
        // Failure is reported at once when the service is not bound yet or connect refuses;
        // success arrives later as ACTION_GATT_SERVICES_DISCOVERED.
        if (mService == null || !mService.connect(address)) {
            if (mConnection != null)
                mConnection.onConnectFailed();
        }
    }

    public void disconnect() {
        // The outcome comes back as ACTION_GATT_DISCONNECTED through gattReceiver.
        if (mService != null)
            mService.disconnect();
    }

    public boolean isConnected() {
        return mService != null && mService.getConnectionState() == BluetoothLeService.STATE_CONNECTED;
    }

    /**
     * Builds the package for the command now and queues it; the command loop sends it once the
     * commands before it are done.
     */
    public void exe_Cmd(int cmd, byte[] data) {
        // Built on the caller's thread, so DT_APP2DEV carries the phone's clock at queue time, not
        // at send time.
        cImPkg pkg = new cImPkg();
        switch (cmd) {
            case cImDef.IMLCMD_RF2_PLAY:
                pkg.Build_IMLCMD_PLAY(data);
                break;
            case cImDef.IMLCMD_RF2_AUTO_START:
                pkg.Build_IMLCMD_RF2_AUTO_START();
                break;
            case cImDef.IMLCMD_RF2_INSTANT_SHOW:
                // INSTANT_SHOW reads data[0..2] as channels A, B and C, so data needs at least
                // three bytes or this throws on the caller's thread.
                cImColorSet color = new cImColorSet();
                color.cha = data[0];
                color.chb = data[1];
                color.chc = data[2];
                pkg.Build_IMLCMD_RF2_INSTANT_SHOW(color);
                break;
            case cImDef.IMLCMD_RF2_DT_APP2DEV:
                cImDateTime dt = new cImDateTime();
                dt.set(Calendar.getInstance());
                pkg.Build_IMLCMD_RF2_DT_APP2DEV(dt);
                break;
            case cImDef.IMLCMD_RF2_SETTING_APP2DEV:
                pkg.Build_IMLCMD_RF2_SETTING_APP2DEV(this);
                break;
            case cImDef.IMLCMD_RF2_AUTO_STOP:
                pkg.Build_IMLCMD_RF2_AUTO_STOP();
                break;
            case cImDef.IMLCMD_RF2_GET_DEV_INFO:
                pkg.Build_IMLCMD_RF2_GET_DEV_INFO();
                break;
            case cImDef.IMLCMD_RF2_CHANGE_SSID:
                pkg.Build_IMLCMD_RF2_CHANGE_SSID(data);
                break;
            default:
                // Any other command sends all of data as its payload, so data must not be null
                // here.
                pkg.buildPkg(cmd, data, data.length);
                break;
        }
        // Shares the lock of the synchronized killCommandLoop, so a start and a kill never
        // interleave and at most one worker is started per kill.
        synchronized (this) {
            if (mCmdLoop == null) {
                mCmdLoop = new Thread(commandLoop, "command-loop");
                mCmdLoop.start();
            }
        }
        // Added after the worker exists; the worker blocks in take until a package arrives.
        mCmdQueue.add(pkg);
    }

    /**
     * Sends one package at a time and waits for the device's reply, or a disconnect, before the
     * next; a command that finds no connected device is reported through OnBleError.
     */
    private final Runnable commandLoop = new Runnable() {
        @Override
        public void run() {
            try {
                // After killCommandLoop, or once a newer worker has taken over, this check fails
                // and the old thread ends at its next turn.
                while (mCmdLoop == Thread.currentThread()) {
                    cImPkg pkg = mCmdQueue.take();
                    // Read once into a local, so a concurrent unbind cannot null it between the
                    // check and the send.
                    BluetoothLeService service = mService;
                    // With no connection the command is dropped, reported by command code, and the
                    // loop moves straight on to the next.
                    if (service == null || !isConnected()) {
                        if (mConnection != null)
                            mConnection.OnBleError(pkg.cmd);
                        continue;
                    }
                    // Throws away permits from earlier replies, disconnects or unsolicited
                    // notifications, so only a release after this send ends the wait.
                    mReplied.drainPermits();
                    pkg.getTxPg();
                    service.UartSend(pkg);
                    // Reply and timeout are handled alike, so a silent device costs at most
                    // REPLY_TIMEOUT_MS per command.
                    mReplied.tryAcquire(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                // Reached through an interrupt in take or tryAcquire, which is how killCommandLoop
                // wakes a worker that is blocked.
                Log.d(TAG, "Command loop ended");
            }
        }
    };

    public synchronized void killCommandLoop() {
        // Nulling the field first makes the loop condition fail even if the interrupt lands
        // between waits; queued commands are dropped without OnBleError.
        Thread loop = mCmdLoop;
        mCmdLoop = null;
        mCmdQueue.clear();
        if (loop != null)
            loop.interrupt();
    }
}
