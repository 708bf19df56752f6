/*
 * Drives a Bluetooth LE lock through one lock, unlock or state-check operation on Android. Keys
 * are fetched over HTTP when none are held, then the code scans for a peripheral whose name
 * contains the vendor id, connects, discovers the service, enables notifications on the state
 * characteristic, and writes eKey segments and the command to the control characteristic. The
 * public entry points set mCurrentCommand and mSecondaryCommand, and the GATT callbacks advance
 * that pair: each descriptor write, characteristic write or read completion starts the next step.
 * logService is only built by setPhoneNumber, setHardwareBaseUrl or setToken, so one of them must
 * run before anything that logs. Lock state comes from the first byte of a read or notification
 * and is reported through IBleCallbacks.
 */
package expo.modules.movaticble.axa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import expo.modules.movaticble.BleEventSeverity;
import expo.modules.movaticble.BleHandlerInterface;
import expo.modules.movaticble.BleLockState;
import expo.modules.movaticble.IBleCallbacks;
import expo.modules.movaticble.LogEventType;
import expo.modules.movaticble.LogService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The protected UUID fields are never assigned in this class, so they must hold values before
 * beginScan, whose third scan filter wraps mAdvertisedServiceUUID, and before service discovery
 * completes, where the other four locate the service, characteristics and descriptor.
 */
class AxaBaseImplementation implements BleHandlerInterface {

    private final String TAG = "AxaBleImplementation";

    /**
     * Compared with a strict greater-than against the running count, so a fourth consecutive
     * failure with status 62 or 133 gives up.
     */
    private static final int MAX_CONNECTION_RETRIES = 3;
    /**
     * Counts consecutive connection failures with status 62 or 133; it is reset to zero on
     * STATE_CONNECTED and when the retries are abandoned.
     */
    private int mConnectionRetryCount = 0;

    /**
     * Used only as the third scan filter; the service looked up after discovery is mServiceUUID.
     */
    protected UUID mAdvertisedServiceUUID;
    protected UUID mServiceUUID;
    /**
     * Descriptor on the state characteristic that configureCharacteristics writes with
     * ENABLE_NOTIFICATION_VALUE; its write completion starts the eKey or command sequence.
     */
    protected UUID mStateDescriptorUUID;

    /**
     * The state characteristic is both read by sendCommand and notified through
     * onCharacteristicChanged; both paths decode its first byte in sendLockStateUpdate.
     */
    protected UUID mStateCharacteristicUUID;
    private BluetoothGattCharacteristic mStateCharacteristic;

    /**
     * The control characteristic receives every write: eKey segments, the hex-decoded unlock code,
     * or the single fallback byte.
     */
    protected UUID mControlCharacteristicUUID;
    private BluetoothGattCharacteristic mControlCharacteristic;

    /**
     * Set together with mBluetoothGatt once a scan result matches and cleared by
     * disconnectPeripheral, tearDownBle and the disconnect and failure callbacks; a non-null value
     * makes the scan callback ignore further results.
     */
    private BluetoothDevice mConnectedPeripheral;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Empty-string defaults let each LogService-building setter run before the other two values
     * are known.
     */
    private String mInRentalUnlockId="";
    private String mPhoneNumber="";
    private String mToken="";
    private String mHardwareBaseUrl="";
    /**
     * Matched case-insensitively as a substring of the peripheral name, sent as vendor_id to the
     * key endpoint and attached to every log event.
     */
    private String mVendorId;
    /**
     * Hex string written to the control characteristic for both lock and unlock; while it is null,
     * cycleLock fetches keys before scanning.
     */
    private String mUnlockCode;

    private Context mApplicationContext;
    private IBleCallbacks mCallback;

    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothManager mBluetoothManager;

    /**
     * The step sendCommand performs on its next call; the callbacks consult it to decide whether
     * anything is still pending.
     */
    private Command mCurrentCommand = Command.none;
    /**
     * What checkLockStateForOperation turns into after the state read, so the read result can be
     * compared with the requested lock or unlock.
     */
    private Command mSecondaryCommand = Command.none;

    /**
     * checkLockStateForOperation reads the state and then becomes mSecondaryCommand;
     * checkLockState only reads and then becomes none.
     */
    enum Command {
        checkLockState, checkLockStateForOperation, lock, unlock, none
    }

    /**
     * Decoded eKey segments in write order; each one goes out as a separate characteristic write,
     * and each write completion pulls the next.
     */
    private LinkedList<byte[]> mEkeyQueue = new LinkedList<>();
    /**
     * When true, eKey segments are not streamed after the descriptor write, and a write completion
     * with segments still queued sends the command instead of the next segment.
     */
    private Boolean mEkeyOptional = false;

    /**
     * Null until setPhoneNumber, setHardwareBaseUrl or setToken runs; every later log call depends
     * on it.
     */
    LogService logService;

