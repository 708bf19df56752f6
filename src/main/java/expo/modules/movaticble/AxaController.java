/*
 * Drives one AxaV2Implementation through BleHandlerInterface for unlock, lock, state-check, scan
 * and teardown operations. init stores the admin email and access token and builds a LogService
 * with them. After that, each operation pushes those credentials and the fixed base URL into the
 * handler before calling one action method. The lock operations also push the lock serial, eKey,
 * unlock code and plugin flag first. The handler is created once in the constructor and reused, so
 * every call reaches the same instance.
 */
package expo.modules.movaticble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import expo.modules.movaticble.axa.AxaV2Implementation;

import java.util.List;

public class AxaController {
    private static final String TAG = "AxaController";
    private Context mApplicationContext;
    private BluetoothAdapter bluetoothAdapter;
    private static final long SCAN_PERIOD = 30 * 1000;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private Handler mHandler;
    private String mMacAddress;
    LogService logService;
    /**
     * Passed to the handler as its hardware base URL and to LogService, which appends "/v7" unless
     * the string already contains it.
     */
    private String mBaseUrl = "https://api.fleetco.example";
    private String mToken;
    private String mAdminEmail;
    public static final String STOP_SCANNING = "co.misanor.movaticble.STOP_SCANNING";
    private BleHandlerInterface mBleHandler;
    /**
     * Builds the single handler; the callbacks object is handed straight to it, and no public
     * method returns a result.
     */
    public AxaController(Context applicationContext, IBleCallbacks callbacks){
        this.mApplicationContext = applicationContext;
        mBleHandler = new AxaV2Implementation(applicationContext, callbacks);
    }
    /**
     * Must run before unlock, lock, checkState or the scan calls: until then mToken and
     * mAdminEmail are null, and those nulls are what get pushed to the handler.
     */
    public void init(String adminEmail, String accessToken) {
        Log.d(TAG, "*** Init");
        mAdminEmail = adminEmail;
        mToken = accessToken;
        logService = new LogService(mApplicationContext, mBaseUrl, "Fleetco", mAdminEmail, mToken);
    }
    /**
     * Every setter runs before unlockLock so the handler acts on this lock's serial and key; the
     * admin email is sent as the phone number, and lockHasPlugin becomes the eKey-optional flag.
     */
    public void unlock(String lockSerial, String eKey, String unlockCode, boolean lockHasPlugin) {
        Log.d(TAG, "*** Unlock");
        mBleHandler.setVendorId(lockSerial);
        mBleHandler.setEkey(eKey);
        mBleHandler.setEkeyOptional(lockHasPlugin);
        mBleHandler.setUnlockCode(unlockCode);
        mBleHandler.setToken(mToken);
        mBleHandler.setPhoneNumber(mAdminEmail);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);
        mBleHandler.unlockLock();
    }
    /**
     * Same setter sequence as unlock, ending in lockLock instead.
     */
    public void lock(String lockSerial, String eKey, String unlockCode, boolean lockHasPlugin) {
        Log.d(TAG, "*** Lock");
        mBleHandler.setVendorId(lockSerial);
        mBleHandler.setEkey(eKey);
        mBleHandler.setEkeyOptional(lockHasPlugin);
        mBleHandler.setUnlockCode(unlockCode);
        mBleHandler.setToken(mToken);
        mBleHandler.setPhoneNumber(mAdminEmail);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);
        mBleHandler.lockLock();
    }
    /**
     * Same setter sequence again, ending in checkIfUnlocked; this method only starts the check.
     */
    public void checkState(String lockSerial, String eKey, String unlockCode, boolean lockHasPlugin) {
        Log.d(TAG, "*** Check State");
        mBleHandler.setVendorId(lockSerial);
        mBleHandler.setEkey(eKey);
        mBleHandler.setEkeyOptional(lockHasPlugin);
        mBleHandler.setUnlockCode(unlockCode);
        mBleHandler.setToken(mToken);
        mBleHandler.setPhoneNumber(mAdminEmail);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);
        mBleHandler.checkIfUnlocked();
    }
    /**
     * Pushes only the credentials and base URL, not any lock serial, eKey or unlock code.
     */
    public void beginScan() {
        Log.d(TAG, "*** Begin Scan");
        mBleHandler.setToken(mToken);
        mBleHandler.setPhoneNumber(mAdminEmail);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);
        mBleHandler.beginScan();
    }
    public void stopScan() {
        Log.d(TAG, "*** Stop Scan");
        mBleHandler.setToken(mToken);
        mBleHandler.setPhoneNumber(mAdminEmail);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);
        mBleHandler.stopScan();
    }
    /**
     * Pushes no settings before tearing down, so it does not depend on init having run.
     */
    public void tearDownBle() {
        Log.d(TAG, "*** Tear Down BLE");
        mBleHandler.tearDownBle();
    }

}
