// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves.
// It holds only what com.fenlelia.cardsystem.AcsBtReader uses; nothing here talks to a device.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
    }

    private BluetoothReaderManager manager;
    private OnConnectionStateChangeListener onConnectionStateChangeListener;

    public BluetoothReaderGattCallback(BluetoothReaderManager manager) {
        this.manager = manager;
    }

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        onConnectionStateChangeListener = listener;
    }

    /**
     * Passes the GATT connection state on to the listener.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (onConnectionStateChangeListener != null) {
            onConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
        }
    }
}
