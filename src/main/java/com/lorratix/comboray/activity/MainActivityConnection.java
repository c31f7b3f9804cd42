/*
 * Callback contract through which the application's Bluetooth layer reports connections, received
 * commands and command errors to MainActivity.
 */
package com.lorratix.comboray.activity;

import android.bluetooth.BluetoothDevice;

public interface MainActivityConnection {
    public void onConnect(BluetoothDevice device);
    public void onDisconnect(BluetoothDevice device);
    public void onConnectFailed();
    public void onBleRx(int cmd, byte[] data, int dataLen);
    public void OnBleError(int cmd);
}
