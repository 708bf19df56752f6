/*
 * Queues log events as files in the app's cache directory and later uploads them in one batch. log
 * runs on the caller's thread: it builds a LogPayload, writes it as JSON under a temporary name,
 * then renames it to a ".logfile" name. processQueue starts a background thread that collects
 * every ".logfile", posts all of them as one JSON body with basic auth, and deletes them only
 * after a successful response. Failed uploads leave the files for a later run. A one-permit
 * semaphore keeps two upload threads from reading and posting the same files at once.
 */
package expo.modules.movaticble;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogService {

    private Context context;
    /**
     * Pre-incremented in log, so the first event of an instance gets 1; a new LogService, as each
     * AxaController.init creates, starts again from 1.
     */
    private int sequence;
    private String TAG = "LogService";
    /**
     * One permit, handed out in FIFO order, so collectAndSendLogs runs on one thread at a time and
     * overlapping processQueue calls wait their turn.
     */
    private final Semaphore webPostSemaphore = new Semaphore(1, true);
    private String baseUrl;
    private String phoneNumber;
    private String token;
    /**
     * Copied into each stored payload's handler field.
     */
    private String handler;

    public LogService(Context context, String baseUrl, String handler, String phoneNumber, String token) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.handler = handler;
        this.phoneNumber = phoneNumber;
        this.token = token;
    }

    /**
     * Returns true only when the file is written and renamed; an exception or a failed rename
     * gives false. Nothing is sent here, so processQueue must be called for events to reach the
     * server.
     */
    public Boolean log(LogEventType type, Map<String, String> message, String mac, String vendorId, String vendorSerialNumber) {
        LogPayload payload = new LogPayload();
        payload.handler = this.handler;
        // Maps the enum to the text the server receives, e.g. deviceConnected becomes "Device
        // Connected".
        payload.type = eventDescription(type);
        payload.mac = mac;
        payload.vendorId = vendorId;
        payload.vendorSerialNumber = vendorSerialNumber;
        payload.message = message;
        // A new formatter on every call, fixed to UTC, so the timestamp does not depend on the
        // device's zone and no formatter is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("y-MM-dd H:m:ss.SSSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        payload.created = sdf.format(new Date());
        payload.sequence = ++sequence;
        // A random UUID name keeps quick successive events from overwriting each other. The
        // ".logfile" suffix is what the collector selects on.
        String filename = UUID.randomUUID().toString() + ".logfile";
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String messageBody = gson.toJson(payload);
        try {
            File path = context.getCacheDir();
            // Written under another name and renamed once complete, so collectAndSendLogs never
            // reads an event that is still being written.
            File file = new File(path, filename + ".part");
            FileOutputStream stream = new FileOutputStream(file);
            try {
                // Uses the platform default charset, which is UTF-8 on Android.
                stream.write(messageBody.getBytes());
                stream.flush();
            } finally {
                stream.close();
            }
            // A ".part" file whose rename fails stays in the cache; the collector ignores it,
            // since its name ends in ".part" rather than ".logfile".
            return file.renameTo(new File(path, filename));
        }
        catch (Exception ex) {
            // I/O errors are logged and turned into a false result instead of being thrown to the
            // caller.
            Log.d(TAG, ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Fire-and-forget: a new thread per call, and the caller learns nothing of the outcome.
     */
    public void processQueue() {
        new Thread(new Runnable() {
            public void run() {
            collectAndSendLogs();
            }
        }).start();
    }

    /**
     * Lists the cache directory, parses every ".logfile" into a LogEvent, and posts the whole
     * batch in a single request. Only files seen in this listing are deleted afterwards, so events
     * written during the upload wait for the next run.
     */
    private void collectAndSendLogs() {
        try {
            webPostSemaphore.acquire();
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            ArrayList<File> files = new ArrayList<File>();
            ArrayList<LogEvent> logs = new ArrayList();
            File[] fileList = context.getCacheDir().listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // Every matching file is added to files, including one that fails to parse; that
                // one is deleted in the catch, and deleting it again after a successful post just
                // returns false.
                if (fileList[i].getName().endsWith(".logfile")) {
                    files.add(fileList[i]);
                    FileInputStream fis = new FileInputStream(fileList[i]);
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(fis));
                    try {
                        // For an empty file Gson returns null, and new LogEvent(null) then throws,
                        // so an empty file takes the same catch path as malformed JSON.
                        LogPayload payload = gson.fromJson(buffReader, LogPayload.class);
                        LogEvent event = new LogEvent(payload);
                        logs.add(event);
                    } catch (Exception ex) {
                        // An empty or cut-off file, left by a process that died while writing it,
                        // holds no event. It is removed so that it stops no upload.
                        fileList[i].delete();
                    } finally {
                        buffReader.close();
                        fis.close();
                    }
                }
            }
            // With nothing to send, no request is made and the permit is released at once.
            if (!logs.isEmpty()) {
                Map<String, Object> logPayload = new HashMap<>();
                // The body has the shape
                // {"logs":[{"recorded_at":..,"type":..,"message":..,"mac":..,"vendor_id":..},..]};
                // Gson leaves out fields that are null.
                logPayload.put("logs", logs);
                String json_data = gson.toJson(logPayload);
                OkHttpClient client = new OkHttpClient.Builder().build();
                String versionedBaseUrl;
                // Example: a base of X/api becomes X/api/v7/hardware/ble/log, while a base that
                // already contains "/v7" anywhere is used unchanged.
                if (baseUrl.contains("/v7")) {
                    versionedBaseUrl = baseUrl;
                } else {
                    versionedBaseUrl = baseUrl + "/v7";
                }
                String url = versionedBaseUrl + "/hardware/ble/log";
                MediaType JSON = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(JSON, json_data);
                // Basic auth with the phone number as user name and the token as password;
                // AxaController supplies the admin email in the phone-number slot.
                String credential = Credentials.basic(phoneNumber, token);
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", credential)
                        .header("Content-Type", "application/json")
                        .post(body)
                        .build();
                // Blocks this background thread until the server answers. A network exception
                // jumps to the catch, which releases the permit and keeps every file for a later
                // run.
                Response response = client.newCall(request).execute();
                // Only a 2xx response deletes the batch; any other status keeps the files so the
                // next processQueue sends them again.
                if (response.isSuccessful()) {
                    // Delete files that were posted
                    for (int i = 0; i < files.size(); i++) {
                        files.get(i).delete();
                    }
                } else {
                    Log.d(TAG, "POST failed, leaving files in place");
                }
                // Closing the response frees its connection before the next waiting upload gets
                // the permit.
                response.close();
                webPostSemaphore.release();
            } else {
                webPostSemaphore.release();
            }
        } catch (Exception ex) {
            Log.e(TAG, String.valueOf(ex.getLocalizedMessage()));
            webPostSemaphore.release();
        }
    }
    /**
     * Any LogEventType without its own case yields "UNKNOWN EVENT TYPE" rather than an exception.
     */
    private String eventDescription(LogEventType eventType) {
        switch(eventType) {
            case startScan:
                return "Start Scan";
            case stopScan:
                return "Stop Scan";
            case startOpenLock:
                return "Start Open Lock";
            case startCloseLock:
                return "Start Close Lock";
            case queryLockStatus:
                return "Query Lock Status";
            case startInstallLock:
                return "Start Install Lock";
            case unlockSuccess:
                return "Unlock Success";
            case unlockFailed:
                return "Unlock Failure";
            case reportVoltage:
                return "Report Voltage";
            case reportVersion:
                return "Report Version";
            case fetchUnlockCode:
                return "Begin Fetch Unlock Code";
            case fetchUnlockCodeSuccess:
                return "Success Fetch Unlock Code";
            case fetchUnlockCodeFailure:
                return "Failure Fetch Unlock Code";
            case fetchUnshackleCodeSuccess:
                return "Success Fetch Unshackle Code";
            case fetchUnshackleCodeFailure:
                return "Failure Fetch Unshackle Code";
            case timeout:
                return "BLE Timeout";
            case deviceDiscovered:
                return "Device Discovered";
            case connectToDevice:
                return "Connect to Device";
            case deviceConnected:
                return "Device Connected";
            case deviceDisconnected:
                return "Device Disconnected";
            case deviceConfigured:
                return "Device Configured";
            case doorStateLocked:
                return "Door is locked";
            case doorStateLocking:
                return "Door is locking";
            case doorStateUnlocking:
                return "Door is unlocking";
            case doorStateUnlocked:
                return "Door is unlocked";
            case unsupportedDoorState:
                return "Unsupported door state";
            case lockStateLocked:
                return "Lock is locked";
            case lockStateLocking:
                return "Lock is locking";
            case lockStateUnlocking:
                return "Lock is unlocking";
            case lockStateUnlocked:
                return "Lock is unlocked";
            case unsupportedLockState:
                return "Unsupported lock state";
            case pluginStateLocked:
                return "Plugin is locked";
            case pluginStateInserted:
                return "Plugin is inserted";
            case pluginStateNotInserted:
                return "Plugin is not inserted";
            case unsupportedPluginState:
                return "Unsupported plugin state";
            case bleTeardown:
                return "BLE Teardown";
            case blePowerOn:
                return "BLE Power On";
            case blePowerOff:
                return "BLE Power Off";
            case bleReset:
                return "BLE Reset";
            case bleStateSyncing:
                return "BLE State Syncing";
            case bleUnauthorized:
                return "BLE Unauthorized";
            case bleUnsupported:
                return "BLE Unsupported";
            case bleStateUnknown:
                return "BLE Unknown State";
            case bleFoundControlCharacteristic:
                return "Control characteristic found";
            case bleFoundStateCharacteristic:
                return "State characteristic found";
            case bleStateCharacteristicUpdated:
                return "State characteristic updated";
            case bleFoundAllCharacteristics:
                return "Found all characteristics";
            case bleWriteCharacteristic:
                return "Write BLE Characteristic";
            case bleWriteCharacteristicSuccess:
                return "BLE Characteristic Write Success";
            case bleWriteCharacteristicFailure:
                return "BLE Characteristic Write Failure";
            case bleReadCharacteristic:
                return "Read BLE Characteristic";
            case solenoidStateChange:
                return "Solonoid State Changed";
            case solenoidStateRead:
                return "Solonoid State Read";
            case messageCountRead:
                return "Message Counter Read";
            case macAddressRead:
                return "MAC Address Read";
            case updateState:
                return "Update State";
            case receivedKeys:
                return "Received Keys";
            case keyDecodeError:
                return "Unable to decode eKey segment";
            case receivedDeviceKey:
                return "Received Device Encryption Key";
            case buttonPressed:
                return "Button Pressed";
            case buttonReleased:
                return "Button Released";
            case deviceDiscoveredButAlreadyConnected:
                return "Device Discovered But Already Connected";
            case deviceDiscoveredNotDisconnected:
                return "Device Discovered But Not Disconnected";
            case keysNotFetched:
                return "Keys Not Fetched - Skipping Command";
            case noCommandToSend:
                return "No Command To Send";
            case alreadyInDesiredState:
                return "Already In Desired State";
            case sendingDemoCommand:
                return "Sending Demo Command";
            case usingProvidedKeys:
                return "Using Provided Keys";
            case fetchingKeysFromApi:
                return "Fetching Keys From API";
            case connectionFailed:
                return "Connection Failed";
            case serviceDiscoveryFailed:
                return "Service Discovery Failed";
            default:
                return "UNKNOWN EVENT TYPE";
        }
    }
}
