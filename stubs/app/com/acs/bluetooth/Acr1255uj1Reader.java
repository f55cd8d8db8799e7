// Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth), which no registry serves.
// It holds only what com.fenlelia.cardsystem.AcsBtReader uses; nothing here talks to a device.
package com.acs.bluetooth;

public class Acr1255uj1Reader extends BluetoothReader {
}
