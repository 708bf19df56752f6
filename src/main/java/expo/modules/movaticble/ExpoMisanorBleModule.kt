/*
 * Exposes Bluetooth lock operations to JavaScript as an Expo module. Each call goes to one of four
 * lock controller families, and their IBleCallbacks notifications come back as module events. The
 * Axa, Misanor and Omni controllers are kept in fields so later calls and disconnect can reach
 * them, while each Noke call builds a throwaway controller. Every controller gets a callbacks
 * object that forwards peripheral discovery, lock state and connect/disconnect to JavaScript as a
 * string under the key "value"; the Noke, Misanor and Omni ones also forward log messages. Each controller is built, then given credentials and an API base
 * URL through init, then asked to act, and disconnect clears every stored controller so the next
 * call starts fresh.
 */
package expo.modules.movaticble

import android.bluetooth.BluetoothDevice

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.math.BigInteger
import java.net.URL

class ExpoMisanorBleModule : Module() {
    /**
     * Shared by unlock, lock, checkState and connectAndGetState; it stays null until the first of
     * these runs, then is reused until disconnect clears it.
     */
    var bleController: AxaController? = null
    /**
     * Replaced on every Misanor call, because each one tears down the previous instance first;
     * disconnect also clears it.
     */
    var misanorController: MisanorController? = null
    /**
     * Same lifecycle as misanorController, driven by the Omni functions instead.
     */
    var omniController: OmniController? = null
    override fun definition() = ModuleDefinition {
        // Built once per module definition and handed to every AxaController, so all Axa
        // notifications use the same event names; each other family's call builds one of the
        // named callback classes, which map the same events and also send log messages as
        // onChange (and, for Misanor and Omni, a scan timeout as onBleTimeout).
        val callbacks = object : IBleCallbacks {
            // Only the MAC string reaches JavaScript; the device object and RSSI are dropped.
            override fun BlePeripheralFound(peripheral: BluetoothDevice, rssi: Int, mac: String) {
                sendEvent("onBlePeripheralFound", mapOf("value" to mac))
            }

            override fun BleLockState(lockState: BleLockState) {
                // name yields the enum constant's identifier, so JavaScript receives and compares
                // plain strings.
                sendEvent("onLockStateChange", mapOf("value" to lockState.name))
            }

            // Ready, battery, scan-timeout and log notifications produce no event at all.
            override fun BleReady() {
            }

            override fun BleBatteryLevel(unit: String, level: BigInteger) {
            }

            override fun BleScanTimeout() {
            }

            override fun BleConnect(peripheral: BluetoothDevice) {
                // Connection status is reported as one of two fixed strings, "connected" or
                // "disconnected".
                sendEvent("onConnectionStatusChanged", mapOf("value" to "connected"))
            }

            override fun BleDisconnect(macAddress: String) {
                sendEvent("onConnectionStatusChanged", mapOf("value" to "disconnected"))
            }

            override fun BleLogEvent(severity: BleEventSeverity, message: String?) {
            }
        }
        // JavaScript looks the module up by this name.
        Name("ExpoMisanorBle")


        // Exposes Math.PI to JavaScript as a read-only constant.
        Constants(
                "PI" to Math.PI
        )

        // Only names declared here can be passed to sendEvent; onChange is sent by setValueAsync
        // and the others by the callback objects.
        Events("onChange", "onBlePeripheralFound", "onLockStateChange", "onConnectionStatusChanged", "onBleTimeout")

        // Synchronous call that returns a fixed greeting and touches no controller.
        Function("hello") {
            "Hello world! 👋"
        }

        // Echoes the given string back as an onChange event without using any controller.
        AsyncFunction("setValueAsync") { value: String ->
            sendEvent("onChange", mapOf(
                    "value" to value
            ))
        }
        // The controller is created and given credentials only on the first Axa call; later calls
        // skip init and reuse the instance already configured.
        AsyncFunction("unlock") { macAddress: String, boltKey: String, encryptKey: String, slideState: Boolean ->

            if (bleController == null) {
                bleController = AxaController(appContext.reactContext, callbacks)
                bleController?.init("user@vendor.example", "YOUR_AXA_API_KEY")
            }
            // The MAC is upper-cased first, so "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" reach
            // the controller as the same address; the Noke, Misanor and Omni paths pass it
            // unchanged.
            bleController?.unlock(macAddress.uppercase(), boltKey, encryptKey, slideState)
        }
        // Same lazy setup as unlock; only the final controller call differs.
        AsyncFunction("lock") { macAddress: String, boltKey: String, encryptKey: String, slideState: Boolean ->

            if (bleController == null) {
                bleController = AxaController(appContext.reactContext, callbacks)
                bleController?.init("user@vendor.example", "YOUR_AXA_API_KEY")
            }
            bleController?.lock(macAddress.uppercase(), boltKey, encryptKey, slideState)
        }
        // The resulting state reaches JavaScript through BleLockState as an onLockStateChange
        // event.
        AsyncFunction("checkState") { macAddress: String, boltKey: String, encryptKey: String, slideState: Boolean ->

            if (bleController == null) {
                bleController = AxaController(appContext.reactContext, callbacks)
                bleController?.init("user@vendor.example", "YOUR_AXA_API_KEY")
            }
            bleController?.checkState(macAddress.uppercase(), boltKey, encryptKey, slideState)
        }
        // Runs exactly the same steps as checkState, including the checkState call, so the two
        // names behave identically.
        AsyncFunction("connectAndGetState") { macAddress: String, boltKey: String, encryptKey: String, slideState: Boolean ->

            if (bleController == null) {
                bleController = AxaController(appContext.reactContext, callbacks)
                bleController?.init("user@vendor.example", "YOUR_AXA_API_KEY")
            }
            bleController?.checkState(macAddress.uppercase(), boltKey, encryptKey, slideState)
        }

        // For each family, tearDown runs on the live instance before its field is nulled, so the
        // next lock call builds and initialises a fresh controller. Noke controllers are held in
        // no field and are not reached here.
        AsyncFunction("disconnect") {
            bleController?.tearDownBle()
            bleController = null
            misanorController?.tearDown()
            misanorController = null
            omniController?.tearDown()
            omniController = null
            // Sent regardless of whether any controller existed, so JavaScript gets "disconnected"
            // even when nothing was connected.
            sendEvent("onConnectionStatusChanged", mapOf(
                    "value" to "disconnected"
            ))
        }

        // A new callbacks object and controller are built on every call, and nothing in this
        // module keeps a reference to them afterwards.
        AsyncFunction("unlockNoke") { macAddress: String, userID: String, apiToken: String, baseUrl: String? ->
            val nokeCallbacks = ExpoMisanorBleModuleNokeCallbacks(this@ExpoMisanorBleModule)
            val nokeController = NokeController(appContext.reactContext, nokeCallbacks)
            // A null baseUrl from JavaScript falls back to the fixed default endpoint; any
            // non-null value is used as given.
            val apiUrl = baseUrl ?: "https://api.vendor.example/v7"
            // init and unlock both receive userID, apiToken and apiUrl.
            nokeController.init(userID, apiToken, apiUrl)
            nokeController.unlock(macAddress, userID, apiToken, apiUrl)
        }
        // Same setup as unlockNoke; only the final operation, unshackle, differs.
        AsyncFunction("unshackleNoke") { macAddress: String, userID: String, apiToken: String, baseUrl: String? ->
            val nokeCallbacks = ExpoMisanorBleModuleNokeCallbacks(this@ExpoMisanorBleModule)
            val nokeController = NokeController(appContext.reactContext, nokeCallbacks)
            val apiUrl = baseUrl ?: "https://api.vendor.example/v7"
            nokeController.init(userID, apiToken, apiUrl)
            nokeController.unshackle(macAddress, userID, apiToken, apiUrl)
        }
        // Same setup again, ending in a state check whose result arrives through BleLockState as
        // onLockStateChange.
        AsyncFunction("checkNokeLockState") { macAddress: String, userID: String, apiToken: String, baseUrl: String? ->
            val nokeCallbacks = ExpoMisanorBleModuleNokeCallbacks(this@ExpoMisanorBleModule)
            val nokeController = NokeController(appContext.reactContext, nokeCallbacks)
            val apiUrl = baseUrl ?: "https://api.vendor.example/v7"
            nokeController.init(userID, apiToken, apiUrl)
            nokeController.checkState(macAddress, userID, apiToken, apiUrl)
        }
        // Tearing down and nulling the previous controller first means at most one Misanor
        // controller is kept at a time.
        AsyncFunction("unlockMisanor") { macAddress: String, apiKey: String, apiSecret: String, baseUrl: String? ->
            misanorController?.tearDown()
            misanorController = null
            val reactContext = appContext.reactContext
            // If the React context is null, the call does nothing more and misanorController stays
            // null.
            if (reactContext != null) {
                val misanorCallbacks = ExpoMisanorBleModuleMisanorCallbacks(this@ExpoMisanorBleModule)
                // The new instance is stored in the field before init, so disconnect or the next
                // Misanor call can tear it down.
                misanorController = MisanorController(reactContext, misanorCallbacks)
                // The Misanor default base URL differs from the one used by Noke and Omni.
                val apiUrl = baseUrl ?: "https://api.vendor.example"
                // init runs on the freshly built instance before the lock operation.
                misanorController?.init(apiKey, apiSecret, apiUrl)
                misanorController?.unlock(macAddress)
            }
        }

        // Same steps as unlockMisanor. The lambda returns nothing, and the lock state comes back
        // only as an onLockStateChange event.
        AsyncFunction("checkMisanorLockState") { macAddress: String, apiKey: String, apiSecret: String, baseUrl: String? ->
            misanorController?.tearDown()
            misanorController = null
            val reactContext = appContext.reactContext
            if (reactContext != null) {
                val misanorCallbacks = ExpoMisanorBleModuleMisanorCallbacks(this@ExpoMisanorBleModule)
                misanorController = MisanorController(reactContext, misanorCallbacks)
                val apiUrl = baseUrl ?: "https://api.vendor.example"
                misanorController?.init(apiKey, apiSecret, apiUrl)
                misanorController?.checkState(macAddress)
            }
        }

        // Follows the Misanor teardown-then-rebuild flow, but passes appContext.reactContext to
        // OmniController without first checking it for null.
        AsyncFunction("unlockOmni") { macAddress: String, apiKey: String, apiSecret: String, baseUrl: String? ->
            omniController?.tearDown()
            omniController = null
            val omniCallbacks = ExpoMisanorBleModuleOmniCallbacks(this@ExpoMisanorBleModule)
            // Stored in the field so disconnect and the next Omni call can tear it down.
            omniController = OmniController(appContext.reactContext, omniCallbacks)
            val apiUrl = baseUrl ?: "https://api.vendor.example/v7"
            omniController?.init(apiKey, apiSecret, apiUrl)
            omniController?.unlock(macAddress)
        }
        // Same teardown-then-rebuild as unlockOmni, ending in checkState instead of unlock.
        AsyncFunction("checkOmniLockState") { macAddress: String, apiKey: String, apiSecret: String, baseUrl: String? ->
            omniController?.tearDown()
            omniController = null
            val omniCallbacks = ExpoMisanorBleModuleOmniCallbacks(this@ExpoMisanorBleModule)
            omniController = OmniController(appContext.reactContext, omniCallbacks)
            val apiUrl = baseUrl ?: "https://api.vendor.example/v7"
            omniController?.init(apiKey, apiSecret, apiUrl)
            omniController?.checkState(macAddress)
        }

        // Registers a native view whose url prop is turned into a string and loaded into the
        // view's webView each time JavaScript sets it.
        View(ExpoMisanorBleView::class) {
            Prop("url") { view: ExpoMisanorBleView, url: URL ->
                view.webView.loadUrl(url.toString())
            }
            // Declares onLoad as an event this view may emit to JavaScript.
            Events("onLoad")
        }
    }
}
