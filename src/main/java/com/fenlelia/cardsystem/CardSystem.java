/*
 * Keeps the application's list of card readers and feeds it from two sources: the embedded NFC
 * reader and ACS Bluetooth readers found by BLE scanning. NFC tags arrive through foreground
 * dispatch intents or reader mode and are handed to the NFC reader. Scan results go to
 * connectToDevice, which records every device seen and creates a reader only for addresses in the
 * configured list that no registered reader already has. Readers are unique by name and are added
 * and removed under this object's lock, and reader status changes reach the abstract
 * notifyStatusChange. The hosting Activity must call resumeActivity and pauseActivity from its own
 * resume and pause callbacks.
 */
package com.fenlelia.cardsystem;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenlelia.scmiddleware.SCWSSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the Fenlelia card system.
 * Each application should only have one implementation.
 * Cards can be inserted into embedded or external readers.
 * Communication with the cards is then facilitated by the card system.
 * To manage life cycles of active connections with a reader a Android Activity has to be provided.
 * To get notified when cards are inserted or reader connect to the device use the notifyStatusChange from the implementation.
 */
public abstract class CardSystem {

    /**
     * Scan length in milliseconds: a scan stops by itself after 60000 ms, that is one minute.
     */
    private static final long SCAN_PERIOD = 60000;
    /**
     * Request code passed to requestPermissions; the Activity gets it back in its permission
     * result callback.
     */
    public static final int REQUEST_ACCESS_COARSE_LOCATION = 2;

    private Context context;
    private NfcAdapter nfcAdapter;
    private NfcCardReader nfcReader;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothScanner;
    private ScanCallback scanCallback;
    private Runnable stopScan;
    private List<CardReader> readers;
    private Handler handler;
    /**
     * Every BLE device seen while scanning, including ones not configured as readers; it is
     * reported by getDeviceConfigJson.
     */
    private List<Device> deviceInfos;

    public CardSystem(Context context) {
        readers = new LinkedList<>();
        nfcReader = null;
        deviceInfos = new LinkedList<>();
        this.context = context;
        // The no-argument Handler binds to the constructing thread's Looper, so the CardSystem
        // must be created on a thread that has one.
        handler = new Handler();

        // Get default NFC adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // The NFC reader is added only if NFC is enabled now; checkNfcTagIntent adds it later if
        // NFC is switched on after start-up.
        if ((nfcAdapter != null) && nfcAdapter.isEnabled()) {
            nfcReader = new NfcCardReader(this);
            addReader(nfcReader);   // Embedded reader should always be there so add has to work
        }

        // Get the Bluetooth adapter
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Bluetooth is not supported
        } else {
            // Initializes a Bluetooth adapter
            BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            // bluetoothAdapter stays null without BLE support, and every scanning entry point
            // checks for that.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }


    public void checkPermissions(Activity mainActivity){
        int permissionChecked = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permissionChecked != PackageManager.PERMISSION_GRANTED) {
            // Asks only when the permission is missing; the answer arrives asynchronously in the
            // Activity.
            ActivityCompat.requestPermissions(mainActivity,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * The Activity should call this in onPause().
     */
    public void pauseActivity(Activity activity) {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Stops scanning right away; the timed stop queued by the scan may still run later.
            scanLeDevice(false);
        }
    }

    /**
     * The Activity should call this in onResume().
     */
    public void resumeActivity(Activity activity) {
        if (nfcAdapter != null) {
            // Foreground dispatch: this activity receives incoming NFC tags while it is on top
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // The null filters and tech lists let this activity receive any tag while it is in the
            // foreground.
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // The LE scanner is fetched only on Lollipop and later; older versions scan through
            // the adapter with leScanCallback.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            scanLeDevice(true);
        }
    }

    public void reconnectNfc() {
        if(nfcReader != null) {
            nfcReader.reconnect();
        }
    }

    /**
     * Call this when re-entering the activity.
     */
    public void reScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            scanLeDevice(true);
        }
    }

