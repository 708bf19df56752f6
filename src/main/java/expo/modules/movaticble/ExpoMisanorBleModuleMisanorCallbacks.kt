/*
 * Turns BLE controller callbacks into events on the owning module, each with at most one "value"
 * entry, and drops the battery and ready signals. The module is shared state: a scan timeout
 * clears its misanorController before listeners are told.
 */
package expo.modules.movaticble

import android.bluetooth.BluetoothDevice
import java.math.BigInteger

/**
 * Forwards callbacks as module events; a scan timeout also discards misanorController.
 */
class ExpoMisanorBleModuleMisanorCallbacks(private val module: ExpoMisanorBleModule) : IBleCallbacks {
    override fun BleLogEvent(severity: BleEventSeverity, message: String?) {
        // A null message is replaced with fixed text, so the payload value is never null.
        module.sendEvent("onChange", mapOf("value" to (message ?: "Unknown error")))
    }

    override fun BlePeripheralFound(peripheral: BluetoothDevice, rssi: Int, mac: String) {
        module.sendEvent("onBlePeripheralFound", mapOf("value" to mac))
    }

    override fun BleBatteryLevel(unit: String, level: BigInteger) {}

    override fun BleReady() {}

    override fun BleScanTimeout() {
        // tearDown runs before the reference is cleared, and the event goes out last, so listeners
        // react only after the controller is gone.
        module.misanorController?.tearDown()
        module.misanorController = null
        module.sendEvent("onBleTimeout", mapOf())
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
