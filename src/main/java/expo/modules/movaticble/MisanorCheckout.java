/*
 * Drives one unlock of a Bluetooth bike lock, from connecting to the bike's release, by reacting
 * to local broadcasts. The constructor registers a receiver, stops scanning and connects. The
 * receiver then moves the flow along: a connect triggers service discovery, and a button-press or
 * message-count event fetches an unlock code from the server on a worker thread and writes it to
 * the lock. A write success or button release marks the bike released and disconnects. setState
 * records the current step and a try budget, which checkoutFailure reads to retry, finish or give
 * up; tearDown closes the link and unregisters the receiver.
 */
package expo.modules.movaticble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MisanorCheckout {

    /**
     * Failure kinds passed to checkoutFailure; TimeOut and Disconnect count as a normal ending
     * once the state is BikeReleased.
     */
    public enum CHECKOUT_FAILURES {
        TimeOut,
        Disconnect,
        FailedToDiscoverServices,
        WriteFail,
        DescriptorWriteFail,
        API_FAILURE
    }

    public enum CHECKOUT_UI {
        Connecting,
        Countdown,
        Success
    }

    /**
     * Steps of the checkout in the order the flow sets them; checkoutFailure switches on the
     * current one to choose which step to repeat.
     */
    public enum STATE {
        Stop_Scanning,
        Connecting,
        Connected,
        ServicesDiscovered,
        BTNNotificationsSet,
        ApiSuccessful,
        SolenoidFired,
        BikeReleased
    }

    private static final String TAG = "MisanorCheckout";
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final int FIRE_SOLENOID_TIMEOUT = 15000;
    private static final int BIKE_RELEASED_TIMEOUT = 4000;

    LogService logService;
    private BluetoothDevice device;
    /**
     * Counts attempts in the current state and is reset to 1 by every setState; checkoutFailure
     * gives up once it reaches allowedTries.
     */
    private int tryCount;
    private int allowedTries;

    private String deviceMac;
    private String adminEmail;
    private String authToken;
    IBleCallbacks mCallbacks;
    String mBaseUrl;

    /**
     * When true, a button-press or message-count event only reports the lock as locked, and no
     * unlock code is fetched.
     */
    private boolean forPinState = false;

    /**
     * Kept after the server call so that a retry in the ApiSuccessful state can resend the same
     * code.
     */
    private String unlockCode;
    private Context context;
    private STATE state;

    private MisanorBLE misanorBLE;

    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new GattUpdateReceiver();
    /**
     * Maps each broadcast action to the next step or to a failure; the cases with an empty body
     * only keep those actions out of the default branch.
     */
    class GattUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "co.misanor.movaticble.MisanorBLE.DESCRIPTOR_WROTE": {
                    break;
                }
                case "co.misanor.movaticble.MisanorBLE.SERVICE_DISCOVER_SUCCESS": {
                    break;
                }
                case "co.misanor.movaticble.MisanorBLE.SERVICE_DISCOVER_FAILED": {
                    checkoutFailure(CHECKOUT_FAILURES.FailedToDiscoverServices, null);
                    break;
                }
                case "co.misanor.movaticble.MisanorBLE.CONNECTED": {
                    logService.log(LogEventType.deviceConnected, null, deviceMac, null, null);
                    discoverServices();
                    break;
                }
                case "co.misanor.movaticble.MisanorBLE.DISCONNECTED": {
                    logService.log(LogEventType.deviceDisconnected, null, deviceMac, null, null);
                    checkoutFailure(CHECKOUT_FAILURES.Disconnect, null);
                    break;
                }
                case "co.misanor.movaticble.MisanorBLE.DESCRIPTOR_WROTE_FAILED": {
                    checkoutFailure(CHECKOUT_FAILURES.DescriptorWriteFail, null);
                    break;
                }
                // Both events start the unlock. messageCount falls back to 0 when the intent lacks
                // that extra, and the network call is moved off the receiver's thread.
                case "co.misanor.movaticble.MisanorBLE.MESSAGE_COUNT_READ":
                case "co.misanor.movaticble.MisanorBLE.BTN_PRESSED":
                    if (!forPinState) {
                        fetchUnlockCodeFromApi(intent.getIntExtra("messageCount", 0));
                    } else {
                        mCallbacks.BleLockState(BleLockState.locked);
                    }
                    break;
                case "co.misanor.movaticble.MisanorBLE.BTN_RELEASED": {
                    bikeReleased();
                    break;
                }
                case "co.misanor.movaticble.MisanorBLE.AES_WRITE_FAILED": {
                    logService.log(LogEventType.bleWriteCharacteristicFailure, null, deviceMac, null, null);
                    checkoutFailure(CHECKOUT_FAILURES.WriteFail, null);
                    break;
                }

                // solenoidFired sets SolenoidFired first, which is what lets the following
                // bikeReleased pass its state check; both calls report the lock as unlocked.
                case "co.misanor.movaticble.MisanorBLE.AES_WRITE_SUCCESS": {
                    logService.log(LogEventType.bleWriteCharacteristicSuccess, null, deviceMac, null, null);
                    solenoidFired();
                    bikeReleased();
                    break;
                }
                case "co.misanor.movaticble.STOP_SCANNING": {
                    logService.log(LogEventType.stopScan, null, deviceMac, null, null);

                    break;
                }
                default:
                    break;

            }
            // Runs after every action, including actions that match no case.
            logService.processQueue();
        }
    }

    public MisanorCheckout(String deviceMac,IBleCallbacks callbacks,Context context,String adminEmail,String authToken, boolean forPinState, LogService logService, String baseUrl) {
        this.logService = logService;
        this.mCallbacks = callbacks;
        this.mBaseUrl = baseUrl;
        this.deviceMac = deviceMac;
        this.adminEmail = adminEmail;
        this.authToken = authToken;
        this.context = context;
        this.forPinState = forPinState;

        // The receiver is registered before the stop broadcast is sent, so this instance also
        // receives that broadcast and logs stopScan.
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        //Stop all scans
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("co.misanor.movaticble.STOP_SCANNING"));
        setState(STATE.Stop_Scanning, 1, DEFAULT_TIMEOUT);
        misanorBLE = new MisanorBLE(context, forPinState, callbacks, logService);
        // Only the lookup uses the upper-cased MAC; deviceMac keeps its original case for logs and
        // the server request.
        device = misanorBLE.getDeviceFromString(deviceMac.toUpperCase());
        connect();
    }

    private void connect() {
        Log.d(TAG, "Connecting to device: " + deviceMac);
        if (misanorBLE != null) {
            misanorBLE.connectToBluetoothDevice(device);
            // Two tries here give a failed connection its one retry; the trace is in
            // checkoutFailure.
            setState(STATE.Connecting, 2, 20000);
        }
    }

    private void discoverServices() {
        Log.d(TAG, "Discover services on device: " + deviceMac);

        if (misanorBLE != null) {
            // The state becomes Connected before discovery starts, so a discovery failure retries
            // from this step.
            setState(STATE.Connected, 1, 20000);
            misanorBLE.discoverServices();
        }
    }

    /**
     * Within this class it is reached only from the ServicesDiscovered retry branch; the
     * SERVICE_DISCOVER_SUCCESS broadcast does not call it.
     */
    private void setNotifications() {
        Log.d(TAG, "Set notifications on device: " + deviceMac);

        if (misanorBLE != null) {
            setState(STATE.ServicesDiscovered, 1, 20000);
            misanorBLE.setupBTNNotifications();
        }
    }

    private void fetchUnlockCodeFromApi(final int messageCount) {
        Thread thread =  new Thread(new Runnable() {
            @Override
            public void run() {
                fetchUnlockCodeAndUnlock(messageCount);
            }
        });

        thread.start();
    }

    /**
     * Runs on the worker thread started by fetchUnlockCodeFromApi. It POSTs the MAC and message
     * count with basic auth, reads the code from payload.data.ble_action.cmd.message and passes it
     * to fireSolenoid. Any exception, including a null link in that path, is logged and becomes an
     * API_FAILURE with no message.
     */
    private void fetchUnlockCodeAndUnlock(int messageCount) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("messageCount", String.valueOf(messageCount));
        logService.log(LogEventType.fetchUnlockCode, map, deviceMac, null, null);

        String url = mBaseUrl + "/v7/hardware/unlock";
        Log.i(TAG, "fetchUnlockCode mac=" + deviceMac + " url=" + url + " messageCount=" + messageCount);
        try {
        
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();

            String credential = Credentials.basic(adminEmail, authToken);
            // For example, mac AA:BB and count 7 give {"mac":  "AA:BB", "message_count": 7}.
            String json = "{\"mac\":  \"" + deviceMac + "\", \"message_count\": "+messageCount+"}";
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", credential)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            int code = response.code();
            String jsonData = response.body().string();
            Log.i(TAG, "fetchUnlockCode response mac=" + deviceMac + " code=" + code + " bodyLen=" + (jsonData == null ? 0 : jsonData.length()));
            Gson gson = new Gson();
            MisanorUnlockCodePayload payload = gson.fromJson(jsonData, MisanorUnlockCodePayload.class);
            this.unlockCode = payload.data.ble_action.cmd.message.unlockCode;
            Log.i(TAG, "fetchUnlockCode success mac=" + deviceMac + " unlockCodeLen=" + (this.unlockCode == null ? -1 : this.unlockCode.length()));

            Map<String, String> successMap = new HashMap<String, String>();
            successMap.put("httpCode", String.valueOf(code));
            successMap.put("unlockCodeLen", String.valueOf(this.unlockCode == null ? -1 : this.unlockCode.length()));
            logService.log(LogEventType.fetchUnlockCodeSuccess, successMap, deviceMac, null, null);

            // This call comes from the worker thread; fireSolenoid is synchronized with tearDown
            // and checkoutFailure, so it never races them on misanorBLE.
            fireSolenoid(this.unlockCode);

        } catch (Exception e) {
            Log.e(TAG, "fetchUnlockCode exception mac=" + deviceMac + " error=" + e.getLocalizedMessage(), e);
            Map<String, String> failureMap = new HashMap<String, String>();
            failureMap.put("error", String.valueOf(e.getLocalizedMessage()));
            failureMap.put("exceptionClass", e.getClass().getSimpleName());
            logService.log(LogEventType.fetchUnlockCodeFailure, failureMap, deviceMac, null, null);
            checkoutFailure(CHECKOUT_FAILURES.API_FAILURE, null);
        }
    }

    /**
     * Turns a failure into a user message and sends it as an error event; it is reached only from
     * the default retry branch of checkoutFailure. For example, TimeOut in BTNNotificationsSet
     * gives the server-connection text, API_FAILURE with a null message gives "API failure", and
     * the other listed kinds keep the Bluetooth reset text.
     */
    private void checkoutFailed(CHECKOUT_FAILURES failure, STATE state, String message) {
        String msg = "Bluetooth error. Please reset bluetooth and try again.";
        switch(failure) {
            case TimeOut: {
                if (state == STATE.BTNNotificationsSet) {
                    msg = "Unable to connect to server. Please check your connection.";
                }
                break;
            }
            case Disconnect: {
  
                break;
            }
            case FailedToDiscoverServices: {

                break;
            }
            case WriteFail: {

                break;
            }
            case DescriptorWriteFail: {
    
                break;
            }
            case API_FAILURE: {
                if(message == null) {
                    msg = "API failure";
                } else {
                    msg = message;
                }

                break;
            }
            default: {
                msg = "Error unlocking.";
                break;
            }
        }

        if(msg == null) {
            msg = "Unlock Error";
        }
        mCallbacks.BleLogEvent(BleEventSeverity.error, msg);
    }

    public synchronized void fireSolenoid(String unlockCode) {
        Log.d(TAG, "Firing solenoid on device: " + deviceMac);

        if (misanorBLE != null) {
            // With only one try in ApiSuccessful, a failure after this gives up at once, because
            // tryCount 1 already meets allowedTries 1.
            setState(STATE.ApiSuccessful, 1, FIRE_SOLENOID_TIMEOUT);
            misanorBLE.fireSolenoid(unlockCode);
        } else {
            Log.e(TAG, "Device is null so could not fire solenoid: " + deviceMac);
        }
    }

    /**
     * Reached on AES_WRITE_SUCCESS; the state it sets is the gate that bikeReleased checks.
     */
    private void solenoidFired() {
        if (misanorBLE != null) {
            setState(STATE.SolenoidFired, 1, DEFAULT_TIMEOUT);
            logService.log(LogEventType.unlockSuccess, null, deviceMac, null, null);
            mCallbacks.BleLockState(BleLockState.unlocked);
        } else {
            Log.e(TAG, "MisanorBLE null in solenoidFired() callback: " + deviceMac);
        }
    }

    /**
     * Called from BTN_RELEASED, from AES_WRITE_SUCCESS and from checkoutFailure. A release that
     * arrives before the solenoid fires is logged as ignored and leaves the state unchanged.
     */
    private void bikeReleased() {
        if (misanorBLE != null) {
            // Ignore the release unless the solenoid has fired (or the bike was already released).
            if (state != STATE.SolenoidFired && state != STATE.BikeReleased) {

                Log.w(TAG, "bikeReleased ignored (state=" + state + ") waiting for SolenoidFired mac=" + deviceMac);
                Map<String, String> ignoreMap = new HashMap<String, String>();
                ignoreMap.put("state", String.valueOf(state));
                ignoreMap.put("reason", "premature_btn_released");
                logService.log(LogEventType.alreadyInDesiredState, ignoreMap, deviceMac, null, null);
                return;
            }

            Log.d(TAG, "Solenoid fired going to checkout: " + deviceMac);
            logService.log(LogEventType.lockStateUnlocked, null, deviceMac, null, null);
            // Disconnecting next produces a DISCONNECTED broadcast. Because the state is now
            // BikeReleased, checkoutFailure treats it as completion and tears down.
            setState(STATE.BikeReleased, 1, BIKE_RELEASED_TIMEOUT);
            mCallbacks.BleLockState(BleLockState.unlocked);

            misanorBLE.disconnect();
        } else {
            Log.d(TAG, "MisanorBLE null in bikeReleased() callback: " + deviceMac);
        }
    }

    // The timeout argument is currently unused.
    public void setState(STATE currentState, int allowedTries, int timeout) {
        // Every state change restarts the count, so tries are budgeted per step rather than for
        // the whole checkout.
        tryCount = 1;
        this.allowedTries = allowedTries;
        state = currentState;
    }

    /**
     * Afterwards misanorBLE is null, so checkoutFailure and the other guarded methods do nothing
     * for this instance.
     */
    public synchronized void tearDown() {
        logService.log(LogEventType.bleTeardown, null, deviceMac, null, null);
        if (misanorBLE != null) {
            misanorBLE.close();
        }
        misanorBLE = null;

        // After this, broadcasts no longer reach this instance.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * A null misanorBLE means teardown already happened, so later failures are dropped.
     */
    public synchronized void checkoutFailure(CHECKOUT_FAILURES checkoutFailure, String message) {
        // Runs on the receiver's thread or the worker thread; synchronized so it cannot interleave
        // with tearDown or fireSolenoid.
        Log.w(TAG, "checkoutFailure mac=" + deviceMac + " failure=" + checkoutFailure + " state=" + state + " tryCount=" + tryCount + " allowedTries=" + allowedTries + " message=" + message);
        if (misanorBLE == null) {
            return;
        }

        // A timeout or the disconnect after the release is the normal end of a checkout, not an
        // error.
        if((checkoutFailure == CHECKOUT_FAILURES.TimeOut || checkoutFailure == CHECKOUT_FAILURES.Disconnect)
                && state == STATE.BikeReleased) {
            tearDown();
            return;
        } else if(checkoutFailure != CHECKOUT_FAILURES.Disconnect && state != STATE.SolenoidFired) {
            // Failures other than Disconnect outside SolenoidFired are logged as errors; the flow
            // below runs either way.
            Log.e(TAG, "CHECKOUT FAILURE: " + checkoutFailure + "STATE: " + state + "\n\n MAC: " + deviceMac);
        }

        // A timeout after the solenoid fired means the release event never arrived, so the bike is
        // treated as released anyway.
        if(checkoutFailure == CHECKOUT_FAILURES.TimeOut && state == STATE.SolenoidFired) {
            bikeReleased();
            Log.e(TAG, "BTN release not captured \n\n MAC: " + deviceMac);
            return;
        }

        // Trace: connect() sets Connecting with 2 tries. On the first failure 1 < 2, so tryCount
        // becomes 2, and the Connecting branch closes, resets to tryCount 1 with 1 try, and
        // reconnects. On the second failure 1 >= 1, so it gives up. Every other state this class
        // sets allows one try, so its first failure gives up.
        if (tryCount >= allowedTries) {
            // Give up
            tearDown();

            // The reported text is the enum constant's name, for example "WriteFail".
            mCallbacks.BleLogEvent(BleEventSeverity.error, checkoutFailure.name());
        } else {
            tryCount += 1;
            Log.e(TAG, "RETRY");

            switch (state) {
                case Connecting: {
                    // Closing drops the old link before reconnecting; the misanorBLE field itself
                    // stays non-null.
                    misanorBLE.close();
                    setState(STATE.Connecting, 1, 20000);
                    if (misanorBLE != null) {
                        misanorBLE.connectToBluetoothDevice(device);
                    }
                    break;
                }
                case Connected: {
                    discoverServices();
                    break;
                }
                case ServicesDiscovered: {
                    setNotifications();
                    break;
                }
                case BTNNotificationsSet: {
                    // No code in this class sets this state, and a retry here does nothing.
                    break;
                }
                case ApiSuccessful: {
                    fireSolenoid(unlockCode);
                    break;
                }
                case SolenoidFired: {
                    bikeReleased();
                    break;
                }
                // States with no retry step end the checkout and report a user-facing message
                // through checkoutFailed.
                default: {
                    Log.e(TAG, "This should not occur");
                    tearDown();
                    checkoutFailed(checkoutFailure, state, message);
                    break;
                }
            }
        }
    }

    /**
     * Lists the twelve actions the receiver handles; an action left out here never reaches
     * onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.CONNECTED");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.DISCONNECTED");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.SERVICE_DISCOVER_SUCCESS");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.SERVICE_DISCOVER_FAILED");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.DESCRIPTOR_WROTE");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.DESCRIPTOR_WROTE_FAILED");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.BTN_PRESSED");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.BTN_RELEASED");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.AES_WRITE_FAILED");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.AES_WRITE_SUCCESS");
        intentFilter.addAction("co.misanor.movaticble.STOP_SCANNING");
        intentFilter.addAction("co.misanor.movaticble.MisanorBLE.MESSAGE_COUNT_READ");

        return intentFilter;
    }
}
