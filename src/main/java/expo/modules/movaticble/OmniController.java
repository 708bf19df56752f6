/*
 * Runs a Bluetooth LE lock session for three lock service variants. unlock or checkState resets
 * the session flags and starts a filtered scan, and the scan callback connects when it sees the
 * requested MAC address. The GATT callback picks the read and write characteristics of the matched
 * service, enables notifications, then fetches an 8-character key over HTTP on a background thread
 * and writes it to the device. The device's key reply gives a one-byte session key that later
 * commands carry. Incoming notifications are framed, CRC-checked, unmasked and dispatched by
 * command byte into lock-state callbacks, and tearDown releases the connection.
 */
package expo.modules.movaticble;

import android.annotation.SuppressLint;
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

import expo.modules.movaticble.omni.CRCUtil;
import expo.modules.movaticble.omni.CommandUtil;
import expo.modules.movaticble.omni.OmniCommandPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Omni/OBL1/OBL2/OGB1 device controller.
 *
 * Flow:
 * 1. Scan for the lock service UUIDs
 * 2. Connect, discover services OBL1/OBL2 or OGB1
 * 3. Enable notifications on the read characteristic
 * 4. Fetch BLE key from server API: POST /hardware/unlock {mac: "..."}
 * 5. Send GET_KEY with key, device responds with 0x11
 * 6. handleKey: set cKey, then send pending command (OPEN/CHECK_STATE)
 * 7. 0x21 (open) → report UNLOCKED and send OPEN_RES; 0x22 (close) → report LOCKED and reply
 * 8. 0x31 status → data[5]==0 means LOCKED
 */
public class OmniController {

    private static final String TAG = "OmniController";

    // Omni/OBL1 device service UUIDs
    public static final UUID OBL1_SERVICE_UUID =
            UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    /**
     * Outgoing commands are written to this characteristic, and the device's replies arrive as
     * notifications on the read characteristic below; the two other services use the same pairing.
     */
    public static final UUID OBL1_CHARACTERISTIC_WRITE_UUID =
            UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final UUID OBL1_CHARACTERISTIC_READ_UUID =
            UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");

    /**
     * onServicesDiscovered takes the first service in the device's own list that matches any of
     * the three service UUIDs, whatever order they are declared in here.
     */
    public static final UUID OBL2_SERVICE_UUID =
            UUID.fromString("6E400001-E6AC-A7E7-B1B3-E699BAE8D000");
    public static final UUID OBL2_CHARACTERISTIC_WRITE_UUID =
            UUID.fromString("6E400002-E6AC-A7E7-B1B3-E699BAE8D000");
    public static final UUID OBL2_CHARACTERISTIC_READ_UUID =
            UUID.fromString("6E400003-E6AC-A7E7-B1B3-E699BAE8D000");

    public static final UUID OGB1_SERVICE_UUID =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID OGB1_CHARACTERISTIC_READ_UUID =
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID OGB1_CHARACTERISTIC_WRITE_UUID =
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    /** Standard BLE Client Characteristic Configuration Descriptor UUID */
    public static final UUID NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // BLE objects
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Handle from connectGatt, replaced on each reconnect attempt and set to null by tearDown;
     * every send method returns early while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Both characteristics are set in onServicesDiscovered from the matched service; the send
     * methods skip the write while either is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mReadCharacteristic;
    /**
     * Non-null while connected; the scan callback opens a connection only while this is null, so a
     * repeated scan result for the target does not start a second connection.
     */
    private BluetoothDevice mConnectedPeripheral;

