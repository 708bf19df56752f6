/*
 * Runs the Omni unlock and state paths against a lock that advertises, answers framed commands and
 * records each frame it gets. It also checks the frame coding directly through CommandUtil and
 * CRCUtil. A lock's frames are summed up as command byte and payload length, so a run such as
 * 11/8, 21/8, 21/1 shows which commands went out and in what order. The cases cover unlock, state
 * checks, a later close, split or corrupted notifications, key fetch failures and reconnects after
 * dropped links.
 */
package expo.modules.movaticble

import android.os.Looper
import expo.modules.kotlin.ExpoHost
import expo.modules.movaticble.omni.CRCUtil
import expo.modules.movaticble.omni.CommandUtil
import hardware.HardwareApiServer
import hardware.OmniLock
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmniTest {
  /**
   * Each lock has its own secret on the server.
   */
  private val server = HardwareApiServer("5550100", "token").apply { addLock(MAC, "s1"); addLock(MAC2, "s2") }
  private val host = ExpoHost(RuntimeEnvironment.getApplication()) { null }.apply { load(ExpoMisanorBleModule()) }

  @After
  fun stop() = server.shutdown()

  private fun start(fn: String, lock: OmniLock, mac: String = MAC, password: String = "token", base: String = server.baseUrl + "/v7") {
    host.call("ExpoMisanorBle", fn, mac, "5550100", password, base)
    lock.advertise()
  }

  private fun unlocked(): OmniLock = OmniLock(MAC, "s1").also {
    start("unlockOmni", it)
    await { host.events("onLockStateChange") == listOf("unlocked") }
  }

  /**
   * The command byte is printed as two hex digits and the payload length in decimal, so command
   * 0x21 with 8 bytes reads "21/8".
   */
  private fun commands(lock: OmniLock) = lock.frames.map { "%02x/%d".format(it.first, it.second.size) }

  @Test
  fun unlockOmniFetchesTheKeyAndOpensTheLock() {
    val lock = unlocked()
    assertEquals(listOf(MAC), host.events("onBlePeripheralFound"))
    assertEquals(listOf("connected"), host.events("onConnectionStatusChanged"))
    val request = server.requests.single { it.path == "/v7/hardware/unlock" }
    assertTrue(request.authorized)
    assertEquals(MAC, request.body["mac"].asString)
    // key, open with user id and time, then the acknowledgement of the lock's open report
    assertEquals(listOf("11/8", "21/8", "21/1"), commands(lock))
    assertFalse(lock.locked)
  }

  @Test
  fun checkOmniLockStateReportsLockedAndUnlocked() {
    val locked = OmniLock(MAC, "s1", 1, locked = true)
    start("checkOmniLockState", locked)
    await { host.events("onLockStateChange") == listOf("locked") }
    val open = OmniLock(MAC2, "s2", 2, locked = false)
    start("checkOmniLockState", open, MAC2)
    await { host.events("onLockStateChange") == listOf("locked", "unlocked") }
    // A state check sends the key frame, then a one-byte 31 command, and no open.
    assertEquals(listOf("11/8", "31/1"), commands(open))
  }

  @Test
  fun lockClosingLaterReportsLockedAndIsAnswered() {
    val lock = unlocked()
    lock.close()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("unlocked", "locked"), host.events("onLockStateChange"))
    // The lock's close report is answered with a one-byte 22 frame.
    assertEquals("22/1", commands(lock).last())
  }

  @Test
  fun framesDecodeAsTheControllerReadsThemAndBadRepliesAreIgnored() {
    val frame = CommandUtil.getCRCOpenCommand(7, 0x5A, 0x01020304L)
    // The second byte minus 0x32 gives the mask, and the fifth byte XOR the mask gives the payload
    // length: here 8, so the frame is 7 + 8 = 15 bytes.
    val mask = (frame[1] - 0x32) and 0xFF
    assertEquals(frame.size, 7 + (mask xor (frame[4].toInt() and 0xFF)))
    // Unmasking everything but the first two and last two bytes gives 11 bytes: 0x5A, command
    // 0x21, length 8, then the first argument 7 as four big-endian bytes and the third as four
    // more.
    val plain = frame.copyOfRange(2, frame.size - 2).map { (it.toInt() xor mask).toByte() }
    assertEquals(listOf<Byte>(0x5A, 0x21, 8, 0, 0, 0, 7, 1, 2, 3, 4), plain)
    assertTrue(CRCUtil.CheckCRC(frame))
    // Changing any single byte makes the CRC check fail.
    for (i in frame.indices) assertFalse(CRCUtil.CheckCRC(frame.clone().also { it[i] = (it[i] + 1).toByte() }))

    val lock = OmniLock(MAC, "s1")
    start("checkOmniLockState", lock)
    await { host.events("onLockStateChange") == listOf("locked") }
    // A status reply built with the session's key, its payload the byte 1.
    val reply = CommandUtil.frame(lock.cKey!!, CommandUtil.STATUS, byteArrayOf(1))
    val read = C.OBL1_CHARACTERISTIC_READ_UUID
    lock.notify(read, reply.copyOf(5))
    lock.notify(read, reply.copyOfRange(5, reply.size))
    // Neither half of a split reply, nor a reply with its last byte changed, produces a state
    // event.
    lock.notify(read, reply.clone().also { it[it.size - 1] = (it.last() + 1).toByte() })
    assertEquals(listOf("locked"), host.events("onLockStateChange"))
    // Only the intact reply is decoded, and it reports unlocked.
    lock.notify(read, reply)
    assertEquals(listOf("locked", "unlocked"), host.events("onLockStateChange"))
  }

  @Test
  fun keyFailuresEndTheSessionAndDisconnectsAreRetriedThreeTimes() {
    val lock = OmniLock(MAC, "s1")
    start("unlockOmni", lock, password = "wrong")
    // the error is sent before the session is torn down, on the key fetch's thread
    await { host.events("onChange") == listOf(FAILED) && shadowOf(lock.gatt).isClosed }

    // A second server answers the first request with a body holding only an unlockCode and the
    // next with an empty response; with it the key fetch also fails and no frame is sent.
    val short = MockWebServer().apply {
      enqueue(MockResponse().setBody("""{"data":{"ble_action":{"cmd":{"message":{"unlockCode":"1234567"}}}}}"""))
      enqueue(MockResponse())
      start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }
    start("unlockOmni", lock, base = short.url("/v7").toString())
    await { host.events("onChange") == listOf(FAILED, FAILED) && shadowOf(lock.gatt).isClosed }
    assertEquals(listOf<Any>(), commands(lock))
    short.shutdown()

    val dropped = OmniLock(MAC2, "s2")
    start("checkOmniLockState", dropped, MAC2)
    // The link is dropped after each key frame, four times in all: the first connection plus three
    // retries.
    repeat(4) { i ->
      await { dropped.frames.count { it.first == 0x11 } == i + 1 }
      dropped.dropConnection()
    }
    await { "disconnected" in host.events("onConnectionStatusChanged") }
    assertEquals(4, dropped.connections)
    // Those four connections bring six "connected" events, then a single "disconnected" once the
    // retries are used up.
    assertEquals(List(6) { "connected" } + "disconnected", host.events("onConnectionStatusChanged"))
  }

  companion object {
    const val MAC = "AA:BB:CC:00:00:07"
    const val MAC2 = "AA:BB:CC:00:00:08"
    const val FAILED = "Failed to fetch BLE key from server"
  }
}

/**
 * Short name for OmniController, used for its read characteristic UUID.
 */
private typealias C = OmniController
