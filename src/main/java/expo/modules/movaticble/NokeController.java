/*
 * Forwards Noke lock commands to a NokeImplementation held as a BleHandlerInterface. Each of
 * unlock, unshackle and checkState stores the given address, phone number, token and base URL,
 * pushes all four into the handler, then triggers its action, so the handler sees the values from
 * that call. beginScan and stopScan push only the stored phone number, token and base URL, not the
 * address. init creates the LogService.
 */
package expo.modules.movaticble;

import android.content.Context;
import android.util.Log;

import expo.modules.movaticble.noke.NokeImplementation;

/**
 * Controller for Noke BLE operations.
 */
public class NokeController {
    private static final String TAG = "NokeController";

    /**
     * Same action string as MisanorController.STOP_SCANNING.
     */
    public static final String STOP_SCANNING = "co.misanor.movaticble.STOP_SCANNING";

    private Context mApplicationContext;
    private String mMacAddress;
    private String mToken;
    private String mPhoneNumber;
    /**
     * Default base URL; any non-empty baseUrl passed to init or to a command replaces it.
     */
    private String mBaseUrl = "https://api.vendor.example/v7";

    /**
     * All BLE work is delegated here; this class only stores parameters and forwards them.
     */
    private BleHandlerInterface mBleHandler;
    LogService logService;

    public NokeController(Context application, IBleCallbacks callbacks) {
        mApplicationContext = application;
        mBleHandler = new NokeImplementation(application, callbacks);
    }

    public void init(String phoneNumber, String token, String baseUrl) {
        Log.d(TAG, "*** Init");
        mPhoneNumber = phoneNumber;
        mToken = token;
        // A null or empty baseUrl keeps the current one.
        if (baseUrl != null && !baseUrl.isEmpty()) {
            mBaseUrl = baseUrl;
        }

        logService = new LogService(mApplicationContext, mBaseUrl, "Noke", phoneNumber, token);
    }

    public void unlock(String macAddress, String phoneNumber, String token, String baseUrl) {
        Log.d(TAG, "*** Unlock Noke");
        mMacAddress = macAddress;
        mPhoneNumber = phoneNumber;
        mToken = token;
        if (baseUrl != null && !baseUrl.isEmpty()) {
            mBaseUrl = baseUrl;
        }

        // All settings are applied before unlockLock, so the command runs with this call's values.
        mBleHandler.setMacAddress(mMacAddress);
        mBleHandler.setPhoneNumber(mPhoneNumber);
        mBleHandler.setToken(mToken);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);

        mBleHandler.unlockLock();
    }

    public void unshackle(String macAddress, String phoneNumber, String token, String baseUrl) {
        Log.d(TAG, "*** Unshackle Noke");
        mMacAddress = macAddress;
        mPhoneNumber = phoneNumber;
        mToken = token;
        if (baseUrl != null && !baseUrl.isEmpty()) {
            mBaseUrl = baseUrl;
        }

        mBleHandler.setMacAddress(mMacAddress);
        mBleHandler.setPhoneNumber(mPhoneNumber);
        mBleHandler.setToken(mToken);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);

        mBleHandler.unshackleLock();
    }

    public void checkState(String macAddress, String phoneNumber, String token, String baseUrl) {
        Log.d(TAG, "*** Check State Noke");
        mMacAddress = macAddress;
        mPhoneNumber = phoneNumber;
        mToken = token;
        if (baseUrl != null && !baseUrl.isEmpty()) {
            mBaseUrl = baseUrl;
        }

        mBleHandler.setMacAddress(mMacAddress);
        mBleHandler.setPhoneNumber(mPhoneNumber);
        mBleHandler.setToken(mToken);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);

        mBleHandler.checkIfUnlocked();
    }

    public void beginScan() {
        Log.d(TAG, "*** Begin Scan");

        // The address is not passed here; only the stored credentials and base URL are.
        mBleHandler.setToken(mToken);
        mBleHandler.setPhoneNumber(mPhoneNumber);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);

        mBleHandler.beginScan();
    }

    public void stopScan() {
        Log.d(TAG, "*** Stop Scan");

        mBleHandler.setToken(mToken);
        mBleHandler.setPhoneNumber(mPhoneNumber);
        mBleHandler.setHardwareBaseUrl(mBaseUrl);

        mBleHandler.stopScan();
    }

    /**
     * Only the handler is torn down; stored credentials and base URL remain for later calls.
     */
    public void tearDownBle() {
        Log.d(TAG, "*** Tear Down BLE");
        mBleHandler.tearDownBle();
    }
}
