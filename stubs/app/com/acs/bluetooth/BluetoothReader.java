// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves.
// It holds only what com.fenlelia.cardsystem.AcsBtReader uses; nothing here talks to a device.
package com.acs.bluetooth;

public class BluetoothReader {

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus, int errorCode);
    }

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader bluetoothReader, int cardStatus);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] apdu, int errorCode);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode);
    }

    /**
     * These listeners are only stored here; nothing in this stub ever calls them. The ACS SDK
     * calls them when the reader reports card status, ATR, response APDUs or authentication
     * results.
     */
    private OnCardStatusAvailableListener onCardStatusAvailableListener;
    private OnCardStatusChangeListener onCardStatusChangeListener;
    private OnAtrAvailableListener onAtrAvailableListener;
    private OnResponseApduAvailableListener onResponseApduAvailableListener;
    private OnAuthenticationCompleteListener onAuthenticationCompleteListener;

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        onCardStatusAvailableListener = listener;
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        onCardStatusChangeListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        onAtrAvailableListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        onResponseApduAvailableListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        onAuthenticationCompleteListener = listener;
    }

    // The requests below would go to the reader; the stand-in sends nothing and returns false.

    public boolean enableNotification(boolean enabled) {
        return false;
    }

    public boolean getCardStatus() {
        return false;
    }

    public boolean authenticate(byte[] masterKey) {
        return false;
    }

    public boolean powerOnCard() {
        return false;
    }

    public boolean transmitApdu(byte[] apdu) {
        return false;
    }
}
