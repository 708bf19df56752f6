/*
 * Runs the Noke paths through the library's bound service, which is registered with Robolectric so
 * the module's bindService reaches it. Two locks are in range, but the server holds a secret only
 * for target. That lets other act as a lock without a code, and as a bystander reported in found
 * events. Each call idles the main looper, so bind, scan, connect, code fetch and command have run
 * before the assertions, while log uploads are awaited. The cases cover unlock and unshackle,
 * state mapping, refused credentials, unknown locks, a scan after teardown, a refused command and
 * the default base URL.
 */
package expo.modules.movaticble

import android.content.ComponentName
import android.os.Looper
import com.noke.nokemobilelibrary.NokeDeviceManagerService
import expo.modules.kotlin.ExpoHost
import hardware.HardwareApiServer
import hardware.NokeLock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NokeTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = HardwareApiServer("5550100", "tok")
  private val host = ExpoHost(app, { null })
  private val service = Robolectric.setupService(NokeDeviceManagerService::class.java)
  private val other = NokeLock("AA:BB:CC:00:00:02", "NOKE-2", "other-secret")
  private val target = NokeLock("AA:BB:CC:00:00:01", "NOKE-1", "secret")

  @Before
  fun setUp() {
    host.load(ExpoMisanorBleModule())
    server.addLock(target.mac, "secret")
    // other is listed before target, so the scan finds it first.
    service.devicesInRange += listOf(other, target)
    // Android's part of bindService: the library's service and its binder for that component.
    shadowOf(app).setComponentNameAndServiceForBindService(
      ComponentName(app, NokeDeviceManagerService::class.java), service.onBind(null))
  }

  @After
  fun tearDown() = server.shutdown()

  /**
   * The default base already ends in /v7, which the paths checked below rely on.
   */
  private fun call(fn: String, mac: String, token: String = "tok", baseUrl: String? = server.baseUrl + "/v7") {
    host.call("ExpoMisanorBle", fn, mac, "5550100", token, baseUrl)
    // Idling runs the work the call posted, such as the bind and the scan.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Waits up to 5 s for a log entry of [type] about [mac] among those the server was sent (authorized or not). */
  private fun waitForLog(type: String, mac: String = target.mac.lowercase()) {
    // The lock is held because the server thread adds requests while this reads; the mac is
    // compared lowercase by default because log entries carry it that way.
    fun found() = synchronized(server.requests) { server.requests.toList() }.filter { it.path == "/v7/hardware/ble/log" }
      .flatMap { r -> r.body.getAsJsonArray("logs").map { it.asJsonObject } }
      .any { it["type"].asString == type && it["mac"].asString == mac }
    await(::found)
  }

  private fun commandRequests(path: String) = synchronized(server.requests) { server.requests.filter { it.path == path } }

  @Test
  fun unlockNokeOpensTheTargetAndReportsTheOtherLocksInRange() {
    call("unlockNoke", target.mac)
    // Only other is reported as found; the target being connected is not.
    assertEquals(listOf(other.mac), host.events("onBlePeripheralFound"))
    assertEquals(listOf("unlocked"), host.events("onLockStateChange"))
    assertEquals(listOf("disconnected"), host.events("onConnectionStatusChanged"))
    val request = commandRequests("/v7/hardware/unlock").single()
    assertTrue(request.authorized)
    assertEquals(target.mac.lowercase(), request.body["mac"].asString)
    // The code request carries the session the connected lock reports.
    assertEquals(target.session, request.body["session_id"].asString)
    waitForLog("Unlock Success")
    // Every log upload went with the right token.
    assertTrue(commandRequests("/v7/hardware/ble/log").all { it.authorized })
  }

  @Test
  fun unshackleNokeUsesTheUnshackleCodeAndMatchesAMacInOtherCaseWithSpaces() {
    // A lowercase mac padded with spaces still picks out target, and it reaches the server
    // lowercased.
    call("unshackleNoke", " " + target.mac.lowercase() + " ")
    assertEquals(listOf("unlocked"), host.events("onLockStateChange"))
    assertEquals(listOf("disconnected"), host.events("onConnectionStatusChanged"))
    assertEquals(target.mac.lowercase(), commandRequests("/v7/hardware/unshackle").single().body["mac"].asString)
    // The lock got exactly one command: the code HardwareApiServer.nokeCode gives for the secret,
    // "unshackle" and the lock's session.
    assertEquals(listOf(HardwareApiServer.nokeCode("secret", "unshackle", target.session)), target.commands)
    waitForLog("Success Fetch Unshackle Code")
  }

  @Test
  fun checkNokeLockStateMapsTheStateFetchesNoCodeAndDisconnects() {
    // States 2 and 7 map to locked, 0 to unlocked, and 5 to no lock-state event at all.
    for ((state, expected) in listOf(2 to "locked", 7 to "locked", 0 to "unlocked", 5 to null)) {
      // Each round clears the events and puts in a lock with only the state under test, so earlier
      // rounds do not leak into its counts.
      host.events.clear()
      service.devicesInRange.clear()
      service.devicesInRange += NokeLock(target.mac, "NOKE-1", "secret", state)
      call("checkNokeLockState", target.mac)
      assertEquals("state $state", listOfNotNull(expected), host.events("onLockStateChange"))
      assertEquals(listOf("disconnected"), host.events("onConnectionStatusChanged"))
    }
    // None of the four state checks requested an unlock code.
    assertTrue(commandRequests("/v7/hardware/unlock").isEmpty())
  }

  @Test
  fun wrongCredentialsOrAnUnknownLockSendNoCommandReportTheFailureAndDisconnect() {
    call("unlockNoke", target.mac, token = "wrong")
    assertEquals(false, commandRequests("/v7/hardware/unlock").single().authorized)
    waitForLog("Failure Fetch Unlock Code")
    // other has no secret on the server, so its code request fails.
    call("unlockNoke", other.mac)
    waitForLog("Failure Fetch Unlock Code", other.mac.lowercase())
    assertTrue(target.commands.isEmpty() && other.commands.isEmpty())
    assertTrue(host.events("onLockStateChange").isEmpty())
    // Both failures reach JS with the same message, and each session still ends disconnected.
    assertEquals(listOf("Error fetching unlock code", "Error fetching unlock code"), host.events("onChange"))
    assertEquals(listOf("disconnected", "disconnected"), host.events("onConnectionStatusChanged"))
  }

  @Test
  fun aScanAfterTeardownConnectsToTheTargetButFetchesAndSendsNoCode() {
    // A controller built directly on the module's Noke callbacks, outside the module's entry
    // points.
    val controller = NokeController(app, ExpoMisanorBleModuleNokeCallbacks(host.module("ExpoMisanorBle") as ExpoMisanorBleModule))
    controller.checkState(target.mac, "5550100", "tok", server.baseUrl + "/v7")
    shadowOf(Looper.getMainLooper()).idle()
    controller.tearDownBle()
    controller.beginScan()
    shadowOf(Looper.getMainLooper()).idle()
    // other is found once by the state check's scan and once by the scan after teardown; target is
    // never reported found.
    assertEquals(listOf(other.mac, other.mac), host.events("onBlePeripheralFound"))
    // After teardown the target's discovery leads to no code request and no command.
    assertTrue(commandRequests("/v7/hardware/unlock").isEmpty() && target.commands.isEmpty())
  }

  @Test
  fun aCommandTheLockRefusesReachesJsAsAServiceError() {
    // other now gets a secret on the server that differs from its own, so the code it is sent is
    // refused.
    server.addLock(other.mac, "not-the-lock's-secret")
    call("unlockNoke", other.mac)
    assertEquals(1, other.commands.size)
    // The service's error code 3 and message reach JS in this format.
    assertEquals(listOf("NOKE SERVICE ERROR 3: Invalid command"), host.events("onChange"))
    assertTrue(host.events("onLockStateChange").isEmpty())
    waitForLog("Unlock Failure", other.mac.lowercase())
  }

  @Test
  fun aNullBaseUrlFallsBackToTheDefaultEndpoint() {
    host.call("ExpoMisanorBle", "checkNokeLockState", target.mac, "5550100", "tok", null)
    // The binding is not completed (the main looper is not run), so nothing is called.
    val connection = shadowOf(app).boundServiceConnections.single()
    // this$0 is the outer instance that the inner connection object refers to, which here holds
    // the base URL.
    val handler = connection.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(connection)
    val url = handler.javaClass.getDeclaredField("mHardwareBaseUrl").apply { isAccessible = true }.get(handler)
    // With a null base, the field holds the default endpoint, which already ends in /v7.
    assertEquals("https://api.vendor.example/v7", url)
  }
}