    // region: Initialization

    public AxaBaseImplementation(Context applicationContext, IBleCallbacks callback) {
        this.mApplicationContext = applicationContext;
        this.mCallback = callback;
        // The adapter check only reports through the callback, so construction still succeeds on a
        // device without Bluetooth.
        initializeCentral();
    }

    /**
     * Reports an error if no Bluetooth adapter is available
     */
    private void initializeCentral() {
        Log("Initialize Central");
        // getDefaultAdapter returns null when the device has no Bluetooth hardware; the object is
        // still usable for its setters, and beginScan repeats the checks through BluetoothManager.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Log("Bluetooth not enabled");
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth not enabled.");
        }
    }
    // endregion

    // region: Utility

    private void Log(String line) {
        Date currentTime = new Date();
        // A new SimpleDateFormat is built per call, and lines are prefixed with wall-clock time to
        // the millisecond so callback ordering can be read from logcat.
        Log.d(TAG, "******* " + new SimpleDateFormat("HH:mm:ss.SSS").format(currentTime) + " " + line);
    }
    // endregion

    // region: Public Functions

    @Override
    public void beginScan() {
        Log("############# Begin Scan  ############");
        // The manager, adapter and scanner are looked up on every scan, and each missing one ends
        // the scan with an error event instead of an exception.
        mBluetoothManager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);

        if (mBluetoothManager == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth Manager service unavailable.");
            return;
        }

        final BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth adapter unavailable.");
            return;
        }

        mBluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            mCallback.BleLogEvent(BleEventSeverity.error, "Bluetooth scanner unavailable.");
            return;
        }

        // A result matching any one of the three service UUIDs is delivered; narrowing to the
        // right lock happens afterwards by device name in onScanResult.
        ScanFilter axaScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b"))).build();
        ScanFilter wcScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("00008000-e513-11e5-9260-0002a5d5c51b"))).build();
        ScanFilter advertisedScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(mAdvertisedServiceUUID)).build();

        final List<ScanFilter> filters = new ArrayList<>();
        filters.add(axaScanFilter);
        filters.add(wcScanFilter);
        filters.add(advertisedScanFilter);

        // Low-latency mode with aggressive matching reports a match as early as possible, at the
        // cost of higher power use while the scan runs.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();

        Log("******* STARTING SCAN  *********");
        logService.log(LogEventType.startScan, null, null, mVendorId, null);
        // Results arrive on mLeScanCallback, and the scan keeps running until a name match or a
        // teardown calls stopScan.
        mBluetoothLeScanner.startScan(filters, scanSettings, mLeScanCallback);
    }

    @Override
    public void stopScan() {
        Log("############# Stop Scan #############");
        if (mBluetoothLeScanner != null) {
            // Any exception from stopScan is logged and swallowed, so tearDownBle and the scan
            // callback continue past it.
            try {
                logService.log(LogEventType.stopScan, null, null, mVendorId, null);
                mBluetoothLeScanner.stopScan(mLeScanCallback);
            } catch (Exception e) {
                Log("Error stopping scan: " + e.getMessage());
            }
        }
    }

    @Override
    public void disconnectPeripheral() {
        Log("############# Disconnect Peripheral #############");

        // Fields are cleared before close so the scan callback treats the next matching result as
        // a new connection; closing the local copy means close runs at most once per handle here.
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mConnectedPeripheral = null;
        mControlCharacteristic = null;
        mStateCharacteristic = null;

        if (gatt != null) {
            gatt.close();
        }
    }

    @Override
    public void tearDownBle() {
        Log("############# Teardown BLE #############");
        // Order matters: the teardown event is queued first so that processQueue at the end hands
        // it over together with any stop-scan event.
        logService.log(LogEventType.bleTeardown, null, null, mVendorId, null);
        disconnectPeripheral();
        stopScan();
        mConnectedPeripheral = null;
        mControlCharacteristic = null;
        mStateCharacteristic = null;
        logService.processQueue();
    }

    @Override
    public void setVendorId(String vendorId) {
        mVendorId = vendorId;
    }

    @Override
    public void unlockLock() {
        Log("*** Unlock Lock");
        logService.log(LogEventType.startOpenLock, null, null, mVendorId, null);
        // cycleLock either reuses an open connection or fetches keys and scans; in both cases the
        // first step is a state read, after which sendCommand swaps in unlock.
        mCurrentCommand = Command.checkLockStateForOperation;
        mSecondaryCommand = Command.unlock;
        cycleLock();
    }

    @Override
    public void lockLock() {
        Log("*** Lock Lock");
        logService.log(LogEventType.startCloseLock, null, null, mVendorId, null);
        mCurrentCommand = Command.checkLockStateForOperation;
        mSecondaryCommand = Command.lock;
        cycleLock();
    }

    @Override
    public void abortFirmwareUpdate() {
    }

    @Override
    public void updateFirmware(String firmwareVersion) {
    }

    @Override
    public void installLock() {
    }

    @Override
    public void unshackleLock() {
    }

    @Override
    public void setData(Map<String, Object> json) {
    }

    @Override
    public void setBleMessage(String bleMessage) {
    }

    @Override
    public void setMacAddress(String bleMac) {
    }

    @Override
    public void setUnlockTime(int unlockTime) {
    }

    /**
     * Entry point for lock and unlock: drops a connection that is unusable, fetches keys when the
     * eKey queue is empty and not optional or when no unlock code is held, and otherwise writes
     * over the existing connection or scans for the lock.
     */
    private void cycleLock() {
        if (mConnectedPeripheral != null) {
            // A connection to a peripheral whose name is null or lacks the vendor id, or one
            // without a GATT handle, is torn down; that nulls mConnectedPeripheral, so the code
            // below scans again rather than writing to it.
            if (mConnectedPeripheral.getName() == null || mVendorId == null || !mConnectedPeripheral.getName().toLowerCase().contains(mVendorId.toLowerCase())) {
                Log("Connected to wrong device, tearing down BLE");
                tearDownBle();
            } else if (mBluetoothGatt == null) {
                Log("Connected device but GATT null, tearing down BLE");
                tearDownBle();
            }
        }


        // Keys are fetched unless an eKey (or the optional flag) and an unlock code are already present
        if ((mEkeyQueue.isEmpty() && (mEkeyOptional == null || !mEkeyOptional)) || mUnlockCode == null) {
            // Snapshot of the state that led to a key fetch, sent with the log event.
            Map<String, String> data = new HashMap<>();
            data.put("ekey_queue_empty", String.valueOf(mEkeyQueue.isEmpty()));
            data.put("ekey_optional", String.valueOf(mEkeyOptional));
            data.put("unlock_code_nil", String.valueOf(mUnlockCode == null));
            data.put("current_command", String.valueOf(mCurrentCommand));
            data.put("secondary_command", String.valueOf(mSecondaryCommand));
            data.put("has_peripheral", String.valueOf(mConnectedPeripheral != null));
            data.put("has_gatt", String.valueOf(mBluetoothGatt != null));
            data.put("has_control_characteristic", String.valueOf(mControlCharacteristic != null));
            logService.log(LogEventType.fetchingKeysFromApi, data, null, mVendorId, null);
            // Runs the HTTP request on the calling thread and returns only after the response or a
            // failure.
            AxaKeys keys = fetchKeysFromApi();
            // New segments are appended after any already in the queue.
            if (keys.eKey != null) {
                setEkey(keys.eKey);
            }
            if (keys.eKeyOptional != null) {
                mEkeyOptional = keys.eKeyOptional;
            }
            // The scan starts only once a passkey is present; without one an error event is sent
            // and mCurrentCommand stays set for a later attempt.
            if (keys.passkey != null) {
                setUnlockCode(keys.passkey);
                beginScan();
            } else {
                mCallback.BleLogEvent(BleEventSeverity.error, "Error fetching unlock keys");
            }
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("ekey_queue_size", String.valueOf(mEkeyQueue.size()));
            data.put("unlock_code_length", String.valueOf(mUnlockCode.length()));
            data.put("ekey_optional", String.valueOf(mEkeyOptional));
            data.put("current_command", String.valueOf(mCurrentCommand));
            data.put("secondary_command", String.valueOf(mSecondaryCommand));
            data.put("has_peripheral", String.valueOf(mConnectedPeripheral != null));
            data.put("has_gatt", String.valueOf(mBluetoothGatt != null));
            data.put("has_control_characteristic", String.valueOf(mControlCharacteristic != null));
            logService.log(LogEventType.usingProvidedKeys, data, null, mVendorId, null);
            // With the characteristics and GATT handle in place and the name still matching, the
            // write goes straight out without scanning; mCurrentCommand is still
            // checkLockStateForOperation, so sendCommand reads the state first.
            if (mControlCharacteristic != null && mBluetoothGatt != null && mConnectedPeripheral != null && mConnectedPeripheral.getName() != null && mVendorId != null && mConnectedPeripheral.getName().toLowerCase().contains(mVendorId.toLowerCase())) {
                if (mEkeyOptional) {
                    sendCommand();
                    return;
                }
                // Segments are written one per write completion: onCharacteristicWrite dequeues
                // the next, and calls sendCommand once the queue is empty.
                if (!mEkeyQueue.isEmpty()) {
                    dequeueEkeySegment();
                    return;
                }
                sendCommand();
            } else {
                // A matching scan result connects, and the descriptor write on that connection
                // starts the same sequence.
                beginScan();
            }
        }
    }

    /**
     * Performs mCurrentCommand and then advances it. Example: unlockLock sets
     * checkLockStateForOperation with unlock; the first call reads the state and leaves unlock; if
     * onCharacteristicRead finds the lock locked it calls again, which writes the code and leaves
     * none.
     */
    private void sendCommand() {
        Log("sendCommand");
        switch (mCurrentCommand) {
            case unlock:
                Log("--- send unlock command");
                // The same hex code is sent for lock and unlock, e.g. "0A1B" becomes bytes 0x0A,
                // 0x1B; only when the code is null or empty does the command differ, as single
                // byte 0 here and 1 for lock.
                if (mUnlockCode != null && mUnlockCode.length() > 0) {
                    Log("------sending unlock code (" + mUnlockCode.length() + " chars)");
                    mControlCharacteristic.setValue(hexStringToByteArray(mUnlockCode));
                } else {
                    Map<String, String> data = new HashMap<>();
                    data.put("current_command", "unlock");
                    data.put("unlock_code_nil", String.valueOf(mUnlockCode == null));
                    data.put("ekey_optional", String.valueOf(mEkeyOptional));
                    logService.log(LogEventType.sendingDemoCommand, data, null, mVendorId, null);
                    Log("------sending byte[0]");
                    mControlCharacteristic.setValue(new byte[]{0});
                }
                logService.log(LogEventType.bleWriteCharacteristic, null, null, mVendorId, null);
                // WRITE_TYPE_DEFAULT asks the peripheral for a write response, so
                // onCharacteristicWrite fires after acknowledgement and drives the next step.
                mControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBluetoothGatt.writeCharacteristic(mControlCharacteristic);
                break;

            case lock:
                Log("--- send lock command");
                if (mUnlockCode != null && mUnlockCode.length() > 0) {
                    Log("------sending unlock code (" + mUnlockCode.length() + " chars)");
                    mControlCharacteristic.setValue(hexStringToByteArray(mUnlockCode));
                } else {
                    Map<String, String> data = new HashMap<>();
                    data.put("current_command", "lock");
                    data.put("unlock_code_nil", String.valueOf(mUnlockCode == null));
                    data.put("ekey_optional", String.valueOf(mEkeyOptional));
                    logService.log(LogEventType.sendingDemoCommand, data, null, mVendorId, null);
                    Log("------sending byte[1]");
                    mControlCharacteristic.setValue(new byte[]{1});
                }
                logService.log(LogEventType.bleWriteCharacteristic, null, null, mVendorId, null);
                mControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBluetoothGatt.writeCharacteristic(mControlCharacteristic);
                break;

            case checkLockState:
            case checkLockStateForOperation:
                // The value arrives in onCharacteristicRead, which decides whether a lock or
                // unlock write is still needed.
                mBluetoothGatt.readCharacteristic(mStateCharacteristic);
                break;

            default:
                break;
        }

        // Only the check-for-operation step chains to the secondary command; lock, unlock and
        // plain checks all finish as none, so a later write completion sends nothing more.
        if (mCurrentCommand == Command.checkLockStateForOperation) mCurrentCommand = mSecondaryCommand;
        else mCurrentCommand = Command.none;
    }

    @Override
    public void checkIfUnlocked() {
        Log("Check if Unlocked");
        logService.log(LogEventType.queryLockStatus, null, null, mVendorId, null);
        mCurrentCommand = Command.checkLockState;
        // With checkLockState, sendCommand moves straight to none, so the secondary command is
        // never consulted on this path.
        mSecondaryCommand = null;

        // A connection left from an earlier operation is dropped, or the scan would ignore the
        // lock. The scan is stopped first because starting a scan with a callback that is already
        // registered fails.
        disconnectPeripheral();
        stopScan();
        beginScan();
    }

    @Override
    public void setInRentalUnlockId(String inRentalUnlockId) {
        mInRentalUnlockId = inRentalUnlockId;
    }

    @Override
    public void setUnlockCode(String unlockCode) {
        mUnlockCode = unlockCode;
    }

    @Override
    public void setEkey(String ekeyString) {
        // Null and empty strings are ignored; segments separated by '-' are queued in order, e.g.
        // "0102-0304" yields two writes, bytes 01 02 followed by 03 04.
        if (ekeyString != null && ekeyString.length() != 0) {
            if (ekeyString.contains("-")) {
                String[] segments = ekeyString.split("-");
                for (int x = 0; x < segments.length; x++) {
                    queueEkeySegment(hexStringToByteArray(segments[x]));
                }
            } else {
                queueEkeySegment(hexStringToByteArray(ekeyString));
            }
        }
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        // Each of these three setters rebuilds logService from the stored values plus its new
        // argument, so once all three have been called the current instance carries all of them.
        logService = new LogService(mApplicationContext, mHardwareBaseUrl, "AXA", phoneNumber, mToken);
        mPhoneNumber = phoneNumber;
    }

    @Override
    public void setHardwareBaseUrl(String hardwareBaseUrl) {
        logService = new LogService(mApplicationContext, hardwareBaseUrl, "AXA", mPhoneNumber, mToken);
        mHardwareBaseUrl = hardwareBaseUrl;
    }

    @Override
    public void setToken(String token) {
        logService = new LogService(mApplicationContext, mHardwareBaseUrl, "AXA", mPhoneNumber, token);
        mToken = token;
    }

    @Override
    public void setEkeyOptional(Boolean ekeyOptional) {
        // Null is stored as false so the unboxing checks in cycleLock and the callbacks never meet
        // a null.
        mEkeyOptional = ekeyOptional != null && ekeyOptional;
    }
    // endregion

    // region: Private Functions

    private void queueEkeySegment(byte[] fragment) {
        // Null and empty fragments are dropped; the log line then prints the first four bytes of
        // each queued fragment.
        if (fragment == null || fragment.length == 0) return;

        Log("queueEkeySegment");
        mEkeyQueue.add(fragment);
        Log("---- queuing: " + fragment.length + " bytes: " +
                String.format("%02x", fragment[0]) + "," +
                String.format("%02x", fragment[1]) + "," +
                String.format("%02x", fragment[2]) + "," +
                String.format("%02x", fragment[3]) + "...");
    }

    /**
     * Removes the head segment and writes it to the control characteristic; returns true only when
     * a write was issued. The callers ignore the result and rely on onCharacteristicWrite to
     * continue.
     */
    private Boolean dequeueEkeySegment() {
        Log("dequeEkeySegment");
        if (mEkeyQueue.size() > 0) {
            byte[] fragment = mEkeyQueue.removeFirst();
            if (fragment != null) {
                Log("------ sending eKey Fragment: " + fragment.length + " bytes: " +
                        String.format("%02x", fragment[0]) + "," +
                        String.format("%02x", fragment[1]) + "," +
                        String.format("%02x", fragment[2]) + "," +
                        String.format("%02x", fragment[3]) + "...");
                mControlCharacteristic.setValue(fragment);
                mControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                mBluetoothGatt.writeCharacteristic(mControlCharacteristic);
                return true;
            } else {
                Log("&&&&& error eKey fragment at top of queue was null, not writing characteristic");
            }
        }
        return false;
    }

    /**
     * Decodes two hex characters per byte, high nibble first. Example: "7f" gives 7 << 4 plus 15,
     * which is 127 (0x7F); "ff" gives 255, which the byte cast stores as -1.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
    // endregion

    // region: Callbacks

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult scanResult) {
            // Each result is reported to the callback and logged before name matching, but only
            // while no peripheral is connected.
            Log("ScanCallback");
            final String deviceName = scanResult.getDevice().getName();
            Log("Found: " + deviceName);

            if (mConnectedPeripheral != null) {
                Map<String, String> data = new HashMap<>();
                data.put("discovered_peripheral", (deviceName != null) ? deviceName : "N/A");
                data.put("connected_peripheral", (mConnectedPeripheral.getName() != null) ? mConnectedPeripheral.getName() : "N/A");
                data.put("scan_target", (mVendorId != null) ? mVendorId : "N/A");
                data.put("current_command", String.valueOf(mCurrentCommand));
                data.put("has_gatt", String.valueOf(mBluetoothGatt != null));
                data.put("has_control_characteristic", String.valueOf(mControlCharacteristic != null));
                logService.log(LogEventType.deviceDiscoveredButAlreadyConnected, data, null, mVendorId, null);
                Log(">>> Already connected to a peripheral, ignore new scan finding");
                return;
            }

            mCallback.BlePeripheralFound(scanResult.getDevice(), scanResult.getRssi(), scanResult.getDevice().getAddress());

            Map<String, String> scanData = new HashMap<>();
            scanData.put("RSSI", String.valueOf(scanResult.getRssi()));
            logService.log(LogEventType.deviceDiscovered, scanData, scanResult.getDevice().getAddress(), scanResult.getDevice().getName(), null);

            Log("SCAN TARGET: " + mVendorId);

            // The match is a case-insensitive substring test, so a device named "LOCK-ABC1"
            // matches vendor id "abc1"; the scan stops before connecting so no second result
            // starts another connection.
            if (deviceName != null && !deviceName.isEmpty() && mVendorId != null && !mVendorId.isEmpty() && deviceName.toLowerCase().contains(mVendorId.toLowerCase())) {
                Log("MATCHED!!");
                mConnectedPeripheral = scanResult.getDevice();
                stopScan();

                logService.log(LogEventType.connectToDevice, null, null, mVendorId, null);
                // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces
                // a BLE link for a dual-mode device; the outcome arrives in
                // onConnectionStateChange.
                mBluetoothGatt = mConnectedPeripheral.connectGatt(mApplicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log("onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure is only written to logcat; no callback or log event reports it.
            Log("&&&&&&&&&&&&& onScanFailed: " + errorCode);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log("OnConnectionStateChange");

            // Statuses 62 and 133 close both the callback's handle and the stored one before
            // another connect attempt on the same device.
            if (status == 62 || status == 133) {
                mConnectionRetryCount++;
                Log("ERROR STATUS: " + status + " (retry " + mConnectionRetryCount + "/" + MAX_CONNECTION_RETRIES + ")");

                gatt.close();
                if (mBluetoothGatt != null) {
                    Log("Closing GATT connection");
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                } else {
                    Log("GATT connection was already closed");
                }

                // The counter is reset on STATE_CONNECTED and on giving up, so up to three
                // reconnects follow the first attempt and the fourth consecutive failure gives up.
                if (mConnectionRetryCount > MAX_CONNECTION_RETRIES) {
                    Log("Max connection retries exceeded, giving up");
                    Map<String, String> data = new HashMap<>();
                    data.put("error_status", String.valueOf(status));
                    data.put("retry_count", String.valueOf(mConnectionRetryCount));
                    data.put("peripheral_name", (mConnectedPeripheral != null) ? mConnectedPeripheral.getName() : "N/A");
                    logService.log(LogEventType.connectionFailed, data, null, mVendorId, null);

                    mConnectionRetryCount = 0;
                    mCallback.BleDisconnect(gatt.getDevice().getAddress());
                    mConnectedPeripheral = null;
                    mControlCharacteristic = null;
                    mStateCharacteristic = null;
                    logService.processQueue();
                    return;
                }

                Log.d("62 or 133 ISSUE", "Attempt to reconnect");
                logService.log(LogEventType.connectToDevice, null, null, mVendorId, null);
                // mConnectedPeripheral still holds the device from the scan match, so the retry
                // goes to the same lock without scanning again.
                mBluetoothGatt = mConnectedPeripheral.connectGatt(mApplicationContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A success ends the failure streak, so a later failure starts counting from one.
                mConnectionRetryCount = 0;
                logService.log(LogEventType.deviceConnected, null, null, mVendorId, null);
                mCallback.BleConnect(gatt.getDevice());
                Log("STATE_CONNECTED");
                // Service discovery results arrive in onServicesDiscovered; the RSSI read is
                // started alongside it.
                Log("Attempting to start service discovery. result:" + mBluetoothGatt.discoverServices());
                gatt.readRemoteRssi();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The device is reported gone and all connection state is cleared, so the next
                // scan can connect afresh; mCurrentCommand is left unchanged.
                logService.log(LogEventType.deviceDisconnected, null, null, mVendorId, null);
                mCallback.BleDisconnect(gatt.getDevice().getAddress());
                Log("&&&&&&&&&&&&&  STATE_DISCONNECTED  &&&&&&&&&&&&&");

                gatt.close();
                if (mBluetoothGatt != null) {
                    Log("Closing GATT connection");
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                } else {
                    Log("GATT connection was already closed");
                }

                mConnectedPeripheral = null;
                mControlCharacteristic = null;
                mStateCharacteristic = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log("onServicesDiscovered");

            // Only a successful discovery goes on to configure characteristics; a failure clears
            // the connection state and closes the handle without retrying.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                configureCharacteristics();
            } else {
                Log("onServicesDiscovered failed with status: " + status);
                Map<String, String> data = new HashMap<>();
                data.put("gatt_status", String.valueOf(status));
                data.put("vendor_id", (mVendorId != null) ? mVendorId : "N/A");
                logService.log(LogEventType.serviceDiscoveryFailed, data, null, mVendorId, null);

                mConnectedPeripheral = null;
                mControlCharacteristic = null;
                mStateCharacteristic = null;
                mBluetoothGatt = null;

                gatt.close();
                logService.processQueue();
            }
        }

        // Looks up the service, the state characteristic and the control characteristic in turn;
        // if any is missing it returns after a logcat line, without writing the descriptor, so
        // nothing is sent on this connection.
        public void configureCharacteristics() {
            Log("configureCharacteristics");

            BluetoothGattService pService = mBluetoothGatt.getService(mServiceUUID);

            if (pService == null) {
                Log("Device does not support ERL, mServiceUUID is missing");
                return;
            }

            mStateCharacteristic = pService.getCharacteristic(mStateCharacteristicUUID);

            if (mStateCharacteristic == null) {
                Log("Device does not support ERL, mStateUUID is missing");
                return;
            }

            logService.log(LogEventType.bleFoundStateCharacteristic, null, null, mVendorId, null);
            mControlCharacteristic = pService.getCharacteristic(mControlCharacteristicUUID);

            if (mControlCharacteristic == null) {
                Log("Device does not support ERL, mControlCharacteristic is missing");
                return;
            }

            logService.log(LogEventType.bleFoundControlCharacteristic, null, null, mVendorId, null);
            logService.log(LogEventType.bleFoundAllCharacteristics, null, null, mVendorId, null);

            // Notifications are turned on locally and then on the peripheral through the
            // descriptor write, whose completion in onDescriptorWrite continues the sequence.
            mBluetoothGatt.setCharacteristicNotification(mStateCharacteristic, true);
            BluetoothGattDescriptor descriptor = mStateCharacteristic.getDescriptor(mStateDescriptorUUID);

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log("onDescriptorWrite");

            // Example with two required segments: descriptor write, then segment one, segment two,
            // and once the queue is empty onCharacteristicWrite calls sendCommand, which reads the
            // state.
            if (mEkeyQueue.size() > 0 && !mEkeyOptional) {
                // Optional eKeys are not dequeued here
                Log("....begin sending eKey to lock");
                dequeueEkeySegment();
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                Log("....no eKey, so just send the current command");
                sendCommand();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            logService.log(LogEventType.bleReadCharacteristic, null, null, mVendorId, null);
            Log("onCharacteristicRead: " + status);

            // Bit 0 of the first byte means locked: 0x09 and 0x01 read as locked, 0x08 and 0x00 as
            // not locked.
            byte firstByte = characteristic.getValue()[0];
            boolean lockLocked = (firstByte & 0b00000001) == 0b00000001;

            // By now mCurrentCommand holds lock or unlock after a check for an operation, or none
            // after a plain check. Example: an unlock request with first byte 0x01 calls
            // sendCommand to write the code; with 0x00 nothing is written and the state is
            // reported.
            if (mCurrentCommand != Command.none &&
                    !(lockLocked && mCurrentCommand == Command.lock) &&
                    !(!lockLocked && mCurrentCommand == Command.unlock)) {
                sendCommand();
            } else {
                // lock already in the requested state or we were only checking state
                if (mCurrentCommand != Command.none) {
                    Map<String, String> data = new HashMap<>();
                    data.put("requested_command", String.valueOf(mCurrentCommand));
                    data.put("current_lock_locked", String.valueOf(lockLocked));
                    data.put("secondary_command", String.valueOf(mSecondaryCommand));
                    logService.log(LogEventType.alreadyInDesiredState, data, null, mVendorId, null);
                }
                Log(">>> Disconnecting from onCharacteristicRead");
                sendLockStateUpdate(characteristic.getValue());
                mCurrentCommand = null;
            }
        }

        // Every notification is forwarded as a lock state update; a pending plain check counts as
        // answered by it.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log("onCharacteristicChanged");
            logService.log(LogEventType.bleStateCharacteristicUpdated, null, null, mVendorId, null);
            sendLockStateUpdate(characteristic.getValue());

            if (mCurrentCommand == Command.checkLockState) {
                mCurrentCommand = Command.none;
            }
        }

        // The high nibble of the first byte gives the plug-in state and the low nibble the lock
        // state. Example: 0x11 gives plug-in 0x10, which is locked, and lock 0x01, reported as
        // locked_with_plugin_locked; 0x80 gives inserted and unlocked.
        private void sendLockStateUpdate(byte[] value) {

            Log("Characteristic Value: " + Arrays.toString(value));

            boolean isPluginLocked = false;
            byte bleLockState = value[0];
            int lockState = bleLockState & 0x0F;
            int pluginState = bleLockState & 0xF0;

            switch (pluginState) {
                case 0x80:
                    Log("Sending update for plugin state: inserted");
                    logService.log(LogEventType.pluginStateInserted, null, null, mVendorId, null);
                    break;

                case 0x00:
                    Log("Sending update for plugin state: not inserted");
                    logService.log(LogEventType.pluginStateNotInserted, null, null, mVendorId, null);
                    break;

                case 0x10:
                    Log("Sending update for plugin state: locked");
                    logService.log(LogEventType.pluginStateLocked, null, null, mVendorId, null);
                    isPluginLocked = true;
                    break;

                default:
                    Log("Unsupported plugin state.");
                    Map<String, String> data = new HashMap<>();
                    data.put("characteristic_first_byte", String.valueOf(value[0]));
                    logService.log(LogEventType.unsupportedPluginState, data, null, mVendorId, null);
                    break;
            }

            // Both 0x01 and 0x09 are reported as locked, and 0x08 as locking; other values send no
            // lock state callback, only a log event with the raw byte.
            switch (lockState) {
                case 0x00:
                    Log("Sending update for lock state: unlocked");
                    mCallback.BleLockState(BleLockState.unlocked);
                    logService.log(LogEventType.lockStateUnlocked, null, null, mVendorId, null);
                    break;

                case 0x01:
                    Log("Sending update for lock state: locked");
                    mCallback.BleLockState((isPluginLocked) ? BleLockState.locked_with_plugin_locked : BleLockState.locked);
                    logService.log(LogEventType.lockStateLocked, null, null, mVendorId, null);
                    break;

                case 0x08:
                    Log("Sending update for lock state: locking");
                    mCallback.BleLockState(BleLockState.locking);
                    logService.log(LogEventType.lockStateLocking, null, null, mVendorId, null);
                    break;

                case 0x09:
                    Log("Sending update for lock state: locked");
                    mCallback.BleLockState((isPluginLocked) ? BleLockState.locked_with_plugin_locked : BleLockState.locked);
                    logService.log(LogEventType.lockStateLocked, null, null, mVendorId, null);
                    break;

                default:
                    Log("Unsupported lock state. Not sending update.");
                    Map<String, String> data = new HashMap<>();
                    data.put("characteristic_first_byte", String.valueOf(value[0]));
                    logService.log(LogEventType.unsupportedLockState, data, null, mVendorId, null);
                    break;
            }
            // Hands the accumulated log events to logService after each decoded state update.
            logService.processQueue();
        }

        // Drives the sequence after each write: queued segments come first (the command when the
        // eKey is optional, otherwise the next segment), then any pending command, and otherwise
        // the write is only logged.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log("*** onCharacteristicWrite: " + status);
            logService.log((status == BluetoothGatt.GATT_SUCCESS) ? LogEventType.bleWriteCharacteristicSuccess : LogEventType.bleWriteCharacteristicFailure, null, null, mVendorId, null);

            if (!mEkeyQueue.isEmpty()) {
                if (mEkeyOptional) {
                    // Currently dequeueing means accepting eKey is required
                    sendCommand();
                } else {
                    dequeueEkeySegment();
                }
                return;
            }

            if (mCurrentCommand != Command.none) {
                sendCommand();
                return;
            }

            if (characteristic.getUuid().equals(mControlCharacteristicUUID)) {
                Log("Wrote value for control characteristic");
            }
        }
    };

    /**
     * Posts {"vendor_id": ...} to the base URL plus "/v7/hardware/unlock" with Basic credentials
     * built from the phone number and token, and returns the keys from the nested response path
     * data.ble_action.cmd.message.
     */
    private AxaKeys fetchKeysFromApi() {
        logService.log(LogEventType.fetchUnlockCode, null, null, mVendorId, null);

        String url = mHardwareBaseUrl + "/v7/hardware/unlock";

        try {
            OkHttpClient client = new OkHttpClient.Builder().build();
            String credentials = Credentials.basic(mPhoneNumber, mToken);
            JsonObject requestJson = new JsonObject();
            // String.valueOf turns a null vendor id into the text "null" instead of leaving the
            // field out.
            requestJson.addProperty("vendor_id", String.valueOf(mVendorId));
            String requestBody = requestJson.toString();

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestBody);

            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", credentials)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            // execute() is synchronous, so the calling thread waits for the whole round trip.
            Response finalResponse = client.newCall(request).execute();
            String response_body = finalResponse.body().string();
            Log.d(TAG, "Received unlock response (" + response_body.length() + " chars)");

            Gson gson = new Gson();
            AxaPayload payload = gson.fromJson(response_body, AxaPayload.class);

            // A missing level anywhere in this nested path throws a NullPointerException, which
            // the catch below turns into a failure event.
            AxaKeys keys = payload.data.ble_action.cmd.message;
            Log.d(TAG, "Received eKey: " + (keys.eKey != null));
            Log.d(TAG, "Received Passcode: " + (keys.passkey != null));

            Map<String, String> data_response = new HashMap<>();
            data_response.put("eKey_received", String.valueOf(keys.eKey != null));
            data_response.put("passkey_received", String.valueOf(keys.passkey != null));
            data_response.put("eKeyOptional", String.valueOf(keys.eKeyOptional));
            logService.log(LogEventType.fetchUnlockCodeSuccess, data_response, null, mVendorId, null);

            return keys;


        }catch (Exception e) {
            // Network, parsing and null-path errors all end here; the failure is logged and a
            // freshly constructed AxaKeys is returned, so cycleLock still gets an object to
            // inspect.
            System.out.println(e);
            Map<String, String> data = new HashMap<>();
            data.put("error", e.getLocalizedMessage());
            logService.log(LogEventType.fetchUnlockCodeFailure, data, null, mVendorId, null);
        }

        return new AxaKeys();
    }
    // endregion
}
