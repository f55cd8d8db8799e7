/*
 * Drives an ACS Bluetooth card reader over GATT and turns its asynchronous listener callbacks into
 * blocking calls. The constructor opens the GATT link; once connected, the manager detects the
 * reader model, and detection registers every listener and asks for the card status. connect() and
 * sendCardCommand() start a reader operation while holding simpleLock, wait on it, and then read
 * the error and response fields that the matching listener fills in before calling notify. A card
 * status change or a disconnect also wakes any waiting call with a non-zero error so that it
 * throws. A disconnect also marks open connections as removed, closes the GATT link and
 * unregisters the reader from the CardSystem.
 */
package com.fenlelia.cardsystem;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import com.acs.bluetooth.Acr1255uj1Reader;
import com.acs.bluetooth.Acr3901us1Reader;
import com.acs.bluetooth.BluetoothReader;
import com.acs.bluetooth.BluetoothReaderGattCallback;
import com.acs.bluetooth.BluetoothReaderManager;

public class AcsBtReader extends CardReaderWithDelegatedConnection {

    BluetoothDevice device;
    /**
     * Last card status reported by the reader. isCardPresent and connect treat 0 and 1 as no card,
     * and connect powers the card on only when the value is 2.
     */
    int status = 0;
    /**
     * Bound to the main looper, so connection-state handling and the CardSystem updates it makes
     * run on the main thread rather than on the Bluetooth callback thread.
     */
    Handler  handler;
    BluetoothReader reader;
    BluetoothReaderGattCallback gattCallback;
    BluetoothReaderManager manager;
    BluetoothGatt gatt;
    /**
     * Reply slot for the blocking calls: listeners write it under simpleLock, and the waiting
     * thread reads it after wait returns.
     */
    byte[] response;
    /**
     * Result code of the last operation. Zero means success; any other value makes connect or
     * sendCardCommand throw.
     */
    int error;
    /**
     * Set after the first successful authentication so that later connect calls skip that step; a
     * failed attempt leaves it false so the next connect retries.
     */
    boolean authenticated;
    /**
     * Monitor that pairs each blocking request with the listener that answers it; each listener
     * wakes a single waiter with notify.
     */
    Object simpleLock = new Object();

