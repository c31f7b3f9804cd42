/*
 * Scans for Bluetooth Low Energy devices for a fixed period and lists what it finds in a
 * RecyclerView, so the user can tap a device to connect through the hosting MainActivity. Scanning
 * starts when the fragment attaches, stops on pause, and is toggled by the scan label; a handler
 * timer ends each scan after SCAN_PERIOD. Scan results come in through a callback and are posted
 * to the UI thread into the shared adapter. The isScanning flag is shared by the toggle, the timer
 * and updateScanView, which shows the state in the label and progress bar.
 */
package com.lorratix.comboray.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorratix.comboray.ComborayApp;
import com.lorratix.comboray.R;
import com.lorratix.comboray.activity.MainActivity;
import com.lorratix.comboray.adapters.BLEDevicesAdapter;
import com.lorratix.comboray.utils.SpacesItemDecoration;

public class ConnectionFragment extends Fragment {
    /**
     * Scan length in milliseconds (10 seconds); the posted timer stops the scan after this delay.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Application object that supplies the Bluetooth adapter and the current connection state.
     */
    private ComborayApp mBle;

    private TextView tvScan;

    // related to scanning
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Survives view recreation, so the devices found stay listed when onCreateView runs again.
     */
    public BLEDevicesAdapter leDeviceListAdapter;
    /**
     * True from startLeScan until a stop; the tap handler also reads it to stop a running scan
     * before connecting.
     */
    private boolean isScanning = false;
    private final Handler scanHandler = new Handler();
    private ProgressBar progressBar;
    private View llScanHelp;
    /**
     * Set by the first scan press; it is reset on pause and on device selection, so the help shows
     * only on a repeated press in between.
     */
    private boolean scanPressed = false;
    /**
     * Stays null until onAttach, and scanLeDevice does nothing while it is null.
     */
    private Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            // The host must be an Activity whose application is a ComborayApp, or these casts
            // throw ClassCastException.
            this.activity = (Activity) context;
            mBle = (ComborayApp) activity.getApplication();
            bluetoothAdapter = mBle.getBluetoothAdapter();
            // This runs before onCreateView, so tvScan is still null and the label update is
            // skipped for this first scan.
            scanLeDevice(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scanLeDevice(false);
        llScanHelp.setVisibility(View.GONE);
        scanPressed = false;
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection,
                container, false);
        // ids must run first because clicks sets a listener on the tvScan it finds.
        ids(view);
        clicks();
        return view;
    }

    private void ids(View view) {

        progressBar = view.findViewById(R.id.progress_bar);
        tvScan = view.findViewById(R.id.tv_scan);
        llScanHelp = view.findViewById(R.id.ll_scan_help);
        llScanHelp.setVisibility(View.GONE);


        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new SpacesItemDecoration(3));
        // A new adapter is made only the first time; a recreated view gets the existing adapter
        // and its device list.
        if (leDeviceListAdapter == null) {
            leDeviceListAdapter = new BLEDevicesAdapter(activity);
            leDeviceListAdapter.setListeners(listeners);
        }
        recyclerView.setAdapter(leDeviceListAdapter);
    }

    /**
     * Marks the device as connected in the list, hides the scan help and resets the press
     * tracking.
     */
    public void selectDevice(BluetoothDevice device) {
        if (leDeviceListAdapter != null) {
            leDeviceListAdapter.deviceConnected(device);
            llScanHelp.setVisibility(View.GONE);
            scanPressed = false;
        }
    }

    public void deselectDevice() {
        if (leDeviceListAdapter != null) {
            leDeviceListAdapter.deselectDevice();
        }
    }

    private void clicks() {


        // toggles scanning; a second scan in a row shows the scan help
        tvScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isScanning) {
                    // The list is emptied before each new scan, so only devices seen in this scan
                    // are listed.
                    leDeviceListAdapter.clear();
                    scanLeDevice(true);
                    // For example, the first press sets scanPressed; a second press after that
                    // scan ends, with no pause or selection between, shows the help.
                    if (scanPressed) {
                        llScanHelp.setVisibility(View.VISIBLE);
                    } else {
                        scanPressed = true;
                    }
                } else {
                    scanLeDevice(false);
                }
            }

        });

    }

    /**
     * On a tap, drops any current connection, stops a running scan, then passes the device to
     * MainActivity.connectDevice, so the host must be a MainActivity.
     */
    BLEDevicesAdapter.AdapterListeners listeners = new BLEDevicesAdapter.AdapterListeners() {
        @Override
        public void itemClick(int position, BluetoothDevice device) {
            if (activity != null) {
                if (mBle.isConnected()) {
                    mBle.disconnect();
                }
                Toast.makeText(activity, "Connecting to device...", Toast.LENGTH_SHORT).show();
                // stop scanning
                if (isScanning) {
                    scanLeDevice(false);
                }
                ((MainActivity) activity).connectDevice(device);
            }
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            leDeviceListAdapter.addDevice(device, rssi);
                        }
                    });
                }
            };

    /**
     * Shows the stop label with a visible progress bar while scanning, and the scan label with the
     * bar hidden otherwise; it needs the views and the activity to be set.
     */
    private void updateScanView() {
        if (!isScanning) {
            progressBar.setVisibility(View.GONE);
            tvScan.setText(activity.getResources().getString(
                    R.string.menu_scan));
        } else {
            tvScan.setText(activity.getResources().getString(
                    R.string.menu_stop));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void clearDeviceList() {
        leDeviceListAdapter.clear();
    }

    /**
     * Starts a timed scan when enable is true and stops the scan otherwise; without a Bluetooth
     * adapter it only shows an error toast.
     */
    public void scanLeDevice(final boolean enable) {
        if (activity == null) {
            return;
        }
        if (bluetoothAdapter == null) {
            // bluetooth not supported
            Toast.makeText(activity, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                // An earlier scan's timer is cancelled so it cannot stop this scan early.
                scanHandler.removeCallbacksAndMessages(null);
                scanHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The flag is cleared before the view update, so the label goes back to
                        // the scan text when time runs out.
                        isScanning = false;
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                        if (tvScan != null)
                            updateScanView();
                    }
                }, SCAN_PERIOD);

                isScanning = true;
                bluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                isScanning = false;
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
        // The label is refreshed after either branch, but only once the view exists.
        if (tvScan != null) {
            updateScanView();
        }
    }
}
