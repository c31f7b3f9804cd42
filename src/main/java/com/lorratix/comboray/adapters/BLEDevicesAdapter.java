/*
 * Backs a RecyclerView list of Bluetooth LE devices. Scan results arrive through addDevice.
 * Devices the user has connected to are kept as DeviceModel entries, stored as Gson JSON in
 * UserSession, so they are listed again when a new adapter is built. leDevices holds the rows in
 * name order, and rememberedDevices supplies saved names that override the advertised ones when a
 * row is shown. connectedDevice and connecting form a small state machine: a row click sets
 * connecting for an address, deviceConnected clears it, and deselectDevice resets both, each
 * followed by a full rebind.
 */
package com.lorratix.comboray.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorratix.comboray.R;
import com.lorratix.comboray.models.DeviceModel;
import com.lorratix.comboray.utils.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BLEDevicesAdapter extends RecyclerView.Adapter<BLEDevicesAdapter.ViewHolder> {

    /**
     * Rows in display order; every insertion is followed by a sort with bluetoothDeviceComparator,
     * so row positions stay name-ordered.
     */
    private final ArrayList<BluetoothDevice> leDevices;
    /**
     * Last RSSI value seen for each device, written by addDevice for every named scan result.
     */
    private final HashMap<BluetoothDevice, Integer> rssiMap = new HashMap<>();
    /**
     * Address of the device being connected or already connected; null when no row is selected.
     */
    private String connectedDevice = null;
    /**
     * True from a row click until deviceConnected or deselectDevice; while true, clicks are
     * ignored and the selected row shows a spinner.
     */
    private boolean connecting = false;
    private AdapterListeners listeners;
    private ArrayList<DeviceModel> rememberedDevices;
    private final Activity activity;

    public BLEDevicesAdapter(Activity activity) {
        leDevices = new ArrayList<>();
        this.activity = activity;
        // Field initializers, including the comparator, have already run here. rememberedDevices
        // is read from the session, so leDevices starts with the remembered devices.
        loadRememberedDevicesFromSession();
    }

    // Sorts by name; devices without a name go last
    private Comparator<BluetoothDevice> bluetoothDeviceComparator = new Comparator<BluetoothDevice>() {
        @Override
        public int compare(BluetoothDevice o1, BluetoothDevice o2) {
            // String.compareTo is case-sensitive, so for the names "Zed", null and "aqua" the
            // order is "Zed", then "aqua", with the unnamed device last.
            String n1 = o1.getName(), n2 = o2.getName();
            if (n1 != null && n2 != null)
                return n1.compareTo(n2);
            else if (n1 == null && n2 == null)
                return 0;
            else if (n1 == null)
                return 1;
            else
                return -1;
        }
    };


    /**
     * Unnamed results are dropped before any list or RSSI update. A device already listed, matched
     * with BluetoothDevice.equals, is only replaced and re-sorted when it is remembered under a
     * different name. In that case the saved name is overwritten with the advertised one and
     * persisted.
     */
    public void addDevice(BluetoothDevice device, int rssi) {
        if (device.getName() == null)
            return;
        int indexOfDevice = leDevices.indexOf(device);
        if (indexOfDevice == -1) {
            leDevices.add(device);
            Collections.sort(leDevices, bluetoothDeviceComparator);
            notifyDataSetChanged();
        } else {
            int rememberedDeviceIndex = indexOfRememberedDevice(device);
            if (rememberedDeviceIndex != -1 && !device.getName().equals(rememberedDevices.get(rememberedDeviceIndex).getDeviceName())) {
                rememberedDevices.get(rememberedDeviceIndex).setDeviceName(device.getName());
                saveRememberedDevicesToSession();
                leDevices.set(indexOfDevice, device);
                Collections.sort(leDevices, bluetoothDeviceComparator);
                notifyDataSetChanged();
            }
        }
        rssiMap.put(device, rssi);
    }

    /**
     * Empties only the in-memory lists; the session is not rewritten, so a new adapter loads the
     * remembered devices again.
     */
    public void clear() {
        leDevices.clear();
        rememberedDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return leDevices.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Called once a connection succeeds. It remembers the device on its first connection, then
     * switches the row from the spinner to the Connected label. The device is not added to
     * leDevices here.
     */
    public void deviceConnected(BluetoothDevice device) {
        if (!containsRememberedDevice(device)) {
            rememberedDevices.add(new DeviceModel(device));
            saveRememberedDevicesToSession();
        }
        this.connectedDevice = device.getAddress();
        connecting = false;
        notifyDataSetChanged();
    }

    private boolean containsRememberedDevice(BluetoothDevice device) {
        return indexOfRememberedDevice(device) != -1;
    }

    /**
     * Linear search that compares each DeviceModel to the BluetoothDevice with DeviceModel's
     * equals; returns -1 when there is no match.
     */
    private int indexOfRememberedDevice(BluetoothDevice device) {
        for (int i = 0; i < rememberedDevices.size(); i++)
            if (rememberedDevices.get(i).equals(device))
                return i;
        return -1;
    }

    public void deselectDevice() {
        connectedDevice = null;
        connecting = false;
        notifyDataSetChanged();
    }

    /**
     * Marks the clicked address as in progress before the listener runs, so the row shows a
     * spinner and further clicks are blocked.
     */
    private void connectDevice(String address) {
        connectedDevice = address;
        connecting = true;
        notifyDataSetChanged();
    }


    private void saveRememberedDevicesToSession() {
        UserSession.getInstance(activity).saveDeviceList(new Gson().toJson(rememberedDevices));
    }

    /**
     * A missing stored list, or JSON that Gson parses to null, leaves an empty list, so
     * rememberedDevices is never null after this.
     */
    private void loadRememberedDevicesFromSession() {
        String devicesJson = UserSession.getInstance(activity).getDeviceList();
        if (devicesJson != null)
            rememberedDevices = new Gson().fromJson(devicesJson, new TypeToken<ArrayList<DeviceModel>>() {}.getType());
        if (rememberedDevices == null)
            rememberedDevices = new ArrayList<>();
        for (DeviceModel rememberedDevice : rememberedDevices)
            leDevices.add(rememberedDevice.getBluetoothDevice());
        Collections.sort(leDevices, bluetoothDeviceComparator);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating without a parent drops the root's XML layout params, so full-width,
        // wrap-height params are set explicitly.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_list, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.show(leDevices.get(i));
        viewHolder.clicks(i);
        // There are three row states. The selected address shows only the spinner while
        // connecting. Once connected, it shows the link icon and reuses the RSSI text view for
        // "Connected". Every other row hides all three views.
        if (connectedDevice != null && leDevices.get(i).getAddress().equals(connectedDevice)) {
            if (connecting) {
                viewHolder.ivLink.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.deviceRssi.setVisibility(View.GONE);
            } else {
                viewHolder.ivLink.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.deviceRssi.setText("Connected");
                viewHolder.deviceRssi.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.ivLink.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.deviceRssi.setVisibility(View.GONE);
        }
    }

    public void setListeners(AdapterListeners listeners) {
        this.listeners = listeners;
    }

    public interface AdapterListeners {
        void itemClick(int index, BluetoothDevice device);
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView deviceAddress;
        private TextView deviceRssi;
        private LinearLayout llMain;
        private ImageView ivLink;
        private ProgressBar progressBar;
        private TextView tvDeviceName;

        private ViewHolder(View itemView) {
            super(itemView);
            deviceAddress = itemView.findViewById(R.id.device_address);
            deviceRssi = itemView.findViewById(R.id.device_rssi);
            llMain = itemView.findViewById(R.id.ll_main);
            ivLink = itemView.findViewById(R.id.iv_link);
            progressBar = itemView.findViewById(R.id.progress_bar);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
        }

        /**
         * A remembered name takes precedence over the advertised one; a null or empty advertised
         * name falls back to the unknown-device string.
         */
        private void show(BluetoothDevice device) {
            final String deviceName = device.getName();
            int remIndex = indexOfRememberedDevice(device);
            if (remIndex != -1) {
                tvDeviceName.setText(rememberedDevices.get(remIndex).getDeviceName());
            } else if (deviceName != null && deviceName.length() > 0) {
                tvDeviceName.setText(deviceName);
            } else {
                tvDeviceName.setText(R.string.unknown_device);
            }
            deviceAddress.setText(device.getAddress());

        }

        private void clicks(final int i) {
            llMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position i is captured at bind time, so the size check covers a list that
                    // has shrunk since. Clicks are ignored while a connection is pending and on
                    // the row of the already selected device.
                    if (listeners != null && leDevices.size() > i && !connecting && !leDevices.get(i).getAddress().equals(connectedDevice)) {
                        connectDevice(leDevices.get(i).getAddress());
                        listeners.itemClick(i, leDevices.get(i));
                    }
                }
            });

        }
    }
}
