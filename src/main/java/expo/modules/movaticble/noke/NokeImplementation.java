/*
 * Drives Noke padlocks through the Noke library's bound NokeDeviceManagerService. Each request
 * (check state, unlock, unshackle) records a pending Command, normalizes the target MAC and starts
 * a scan. The first scan binds the service, and the service's connection callback starts scanning.
 * Discovery connects only to the device whose MAC matches the target, and onNokeConnected then
 * acts on the pending command. It either reads the lock state, or POSTs the MAC and session to the
 * hardware server for a code and sends that code to the lock. Results go to IBleCallbacks, and
 * events go through a LogService rebuilt by each credential setter.
 */
package expo.modules.movaticble.noke;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.noke.nokemobilelibrary.NokeDevice;
import com.noke.nokemobilelibrary.NokeDeviceManagerService;
import com.noke.nokemobilelibrary.NokeServiceListener;

import expo.modules.movaticble.BleEventSeverity;
import expo.modules.movaticble.BleHandlerInterface;
import expo.modules.movaticble.BleLockState;
import expo.modules.movaticble.IBleCallbacks;
import expo.modules.movaticble.LogEventType;
import expo.modules.movaticble.LogService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Set the MAC, phone number, token and base URL before issuing a command. The MAC picks the device
 * to connect to, and the other three address and authenticate both the code requests and the
 * LogService.
 */
public class NokeImplementation implements BleHandlerInterface {
    private static final String TAG = "NokeImplementation";
    private Context mApplicationContext;
    /**
     * Null until the binding completes and again after tearDownBle. startOperation binds when it
     * is null and scans directly otherwise.
     */
    private NokeDeviceManagerService mNokeService = null;
    private IBleCallbacks mCallbacks;
    /**
     * Lowercased MACs already handled in the current scan, so each device is logged and reported
     * once per scan. It is cleared whenever scanning restarts.
     */
    private ArrayList<String> foundMacs = new ArrayList<>();
    /**
     * Target lock MAC, compared case-insensitively with discovered devices. The empty default
     * matches no device with a non-empty MAC, so every discovery is reported as a found
     * peripheral.
     */
    private String mMacAddress = "";
    private String mPhoneNumber = "";
    private String mToken = "";
    private String mHardwareBaseUrl = "";
    private LogService mLogService;
    /**
     * Device from the latest onNokeConnected, cleared in onNokeDisconnected. disconnectDevice does
     * nothing while it is null.
     */
    private NokeDevice currentNoke;
    /**
     * Read in onNokeConnected. NONE runs no command, so a scan with no command requested fetches
     * and sends no code.
     */
    private Command mCurrentCommand = Command.NONE;

    public NokeImplementation(Context applicationContext, IBleCallbacks callbacks) {
        mApplicationContext = applicationContext;
        mCallbacks = callbacks;
    }

    private enum Command {
        CHECK_LOCK_STATE,
        UNLOCK,
        UNSHACKLE,
        NONE
    }