    // State
    private final Context mApplicationContext;
    private final IBleCallbacks mCallbacks;
    /**
     * Created by init, so init must run before unlock, checkState or tearDown, which all log
     * through it.
     */
    private LogService logService;
    /**
     * Default API root; init replaces it only when given a non-null, non-empty value.
     */
    private String baseUrl = "https://api.service.example/v7";
    /**
     * Phone number and token become the user name and password of the Basic authorization header
     * on the key request.
     */
    private String mPhoneNumber;
    private String mToken;
    /**
     * Compared case-insensitively with each scan result's address and sent as the mac field of the
     * key request.
     */
    private String mMacAddress;
    /**
     * Set by the first key reply of a session so that any later key reply does not resend the
     * pending command.
     */
    private boolean mLockIsReady = false;
    /**
     * handleKey sends OPEN when this is set, otherwise CHECK_STATE when the next flag is set;
     * unlock and checkState each set one and clear the other.
     */
    private boolean mUnlockRequested = false;
    private boolean mCheckStateRequested = false;
    /**
     * Counts reconnects after disconnects: disconnects at counts 0, 1 and 2 reconnect, raising it
     * to 3, and the fourth disconnect reports BleDisconnect instead.
     */
    private int mConnectRetryCount = 0;
    /**
     * Taken from response[5] of the device's key reply and passed into every command built after
     * it; 0 until that reply arrives.
     */
    private byte mBleCKey = 0x00; // Key received from device
    private String mDeviceKey = null; // 8-char key fetched from server

    /**
     * The context is used for the Bluetooth system service and for connectGatt; init must be
     * called before any session starts.
     */
    public OmniController(Context context, IBleCallbacks callbacks) {
        this.mApplicationContext = context;
        this.mCallbacks = callbacks;
    }

    public void init(String phoneNumber, String token, String explicitBaseUrl) {
        this.mPhoneNumber = phoneNumber;
        this.mToken = token;
        if (explicitBaseUrl != null && !explicitBaseUrl.isEmpty()) {
            this.baseUrl = explicitBaseUrl;
        }
        // The logger gets the final base URL, so an explicit URL also applies to logging.
        this.logService = new LogService(mApplicationContext, this.baseUrl, "Omni",
                phoneNumber, token);
    }

    /**
     * Unlock: scan for the device, connect, authenticate, send OPEN command.
     */
    @SuppressLint("MissingPermission")
    public void unlock(String macAddress) {
        Log.d(TAG, "*** Unlock");
        this.mMacAddress = macAddress;
        this.mUnlockRequested = true;
        this.mCheckStateRequested = false;
        // Clearing readiness and the session key lets this session's first key reply trigger OPEN
        // even when an earlier session left them set.
        this.mLockIsReady = false;
        this.mBleCKey = 0x00;
        // A fresh session gets the full three reconnect attempts.
        this.mConnectRetryCount = 0;
        logService.log(LogEventType.startOpenLock, null, mMacAddress, null, null);
        beginScan();
    }

    /**
     * Check lock state: scan for the device, connect, authenticate, send CHECK_STATE command.
     */
    @SuppressLint("MissingPermission")
    public void checkState(String macAddress) {
        Log.d(TAG, "*** Check State");
        this.mMacAddress = macAddress;
        this.mCheckStateRequested = true;
        this.mUnlockRequested = false;
        // Same reset as unlock, so the first key reply sends CHECK_STATE.
        this.mLockIsReady = false;
        this.mBleCKey = 0x00;
        this.mConnectRetryCount = 0;
        logService.log(LogEventType.queryLockStatus, null, mMacAddress, null, null);
        beginScan();
    }

