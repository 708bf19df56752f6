/*
 * Manages one Bluetooth LE GATT connection to a peripheral and reports what happens through local
 * broadcast intents, IBleCallbacks and LogService entries. connectToBluetoothDevice opens the
 * client, and the BluetoothCallback inner class reacts to each stack event. A connection that
 * fails with status 62 or 133 is retried once. Once connected, the caller must call
 * discoverServices. A successful discovery starts a chain of reads: message count, then battery
 * voltage, then button state, each next read started from onCharacteristicRead. fireSolenoid
 * writes a hex-decoded 16-byte code to the AES characteristic. mBluetoothGatt, bluetoothDevice,
 * macAdrr and connectTries are shared between the public methods and the callback.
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
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Lint's permission check is turned off for every Bluetooth call in the class, so the Bluetooth
 * runtime permissions are not checked anywhere in this code.
 */
@SuppressLint("MissingPermission")
public class MisanorBLE {
    /**
     * Action names for LocalBroadcastManager intents; receivers must register with these exact
     * strings. Connected and disconnected come from onConnectionStateChange, and disconnected also
     * from connectToBluetoothDevice when connectGatt returns null.
     */
    public static final String ACTION_GATT_CONNECTED = "co.misanor.movaticble.MisanorBLE.CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "co.misanor.movaticble.MisanorBLE.DISCONNECTED";
    /**
     * Both discovery actions are sent only from onServicesDiscovered, chosen by its status.
     */
    public static final String ACTION_GATT_DISCOVERED_SERVICES_FAILED = "co.misanor.movaticble.MisanorBLE.SERVICE_DISCOVER_FAILED";
    public static final String ACTION_GATT_DISCOVERED_SERVICES = "co.misanor.movaticble.MisanorBLE.SERVICE_DISCOVER_SUCCESS";

    /**
     * AES_WRITE_SUCCESS comes only from onCharacteristicWrite. AES_WRITE_FAILED also comes
     * straight from fireSolenoid when the code is invalid or the write never started.
     */
    public static final String AES_WRITE_SUCCESS = "co.misanor.movaticble.MisanorBLE.AES_WRITE_SUCCESS";
    public static final String AES_WRITE_FAILED = "co.misanor.movaticble.MisanorBLE.AES_WRITE_FAILED";

    /**
     * Sent from onDescriptorWrite for any descriptor write, not only the button one.
     */
    public static final String DESCRIPTOR_WROTE_FAILED = "co.misanor.movaticble.MisanorBLE.DESCRIPTOR_WROTE_FAILED";
    public static final String DESCRIPTOR_WROTE = "co.misanor.movaticble.MisanorBLE.DESCRIPTOR_WROTE";

    /**
     * Pressed when the first value byte is 0x01, released for any other first byte. Both a button
     * read and a button notification can send them.
     */
    public static final String BTN_PRESSED = "co.misanor.movaticble.MisanorBLE.BTN_PRESSED";
    public static final String BTN_RELEASED = "co.misanor.movaticble.MisanorBLE.BTN_RELEASED";

    /**
     * These are 16-bit values placed in the Bluetooth base UUID. For example, MISANOR_SERVICE
     * equals 000019a2-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID MISANOR_SERVICE = new UUID( 0x000019a200001000L,0x800000805f9b34fbL);
    /**
     * Built the same way as MISANOR_SERVICE, from 16-bit values in the Bluetooth base UUID.
     */
    private static final UUID AES_WRITE_CHARACTERISTIC = new UUID( 0x00009f0200001000L,0x800000805f9b34fbL);
    private static final UUID MESSAGE_COUNT_CHARACTERISTIC = new UUID( 0x00009f0400001000L,0x800000805f9b34fbL);
    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor; writing it on the
     * peripheral turns notifications on or off.
     */
    private static final UUID NOTIFY_DESCRIPTOR = new UUID( 0x0000290200001000L,0x800000805f9b34fbL);

    /**
     * Parsed from strings but in the same base-UUID form as the constants above, so equals()
     * against characteristic UUIDs works the same way.
     */
    private static final UUID voltageCharacteristic = UUID.fromString("00009f03-0000-1000-8000-00805f9b34fb");
    private static final UUID buttonCharacteristic = UUID.fromString("00009f01-0000-1000-8000-00805f9b34fb");

