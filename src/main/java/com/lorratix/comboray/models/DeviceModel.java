package com.lorratix.comboray.models;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * A remembered device: its address and the name it was last seen with. Kept as JSON by
 * UserSession, so it holds the address rather than the BluetoothDevice itself.
 */
public class DeviceModel {
    private String deviceAddress;
    private String deviceName;

    public DeviceModel(BluetoothDevice device) {
        deviceAddress = device.getAddress();
        deviceName = device.getName();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public BluetoothDevice getBluetoothDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
    }

    /**
     * Matches a BluetoothDevice, or another DeviceModel, by address.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BluetoothDevice)
            return deviceAddress.equals(((BluetoothDevice) o).getAddress());
        return o instanceof DeviceModel && deviceAddress.equals(((DeviceModel) o).deviceAddress);
    }

    @Override
    public int hashCode() {
        return deviceAddress.hashCode();
    }
}
