/*
 * Contract through which AxaController drives its handler: setters load credentials, server base
 * URL and lock identity, and action methods such as unlockLock, lockLock and checkIfUnlocked then
 * act on them. The interface itself enforces no call order; AxaController always calls the setters
 * before the action.
 */
package expo.modules.movaticble;

import java.util.Map;

//Interface for communicating with the BluetoothHandlers
public interface BleHandlerInterface {
    void setToken(String token);
    void setHardwareBaseUrl(String url);
    void setPhoneNumber(String phoneNumber);
    void beginScan();
    void stopScan();
    void tearDownBle();
    void disconnectPeripheral();
    void setData(Map<String, Object> rentalData);
    void setBleMessage(String intentBleMessage);
    void setUnlockCode(String unlockCode);
    void setMacAddress(String macAddress);
    void setUnlockTime(int unlockTime);
    void checkIfUnlocked();
    void unlockLock();
    void lockLock();
    void unshackleLock();
    void installLock();
    void abortFirmwareUpdate();
    void setVendorId(String vendorId);
    void setEkey(String encryptedKey);
    void setEkeyOptional(Boolean isOptional);
    void setInRentalUnlockId(String inRentalUnlockId);
    void updateFirmware(String macAddress);
}
