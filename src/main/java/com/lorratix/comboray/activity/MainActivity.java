/*
 * Hosts a two-tab pager (program and connect) and routes Bluetooth LE events from the ComborayApp
 * application object to both fragments. onCreate hands mainActivityConnection to the application,
 * which calls it back on connect, disconnect, failure, received commands and command errors; the
 * callbacks update both fragments, show messages and switch tabs. The lifecycle methods pair up:
 * onStart binds the Bluetooth service and onDestroy unbinds it, and onResume registers the GATT
 * receiver and onPause unregisters it. connectDevice registers one-shot pairing and bond
 * receivers, stores selectedDevice and asks the application to connect.
 */
package com.lorratix.comboray.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.lorratix.comboray.ComborayApp;
import com.lorratix.comboray.Im.cImDef;
import com.lorratix.comboray.R;
import com.lorratix.comboray.fragments.ConnectionFragment;
import com.lorratix.comboray.fragments.ProgramFragment;
import com.lorratix.comboray.utils.CustomViewPager;
import com.lorratix.comboray.utils.UserSession;

import java.lang.reflect.Method;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Checked in onRequestPermissionsResult, where any other request code is ignored.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until connectDevice runs; the pairing and bond receivers act on this device, not on the
     * device named in their intents.
     */
    private BluetoothDevice selectedDevice;
    /**
     * The application object, cast in onCreate; every connection, command and receiver call in
     * this class goes through it.
     */
    ComborayApp mBle;

    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private ProgramFragment programFragment;
    private ConnectionFragment connectionFragment;

    /**
     * Tab indices; they must match the order used by ViewPagerAdapter.getItem and fragmentName.
     */
    private static final int PAGE_PROGRAM = 0;
    private static final int PAGE_CONNECT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program2);

        UserSession.getInstance(this).versionCheck();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Only a toast is shown; setup continues even without BLE support.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        mBle = (ComborayApp)getApplication();
        // Registered before anything can connect, so every later BLE event reaches this activity's
        // callbacks.
        mBle.setMainActivityConnection(mainActivityConnection);

        // Initializes a Bluetooth adapter.
        bluetoothAdapter = mBle.getBluetoothAdapter();

        // Must run before tabsSetUp, because the adapter is given the fragment instances created
        // here.
        ids();

        tabsSetUp();
    }

    /**
     * Sends IMLCMD_RF2_AUTO_START with three zero bytes, only while connected; otherwise it does
     * nothing. It runs from onStop and 500 ms after a program upload.
     */
    public void resumeProgram()
    {
        if ( mBle.isConnected()) {
            byte[] data = new byte[3];
           mBle.exe_Cmd(cImDef.IMLCMD_RF2_AUTO_START, data);
        }

    }
    private void ids()
    {
        activity = this;

        // The same instances are updated by the callbacks and returned by the pager adapter.
        connectionFragment = new ConnectionFragment();
        programFragment = new ProgramFragment();
        tabLayout = findViewById(R.id.program_tabs);
        viewPager = findViewById(R.id.view_pager);
    }


    /**
     * onConnect and onDisconnect do UI work directly, while onConnectFailed, onBleRx and
     * OnBleError post their work through runOnUiThread, so those three can be called from any
     * thread.
     */
    MainActivityConnection mainActivityConnection = new MainActivityConnection() {
        @Override
        public void onConnect(BluetoothDevice device) {
            // Device connected
            String text = device.getName();
            // A device with no advertised name is shown by its hardware address.
            if (text == null)
                text = device.getAddress();

            Toast.makeText(activity, "Connected to " + text, Toast.LENGTH_SHORT).show();
            if (connectionFragment != null)
                connectionFragment.selectDevice(device);
            if (programFragment != null)
                programFragment.selectDevice(device);

            // The no-argument Handler uses the calling thread's looper, so onConnect must be
            // called on a looper thread; the program tab opens 500 ms after the toast.
            new Handler().postDelayed(new Runnable() {
                                          public void run() {
                                              viewPager.setCurrentItem(PAGE_PROGRAM);
                                          }
                                      },
                    500);
        }

        @Override
        public void onDisconnect(BluetoothDevice device) {
            String text = device.getName();
            if (text == null)
                text = device.getAddress();
            Toast.makeText(activity, "Disconnected from " + text, Toast.LENGTH_SHORT).show();

            if (connectionFragment != null)
                connectionFragment.deselectDevice();
            if (programFragment != null)
                programFragment.deselectDevice();

            // Below API 19 the pairing receiver does not set a PIN, so a user still on the connect
            // tab is reminded to enter it by hand.
            if (viewPager.getCurrentItem() == PAGE_CONNECT && Build.VERSION.SDK_INT < 19) {
                new AlertDialog
                        .Builder(activity)
                        .setMessage("If you were attempting to connect to your ComboRay device, please verify that the PIN you are using is 000000 (six zeroes).")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }

        @Override
        public void onConnectFailed() {
            // Device connection failed

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Unable to connect to device. Please try again.", Toast.LENGTH_SHORT).show();
                    if (connectionFragment != null)
                        connectionFragment.deselectDevice();
                    if (programFragment != null)
                        programFragment.deselectDevice();
                }
            });
        }

        @Override
        public void onBleRx(final int command, byte[] data, int length) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Only these two commands get a reaction; any other received command is
                    // ignored.
                    switch (command) {
                        case cImDef.IMLCMD_RF2_SETTING_APP2DEV:   // Program Uploaded Message
                            Toast.makeText(activity, "Program uploaded to device", Toast.LENGTH_SHORT).show();
                            // resumeProgram checks the connection again when it runs, so a
                            // disconnect within the 500 ms means nothing is sent.
                            new Handler().postDelayed(new Runnable() {
                                                          public void run() {
                                                              resumeProgram();
                                                          }
                                                      },
                                    500);
                            break;

                        // editDeviceName sends this code, so this case is the device acknowledging
                        // the rename.
                        case cImDef.IMLCMD_RF2_CHANGE_SSID:
                            new AlertDialog
                                    .Builder(activity)
                                    .setTitle(R.string.rename_success)
                                    .setMessage(R.string.rename_text)
                                    .setPositiveButton("OK", null)
                                    .show();
                            // After the rename the device is disconnected and the list cleared,
                            // and the scan restarts 7000 ms later to find the device under its new
                            // name.
                            mBle.disconnect();
                            connectionFragment.clearDeviceList();
                            new Handler().postDelayed(new Runnable() {
                                public void run() {connectionFragment.scanLeDevice(true);}},7000);

                            break;

                    }
                }
            });
        }

        @Override
        public void OnBleError(final int command) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed rename gets its own message; every other command gets the generic
                    // one.
                    if ( command == cImDef.IMLCMD_RF2_CHANGE_SSID ) {
                        Toast.makeText(activity, "Unable to rename the device. Please check your connection and try again.", Toast.LENGTH_SHORT).show();
                    }
                    else
                        Toast.makeText(activity, "Unable to communicate with device. Please check your connection and try again.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Switches to the connect tab, where the renamed device will reappear, then sends the name
     * bytes in the platform default charset; the reply arrives in onBleRx or OnBleError.
     */
    public void editDeviceName(String newName)
    {
        this.viewPager.setCurrentItem(PAGE_CONNECT);
        Toast.makeText(activity, "Renaming device. Please wait...", Toast.LENGTH_LONG).show();
        mBle.exe_Cmd(cImDef.IMLCMD_RF2_CHANGE_SSID, newName.getBytes());
    }


    private void tabsSetUp()
    {
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(),programFragment,connectionFragment);
        viewPager.setAdapter(viewPagerAdapter);
        // The app opens on the connect tab.
        viewPager.setCurrentItem(PAGE_CONNECT);
        viewPager.disableScroll(true);
        // Tab labels come from ViewPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter{

        private ProgramFragment programFragment;
        private ConnectionFragment connectionFragment;

        /**
         * Indexed by page position: 0 is PAGE_PROGRAM, 1 is PAGE_CONNECT.
         */
        private String fragmentName[] ={"PROGRAM","CONNECT"};
        private ViewPagerAdapter(FragmentManager fm,ProgramFragment programFragment,ConnectionFragment connectionFragment) {
            super(fm);
            this.programFragment = programFragment;
            this.connectionFragment = connectionFragment;
        }
        @Override
        public Fragment getItem(int position) {
            // Any position other than PAGE_PROGRAM returns the connection fragment.
            if (position == PAGE_PROGRAM)
                return programFragment;
            else
                return connectionFragment;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentName[position];
        }

        @Override
        public int getCount() {
            // Fixed at 2, the length of fragmentName, so getPageTitle never indexes past it.
            return 2;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bound here and unbound only in onDestroy, so the binding survives onStop.
        mBle.bindBluetoothService();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("imOS CRX Plus needs permission to detect devices");
                builder.setMessage("In the following popup, please allow location access so that this app can detect your Lorratix devices.");
                builder.setPositiveButton(android.R.string.ok, null);
                // The request runs on any dismissal, OK or back, so the system prompt always
                // follows this explanation.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Three permissions are requested together, but onRequestPermissionsResult
                        // decides only on the first result, coarse location.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }

                });
                builder.show();
            }
        }

        // Paired with unregisterGattReceiver in onPause, so GATT broadcasts are received only
        // while in the foreground.
        mBle.registerGattReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBle.unregisterGattReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mBle.unbindBluetoothService();

        // unregisterReceiver throws if the receiver is not registered, as when no connection was
        // attempted or a receiver already removed itself, so failures are swallowed.
        try {unregisterReceiver(pairingRequestReceiver); } catch (Exception e) { }
        try {unregisterReceiver(bondReceiver); } catch (Exception e) {}
        mBle.killCommandLoop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop sends IMLCMD_RF2_AUTO_START if a device is connected.
        resumeProgram();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != PERMISSION_REQUEST_COARSE_LOCATION)
            return;

        // Coarse location granted: the old list is cleared before scanning, so stale entries do
        // not remain.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (connectionFragment != null) {
                if (connectionFragment.leDeviceListAdapter != null)
                    connectionFragment.leDeviceListAdapter.clear();

                connectionFragment.scanLeDevice(true);
            }

        }
    }

    private final BroadcastReceiver pairingRequestReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Objects.equals tolerates an intent with a null action.
            if( Objects.equals(action, BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                Log.d(TAG, "Pairing request received");

                if (Build.VERSION.SDK_INT >= 19) {
                    try {
                        // convertPinToBytes and setPin are reached by reflection; for a static
                        // method the invoke target is ignored, so passing the class object is
                        // harmless.
                        byte[] btPin = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class)
                                .invoke(BluetoothDevice.class, "000000");

                        Method m =
                                BluetoothDevice.class.getMethod("setPin", byte[].class);
                        // The array is cast to Object so reflection passes it as one argument
                        // instead of spreading it as varargs.
                        m.invoke(selectedDevice, (Object) btPin);
                        // Confirms the pairing for selectedDevice without user input; any
                        // reflection failure is only logged, and pairing proceeds as normal.
                        BluetoothDevice.class.getMethod("setPairingConfirmation", boolean.class).invoke(selectedDevice, true);

                    } catch (Exception e) {
                        Log.e(TAG, "Unable to set pin", e);
                    }
                }

                // One-shot: the receiver removes itself after the first pairing request, and
                // connectDevice registers it again for the next attempt.
                unregisterReceiver(pairingRequestReceiver);
            }
        }};

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                return;

            // A missing extra yields BluetoothDevice.ERROR, which matches no case and is ignored.
            switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR))
            {
                case BluetoothDevice.BOND_BONDING:
                    Log.d(TAG, "Bonding");
                    break;

                case BluetoothDevice.BOND_BONDED:
                    Log.d(TAG, "Bonded");

                    // Once bonding completes, the connection is requested again for
                    // selectedDevice, then this receiver removes itself.
                    mBle.createConnection(selectedDevice.getAddress());
                    unregisterReceiver(bondReceiver);
                    break;

                case BluetoothDevice.BOND_NONE:
                    Log.d(TAG, "Not bonded");
                    break;
            }
        }
    };

    public void connectDevice(BluetoothDevice device)
    {
        // A null device or address is ignored, with no receivers registered.
        if (device == null || device.getAddress() == null) {
            return;
        }

        {
            // The receivers and selectedDevice must be set before createConnection, because a
            // pairing request can arrive while connecting.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            registerReceiver(pairingRequestReceiver, filter);
            registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            selectedDevice = device;
            mBle.createConnection(selectedDevice.getAddress());
        }
    }

}
