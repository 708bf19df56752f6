/*
 * Runs a Bluetooth LE scan for one target lock and, once that lock is seen, hands the work to a
 * MisanorCheckout. Callers must run init first, because it creates the LogService that unlock,
 * checkState and the scan path log through. unlock or checkState then set the target address and
 * mode flags and start a scan. Each filtered result is reported to IBleCallbacks and logged, and a
 * match for the target stops the scan and cancels its 30-second timeout. tearDown stops scanning,
 * releases the checkout and flushes queued log events.
 */
package expo.modules.movaticble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Controller for Misanor BLE operations.
 */
public class MisanorController {
    private static final String TAG = "MisanorController";
    /**
     * Scan timeout in milliseconds: 30 * 1000 = 30000, so a scan that never sees the target ends
     * after 30 seconds.
     */
    private static final long SCAN_PERIOD = 30 * 1000;

    public static final String STOP_SCANNING = "co.misanor.movaticble.STOP_SCANNING";

    private String mMacAddress;
    private Context mApplicationContext;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private Handler mHandler;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private IBleCallbacks mCallbacks;

    /**
     * Set once a checkout has been created for the current target, so later results for the same
     * address do not start a second checkout; unlock and checkState reset it.
     */
    private boolean inCheckout = false;
    /**
     * True when the scan was started by checkState; it selects which branch of processScanResult
     * runs and the boolean flag passed to MisanorCheckout.
     */
    private boolean inPinStateCheck = false;

    private String mBaseUrl = "https://api.vendor.example";

    private String mAdminEmail;
    private String mToken;

    LogService logService;

    private MisanorCheckout mMisanorCheckout;

    /**
     * Every result path goes through processScanResult; failures end the flow through
     * BleScanTimeout.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Stop at the first result that started a checkout, so no later entries in the
                // batch are reported or logged.
                if (processScanResult(result)) break;
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
            mCallbacks.BleLogEvent(BleEventSeverity.error, "Scan failed with error code: " + errorCode);
            // Scanning cannot proceed, so report it as a scan timeout.
            mCallbacks.BleScanTimeout();
        }
    };

    public MisanorController(Context applicationContext, IBleCallbacks callback) {
        mApplicationContext = applicationContext;
        mCallbacks = callback;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        // The no-argument Handler is bound to the Looper of the constructing thread, so the scan
        // timeout runs on that thread.
        mHandler = new Handler();

        // Only advertisements carrying this service UUID reach mScanCallback.
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(UUID.fromString("000019A2-0000-1000-8000-00805f9b34fb")))
                .build();

        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        filters = new ArrayList<>();
        filters.add(scanFilter);
    }

    private void scanLeDevice(final boolean enable) {
        // With no scanner (no adapter, or Bluetooth off at construction) the caller is told at
        // once through BleScanTimeout instead of after the period.
        if (mLEScanner == null) {
            Log.e(TAG, "BluetoothLeScanner is null - Bluetooth may be off");
            mCallbacks.BleScanTimeout();
            return;
        }

        if (enable) {
            Log.i(TAG, "scanLeDevice START target=" + mMacAddress + " period=" + SCAN_PERIOD + "ms");
            // The timeout is posted before the scan starts. It fires only if neither
            // scanLeDevice(false) nor tearDown runs within SCAN_PERIOD, because both clear every
            // pending callback on mHandler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // SCAN_PERIOD ms elapsed without the target device being seen.
                    Log.w(TAG, "scanLeDevice TIMEOUT target=" + mMacAddress + " (device never seen in " + SCAN_PERIOD + "ms)");
                    Map<String, String> timeoutMetadata = new HashMap<>();
                    timeoutMetadata.put("phase", "scan");
                    timeoutMetadata.put("periodMs", String.valueOf(SCAN_PERIOD));
                    if (logService != null) {
                        logService.log(LogEventType.timeout, timeoutMetadata, mMacAddress, null, null);
                        // The flow ends here, so queued log events are flushed right away.
                        logService.processQueue();
                    }
                    if (mLEScanner != null) {
                        mLEScanner.stopScan(mScanCallback);
                    }
                    mCallbacks.BleScanTimeout();
                }
            }, SCAN_PERIOD);
            logService.log(LogEventType.startScan, null, mMacAddress, null, null);
            mLEScanner.startScan(filters, settings, mScanCallback);
        } else {
            Log.i(TAG, "scanLeDevice STOP target=" + mMacAddress);
            // Clearing all callbacks cancels the pending timeout, so BleScanTimeout is not
            // reported after a successful match.
            mHandler.removeCallbacksAndMessages(null);
            mLEScanner.stopScan(mScanCallback);
        }
    }

    /**
     * Reports and logs every result, and returns true only when this result started a checkout;
     * onBatchScanResults uses that return value to stop early.
     */
    private boolean processScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();

        String macAddress = device.getAddress();
        String advertisedName = device.getName();
        Log.d(TAG, "Device Found: " + advertisedName + ", " + macAddress + ", " + rssi);