    public AcsBtReader(final CardSystem system, BluetoothDevice device) {
        super(system);
        authenticated = false;
        handler = new Handler(system.getContext().getMainLooper());
        this.device = device;
        this.manager = new BluetoothReaderManager();
        // The GATT callback feeds the manager, which is how a connected device is later identified
        // as a reader in onReaderDetection.
        this.gattCallback = new BluetoothReaderGattCallback(manager);
        gattCallback.setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int state, final int newState) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newState == BluetoothGatt.STATE_CONNECTED) {
                            if(manager != null) {
                                // Asks the manager to identify the reader model; the result
                                // arrives in onReaderDetection below.
                                manager.detectReader(gatt, gattCallback);
                            }
                        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                            // Guards the teardown so that it runs once; a later disconnect event
                            // finds gatt null and does nothing.
                            if (AcsBtReader.this.gatt != null) {
                                AcsBtReader.this.gatt.close();
                                AcsBtReader.this.gatt = null;
                                // Wakes a call blocked in connect or sendCardCommand with a
                                // non-zero error, so it throws instead of waiting for a reply that
                                // will not come.
                                synchronized (simpleLock) {
                                    response = null;
                                    error = 1007;
                                    simpleLock.notify();
                                }
                                // Connections are marked removed before reader is cleared, and
                                // listeners are told before the reader leaves the system list, so
                                // they can still find it when handling the change.
                                cardRemoved();
                                reader = null;
                                notifyStatusChange();
                                system.removeReader(AcsBtReader.this);
                            }
                        }
                    }
                });
            }
        });
        manager.setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {
            @Override
            public void onReaderDetection(BluetoothReader detectedReader) {
                Log.i("got reader", "goooooooot readeeeeeeeer!");
                // Only the first detected reader is adopted; further detections are ignored while
                // one is held.
                if (reader == null) {
                    reader = detectedReader;
                    reader.setOnCardStatusAvailableListener(new BluetoothReader.OnCardStatusAvailableListener() {
                        @Override
                        public void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus, int errorCode) {
                            // A status report that carries an error is dropped, so status keeps
                            // its previous value.
                            if (errorCode == 0) {
                                status = cardStatus;
                                notifyStatusChange();
                            }
                        }
                    });
                    reader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {
                        @Override
                        public void onCardStatusChange(final BluetoothReader bluetoothReader, int cardStatus) {
                            // Cancel simple call
                            synchronized (simpleLock) {
                                response = null;
                                error = 1007;
                                simpleLock.notify();
                            }
                            // The status is stored before the check because isCardPresent reads
                            // it; a status that counts as no card drops all open connections.
                            status = cardStatus;
                            if (!isCardPresent()) {
                                cardRemoved();
                            }
                            notifyStatusChange();
                        }
                    });
                    reader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {
                        @Override
                        public void onAtrAvailable(final BluetoothReader bluetoothReader, final byte[] atr, final int errorCode) {
                            // Answers powerOnCard in connect, which checks only the error code and
                            // ignores the ATR bytes left in response.
                            synchronized (simpleLock) {
                                response = atr;
                                error = errorCode;
                                simpleLock.notify();
                            }
                        }
                    });
                    reader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {
                        @Override
                        public void onResponseApduAvailable(final BluetoothReader bluetoothReader, final byte[] apdu, final int errorCode) {
                            synchronized (simpleLock) {
                                response = apdu;
                                error = errorCode;
                                simpleLock.notify();
                            }
                        }
                    });
                    reader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {
                        @Override
                        public void onAuthenticationComplete(final BluetoothReader bluetoothReader, final int errorCode) {
                            // Authentication sets only the error code; response keeps whatever the
                            // previous operation left.
                            synchronized (simpleLock) {
                                error = errorCode;
                                simpleLock.notify();
                            }
                        }
                    });
                    // Listeners learn that the reader is now available before its card status is
                    // known.
                    notifyStatusChange();

                    // Model-specific setup: bonding for one model and notifications for the other;
                    // any other model gets neither step. The status request that follows is
                    // answered in onCardStatusAvailable.
                    if(reader instanceof Acr3901us1Reader) {
                        ((Acr3901us1Reader) reader).startBonding();
                    } else if(reader instanceof Acr1255uj1Reader) {
                        reader.enableNotification(true);
                    }
                    reader.getCardStatus();
                }
            }
        });
        // Passing false for autoConnect makes this a direct connection attempt. The handle is kept
        // so the disconnect branch can close it.
        gatt = device.connectGatt(system.getContext(), false, gattCallback);
    }

    @Override
    public boolean isAvailable() {
        return reader != null;
    }

    @Override
    public boolean isCardPresent() {
        // For example, a status of 2 counts as a present card, while 0 or 1, or no reader at all,
        // does not.
        return (reader != null && status != 0 && status != 1);
    }

    @Override
    public String getName() {
        // Fixed name; CardSystem identifies readers by name, so every instance reports the same
        // one.
        return "ACS Bluetooth Reader";
    }

    @Override
    public String getDeviceAddress(){
        return device.getAddress();
    }

    @Override
    public synchronized CardConnection connect() throws CardSystemException {
        if (reader == null || status == 0 || status == 1) {
            throw new CardNotPresentException("Card not present");
        }

        if(!authenticated) {
            // The request is issued while the lock is held. The listener's notify therefore cannot
            // run until wait releases the lock, so the reply cannot be lost between the request
            // and the wait.
            synchronized (simpleLock) {
                // Reader master key (placeholder)
                reader.authenticate(new byte[16]);
                try {
                    simpleLock.wait();
                } catch (InterruptedException e) {
                    throw new CardSystemException("Connection interrupted");
                }
                if (error != 0) {
                    throw new CardSystemException("Authentication with reader failed");
                }
                authenticated = true;
            }
        }

        // Only status 2 triggers a power-on; any other status that counts as present connects
        // without it.
        if (status == 2) {
            // Power on card
            synchronized (simpleLock) {
                reader.powerOnCard();
                try {
                    simpleLock.wait();
                } catch (InterruptedException e) {
                    throw new CardSystemException("Connection interrupted");
                }
                if (error != 0) {
                    throw new CardSystemException("Connection failed");
                }
            }
        }
        return new DelegatedCardConnection(this);
    }

    @Override
    public synchronized byte[] sendCardCommand(byte[] command) throws CardSystemException {
        // The null check sits inside the lock so that it is made under the same monitor the
        // disconnect branch uses.
        synchronized (simpleLock) {
            if (reader == null) {
                throw new CardNotPresentException("Card not present");
            }
            reader.transmitApdu(command);
            try {
                simpleLock.wait();
            } catch (InterruptedException e) {
                throw new CardSystemException("APDU transmit interrupted");
            }
            if (error != 0) {
                throw new CardSystemException("APDU transmit failed");
            }
            // The reply is returned while the lock is still held, so no other callback can
            // overwrite it first.
            return response;
        }
    }

    @Override
    public int getProtocol() {
        // Always reports T=1, whatever card is inserted.
        return CardConnection.PROTOCOL_T1;
    }

}