    /**
     * The single GATT client. It is null before connecting and after close(), and is replaced on
     * the one automatic retry. Every read and write helper checks it first.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * In the Client Characteristic Configuration value 0x0001, sent little-endian as 01 00,
     * enables notifications.
     */
    private final byte[] BTNNotifyOn = new byte[]{0x01,0x00};

    private String authToken = "";
    /**
     * Set by connectToBluetoothDevice and reused by the retry in onConnectionStateChange and by
     * the connect and disconnect callbacks.
     */
    BluetoothDevice bluetoothDevice = null;

    IBleCallbacks mCallbacks;
    private Context context;

    private void sendErrorMessage(String message, String mac){
    }

    /**
     * Outcome of the characteristic and descriptor helpers. None only means the request was passed
     * to the Bluetooth stack.
     */
    enum GATT_ERRORS {
        None,
        mBluetoothGattNull,
        ServiceNull,
        CharacteristicNull,
        DescriptorNull,
        WriteNotStarted
    }

    /**
     * One callback instance is passed to every connectGatt call, including the retry, so events
     * from both attempts reach the same handler and shared fields.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothCallback();



    private boolean forPinState;

    /**
     * Only stores its collaborators; no Bluetooth work happens until connectToBluetoothDevice.
     */
    public MisanorBLE(Context context, boolean forPinState, IBleCallbacks callbacks, LogService logService) {
        this.logService = logService;
        this.mCallbacks = callbacks;
        this.context = context;
        this.forPinState = forPinState;
    }

    /**
     * Turns a GATT status code into a readable name for logs; any code not listed gives "UNKNOWN".
     * For example, 133 gives "GATT_ERROR" and 4 gives "UNKNOWN".
     */
    private static String gattStatusName(int status) {
        switch (status) {
            case 0: return "GATT_SUCCESS";
            case 1: return "GATT_INVALID_HANDLE";
            case 2: return "GATT_READ_NOT_PERMIT";
            case 3: return "GATT_WRITE_NOT_PERMIT";
            case 5: return "GATT_INSUF_AUTHENTICATION";
            case 6: return "GATT_REQ_NOT_SUPPORTED";
            case 7: return "GATT_INVALID_OFFSET";
            case 8: return "GATT_CONN_TIMEOUT";
            case 13: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 15: return "GATT_INSUFFICIENT_ENCRYPTION";
            case 19: return "GATT_CONN_TERMINATE_PEER_USER";
            case 22: return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 34: return "GATT_CONN_LMP_TIMEOUT";
            case 62: return "GATT_CONN_FAIL_ESTABLISH";
            case 133: return "GATT_ERROR";
            case 147: return "GATT_AUTH_FAIL";
            case 257: return "GATT_FAILURE";
            default: return "UNKNOWN";
        }
    }

