// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves.
// It holds only what com.fenlelia.cardsystem.AcsBtReader uses; nothing here talks to a device.
package com.acs.bluetooth;

public class Acr3901us1Reader extends BluetoothReader {

    /**
     * Would start bonding with the reader; the stand-in does nothing.
     */
    public boolean startBonding() {
        return false;
    }
}
