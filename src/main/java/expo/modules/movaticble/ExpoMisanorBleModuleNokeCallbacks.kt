/*
 * Relays BLE callbacks to the module as events, sending only the MAC for discoveries and a fixed
 * status string for connection changes.
 */
package expo.modules.movaticble

import android.bluetooth.BluetoothDevice
import java.math.BigInteger

class ExpoMisanorBleModuleNokeCallbacks(private val module: ExpoMisanorBleModule) : IBleCallbacks {
    override fun BleLogEvent(severity: BleEventSeverity, message: String?) {
        module.sendEvent("onChange", mapOf("value" to (message ?: "Unknown error")))
    }

    /**
     * The device may be null here and is never read; only the MAC string is forwarded, and rssi is
     * dropped.
     */
    override fun BlePeripheralFound(peripheral: BluetoothDevice?, rssi: Int, mac: String) {
        module.sendEvent("onBlePeripheralFound", mapOf("value" to mac))
    }

    override fun BleBatteryLevel(unit: String, level: BigInteger) {
    }

    override fun BleReady() {
    }

    /**
     * Unlike the other two callback classes in this package, a scan timeout here neither tears
     * down a controller nor sends onBleTimeout.
     */
    override fun BleScanTimeout() {
    }

    override fun BleConnect(peripheral: BluetoothDevice) {
        module.sendEvent("onConnectionStatusChanged", mapOf("value" to "connected"))
    }

    override fun BleDisconnect(macAddress: String) {
        module.sendEvent("onConnectionStatusChanged", mapOf("value" to "disconnected"))
    }

    override fun BleLockState(lockState: BleLockState) {
        module.sendEvent("onLockStateChange", mapOf("value" to lockState.name))
    }
}