    public void connectToDevice(BluetoothDevice aDevice){
        // Devices are compared by address only, so a device seen again is not added twice and
        // keeps the name it was first recorded with.
        Device newDeviceInfo = new Device(aDevice.getName(), aDevice.getAddress());
        if(!deviceInfos.contains(newDeviceInfo)) {
            deviceInfos.add(newDeviceInfo);
        }

        String devicesList = SCWSSystem.getConfigDevice();

        if (devicesList != null){
            // The configured list holds addresses separated by semicolons. A reader is made only
            // for an exact match with one entry, and only if no registered reader reports that
            // address, so repeated scan results for the same device create one reader.
            String[] devices = devicesList.split(";");
            for(String address : devices)
            if (aDevice.getAddress().equals(address)) {
                if (!checkAddress(aDevice.getAddress())) {
                    AcsBtReader reader = new AcsBtReader(this, aDevice);
                    addReader(reader);
                    // The method returns after the first match, so at most one reader is created
                    // per call.
                    notifyStatusChange(reader);
                    return;
                }
            }
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] aRecord) {
            // The legacy scan callback hands the work to the handler thread before touching the
            // reader list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("onLeScan", device.toString());
                    connectToDevice(device);
                }
            });
        }
    };

    private void scanLeDevice(final boolean enable) {
        // The modern callback is built once and reused, because stopScan needs the same instance
        // that startScan was given.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();
                    // Unlike the legacy callback, results here call connectToDevice directly
                    // without posting to the handler.
                    connectToDevice(btDevice);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }
            };
        }
        if (enable) {
            // Stops scanning after a pre-defined scan period. A stop still pending from an earlier
            // scan is dropped first, so that it cannot end this one early.
            handler.removeCallbacks(stopScan);
            stopScan = new Runnable() {
                @Override
                public void run() {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    bluetoothScanner.stopScan(scanCallback);
                }
                }
            };
            // The timed stop is queued before scanning starts, so every scan ends after
            // SCAN_PERIOD unless a newer scan replaces the stop.
            handler.postDelayed(stopScan, SCAN_PERIOD);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                bluetoothScanner.startScan(scanCallback);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                bluetoothScanner.stopScan(scanCallback);
            }
        }
    }


    /**
     * Enable exclusive access to the embedded NFC reader from this Android activity.
     * Note: Disable the reader mode before letting another activity handle NFC tags.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void enableReaderMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Reader mode needs API level 19, so older devices get an unchecked exception instead
            // of a silent no-op.
            throw new UnsupportedOperationException("Android device version does not supports reader mode");
        }
        // Needs both the adapter and the NFC reader, since discovered tags are delivered to the
        // reader.
        if (nfcAdapter != null && nfcReader != null) {
            // Polls only for NFC-A and NFC-B tags and skips the NDEF check, so a tag goes straight
            // to the reader as IsoDep.
            nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    Log.i("idoss", "NFC reader mode tag discovered");
                    nfcReader.setIsoDep(IsoDep.get(tag));
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    /**
     * Disable reader mode so other activities can access the NFC reader.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void disableReaderMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Android device version does not supports reader mode");
        }
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(activity);
        }
    }

    /**
     * Check if the intent is a tag discovered intent and handle this.
     */
    public void checkNfcTagIntent(Intent intent) {
        Log.i("idoss", "checkNfcTagIntent");
        // Intents without an action, or with actions other than tag or tech discovery, are
        // ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.i("idoss", "Intent " + action);
                if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                    // Add the NFC reader if NFC got enabled after start-up
                    if (nfcReader == null) {
                        Log.i("idoss", "NFC was not previously enabled, no NFC reader.");
                        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                            Log.i("idoss", "NFC now enabled. Dynamically adding reader.");
                            nfcReader = new NfcCardReader(this);
                            addReader(nfcReader);
                        }
                    }
                    if (nfcReader != null) {
                        // Without an EXTRA_TAG the intent is only logged, and the reader keeps its
                        // current tag.
                        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        if (tag != null) {
                            Log.i("idoss", "NFC tag intent " + action);
                            nfcReader.setIsoDep(IsoDep.get(tag));
                        } else {
                            Log.i("idoss", "No tag in NFC intent");
                        }
                    }
                }
            }
        }
    }

    /**
     * The implementation is telled that something has changed with the reader, like when the card have been inserted.
     * In this case the user interface for the card can be updated.
     */
    public abstract void notifyStatusChange(CardReader reader);

    /**
     * Linear search that returns the first reader with an equal name, or null if none matches.
     */
    public synchronized CardReader getReader(String name) {
        for (CardReader reader : readers) {
            if (reader.getName().equals(name)) {
                return reader;
            }
        }
        return null;
    }

    public synchronized List<CardReader> getReaders() {
        List<CardReader> readersList = new ArrayList<>(readers.size());
        for (CardReader reader : readers) {
            readersList.add(reader);
        }
        // Callers get an unmodifiable copy, so they can iterate without holding this lock while
        // readers are added or removed.
        return Collections.unmodifiableList(readersList);
    }

    private synchronized void addReader(CardReader reader) {
        // Names must be unique; a duplicate throws the unchecked CardSystemError instead of
        // replacing the existing reader.
        if (getReader(reader.getName()) != null) {
            String error = "Reader already exists with name: " + reader.getName();
            Log.e("idoss", error);
            throw new CardSystemError(error);
        }
        readers.add(reader);
    }
    private synchronized boolean checkAddress(String address) {
        for (CardReader reader : readers) {
            // Asks every registered reader for its address, so each reader type must return a
            // non-null value here.
            if (reader.getDeviceAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void removeReader(CardReader reader) {
        // The object is removed only if a reader with the same name is registered; removal itself
        // uses the list's equals match on the given object.
        if (getReader(reader.getName()) != null) {
            readers.remove(reader);
        }
    }

    private class Device{
        private String name;
        private String deviceAddress;
        private Device(String name, String deviceAddress){
            this.name = name;
            this.deviceAddress = deviceAddress;
        }

        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (!(obj instanceof Device)) return false;
            if (obj == this) return true;

            // Equality uses only the address, so the same device reported under two names counts
            // as one entry.
            return this.deviceAddress.equals(((Device)obj).deviceAddress);
        }

        public int hashCode()
        {
            return deviceAddress.hashCode();
        }
    }

    public String getDeviceConfigJson(){
        // Builds the JSON by hand. For example, a named device A followed by an unnamed device B
        // gives {"status":"ok","peripherals":[{"UUID":"A","label":"n"},{"UUID":"B"}]}, where n is
        // A's name.
        String builder = "{" + "\"status\":\"ok\"," + "\"peripherals\":[" ;
        boolean is_prev = false;

        for (int i=0; i<deviceInfos.size();i++){
            String name = deviceInfos.get(i).name;
            String id = deviceInfos.get(i).deviceAddress;
            // A comma goes before every entry except the first, so the array has no trailing
            // comma.
            if (is_prev)
                builder += ",";
            // The label field is left out when the name is null, because jsonEscape returns null
            // for null input.
            builder += "{" + "\"UUID\":\"" + jsonEscape(id) + "\"" + (name != null ? ",\"label\":\"" + jsonEscape(name) + "\"" : "")  + "}";
            is_prev = true;
        }
        return builder + "]" + "}";
    }

    // Escapes a value for use inside a JSON string literal
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
