// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves.
// It holds only what com.fenlelia.cardsystem.AcsBtReader uses; nothing here talks to a device.
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;

public class BluetoothReaderManager {

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }

    private OnReaderDetectionListener onReaderDetectionListener;

    public BluetoothReaderManager() {
    }

    /**
     * Would identify the reader model on the GATT link and report it to the detection listener.
     * The stand-in detects nothing.
     */
    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback gattCallback) {
        return false;
    }

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        onReaderDetectionListener = listener;
    }
}