    /**
     * Bound by initiateNokeService and unbound by tearDownBle.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mNokeService = ((NokeDeviceManagerService.LocalBinder) service).getService(0);
            Log.d(TAG, "on service connected");
            // Registered before scanning starts, so discoveries from this first scan reach
            // mNokeServiceListener.
            mNokeService.registerNokeListener(mNokeServiceListener);
            // With all devices allowed, the only target filtering is the MAC comparison in
            // onNokeDiscovered.
            mNokeService.setAllowAllDevices(true);

            // On failure only an error is logged. No scan starts and no callback informs the
            // caller, so a pending command does not run.
            if (!mNokeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            } else {
                foundMacs.clear();

                mNokeService.startScanningForNokeDevices();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "Service disconnected");
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if needed. Scanning then starts asynchronously in
     * onServiceConnected, not here.
     */
    private void initiateNokeService() {
        Intent gattServiceIntent = new Intent(this.mApplicationContext, NokeDeviceManagerService.class);
        mApplicationContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "initiate noke service");
    }

    /**
     * Scans without setting mCurrentCommand, so a command left from an earlier request still runs
     * if the target MAC connects. Only tearDownBle resets it to NONE.
     */
    @Override
    public void beginScan() {
        Log.d(TAG, "Begin scanning for Noke devices");
        if (mLogService != null) {
            mLogService.log(LogEventType.startScan, null, mMacAddress, null, null);
        }
        startOperation();
    }

    /**
     * Stops discovery only; a connected device stays connected. The log queue is flushed as well.
     */
    @Override
    public void stopScan() {
        Log.d(TAG, "Stop scanning");
        if (mLogService != null) {
            mLogService.log(LogEventType.stopScan, null, mMacAddress, null, null);
            mLogService.processQueue();
        }

        if (mNokeService != null) {
            mNokeService.stopScanning();
        }
    }

    /**
     * Flushes the log before asking the library to disconnect. Clearing currentNoke and reporting
     * the disconnect happen in onNokeDisconnected.
     */
    @Override
    public void disconnectPeripheral() {
        Log.d(TAG, "*** Disconnect Peripheral");
        if (mLogService != null) {
            mLogService.processQueue();
        }
        disconnectDevice();
    }

    /**
     * Does nothing unless a device is connected and the service is bound.
     */
    private void disconnectDevice() {
        if (currentNoke != null && mNokeService != null) {
            Log.d(TAG, "DISCONNECT NOKE");
            mNokeService.disconnectNoke(currentNoke);
        }
    }

    /**
     * Resets the command, then stops scanning, disconnects and unbinds in that order, because
     * disconnectDevice needs mNokeService still set. Nulling the service makes the next
     * startOperation bind again. If the service never connected, nothing is unbound.
     */
    @Override
    public void tearDownBle() {
        Log.d(TAG, "*** TEARDOWN TEARDOWN TEARDOWN");
        if (mLogService != null) {
            mLogService.log(LogEventType.bleTeardown, null, mMacAddress, null, null);
        }
        mCurrentCommand = Command.NONE;
        if (mNokeService != null) {
            mNokeService.stopScanning();
            disconnectDevice();
            Log.d(TAG, "***** UNBIND UNBIND UNBIND ");
            mApplicationContext.unbindService(mServiceConnection);
            mNokeService = null;
        }
        if (mLogService != null) {
            mLogService.processQueue();
        }
    }

    private NokeServiceListener mNokeServiceListener = new NokeServiceListener() {

        @Override
        public void onNokeDiscovered(NokeDevice nokeDevice) {
            // Lowercased so the foundMacs check ignores case; the log entry keeps the MAC as the
            // library reports it.
            String mac = nokeDevice.getMac().toLowerCase();
            if (!foundMacs.contains(mac)) {
                Log.d(TAG, "NOKE DISCOVERED: " + nokeDevice.getName());
                foundMacs.add(mac);
                if (mLogService != null) {
                    mLogService.log(LogEventType.deviceDiscovered, null, nokeDevice.getMac(),
                        nokeDevice.getName(), null);
                }

                // Every newly seen device is handed to the service, not only the target, before
                // any connection attempt.
                mNokeService.addNokeDevice(nokeDevice);

                // The comparison ignores case, so a lowercased target still matches a device
                // reporting uppercase. The target is connected but not reported through
                // BlePeripheralFound.
                if (nokeDevice.getMac().equalsIgnoreCase(mMacAddress)) {
                    Log.d(TAG, "Found MAC of target lock: " + mMacAddress);
                    if (mLogService != null) {
                        mLogService.log(LogEventType.connectToDevice, null, mMacAddress, null, null);
                    }
                    mNokeService.connectToNoke(nokeDevice);
                } else {
                    Log.d(TAG, "Found MAC during discovery: " + nokeDevice.getMac());
                    // Each other device seen for the first time is reported with only its MAC
                    // filled in.
                    mCallbacks.BlePeripheralFound(null, 0, nokeDevice.getMac());
                }
            }
        }

        @Override
        public void onNokeConnecting(NokeDevice nokeDevice) {
            Log.d(TAG, "noke connecting");
        }

        // Battery is reported on every connection. Scanning then stops, so no further devices are
        // discovered or reported, and the pending command runs against this lock.
        @Override
        public void onNokeConnected(NokeDevice nokeDevice) {
            Log.d(TAG, "NOKE CONNECTED: " + nokeDevice.getMac());
            if (mLogService != null) {
                mLogService.log(LogEventType.deviceConnected, null, nokeDevice.getMac().toLowerCase(), null, null);
            }

            Map<String, String> eventData = new HashMap<>();
            eventData.put("voltage", String.valueOf(nokeDevice.getBattery()));
            if (mLogService != null) {
                mLogService.log(LogEventType.reportVoltage, eventData, nokeDevice.getMac(), nokeDevice.getName(), null);
            }
            // The value from getBattery() is passed on unconverted, labelled as millivolts.
            mCallbacks.BleBatteryLevel("millivolts", BigInteger.valueOf(nokeDevice.getBattery().intValue()));

            // Stored before the command runs so disconnectDevice and the sends below can reach the
            // device.
            currentNoke = nokeDevice;
            mNokeService.stopScanning();

            Log.d(TAG, "Session: " + nokeDevice.getSession());

            // The lock is disconnected after the check whatever state it reports.
            if (mCurrentCommand == Command.CHECK_LOCK_STATE) {
                Log.d(TAG, "CHECKING LOCK STATE");
                int lockState = nokeDevice.getLockState();
                Log.d(TAG, "NOKE LOCKED: " + lockState);

                Map<String, String> logData = new HashMap<>();
                logData.put("lockState", String.valueOf(lockState));

                // States 2 and 7 are reported as locked, 0 as unlocked
                if (lockState == 2 || lockState == 7) {
                    Log.d(TAG, "NOKE IS LOCKED");
                    mCallbacks.BleLogEvent(BleEventSeverity.verbose, "Lock is locked");
                    mCallbacks.BleLockState(BleLockState.locked);
                    if (mLogService != null) {
                        mLogService.log(LogEventType.lockStateLocked, logData, nokeDevice.getMac().toLowerCase(), null, null);
                    }
                } else if (lockState == 0) {
                    Log.d(TAG, "NOKE IS UNLOCKED");
                    mCallbacks.BleLogEvent(BleEventSeverity.verbose, "Lock is unlocked");
                    mCallbacks.BleLockState(BleLockState.unlocked);
                    if (mLogService != null) {
                        mLogService.log(LogEventType.lockStateUnlocked, logData, nokeDevice.getMac().toLowerCase(), null, null);
                    }
                }
                // For a state other than 0, 2 or 7, no lock state is reported, but the log is
                // still flushed and the lock disconnected.
                if (mLogService != null) {
                    mLogService.processQueue();
                }
                disconnectDevice();
            } else if (mCurrentCommand == Command.UNSHACKLE) {
                Log.d(TAG, "UNSHACKLE COMMAND");
                if (mLogService != null) {
                    mLogService.log(LogEventType.fetchUnlockCode, null, mMacAddress, null, null);
                }

                // execute() inside the fetch blocks this callback until the server replies. If the
                // code is null, nothing is sent, the failure is reported, the log is uploaded and
                // the device disconnected.
                String unshackleCode = fetchUnshackleCodeFromApi(nokeDevice.getSession());
                // currentNoke is checked again because onNokeDisconnected clears it. On success
                // nothing here disconnects the lock after sending.
                if (unshackleCode != null && currentNoke != null) {
                    currentNoke.sendCommands(unshackleCode);
                } else {
                    mCallbacks.BleLogEvent(BleEventSeverity.error, "Error fetching unshackle code");
                    if (mLogService != null) {
                        mLogService.processQueue();
                    }
                    disconnectDevice();
                }
            } else if (mCurrentCommand == Command.UNLOCK) {
                Log.d(TAG, "UNLOCK COMMAND");
                if (mLogService != null) {
                    mLogService.log(LogEventType.fetchUnlockCode, null, mMacAddress, null, null);
                }
                // Same blocking fetch and failure handling as the unshackle branch, against the
                // unlock endpoint.
                String unlockCode = fetchUnlockCodeFromApi(nokeDevice.getSession());

                if (unlockCode != null && currentNoke != null) {
                    // The lock stays connected after sending; onNokeUnlocked reports the unlocked
                    // state and disconnects.
                    currentNoke.sendCommands(unlockCode);
                } else {
                    mCallbacks.BleLogEvent(BleEventSeverity.error, "Error fetching unlock code");
                    if (mLogService != null) {
                        mLogService.processQueue();
                    }
                    disconnectDevice();
                }
            }
        }

        // Only logged; no callback reaches the caller.
        @Override
        public void onNokeSyncing(NokeDevice nokeDevice) {
            if (mLogService != null) {
                mLogService.log(LogEventType.bleStateSyncing, null, mMacAddress, null, null);
            }
        }

        // Logs unlockSuccess under the target MAC rather than the device's own, and leaves the log
        // flush to onNokeDisconnected.
        @Override
        public void onNokeUnlocked(NokeDevice nokeDevice) {
            Log.d(TAG, "Noke unlocked");
            mCallbacks.BleLogEvent(BleEventSeverity.verbose, "Noke Unlocked");
            mCallbacks.BleLockState(BleLockState.unlocked);
            if (mLogService != null) {
                mLogService.log(LogEventType.unlockSuccess, null, mMacAddress, null, null);
            }

            disconnectDevice();
        }

        // Ends a session: flushes the log, forgets the device so disconnectDevice becomes a no-op,
        // uploads data if the service is still bound, then tells the caller which MAC dropped.
        @Override
        public void onNokeDisconnected(NokeDevice nokeDevice) {
            if (mLogService != null) {
                mLogService.log(LogEventType.deviceDisconnected, null, mMacAddress, null, null);
                mLogService.processQueue();
            }
            currentNoke = null;
            
            // After tearDownBle the service is null, so no upload is attempted.
            if (mNokeService != null) {
                mNokeService.uploadData();
            }
            
            // Reports the device's own MAC, in whatever case the library gives it.
            mCallbacks.BleDisconnect(nokeDevice.getMac());
        }

        @Override
        public void onBluetoothStatusChanged(int status) {
            Log.d(TAG, "Noke bluetooth status changed: " + status);
        }

        @Override
        public void onNokeShutdown(NokeDevice nokeDevice, Boolean isLocked, Boolean didTimeout) {
            Log.d(TAG, "NOKE SHUTDOWN: " + nokeDevice.getName() + " LOCKED: " + isLocked + " TIMEOUT: " + didTimeout);
        }

        @Override
        public void onDataUploaded(int result, String message) {
            Log.d(TAG, "Noke data uploaded");
        }

        // Reports and logs the error but neither disconnects nor resets the command. Every error
        // is logged as unlockFailed, whichever command was pending.
        @Override
        public void onError(NokeDevice nokeDevice, int errorType, String errorMessage) {
            Log.d(TAG, "Noke service error: " + errorMessage);
            mCallbacks.BleLogEvent(BleEventSeverity.error, "NOKE SERVICE ERROR " + errorType + ": " + errorMessage);

            if (mLogService != null) {
                Map<String, String> data = new HashMap<>();
                data.put("error", errorMessage);
                mLogService.log(LogEventType.unlockFailed, data, mMacAddress, null, null);
                mLogService.processQueue();
            }
        }
    };

    /**
     * Clearing foundMacs lets devices seen in an earlier scan be logged and reported again.
     * Scanning starts now if the service is bound, otherwise after binding in onServiceConnected.
     */
    private void startOperation() {
        foundMacs.clear();
        if (mNokeService != null) {
            mNokeService.startScanningForNokeDevices();
        } else {
            initiateNokeService();
        }
    }

    /**
     * The MAC is normalized here, not in setMacAddress, so it must already be set and non-null,
     * since toLowerCase throws on null. Example: " AA:BB " becomes "aa:bb".
     */
    @Override
    public void unlockLock() {
        mCurrentCommand = Command.UNLOCK;
        mMacAddress = mMacAddress.toLowerCase().trim();
        Log.d(TAG, "Unlock Noke: " + mMacAddress);
        if(mLogService != null) {
            mLogService.log(LogEventType.startOpenLock, null, mMacAddress, null, null);
        }
        startOperation();
    }

    /**
     * Only logs the attempt. No command is set and nothing is sent to the lock.
     */
    @Override
    public void lockLock() {
        Log.d(TAG, "*** Lock Lock is not supported for this lock.");
        if(mLogService != null) {
            mLogService.log(LogEventType.startCloseLock, null, mMacAddress, null, null);
        }
    }

    /**
     * Same flow as unlockLock, but onNokeConnected reads the lock state instead of fetching a
     * code.
     */
    @Override
    public void checkIfUnlocked() {
        mCurrentCommand = Command.CHECK_LOCK_STATE;
        mMacAddress = mMacAddress.toLowerCase().trim();
        Log.d(TAG, "Check Noke state: " + mMacAddress);
        if(mLogService != null) {
            mLogService.log(LogEventType.queryLockStatus, null, mMacAddress, null, null);
        }
        startOperation();
    }

    /**
     * Also logged as startOpenLock, like unlockLock, but the code comes from the unshackle
     * endpoint.
     */
    @Override
    public void unshackleLock() {
        mCurrentCommand = Command.UNSHACKLE;
        mMacAddress = mMacAddress.toLowerCase().trim();
        Log.d(TAG, "Unshackle Noke: " + mMacAddress);
        if(mLogService != null) {
            mLogService.log(LogEventType.startOpenLock, null, mMacAddress, null, null);
        }
        startOperation();
    }

    @Override
    public void installLock() {
        Log.d(TAG, "*** Install Lock");
    }

    /**
     * Stored as given; the command methods lowercase and trim it before scanning.
     */
    @Override
    public void setMacAddress(String mac) {
        mMacAddress = mac;
    }

    /**
     * Each of these three setters builds a new LogService from its argument plus the other two
     * stored values. The argument is passed directly because the field is assigned only
     * afterwards. Until one of them runs, mLogService is null and all logging is skipped.
     */
    @Override
    public void setPhoneNumber(String phoneNumber) {
        mLogService = new LogService(this.mApplicationContext, this.mHardwareBaseUrl, "Noke", phoneNumber, this.mToken);
        mPhoneNumber = phoneNumber;
    }

    @Override
    public void setToken(String token) {
        mLogService = new LogService(this.mApplicationContext, this.mHardwareBaseUrl, "Noke", this.mPhoneNumber, token);
        mToken = token;
    }

    @Override
    public void setHardwareBaseUrl(String url) {
        mLogService = new LogService(this.mApplicationContext, url, "Noke", this.mPhoneNumber, this.mToken);
        mHardwareBaseUrl = url;
    }

    @Override
    public void setBleMessage(String message) {
        // Not used for Noke
    }

    /**
     * Firmware updates are not handled for this lock; both calls return without effect.
     */
    @Override
    public void abortFirmwareUpdate() {
    }

    @Override
    public void updateFirmware(String url) {
    }

    @Override
    public void setData(Map<String, Object> data) {
        // No-op for Noke
    }

    @Override
    public void setEkey(String ekey) {
        // No-op for Noke
    }

    @Override
    public void setEkeyOptional(Boolean optional) {
        // No-op for Noke
    }

    @Override
    public void setInRentalUnlockId(String unlockId) {
        // No-op for Noke
    }

    @Override
    public void setUnlockCode(String unlockCode) {
        // No-op for Noke
    }

    @Override
    public void setUnlockTime(int unlockTime) {
        // No-op for Noke
    }

    @Override
    public void setVendorId(String vendorId) {
        // No-op for Noke
    }

    /**
     * Blocking POST to the hardware server that returns the code or null and never throws. On the
     * main thread Android's network check throws, and that exception lands in the catch, giving
     * null.
     */
    private String fetchUnlockCodeFromApi(String session) {
        // An empty base URL leaves just the path, which OkHttp rejects as a URL; that exception is
        // caught and null returned.
        String url = mHardwareBaseUrl + "/hardware/unlock";

        try {
            OkHttpClient client = new OkHttpClient.Builder().build();
            // HTTP Basic auth with the phone number as user and the token as password.
            String creds = Credentials.basic(this.mPhoneNumber, this.mToken);
            // The body is a JSON object with mac set to the normalized target MAC and session_id
            // set to the session read from the connected lock.
            JsonObject json = new JsonObject();
            json.addProperty("mac", this.mMacAddress);
            json.addProperty("session_id", session);
            String payload = json.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

            Request req = new Request.Builder()
                    .url(url)
                    .header("Authorization", creds)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            // The status code is not checked. An error response's body goes through the same
            // parse, and only the JSON shape decides the outcome.
            okhttp3.Response response = client.newCall(req).execute();
            String raw = response.body().string();

            Log.d(TAG, "Received unlock response");

            Gson gson = new Gson();
            // Gson returns null for an empty body, which falls to the invalid-structure branch.
            NokeUnlockPayload unlockData = gson.fromJson(raw, NokeUnlockPayload.class);
            
            // Every level of data.ble_action.cmd.message must be present; a missing one gives null
            // instead of an exception.
            if (unlockData != null && unlockData.data != null && 
                unlockData.data.ble_action != null && 
                unlockData.data.ble_action.cmd != null && 
                unlockData.data.ble_action.cmd.message != null) {
                
                // unlockCode itself is not checked. If it is absent, null is logged as a success
                // and returned, and the caller treats that as a fetch failure.
                String unlockCode = unlockData.data.ble_action.cmd.message.unlockCode;
                Log.d(TAG, "Received unlockCode");
                
                Map<String, String> data = new HashMap<>();
                data.put("unlockCode", unlockCode);
                if (mLogService != null) {
                    mLogService.log(LogEventType.fetchUnlockCodeSuccess, data, mMacAddress, null, null);
                }
                
                return unlockCode;
            } else {
                Log.e(TAG, "Invalid unlock response structure");
                if (mLogService != null) {
                    Map<String, String> data = new HashMap<>();
                    data.put("error", "Invalid response structure");
                    mLogService.log(LogEventType.fetchUnlockCodeFailure, data, mMacAddress, null, null);
                }
                return null;
            }
        } catch (Exception e) {
            // Any failure, such as a bad URL, a network error, an unreadable body or malformed
            // JSON, is logged and turned into null.
            Log.e(TAG, "Error fetching unlock code", e);
            Map<String, String> data = new HashMap<>();
            data.put("error", e.getLocalizedMessage());
            if (mLogService != null) {
                mLogService.log(LogEventType.fetchUnlockCodeFailure, data, mMacAddress, null, null);
            }
            return null;
        }
    }

    /**
     * Mirrors fetchUnlockCodeFromApi except for the endpoint path and the log event types. The
     * response is parsed into the same NokeUnlockPayload, and the code is read from its unlockCode
     * field.
     */
    private String fetchUnshackleCodeFromApi(String session) {
        String url = mHardwareBaseUrl + "/hardware/unshackle";

        try {
            OkHttpClient client = new OkHttpClient.Builder().build();
            String creds = Credentials.basic(this.mPhoneNumber, this.mToken);
            JsonObject json = new JsonObject();
            json.addProperty("mac", this.mMacAddress);
            json.addProperty("session_id", session);
            String payload = json.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

            Request req = new Request.Builder()
                    .url(url)
                    .header("Authorization", creds)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            okhttp3.Response response = client.newCall(req).execute();
            String raw = response.body().string();

            Log.d(TAG, "Received unshackle response");

            Gson gson = new Gson();
            NokeUnlockPayload unlockData = gson.fromJson(raw, NokeUnlockPayload.class);
            
            if (unlockData != null && unlockData.data != null && 
                unlockData.data.ble_action != null && 
                unlockData.data.ble_action.cmd != null && 
                unlockData.data.ble_action.cmd.message != null) {
                
                String unshackleCode = unlockData.data.ble_action.cmd.message.unlockCode;
                Log.d(TAG, "Received unshackleCode");
                
                Map<String, String> data = new HashMap<>();
                data.put("unshackleCode", unshackleCode);
                if (mLogService != null) {
                    mLogService.log(LogEventType.fetchUnshackleCodeSuccess, data, mMacAddress, null, null);
                }
                
                return unshackleCode;
            } else {
                Log.e(TAG, "Invalid unshackle response structure");
                if (mLogService != null) {
                    Map<String, String> data = new HashMap<>();
                    data.put("error", "Invalid response structure");
                    mLogService.log(LogEventType.fetchUnshackleCodeFailure, data, mMacAddress, null, null);
                }
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching unshackle code", e);
            Map<String, String> data = new HashMap<>();
            data.put("error", e.getLocalizedMessage());
            if (mLogService != null) {
                mLogService.log(LogEventType.fetchUnshackleCodeFailure, data, mMacAddress, null, null);
            }
            return null;
        }
    }
}