    /**
     * Same idea for BluetoothProfile connection states, used only in log text.
     */
    private static String connectionStateName(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return "UNKNOWN";
        }
    }

    /**
     * Each byte becomes two uppercase hex digits. %X on a negative byte prints its unsigned form,
     * so {0x0A, (byte) 0xFF} gives "0AFF". A null array gives the text "null".
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Receives every structured log event, keyed by macAdrr. It is set in the constructor and used
     * by almost every method.
     */
    LogService logService;

    /**
     * getRemoteDevice accepts only uppercase hex in an address, so without toUpperCase a lowercase
     * "aa:bb:..." would throw IllegalArgumentException.
     */
    public BluetoothDevice getDeviceFromString(String bleAddress){
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleAddress.toUpperCase());
    }

    /**
     * The count travels as the int extra "messageCount". The message-count read uses it, with 0
     * when decoding fails.
     */
    private void broadcastUpdate(final String action, int messageCount) {
        Intent intent = new Intent(action);
        intent.putExtra("messageCount", messageCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Without a client it only logs. With one, the result arrives in onServicesDiscovered, which
     * then starts the read chain.
     */
    public void discoverServices() {
        if (mBluetoothGatt == null) Log.d("Null", "NULL GATT");
        else mBluetoothGatt.discoverServices();
    }

    /**
     * Returns the first missing link in the chain: client, then service, then characteristic, or
     * WriteNotStarted when the client refuses the write, for example while a read is in flight.
     */
    GATT_ERRORS CharacteristicWrite(UUID serviceUUID, UUID CharUUID, byte[] data) {
        if (mBluetoothGatt == null) return GATT_ERRORS.mBluetoothGattNull;

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) return GATT_ERRORS.ServiceNull;

        BluetoothGattCharacteristic charac = service.getCharacteristic(CharUUID);
        if (charac == null) return GATT_ERRORS.CharacteristicNull;

        charac.setValue(data);

        int props = charac.getProperties();
        int writeTypeBefore = charac.getWriteType();
        boolean supportsWrite = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean supportsWriteNR = (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        if (supportsWrite) {
            charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if (supportsWriteNR) {
            charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        Log.i("MisanorBLE", "CharacteristicWrite mac=" + macAdrr +
                " char=" + CharUUID + " props=" + props +
                " supportsWrite=" + supportsWrite + " supportsWriteNoResponse=" + supportsWriteNR +
                " writeTypeBefore=" + writeTypeBefore + " writeTypeAfter=" + charac.getWriteType());
        Map<String, String> logMap = new HashMap();
        logMap.put("char", CharUUID.toString());
        logMap.put("props", String.valueOf(props));
        logMap.put("supportsWrite", String.valueOf(supportsWrite));
        logMap.put("supportsWriteNoResponse", String.valueOf(supportsWriteNR));
        logMap.put("writeTypeBefore", String.valueOf(writeTypeBefore));
        logMap.put("writeTypeAfter", String.valueOf(charac.getWriteType()));
        logMap.put("dataLen", String.valueOf(data != null ? data.length : 0));
        logService.log(LogEventType.bleWriteCharacteristic, logMap, macAdrr, null, null);
        // A return of None only means the write was started; the peer's answer comes later in
        // onCharacteristicWrite.
        if (!mBluetoothGatt.writeCharacteristic(charac)) return GATT_ERRORS.WriteNotStarted;
        return GATT_ERRORS.None;
    }

    /**
     * Logs a read event before any checks, so an attempt is logged even when it returns an error.
     * The value is handled later in onCharacteristicRead.
     */
    GATT_ERRORS CharacteristicRead(UUID serviceUUID, UUID CharUUID) {
        logService.log(LogEventType.bleReadCharacteristic, null, macAdrr, null, null);

        if (mBluetoothGatt == null) return GATT_ERRORS.mBluetoothGattNull;

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) return GATT_ERRORS.ServiceNull;

        BluetoothGattCharacteristic charac = service.getCharacteristic(CharUUID);
        if (charac == null) return GATT_ERRORS.CharacteristicNull;

        mBluetoothGatt.readCharacteristic(charac);
        return GATT_ERRORS.None;
    }

    /**
     * Both steps are needed: setCharacteristicNotification makes the local stack pass
     * notifications to onCharacteristicChanged, and the descriptor write asks the peripheral to
     * send them. The result arrives in onDescriptorWrite.
     */
    GATT_ERRORS DescriptorWrite(UUID ServiceUUID, UUID CharUUID, UUID DescUUID, byte[] data) {
        if (mBluetoothGatt == null)
            return GATT_ERRORS.mBluetoothGattNull;

        BluetoothGattService service = mBluetoothGatt.getService(ServiceUUID);
        if (service == null) return GATT_ERRORS.ServiceNull;

        BluetoothGattCharacteristic charac = service.getCharacteristic(CharUUID);
        if (charac == null) return GATT_ERRORS.CharacteristicNull;

        mBluetoothGatt.setCharacteristicNotification(charac, true);
        BluetoothGattDescriptor descptr = charac.getDescriptor(DescUUID);
        if (descptr == null) return GATT_ERRORS.DescriptorNull;

        descptr.setValue(data);
        mBluetoothGatt.writeDescriptor(descptr);

        return GATT_ERRORS.None;
    }

    /**
     * Returns true whenever the code has a valid length, even if the write then fails to start. It
     * returns false only for a null or wrong-length code, and both cases also broadcast
     * AES_WRITE_FAILED.
     */
    public boolean fireSolenoid(String unlockCode) {
        Log.i("MisanorBLE", "fireSolenoid mac=" + macAdrr + " unlockCodeLen=" + (unlockCode == null ? -1 : unlockCode.length()));
        // 32 hex characters decode to exactly 16 bytes, the payload length written to the AES
        // characteristic.
        if(unlockCode != null && unlockCode.length() == 32)
        {
            byte[] unlockBytes = hexStringToByteArray(unlockCode);
            GATT_ERRORS result = CharacteristicWrite(MISANOR_SERVICE, AES_WRITE_CHARACTERISTIC, unlockBytes);
            Log.i("MisanorBLE", "fireSolenoid result=" + result);
            // A write that never started gets no onCharacteristicWrite, so its failure is sent here.
            if (result != GATT_ERRORS.None) broadcastUpdate(AES_WRITE_FAILED);
            return true;
        } else {
            Log.e("MisanorBLE", "fireSolenoid invalid unlock code mac=" + macAdrr);
            try {
                sendErrorMessage("Invalid unlock code: " + unlockCode, macAdrr);
            } catch (Exception ex) {
                Log.e("MV", "Failed to send error report.");
            }
            broadcastUpdate(AES_WRITE_FAILED);
        }

        return false;
    }

    /**
     * Each pair of characters becomes one byte, high nibble first. For example, "1aF0" gives
     * {0x1A, (byte) 0xF0}. The length must be even, because charAt(i+1) is read for every pair;
     * fireSolenoid guarantees 32.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * After this succeeds, button changes arrive as notifications in onCharacteristicChanged
     * instead of needing readPinState.
     */
    public void setupBTNNotifications()
    {
        DescriptorWrite(MISANOR_SERVICE, buttonCharacteristic, NOTIFY_DESCRIPTOR, BTNNotifyOn);
    }

    /**
     * First link of the read chain started by onServicesDiscovered: message count, then voltage,
     * then button state.
     */
    public void readMessageCount()
    {
        CharacteristicRead(MISANOR_SERVICE, MESSAGE_COUNT_CHARACTERISTIC);
    }

    public void readBatteryVoltage()
    {
        CharacteristicRead(MISANOR_SERVICE, voltageCharacteristic);
    }

    /**
     * Last link of the chain, started after a voltage read. Its result is decoded in the button
     * branch of onCharacteristicRead.
     */
    public void readPinState()
    {
        CharacteristicRead(MISANOR_SERVICE, buttonCharacteristic);
    }

    public BluetoothDevice getDevice(){ return bluetoothDevice; }

    /**
     * Address of the current device, used as the key of every log entry. connectToBluetoothDevice
     * sets it and close() clears it.
     */
    private String macAdrr = "";
    /**
     * Counts connection attempts for the current device. It is set to 1 by
     * connectToBluetoothDevice and raised to 2 by the single retry, which stops any further
     * retries.
     */
    private int connectTries;
    public void connectToBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        connectTries = 1;
        macAdrr = bluetoothDevice.getAddress();
        Log.i("MisanorBLE", "connectToBluetoothDevice mac=" + macAdrr + " name=" + bluetoothDevice.getName() + " bondState=" + bluetoothDevice.getBondState());
        Map<String, String> connectLog = new HashMap<>();
        connectLog.put("name", bluetoothDevice.getName() == null ? "null" : bluetoothDevice.getName());
        connectLog.put("bondState", String.valueOf(bluetoothDevice.getBondState()));
        logService.log(LogEventType.connectToDevice, connectLog, macAdrr, null, null);
        // autoConnect false makes one direct attempt instead of waiting in the background.
        // TRANSPORT_LE forces LE on dual-mode devices.
        mBluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback,
                BluetoothDevice.TRANSPORT_LE);
        // A null client means no callback will ever arrive, so the failure is reported here as a
        // disconnect.
        if (mBluetoothGatt == null) {
            Log.e("MisanorBLE", "connectGatt returned null mac=" + macAdrr);
            Map<String, String> logMap = new HashMap();
            logMap.put("reason", "connectGatt_returned_null");
            logService.log(LogEventType.connectionFailed, logMap, macAdrr, null, null);
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
            mCallbacks.BleDisconnect(bluetoothDevice.getAddress());
        }
    }

    class BluetoothCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("MisanorBLE", "onConnectionStateChange mac=" + macAdrr +
                    " status=" + status + " (" + gattStatusName(status) + ")" +
                    " newState=" + newState + " (" + connectionStateName(newState) + ")");

            // A failed status is only logged here; the new state is still handled below, so a
            // failure that ends in DISCONNECTED also reaches the retry check.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Map<String, String> logMap = new HashMap();
                logMap.put("status", String.valueOf(status));
                logMap.put("statusName", gattStatusName(status));
                logMap.put("newState", String.valueOf(newState));
                logMap.put("newStateName", connectionStateName(newState));
                logService.log(LogEventType.connectionFailed, logMap, macAdrr, null, null);
            }

            // Only reports the connection. Service discovery is left to whoever calls
            // discoverServices.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                mCallbacks.BleConnect(bluetoothDevice);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // GATT_ERROR (133) and GATT_CONN_FAIL_ESTABLISH (62) indicate a failed connection
                // attempt. Retry once automatically, as the checkout allows two tries for connecting;
                // a second failure is reported as a normal disconnect.
                if ((status == 62 ||
                        status == 133) && connectTries < 2) {
                    connectTries++;
                    Log.w("MisanorBLE", "onConnectionStateChange GATT error " + status + " - reconnecting mac=" + macAdrr);
                    // The failed client is closed before connectGatt replaces it. The return below
                    // skips the disconnect broadcast, so listeners see nothing between the first
                    // and second attempt.
                    mBluetoothGatt.close();
                    Map<String, String> logMap = new HashMap();
                    logMap.put("retryReason", "status_" + status);
                    logMap.put("statusName", gattStatusName(status));
                    logService.log(LogEventType.connectToDevice, logMap, macAdrr, null, null);
                    mBluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback,
                            BluetoothDevice.TRANSPORT_LE);
                    return;
                }
                // Reached for any other status, or for 62 or 133 on the second try. For example,
                // 133 with connectTries == 2 ends here.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                mCallbacks.BleDisconnect(bluetoothDevice.getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("MisanorBLE", "onServicesDiscovered mac=" + macAdrr +
                    " status=" + status + " (" + gattStatusName(status) + ")");
            // On success every service and characteristic is logged with its properties, as
            // "uuid|props;" entries, before the read chain starts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                StringBuilder foundCharacteristics = new StringBuilder();
                if (gatt != null && gatt.getServices() != null) {
                    for (BluetoothGattService svc : gatt.getServices()) {
                        StringBuilder chars = new StringBuilder();
                        for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
                            chars.append(ch.getUuid()).append(" (props=").append(ch.getProperties()).append(") ");
                            foundCharacteristics.append(ch.getUuid())
                                    .append("|").append(ch.getProperties()).append(";");
                        }
                        Log.i("MisanorBLE", "  service=" + svc.getUuid() + " chars=[" + chars + "]");
                    }
                }
                Map<String, String> logDict = new HashMap();
                logDict.put("status", String.valueOf(status));
                logDict.put("characteristics", foundCharacteristics.toString());
                logService.log(LogEventType.bleFoundAllCharacteristics, logDict, macAdrr, null, null);
                // The message-count read is started before the success broadcast and BleReady, so
                // the chain already runs when listeners react.
                readMessageCount();
                broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES);
                mCallbacks.BleReady();
            } else {
                Map<String, String> logDict = new HashMap();
                logDict.put("status", String.valueOf(status));
                logDict.put("statusName", gattStatusName(status));
                logService.log(LogEventType.serviceDiscoveryFailed, logDict, macAdrr, null, null);
                broadcastUpdate(ACTION_GATT_DISCOVERED_SERVICES_FAILED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("MisanorBLE", "onCharacteristicRead mac=" + macAdrr +
                    " char=" + characteristic.getUuid() +
                    " status=" + status + " (" + gattStatusName(status) + ")" +
                    " bytes=" + bytesToHex(characteristic.getValue()));
            logService.log(LogEventType.bleReadCharacteristic, null, macAdrr, null, null);
            // A failed read brings no new value, so the button and voltage are decoded only from a
            // successful read long enough for them.
            int length = status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null
                    ? characteristic.getValue().length : 0;
            // For example, a value of {0x01} logs buttonPressed and broadcasts BTN_PRESSED; {0x00}
            // or {0x02} logs and broadcasts released.
            if (characteristic.getUuid().equals(buttonCharacteristic) && length >= 1) {
                if (characteristic.getValue()[0] == 0x01) {
                    logService.log(LogEventType.buttonPressed, null, macAdrr, null, null);
                    broadcastUpdate(BTN_PRESSED);
                } else {
                    logService.log(LogEventType.buttonReleased, null, macAdrr, null, null);
                    broadcastUpdate(BTN_RELEASED);
                }

                if (forPinState)
                {
                }
            }

            // No length check here: getInt needs four bytes, so a shorter value, or a null one,
            // throws. The catch then broadcasts a count of 0 and the chain stops without reading
            // the voltage. Bytes 05 00 00 00 give 5.
            if (characteristic.getUuid().equals(MESSAGE_COUNT_CHARACTERISTIC)) {
                try {
                    ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    int messageCount = bb.getInt();
                    broadcastUpdate("co.misanor.movaticble.MisanorBLE.MESSAGE_COUNT_READ", messageCount);
                    Map<String, String> logDict = new HashMap();
                    logDict.put("count", String.valueOf(messageCount));
                    logService.log(LogEventType.messageCountRead, logDict, macAdrr, null, null);
                    readBatteryVoltage();
                } catch (Exception ex) {
                    broadcastUpdate("co.misanor.movaticble.MisanorBLE.MESSAGE_COUNT_READ", 0);
                }
            } else if (characteristic.getUuid().equals(voltageCharacteristic) && length >= 2) {
                ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
                bb.order(ByteOrder.LITTLE_ENDIAN);
                short voltage = bb.getShort();
                Map<String, String> logDict = new HashMap();
                logDict.put("voltage", String.valueOf(voltage));
                logService.log(LogEventType.reportVoltage, logDict, macAdrr, null, null);
                mCallbacks.BleBatteryLevel(
                        "V",
                        BigInteger.valueOf(voltage)
                );
                // Starting the next read only from this callback keeps one read in flight at a
                // time.
                readPinState();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("MisanorBLE", "onCharacteristicWrite mac=" + macAdrr +
                    " char=" + characteristic.getUuid() +
                    " status=" + status + " (" + gattStatusName(status) + ")" +
                    " writeType=" + characteristic.getWriteType());
            Map<String, String> logDict = new HashMap();
            logDict.put("status", String.valueOf(status));
            logDict.put("statusName", gattStatusName(status));
            logDict.put("char", characteristic.getUuid().toString());
            logDict.put("writeType", String.valueOf(characteristic.getWriteType()));
            // Every characteristic write is logged with its status; only the AES characteristic
            // result is broadcast below.
            LogEventType eventType = status == BluetoothGatt.GATT_SUCCESS
                    ? LogEventType.bleWriteCharacteristicSuccess
                    : LogEventType.bleWriteCharacteristicFailure;
            logService.log(eventType, logDict, macAdrr, null, null);

            if (!characteristic.getUuid().equals(AES_WRITE_CHARACTERISTIC)) return;
            // Success broadcasts and returns. Any other status goes through the error report and
            // then AES_WRITE_FAILED.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(AES_WRITE_SUCCESS);
                return;
            }
            try {
                sendErrorMessage("AES failure code: " + status +
                        "\n\n MAC: " + macAdrr, macAdrr);
            } catch (Exception ex) {
                Log.e("MisanorBLE", "Failed to send error report for AES failure");
            }
            broadcastUpdate(AES_WRITE_FAILED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.i("MisanorBLE", "onDescriptorWrite mac=" + macAdrr +
                    " descriptor=" + descriptor.getUuid() +
                    " status=" + status + " (" + gattStatusName(status) + ")");
            // Only the status is checked; which descriptor was written is not, so any descriptor
            // write result ends up as one of these two broadcasts.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(DESCRIPTOR_WROTE);
            else
                broadcastUpdate(DESCRIPTOR_WROTE_FAILED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i("MisanorBLE", "onCharacteristicChanged mac=" + macAdrr +
                    " char=" + characteristic.getUuid() + " bytes=" + bytesToHex(characteristic.getValue()));
            // Only button notifications are handled. They use the same first-byte rule as a button
            // read but log no LogService events.
            if (!characteristic.getUuid().equals(buttonCharacteristic)) return;
            if (characteristic.getValue()[0] == (byte) 0x01) broadcastUpdate(BTN_PRESSED);
            else broadcastUpdate(BTN_RELEASED);
        }
    }

    public void disconnect() {
        // new Handler() binds to the calling thread's Looper, so disconnect must be called on a
        // thread that has one. The client is checked when the runnable runs, ten seconds later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // If close() runs during the delay, the field is null and nothing happens.
                // Otherwise the result comes through onConnectionStateChange.
                if(mBluetoothGatt != null)
                    mBluetoothGatt.disconnect();
            }
        }, 10000);
    }

    /**
     * Releases the client and sets it to null, so later reads and writes return
     * mBluetoothGattNull. Clearing macAdrr gives later log entries an empty address.
     */
    public void close() {
        macAdrr = "";
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
}