    @SuppressLint("MissingPermission")
    private void beginScan() {
        BluetoothManager btManager = (BluetoothManager) mApplicationContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a manager or scanner the error is reported and no scan starts; nothing else is
        // cleaned up.
        if (btManager == null) {
            mCallbacks.BleLogEvent(BleEventSeverity.error, "Bluetooth manager unavailable");
            return;
        }
        BluetoothAdapter adapter = btManager.getAdapter();
        mBluetoothLeScanner = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null when Bluetooth is turned off.
        if (mBluetoothLeScanner == null) {
            mCallbacks.BleLogEvent(BleEventSeverity.error, "Bluetooth scanner unavailable");
            return;
        }

        // Build scan filters for all three lock service UUIDs
        ScanFilter obl1Filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(OBL1_SERVICE_UUID)).build();
        ScanFilter obl2Filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(OBL2_SERVICE_UUID)).build();
        ScanFilter ogb1Filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(OGB1_SERVICE_UUID)).build();

        // Scan filters in one list act as alternatives, so a device advertising any one of the
        // three service UUIDs is reported.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(obl1Filter);
        filters.add(obl2Filter);
        filters.add(ogb1Filter);

        // Low-latency mode scans most aggressively, finding the lock sooner at higher power use.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        logService.log(LogEventType.startScan, null, mMacAddress, null, null);
        // Results arrive in mScanCallback, which stops the scan once the target is found.
        mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        // tearDown sets the scanner to null, so a later stopScan call does nothing.
        if (mBluetoothLeScanner != null) {
            logService.log(LogEventType.stopScan, null, mMacAddress, null, null);
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String mac = device.getAddress();

            // Every filtered result is reported to the host, including devices other than the
            // target.
            mCallbacks.BlePeripheralFound(device, result.getRssi(), mac);

            // Connects only to the requested address and only when no peripheral is already
            // connected.
            if (mMacAddress != null && mMacAddress.equalsIgnoreCase(mac)
                    && mConnectedPeripheral == null) {
                Log.d(TAG, "Found target: " + mac);
                logService.log(LogEventType.stopScan, null, mMacAddress, null, null);
                stopScan();
                logService.log(LogEventType.connectToDevice, null, mMacAddress, null, null);
                // autoConnect false makes a direct connection attempt over LE; the outcome arrives
                // in onConnectionStateChange.
                mBluetoothGatt = device.connectGatt(mApplicationContext, false,
                        mGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed: " + errorCode);
            // No error callback reaches the host here; tearDown only releases resources and resets
            // flags.
            tearDown();
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logService.log(LogEventType.deviceConnected, null, mMacAddress, null, null);
                mConnectedPeripheral = gatt.getDevice();
                mCallbacks.BleConnect(mConnectedPeripheral);
                // Discovery completes in onServicesDiscovered, which chooses the characteristics.
                boolean discovering = gatt.discoverServices();
                Log.i(TAG, "Attempting to start service discovery: " + discovering);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logService.log(LogEventType.deviceDisconnected, null, mMacAddress, null, null);
                // The old handle is closed before a new connectGatt replaces it.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                // Up to three reconnects per session; the counter is reset only by unlock or
                // checkState.
                if (mConnectRetryCount < 3) {
                    mConnectRetryCount++;
                    logService.log(LogEventType.connectToDevice, null, mMacAddress, null, null);
                    mBluetoothGatt = gatt.getDevice()
                            .connectGatt(mApplicationContext, false, mGattCallback,
                                    BluetoothDevice.TRANSPORT_LE);
                } else {
                    // An empty string is reported when no address was set.
                    mCallbacks.BleDisconnect(mMacAddress != null ? mMacAddress : "");
                }
                Log.i(TAG, "Disconnected from GATT server.");
                // Cleared after each disconnect so the scan-result guard and the connected state
                // stay consistent.
                mConnectedPeripheral = null;
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing further starts for this connection: no characteristics, no
            // notifications and no key request.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered status: " + status);
                return;
            }

            // Find matching service
            for (BluetoothGattService service : gatt.getServices()) {
                UUID serviceUuid = service.getUuid();

                // Any characteristic missing from the matched service leaves its field null.
                if (serviceUuid.equals(OBL1_SERVICE_UUID)) {
                    mReadCharacteristic = service.getCharacteristic(OBL1_CHARACTERISTIC_READ_UUID);
                    mWriteCharacteristic = service.getCharacteristic(OBL1_CHARACTERISTIC_WRITE_UUID);
                } else if (serviceUuid.equals(OBL2_SERVICE_UUID)) {
                    mReadCharacteristic = service.getCharacteristic(OBL2_CHARACTERISTIC_READ_UUID);
                    mWriteCharacteristic = service.getCharacteristic(OBL2_CHARACTERISTIC_WRITE_UUID);
                } else if (serviceUuid.equals(OGB1_SERVICE_UUID)) {
                    mReadCharacteristic = service.getCharacteristic(OGB1_CHARACTERISTIC_READ_UUID);
                    mWriteCharacteristic = service.getCharacteristic(OGB1_CHARACTERISTIC_WRITE_UUID);
                } else {
                    continue;
                }

                // Enable notifications on read characteristic
                BluetoothGattDescriptor descriptor =
                        mReadCharacteristic.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
                // Writing ENABLE_NOTIFICATION_VALUE to the configuration descriptor asks the
                // device to send notifications; completion arrives in onDescriptorWrite, which
                // continues the flow.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);

                if (mWriteCharacteristic != null && mReadCharacteristic != null) {
                    logService.log(LogEventType.bleFoundAllCharacteristics, null, mMacAddress, null, null);
                    Log.d(TAG, "Have both characteristics");
                }
                // Stops at the first matched service, so at most one descriptor write is issued
                // per discovery.
                break;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Only logs the outcome; no step of the flow waits on this callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logService.log(LogEventType.bleWriteCharacteristicSuccess, null, mMacAddress, null, null);
            } else {
                logService.log(LogEventType.bleWriteCharacteristicFailure, null, mMacAddress, null, null);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.d(TAG, "onDescriptorWrite: status=" + status);
            // Turns on local delivery of notifications to onCharacteristicChanged, done whatever
            // the descriptor write status was.
            gatt.setCharacteristicNotification(mReadCharacteristic, true);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // After CCCD write succeeds, fetch key from server then proceed with the command
                Log.i(TAG, "onDescriptorWrite: fetching BLE key from server");
                // OkHttp's execute blocks until the response arrives, so the request runs on a new
                // thread instead of the GATT callback thread; the key command is also written from
                // that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String key = fetchBleKeyFromApi();
                        // Any key that is null or not exactly 8 characters ends the session
                        // through tearDown.
                        if (key != null && key.length() == 8) {
                            mDeviceKey = key;
                            sendGetKeyWithDeviceKey(key);
                        } else {
                            Log.e(TAG, "Failed to fetch BLE key from server");
                            mCallbacks.BleLogEvent(BleEventSeverity.error,
                                    "Failed to fetch BLE key from server");
                            tearDown();
                        }
                    }
                }).start();
            } else {
                // A failed descriptor write is reported but does not tear down the connection.
                Log.e(TAG, "onDescriptorWrite failed with status: " + status);
                mCallbacks.BleLogEvent(BleEventSeverity.error,
                        "Descriptor write failed: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] receivedBytes = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged len=" + (receivedBytes != null ? receivedBytes.length : 0));
            if (receivedBytes == null || receivedBytes.length == 0) return;

            // Scan for header byte 0xFE (254)
            // Message length = 7 + ((data[idx+1] - 50) XOR data[idx+4])
            int header = 0xFE;
            // idx stays -1 when no usable header is found, and the method then returns.
            int idx = -1;
            int frameLength = 0;
            // Only the first 0xFE byte is used; later frames in the same notification are ignored.
            for (int i = 0; i < receivedBytes.length; i++) {
                int byteVal = receivedBytes[i] & 0xFF;
                if (byteVal == header) {
                    // The length byte sits 4 bytes after the header, so a header within the last 4
                    // bytes cannot be read and the notification is dropped.
                    if (i + 4 >= receivedBytes.length) {
                        break;
                    }
                    // Java promotes the byte to int before subtracting, and & 0xFF keeps the mask
                    // in 0 to 255.
                    int mask = (receivedBytes[i + 1] - 0x32) & 0xFF;
                    int maskedDataLength = receivedBytes[i + 4] & 0xFF;
                    // For example, byte1 = 0x35 and byte4 = 0x05 give mask = 3, and 3 ^ 5 = 6, so
                    // the frame is 13 bytes. The smallest possible length is 7.
                    frameLength = 7 + (mask ^ maskedDataLength);
                    idx = i;
                    break;
                }
            }
            if (idx == -1 || frameLength == 0) return;
            // A frame longer than the bytes received is dropped; nothing is buffered across
            // notifications.
            if (idx + frameLength > receivedBytes.length) return;

            // Extract the message of the detected length starting at idx
            byte[] msgBuf = new byte[frameLength];
            // The CRC check and unmasking both work on this frame-only copy.
            System.arraycopy(receivedBytes, idx, msgBuf, 0, frameLength);

            // Verify CRC
            if (!CRCUtil.CheckCRC(msgBuf)) {
                // A frame failing the CRC check is dropped without notifying the host.
                Log.i(TAG, "CRC check failed");
                return;
            }

            // Decrypt: unmask with XOR key = msgBuf[1] - 50
            byte xorKey = (byte)((msgBuf[1] - 0x32) & 0xFF);
            // Index 1 holds the unmask key and indexes 2 to frameLength-3 hold unmasked bytes; for
            // a 13-byte frame that covers indexes 2 to 10, and any later index stays 0.
            byte[] newMsgBuf = new byte[receivedBytes.length - 2];
            newMsgBuf[0] = receivedBytes[0];
            newMsgBuf[1] = xorKey;
            // Unmask positions 2..len-3 of msgBuf into the same positions
            for (int i = 2; i < frameLength - 2; i++) {
                newMsgBuf[i] = (byte)(msgBuf[i] ^ xorKey);
            }

            // handleCommand reads the command type at index 3 and, for some types, a value at
            // index 5.
            handleCommand(newMsgBuf);
        }
    };

    /**
     * Fetch the BLE key from the server API.
     * Called on a background thread from descriptor write callback.
     */
    private String fetchBleKeyFromApi() {
        // A new client with 10-second connect and read timeouts is built on each call.
        String urlStr = baseUrl + "/hardware/unlock";
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

            // Basic credentials from the phone number and token set in init.
            String credential = Credentials.basic(mPhoneNumber, mToken);
            JsonObject bodyObject = new JsonObject();
            // The body is a JSON object with one field, for example {"mac":"AA:BB:CC:DD:EE:FF"}.
            bodyObject.addProperty("mac", mMacAddress);
            String bodyJson = bodyObject.toString();

            Request request = new Request.Builder()
                    .url(urlStr)
                    .header("Authorization", credential)
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(MediaType.parse("application/json"), bodyJson))
                    .build();

            // The HTTP status is not checked; whatever body comes back is parsed.
            Response response = client.newCall(request).execute();
            String responseString = response.body() != null ? response.body().string() : null;
            Log.d(TAG, "fetchBleKeyFromApi: response received");

            Gson gson = new Gson();
            OmniCommandPayload payload = gson.fromJson(responseString, OmniCommandPayload.class);
            // A missing level in this nested path throws NullPointerException, which the catch
            // below turns into a null return.
            String keyString = payload.data.ble_action.cmd.message.unlockCode;
            Log.d(TAG, "fetchBleKeyFromApi: received key");
            return keyString;
        } catch (Exception e) {
            Log.e(TAG, "fetchBleKeyFromApi error: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Send GET_KEY command to the device with the 8-char key from the server.
     */
    @SuppressLint("MissingPermission")
    private void sendGetKeyWithDeviceKey(String key) {
        // Returns silently if the connection or write characteristic is gone, so the fetch thread
        // ends with no error reported.
        if (mBluetoothGatt == null || mWriteCharacteristic == null) return;
        byte[] cmdVal = CommandUtil.getCRCKeyCommand2(key);
        Log.i(TAG, "sendGetKeyWithDeviceKey");
        // No-response writes do not wait for a GATT-level acknowledgement; the device answers
        // through a notification instead.
        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mWriteCharacteristic.setValue(cmdVal);
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Handle decrypted command from device.
     * Command type is at index 3 (after decryption).
     */
    private void handleCommand(byte[] response) {
        // The byte is sign-extended, so command types 0x80 and above become negative ints; types
        // matching no case are ignored.
        int ord = response[3]; // after decryption, index 3 holds the command type
        Log.i(TAG, "handleCommand: ord=0x" + String.format("%02X", (byte) ord));

        switch (ord) {
            case CommandUtil.KEY: // key response
                handleKey(response);
                break;
            case CommandUtil.OPEN: // open
                sendOpenResponse();
                break;
            case CommandUtil.CLOSE: // close
                sendLockResponse();
                break;
            case CommandUtil.STATUS: // lock status
                handleLockStatusResponse(response);
                break;
            default:
                break;
        }
    }

    /**
     * Handle 0x11 key response.
     * response[5] = the cKey.
     */
    private void handleKey(byte[] response) {
        // Stored on every key reply, so a later reply replaces the key used by commands built
        // afterwards.
        mBleCKey = response[5];
        Log.i(TAG, "handleKey: key=0x" + String.format("%02X", mBleCKey));

        // The pending command goes out once per session, on the first key reply only.
        if (!mLockIsReady) {
            mLockIsReady = true;
            if (mUnlockRequested) {
                // Send OPEN command now that we have the key
                sendUnlockCommand();
            } else if (mCheckStateRequested) {
                // Send CHECK_STATE command now that we have the key
                sendCheckStateCommand();
            }
        }
    }

    /**
     * Handle 0x31 response for lock status.
     * data[5] == 0 means LOCKED.
     */
    private void handleLockStatusResponse(byte[] response) {
        // Status byte 0 maps to locked and any other value to unlocked.
        boolean isLocked = response[5] == 0x00;
        Log.i(TAG, "handleLockStatusResponse: isLocked=" + isLocked);
        mCallbacks.BleLockState(isLocked ? BleLockState.locked : BleLockState.unlocked);
    }

    /**
     * Send OPEN command if there's a write characteristic.
     * Called from handleKey once the key has arrived.
     */
    @SuppressLint("MissingPermission")
    private void sendUnlockCommand() {
        if (mWriteCharacteristic == null || mBluetoothGatt == null) return;
        // The command carries the current Unix time in seconds along with the session key.
        long unix_ts = System.currentTimeMillis() / 1000;
        byte[] cmdVal = CommandUtil.getCRCOpenCommand(1, mBleCKey, unix_ts);
        Log.i(TAG, "sendUnlockCommand");
        logService.log(LogEventType.bleWriteCharacteristic, null, mMacAddress, null, null);
        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mWriteCharacteristic.setValue(cmdVal);
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Send CHECK_STATE command if there's a write characteristic.
     * Called from handleKey once the key has arrived.
     */
    @SuppressLint("MissingPermission")
    private void sendCheckStateCommand() {
        if (mWriteCharacteristic == null || mBluetoothGatt == null) return;
        byte[] cmdVal = CommandUtil.getCRCLockStatusCommand(mBleCKey);
        Log.i(TAG, "sendCheckStateCommand");
        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mWriteCharacteristic.setValue(cmdVal);
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Report unlocked and reply after the device sends 0x21 (open).
     */
    @SuppressLint("MissingPermission")
    private void sendOpenResponse() {
        // The host hears the new state before the write guard, so the state is reported even when
        // no reply can be written.
        logService.log(LogEventType.lockStateUnlocked, null, mMacAddress, null, null);
        mCallbacks.BleLockState(BleLockState.unlocked);

        if (mWriteCharacteristic == null || mBluetoothGatt == null) return;
        byte[] cmdVal = CommandUtil.getCRCOpenResCommand(mBleCKey);
        Log.i(TAG, "sendOpenResponse");
        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mWriteCharacteristic.setValue(cmdVal);
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Report locked and reply after the device sends 0x22 (close).
     */
    @SuppressLint("MissingPermission")
    private void sendLockResponse() {
        // As in sendOpenResponse, the locked state is reported before checking that a reply can be
        // sent.
        logService.log(LogEventType.lockStateLocked, null, mMacAddress, null, null);
        mCallbacks.BleLockState(BleLockState.locked);

        if (mWriteCharacteristic == null || mBluetoothGatt == null) return;
        byte[] cmdVal = CommandUtil.getCRCLockCommand(mBleCKey);
        Log.i(TAG, "sendLockResponse");
        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mWriteCharacteristic.setValue(cmdVal);
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    @SuppressLint("MissingPermission")
    public void tearDown() {
        Log.d(TAG, "tearDown");
        // Stops any scan still running, then disconnects and closes the handle so no further GATT
        // callbacks reach this object.
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Clearing the characteristics and handle makes every send method return early until a new
        // session connects.
        mWriteCharacteristic = null;
        mReadCharacteristic = null;
        mBluetoothLeScanner = null;
        mConnectedPeripheral = null;
        // The retry counter and session key are left as they are; unlock and checkState reset
        // them.
        mLockIsReady = false;
        mUnlockRequested = false;
        mCheckStateRequested = false;
        // LogService's processQueue runs at the end of every teardown.
        logService.processQueue();
    }
}
