/*
 * Events an implementation reports back: readiness, discovery with signal strength and serial,
 * connection, lock state, disconnection, scan timeout, battery voltage, and log messages tagged
 * with a BleEventSeverity.
 */
package expo.modules.movaticble;

import android.bluetooth.BluetoothDevice;

import java.math.BigInteger;

//Interface for communicating with the implementation
public interface IBleCallbacks {
    void BleReady();
    void BlePeripheralFound(BluetoothDevice device, int rssi, String serialNumber);
    void BleConnect(BluetoothDevice device);
    void BleLockState(BleLockState bleLockState);
    void BleDisconnect(String serialNumber);
    void BleScanTimeout();
    void BleBatteryLevel(String serialNumber, BigInteger voltage);
    void BleLogEvent(BleEventSeverity severity, String message);
}