        // Collect the advertised service UUIDs for logging.
        StringBuilder serviceUuidList = new StringBuilder();
        if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
            for (ParcelUuid puuid : result.getScanRecord().getServiceUuids()) {
                serviceUuidList.append(puuid.toString()).append(" ");
            }
        }
        Log.i(TAG, "scanResult mac=" + macAddress
                + " name=" + advertisedName
                + " rssi=" + rssi
                + " target=" + mMacAddress
                + " matches=" + (mMacAddress != null && mMacAddress.equalsIgnoreCase(macAddress))
                + " inCheckout=" + inCheckout
                + " inPinStateCheck=" + inPinStateCheck
                + " advertisedServices=[" + serviceUuidList + "]");

        // Every filtered device is reported, whether or not it is the target.
        mCallbacks.BlePeripheralFound(device, rssi, macAddress);

        byte[] scanData = result.getScanRecord().getBytes();

        Map<String, String> metadata = new HashMap<>();
        metadata.put("RSSI", String.valueOf(result.getRssi()));
        // The raw advertisement bytes are logged as lowercase hex, two characters per byte.
        metadata.put("DATA", byteArrayToHexString(scanData));
        metadata.put("advertisedServices", serviceUuidList.toString());
        metadata.put("isTarget", String.valueOf(
                mMacAddress != null && mMacAddress.equalsIgnoreCase(macAddress)));
        logService.log(LogEventType.deviceDiscovered, metadata, macAddress, advertisedName, null);

        // With no target set, for example when beginScan runs before unlock or checkState, results
        // are only reported and logged.
        if (mMacAddress != null && !mMacAddress.isEmpty()) {
            // This is the unlock path: the address matches case-insensitively and no checkout
            // exists yet. The scan is stopped, cancelling its timeout, before the checkout is
            // created.
            if (mMacAddress.equalsIgnoreCase(macAddress) && !inCheckout && !inPinStateCheck) {
                inCheckout = true;
                scanLeDevice(false);
                mMisanorCheckout = new MisanorCheckout(macAddress, mCallbacks, mApplicationContext, mAdminEmail, mToken, false, logService, mBaseUrl);
                return true;
            } else if (mMacAddress.equalsIgnoreCase(macAddress) && inPinStateCheck && !inCheckout) {
                inCheckout = true;
                scanLeDevice(false);
                mMisanorCheckout = new MisanorCheckout(macAddress, mCallbacks, mApplicationContext, mAdminEmail, mToken, true, logService, mBaseUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Converts an array of bytes into a hex string.
     * @param ba A byte[] to convert to a string.
     * @return A String of hex characters.
     */
    private static String byteArrayToHexString(byte[] ba) {
        StringBuffer hex = new StringBuffer();

        for (int i = 0; i < ba.length; i++) {
            hex.append(byteToHex(ba[i]));
        }

        return hex.toString();
    }

    /**
     * Splits a byte into two nibbles. For 0xFF (-1 as a byte), the sign-extended shift gives -1
     * and & 0xF keeps 15, so both digits are "f". For 0x0A the result is "0a", so leading zeros
     * are kept.
     */
    private static String byteToHex(byte num) {
        char[] hexDigits = new char[2];
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);
        return new String(hexDigits);
    }

    /**
     * Must run before unlock, checkState or any scan, since those log through the LogService
     * created here. This overload keeps the current base URL.
     */
    public void init(String adminEmail, String token) {
        Log.d(TAG, "*** Init");
        mAdminEmail = adminEmail;
        mToken = token;
        logService = new LogService(mApplicationContext, mBaseUrl, "Misanor", adminEmail, token);
    }

    /**
     * A null or empty baseUrl keeps the previous base URL.
     */
    public void init(String adminEmail, String token, String baseUrl) {
        Log.d(TAG, "*** Init with baseUrl");
        mAdminEmail = adminEmail;
        mToken = token;
        if (baseUrl != null && !baseUrl.isEmpty()) {
            mBaseUrl = baseUrl;
        }
        logService = new LogService(mApplicationContext, mBaseUrl, "Misanor", adminEmail, token);
    }

    /**
     * Resets both flags so a new unlock can start a checkout even after an earlier one, then scans
     * for the given address.
     */
    public void unlock(String macAddress) {
        Log.d(TAG, "*** Unlock");
        mMacAddress = macAddress;
        inCheckout = false;
        inPinStateCheck = false;
        logService.log(LogEventType.startOpenLock, null, mMacAddress, null, null);
        scanLeDevice(true);
    }

    /**
     * Marks the scan as a state check, so a match takes the second checkout branch in
     * processScanResult.
     */
    public void checkState(String macAddress) {
        Log.d(TAG, "*** Check State");
        mMacAddress = macAddress;
        inPinStateCheck = true;
        inCheckout = false;
        logService.log(LogEventType.queryLockStatus, null, mMacAddress, null, null);
        scanLeDevice(true);
    }

    /**
     * Reuses whatever target and flags the last unlock or checkState left, so it can start a
     * checkout only if one of those ran earlier.
     */
    public void beginScan() {
        Log.d(TAG, "*** Begin Scan");
        scanLeDevice(true);
    }

    public void stopScan() {
        Log.d(TAG, "*** Stop Scan");
        scanLeDevice(false);
        // Flushes queued log events once scanning has stopped.
        logService.processQueue();
    }

    public void tearDown() {
        Log.d(TAG, "*** Tear Down");

        // Stop any active scan
        if (mLEScanner != null) {
            // Caught so that a failing stopScan does not skip the checkout teardown and handler
            // cleanup below.
            try {
                mLEScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping scan: " + e.getMessage());
            }
        }

        // Tear down checkout
        if (mMisanorCheckout != null) {
            mMisanorCheckout.tearDown();
            mMisanorCheckout = null;
        }

        // Clear handler callbacks
        mHandler.removeCallbacksAndMessages(null);
        if (logService != null) {
            logService.processQueue();
        }
    }
}
