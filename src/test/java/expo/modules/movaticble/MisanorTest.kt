/*
 * Runs the Misanor unlock and state-check paths end to end against a lock that advertises, takes
 * GATT connections and records writes, and a server that returns codes for the locks added to it.
 * Each test starts a module call, lets the lock advertise, then waits on emitted events, server
 * requests or logged event types. The main looper is advanced by hand to fire the module's delayed
 * work, such as the 30-second scan timeout and the 10-second disconnect after a release. The cases
 * cover success, no lock found, refused credentials, unknown locks, refused or unstarted writes, a
 * dropped link, a failed read, connection retries and a second unlock replacing the first.
 */
package expo.modules.movaticble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothStatusCodes
import android.os.Looper
import com.google.gson.JsonParser
import expo.modules.kotlin.ExpoHost
import hardware.HardwareApiServer
import hardware.LockPeripheral
import hardware.MisanorLock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MisanorTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The server knows only MAC, with SECRET, so a code request for any other lock fails.
   */
  private val server = HardwareApiServer(USER, PASSWORD).apply { addLock(MAC, SECRET) }
  private val module = ExpoMisanorBleModule()
  private val host = ExpoHost(app) { null }.apply { load(module) }
  /**
   * The lock starts at message count 7, which the code request must carry, and one successful
   * unlock raises it to 8.
   */
  private val lock = MisanorLock(MAC, SECRET, messageCount = 7)

  // LocalBroadcastManager outlives the test: a checkout left registered would hear the next test's lock.
  @After
  fun tearDown() {
    host.call("ExpoMisanorBle", "disconnect")
    server.shutdown()
  }

  /**
   * Every module entry point used here takes mac, user, password and base URL in that order, and
   * the user is always USER.
   */
  private fun call(function: String, mac: String = MAC, password: String = PASSWORD) =
    host.call("ExpoMisanorBle", function, mac, USER, password, server.baseUrl)

  private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  /**
   * The lock is held because the server adds requests from its own thread while the test reads the
   * list.
   */
  private fun unlockRequests() = synchronized(server.requests) { server.requests.filter { it.path == "/v7/hardware/unlock" } }

  /** "type mac" of every event logged so far: the cached ones, then those the server took. */
  private fun logged(): Set<String> {
    // Cached files that fail to parse, such as empty ones, are dropped by runCatching and do not
    // fail the test.
    val cached = app.cacheDir.listFiles()!!.filter { it.name.endsWith(".logfile") }
      .mapNotNull { runCatching { JsonParser.parseString(it.readText()).asJsonObject }.getOrNull() }
    val taken = synchronized(server.logBatches) { server.logBatches.flatMap { b -> b.map { it.asJsonObject } } }
    // A missing mac gives "null", so an entry of type Start Scan without a mac reads "Start Scan
    // null".
    return (cached + taken).map { "${it["type"].asString} ${it["mac"]?.asString}" }.toSet()
  }

  /**
   * Scans still active on the shadow LE scanner; empty once the module has stopped scanning.
   */
  private fun activeScans() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans

  @Test
  fun unlockMisanorFetchesTheCodeForTheMessageCountWritesItReportsUnlockedAndEndsWithoutError() {
    call("unlockMisanor")
    lock.advertise()
    await { "unlocked" in host.events("onLockStateChange") }
    // The advertising lock is reported found exactly once.
    assertEquals(listOf(MAC), host.events("onBlePeripheralFound"))
    assertEquals(listOf("connected"), host.events("onConnectionStatusChanged"))
    val request = unlockRequests().single()
    assertTrue(request.authorized)
    assertEquals(MAC, request.body["mac"].asString)
    assertEquals(7, request.body["message_count"].asInt)
    // Exactly one write reaches the lock, and it goes to the AES characteristic.
    assertEquals(listOf(MisanorLock.AES), lock.writes.map { it.first })
    // The accepted code moved the lock's count from 7 to 8.
    assertEquals(8, lock.messageCount)
    await { "Unlock Success" in server.loggedTypes() }
    // The checkout disconnects 10 s after the release, and that disconnect is no error.
    idleFor(10)
    assertEquals(listOf("connected", "disconnected"), host.events("onConnectionStatusChanged"))
    // No onChange event, so neither the unlock nor the later disconnect was reported as an error.
    assertTrue(host.events("onChange").isEmpty())
    // The checkout closes its GATT connection once it ends.
    assertTrue(shadowOf(lock.gatt).isClosed)
  }

  @Test
  fun checkMisanorLockStateReportsLockedOnTheMessageCountAndFetchesNoCode() {
    call("checkMisanorLockState")
    lock.advertise()
    // The button read (a release before any unlock) is handled after the message count.
    await { "Already In Desired State" in server.loggedTypes() }
    assertEquals(listOf("locked"), host.events("onLockStateChange"))
    // No code fetch even began, since only a state check was asked for.
    assertFalse("Begin Fetch Unlock Code $MAC" in logged())
    assertTrue(unlockRequests().isEmpty())
    assertTrue(lock.writes.isEmpty())
    // The scan timeout went with the scan: 30 s later the found lock's checkout is still there.
    idleFor(31)
    assertTrue(host.events("onBleTimeout").isEmpty())
    // The controller outlives the stopped scan because a lock was found.
    assertNotNull(module.misanorController)
  }

  @Test
  fun aScanThatFindsNoLockTimesOutAfter30sAndTearsTheControllerDown() {
    call("unlockMisanor")
    // A device without the Misanor service does not pass the scan filter.
    LockPeripheral("C4:4F:33:00:00:01", "Other", LockPeripheral.service(LockPeripheral.uuid16(0x180F))).advertise(
      LockPeripheral.scanRecord("Other", LockPeripheral.uuid16(0x180F)))
    assertTrue(host.events("onBlePeripheralFound").isEmpty())
    // After 29 seconds there is no timeout yet; the next second reaches 30 and fires exactly one.
    idleFor(29)
    assertTrue(host.events("onBleTimeout").isEmpty())
    idleFor(1)
    assertEquals(1, host.events("onBleTimeout").size)
    // The timeout stops the scan and clears the controller field.
    assertTrue(activeScans().isEmpty())
    assertNull(module.misanorController)
    // The timeout is logged with the mac being scanned for.
    await { "BLE Timeout $MAC" in logged() }
  }

  @Test
  fun wrongCredentialsOrAnUnknownLockGetNoCodeSoNothingIsWrittenAndTheUnlockFails() {
    call("unlockMisanor", password = "wrong")
    lock.advertise()
    // All three hold together: one code request, its failure logged for MAC, and one error sent to
    // JS.
    await { unlockRequests().size == 1 && "Failure Fetch Unlock Code $MAC" in logged() && host.events("onChange").size == 1 }
    assertFalse(unlockRequests()[0].authorized)

    val unknown = MisanorLock("C4:4F:33:99:99:99", SECRET)
    // This lock was never added to the server, so its code request fails even with the right
    // password.
    call("unlockMisanor", mac = unknown.device.address)
    unknown.advertise()
    await { unlockRequests().size == 2 && "Failure Fetch Unlock Code ${unknown.device.address}" in logged() && host.events("onChange").size == 2 }
    assertTrue(lock.writes.isEmpty() && unknown.writes.isEmpty())
    assertTrue(host.events("onLockStateChange").isEmpty())
    // Both failures reach JS as API_FAILURE, one for each lock.
    assertEquals(listOf("API_FAILURE", "API_FAILURE"), host.events("onChange"))
  }

  @Test
  fun aWriteTheLockRefusesEndsTheCheckoutWithAnError() {
    // Re-adding MAC with another secret gives a code the lock, which holds SECRET, turns down: the
    // write is recorded, yet the checkout ends with WriteFail.
    server.addLock(MAC, "another secret")
    call("unlockMisanor")
    lock.advertise()
    await { "WriteFail" in host.events("onChange") }
    assertEquals(1, lock.writes.size)
    assertTrue(host.events("onLockStateChange").isEmpty())
    assertTrue(shadowOf(lock.gatt).isClosed)
  }

  @Test
  fun aWriteTheClientDoesNotStartEndsTheCheckoutWithAnError() {
    call("unlockMisanor")
    lock.advertise()
    // The client refuses the write, as it does while a read is still in flight.
    shadowOf(lock.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
    await { "WriteFail" in host.events("onChange") }
    // The refused write never left the client, so the lock recorded none.
    assertTrue(lock.writes.isEmpty())
    assertTrue(host.events("onLockStateChange").isEmpty())
  }

  @Test
  fun aDisconnectFromTheLockMidCheckoutIsReportedAndTearsTheCheckoutDown() {
    call("checkMisanorLockState")
    lock.advertise()
    await { "locked" in host.events("onLockStateChange") }
    // The lock ends the connection while the state-check checkout is still open.
    lock.dropConnection()
    await { "Disconnect" in host.events("onChange") }
    assertEquals(listOf("connected", "disconnected"), host.events("onConnectionStatusChanged"))
    assertTrue(shadowOf(lock.gatt).isClosed)
  }

  @Test
  @Suppress("DEPRECATION")
  fun aReadThatFailsIsNotDecoded() {
    // The button read, the last of the chain, gets no answer until the test fails it.
    lock.characteristic(MisanorLock.BUTTON).value = null
    call("checkMisanorLockState")
    lock.advertise()
    await { "locked" in host.events("onLockStateChange") }
    // The read is failed by hand with a not-permitted status, standing in for the answer the lock
    // never gave.
    lock.callback!!.onCharacteristicRead(lock.gatt!!, lock.characteristic(MisanorLock.BUTTON), BluetoothGatt.GATT_READ_NOT_PERMITTED)
    // The failed read is not decoded, so no Button Released entry is logged for MAC.
    assertFalse("Button Released $MAC" in logged())
    // A failed read does not by itself close the connection.
    assertFalse(shadowOf(lock.gatt).isClosed)
  }

  @Test
  fun aLockOutOfRangeIsTriedTwiceOnEachOfTheCheckoutsTwoConnectsAndThenReportedDisconnected() {
    // Every connection attempt fails.
    lock.failingConnections = Int.MAX_VALUE
    call("unlockMisanor")
    lock.advertise()
    idleFor(30)
    // Four attempts: two tries on each of the checkout's two connects.
    assertEquals(4, lock.connections)
    // Each of the two failed connects reports "disconnected" once, and one Disconnect error
    // reaches JS.
    assertEquals(listOf("disconnected", "disconnected"), host.events("onConnectionStatusChanged"))
    assertEquals(listOf("Disconnect"), host.events("onChange"))
  }

  @Test
  fun aLockOutOfRangeAtFirstIsReachedByTheCheckoutsSecondConnect() {
    // The first two attempts fail, so the first connect gives up after its two tries, and the
    // second connect's first try, the third attempt overall, succeeds.
    lock.failingConnections = 2
    call("unlockMisanor")
    lock.advertise()
    // Advancing the main looper 3 s lets the second connect begin.
    idleFor(3)
    await { "unlocked" in host.events("onLockStateChange") }
    // Three attempts: two failed, then one success, which matches the "disconnected", "connected"
    // order below.
    assertEquals(3, lock.connections)
    assertEquals(listOf("disconnected", "connected"), host.events("onConnectionStatusChanged"))
  }

  @Test
  fun aSecondUnlockWhileTheFirstHoldsTheLockTearsTheFirstDown() {
    call("unlockMisanor")
    lock.advertise()
    await { "unlocked" in host.events("onLockStateChange") }
    // The first checkout's GATT, kept to check that the second call closes it.
    val first = lock.gatt
    call("unlockMisanor")
    // The second call closes the first connection at once, before the lock advertises again.
    assertTrue(shadowOf(first).isClosed)
    lock.advertise()
    // The count goes 7 to 8 to 9 over the two unlocks, and the wait needs four lock-state events
    // across both checkouts.
    await { lock.messageCount == 9 && host.events("onLockStateChange").size == 4 }
    // One connection per checkout, with no retries.
    assertEquals(2, lock.connections)
    // The second checkout's connection is still open.
    assertFalse(shadowOf(lock.gatt).isClosed)
  }

  companion object {
    const val MAC = "C4:4F:33:12:34:56"
    const val SECRET = "lock-secret"
    const val USER = "admin@rent.example"
    const val PASSWORD = "api-secret"
  }
}
