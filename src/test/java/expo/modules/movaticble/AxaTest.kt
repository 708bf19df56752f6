/*
 * Tests of the AXA lock flows in ExpoMisanorBleModule against a simulated AxaLock and a local
 * HardwareApiServer. Each test builds a lock with a start state and keys, then calls a module
 * function through call. The lock then advertises, and idling the main looper lets the scan,
 * connection and writes run. Finally the test checks the events sent to JS and what the lock
 * received. The eKey and passkey are derived from one secret and SERIAL, so a passkey derived from
 * another secret does not open the lock.
 */
package expo.modules.movaticble

import android.os.Looper
import expo.modules.kotlin.ExpoHost
import hardware.AxaLock
import hardware.HardwareApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AxaTest {
  private val server = HardwareApiServer("user@vendor.example", "YOUR_AXA_API_KEY")
  private val module = ExpoMisanorBleModule()
  /**
   * No activity: the host's current-activity lambda returns null.
   */
  private val host = ExpoHost(RuntimeEnvironment.getApplication()) { null }.apply { load(module) }
  private val eKey = HardwareApiServer.axaEKey("s3cret", SERIAL)
  private val passkey = HardwareApiServer.axaPasskey("s3cret", SERIAL)

  @After
  fun stop() = server.shutdown()

  // As JS calls it. The AXA calls take no base URL: the controller's only setting is its own field,
  // pushed to the handler with each command, so it is pointed at the stand-in before any upload.
  private fun call(function: String, serial: String, boltKey: String, encryptKey: String, slideState: Boolean = false) {
    // The arguments are passed positionally in JS order: serial, bolt key, encryption key, slide
    // state.
    host.call("ExpoMisanorBle", function, serial, boltKey, encryptKey, slideState)
    // The !! fails the test at once if the call did not create a controller.
    val controller = module.bleController!!
    // The base URL is written into the private field and also pushed to the handler, which carries
    // it for the upload.
    AxaController::class.java.getDeclaredField("mBaseUrl").apply { isAccessible = true }.set(controller, server.baseUrl)
    handler().setHardwareBaseUrl(server.baseUrl)
  }

  private fun handler() = AxaController::class.java.getDeclaredField("mBleHandler").apply { isAccessible = true }
    .get(module.bleController) as BleHandlerInterface

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Each write is a pair, and its second element, the written bytes, is turned into hex for
   * comparison.
   */
  private fun AxaLock.written() = writes.map { HardwareApiServer.hex(it.second) }

  @Test
  fun unlockWithALowerCaseSerialSendsTheEKeySegmentsThenThePasskeyAndReportsUnlocked() {
    val lock = AxaLock(MAC, SERIAL, eKey, passkey, 0x01)
    // The serial is passed in lower case while the lock advertises it in upper case, and the lock
    // is still matched.
    call("unlock", SERIAL.lowercase(), eKey, passkey)
    lock.advertise()
    idle()
    assertEquals(listOf(MAC), host.events("onBlePeripheralFound"))
    assertEquals(listOf("connected"), host.events("onConnectionStatusChanged"))
    // The eKey is written segment by segment, split on "-", and then the passkey.
    assertEquals(eKey.split("-") + passkey, lock.written())
    assertEquals(listOf("unlocked"), host.events("onLockStateChange"))
    assertEquals(0x00, lock.state)
  }

  @Test
  fun aNullEKeyOptionalCountsAsARequiredEKey() {
    val lock = AxaLock(MAC, SERIAL, eKey, passkey, 0x01)
    call("unlock", SERIAL, eKey, passkey)
    // Set after the call and before the lock is found. The full eKey and passkey are still
    // written, as when an eKey is required.
    handler().setEkeyOptional(null)
    lock.advertise()
    idle()
    assertEquals(eKey.split("-") + passkey, lock.written())
    assertEquals(listOf("unlocked"), host.events("onLockStateChange"))
  }

  @Test
  fun lockLocksAnUnlockedLockAndASecondCallOnTheSameControllerOnlyReportsTheLockedState() {
    val lock = AxaLock(MAC, SERIAL, eKey, passkey, 0x00)
    call("lock", SERIAL, eKey, passkey)
    lock.advertise()
    idle()
    assertEquals(listOf("locked"), host.events("onLockStateChange"))
    assertEquals(0x01, lock.state)
    val controller = module.bleController
    // The second lock call reuses the controller and its connection, so the lock counts one
    // connection. This time only the eKey segments are written, with no passkey, and the locked
    // state is reported again.
    call("lock", SERIAL, eKey, passkey)
    idle()
    assertSame(controller, module.bleController)
    assertEquals(1, lock.connections)
    assertEquals(eKey.split("-") + passkey + eKey.split("-"), lock.written())
    assertEquals(listOf("locked", "locked"), host.events("onLockStateChange"))
  }

  @Test
  fun checkStateAfterAnUnlockOnTheSameControllerReportsTheState() {
    val lock = AxaLock(MAC, SERIAL, eKey, passkey, 0x01)
    call("unlock", SERIAL, eKey, passkey)
    lock.advertise()
    idle()
    call("checkState", SERIAL, eKey, passkey)
    lock.advertise()
    idle()
    assertEquals(listOf("unlocked", "unlocked"), host.events("onLockStateChange"))
  }

  @Test
  fun checkStateAndConnectAndGetStateReportTheReadStateWithoutThePasskeyAndDisconnectStartsAfresh() {
    val plugged = AxaLock(MAC, SERIAL, eKey, passkey, 0x11)
    // An empty bolt key with slideState true: the state is read and nothing is written.
    call("checkState", SERIAL, "", passkey, true)
    plugged.advertise()
    idle()
    assertEquals(listOf("locked_with_plugin_locked"), host.events("onLockStateChange"))
    assertEquals(emptyList<String>(), plugged.written())
    val controller = module.bleController

    // disconnect clears the controller and sends "disconnected", so the next call builds a new
    // controller.
    host.call("ExpoMisanorBle", "disconnect")
    assertNull(module.bleController)
    assertEquals(listOf("connected", "disconnected"), host.events("onConnectionStatusChanged"))
    val open = AxaLock("11:22:33:44:55:66", "ZX9001", eKey, passkey, 0x00)
    call("connectAndGetState", "ZX9001", eKey, passkey)
    open.advertise()
    idle()
    assertNotSame(controller, module.bleController)
    // connectAndGetState writes the eKey segments but not the passkey.
    assertEquals(eKey.split("-"), open.written())
    assertEquals(listOf("locked_with_plugin_locked", "unlocked"), host.events("onLockStateChange"))
  }

  @Test
  fun aWrongPasskeyLeavesTheLockLocked() {
    val lock = AxaLock(MAC, SERIAL, eKey, passkey, 0x01)
    call("unlock", SERIAL, eKey, HardwareApiServer.axaPasskey("other", SERIAL))
    lock.advertise()
    idle()
    // The writes still happen, but the lock stays in its start state and no lock-state event is
    // sent.
    assertEquals(5, lock.writes.size)
    assertEquals(0x01, lock.state)
    assertEquals(emptyList<Any?>(), host.events("onLockStateChange"))
  }

  @Test
  fun aConnectionFailingWith133IsRetriedThreeTimesThenGivenUp() {
    // Every connection attempt fails with status 133. Four connections means the first attempt
    // plus three retries, after which one "disconnected" is sent.
    val lock = AxaLock(MAC, SERIAL, eKey, passkey, 0x01).apply { connectStatus = 133 }
    call("unlock", SERIAL, eKey, passkey)
    lock.advertise()
    idle()
    assertEquals(4, lock.connections)
    assertEquals(listOf("disconnected"), host.events("onConnectionStatusChanged"))
  }

  @Test
  fun aLaterOperationAfterAGivenUpConnectionIsRetriedAgain() {
    val lock = AxaLock(MAC, SERIAL, eKey, passkey, 0x01).apply { connectStatus = 133 }
    call("unlock", SERIAL, eKey, passkey)
    lock.advertise()
    idle()
    call("lock", SERIAL, eKey, passkey)
    lock.advertise()
    idle()
    // Each operation makes its own four attempts, so there are eight in total.
    assertEquals(8, lock.connections)
  }

  @Test
  fun aLockMissingItsControlCharacteristicIsNotWritten() {
    // Without the control characteristic, the lock connects but nothing is written and no state is
    // reported.
    val lock = AxaLock(MAC, SERIAL, eKey, passkey, 0x01, withControl = false)
    call("unlock", SERIAL, eKey, passkey)
    lock.advertise()
    idle()
    assertEquals(listOf("connected"), host.events("onConnectionStatusChanged"))
    assertEquals(0, lock.writes.size)
    assertEquals(emptyList<Any?>(), host.events("onLockStateChange"))
  }

  companion object {
    const val MAC = "AA:BB:CC:DD:EE:01"
    const val SERIAL = "AB12CD34EF"
  }
}
