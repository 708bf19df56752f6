/*
 * Drives ExpoMisanorBleModule through an ExpoHost as JavaScript would, checking return values,
 * constants, emitted events and the fields that hold the three controllers. JUnit builds a new
 * instance for each test, so every test starts with a fresh host, server and event lists. The
 * disconnect test starts all three controllers, then checks that one disconnect clears every
 * field, stops every scan and leaves no timeout to fire. The view test drives the WebView's client
 * by hand. The log tests watch .logfile entries in the app cache dir appear, survive a refused
 * upload and vanish after one accepted batch.
 */
package expo.modules.movaticble

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.ExpoHost
import hardware.HardwareApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExpoMisanorBleModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app) { null }.apply { load(ExpoMisanorBleModule()) }
  private val module = host.module("ExpoMisanorBle") as ExpoMisanorBleModule
  /**
   * The server accepts only this user and token, so the "wrong" password given to a LogService
   * below makes its upload arrive unauthorized.
   */
  private val server = HardwareApiServer("user@vendor.example", "token")

  /**
   * These are the scan callbacks still registered with the adapter's LE scanner, so an empty list
   * means every scan was stopped.
   */
  private fun scans() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks

  @Test
  fun helloPiAndSetValueAsyncAnswerAsJsExpects() {
    assertEquals("Hello world! 👋", host.call("ExpoMisanorBle", "hello").value)
    assertEquals(Math.PI, host.constants("ExpoMisanorBle")["PI"])
    assertTrue(host.call("ExpoMisanorBle", "setValueAsync", "x").isSettled)
    assertEquals(listOf("x"), host.events("onChange"))
  }

  @Test
  fun disconnectTearsDownEveryLiveControllerAndSaysDisconnected() {
    // A disconnect with no controller running still emits exactly one "disconnected".
    host.call("ExpoMisanorBle", "disconnect")
    assertEquals(listOf("disconnected"), host.events("onConnectionStatusChanged"))

    assertNull(host.call("ExpoMisanorBle", "checkState", "1234ab", "0011AABB-CCDDEEFF", "A1B2C3", false).error)
    host.call("ExpoMisanorBle", "unlockMisanor", "AA:BB:CC:DD:EE:01", "user@vendor.example", "token", server.baseUrl)
    // unlockOmni gets a base that already ends in /v7, while unlockMisanor gets the bare base.
    host.call("ExpoMisanorBle", "unlockOmni", "AA:BB:CC:DD:EE:02", "user@vendor.example", "token", server.baseUrl + "/v7")
    // Together the three calls above set all three controller fields and register at least one
    // scan.
    assertTrue(module.bleController != null && module.misanorController != null && module.omniController != null)
    assertTrue(scans().isNotEmpty())

    host.call("ExpoMisanorBle", "disconnect")
    assertNull(module.bleController)
    assertNull(module.misanorController)
    assertNull(module.omniController)
    assertTrue(scans().isEmpty())
    // The second disconnect adds one "disconnected" in all, not one for each of the three
    // controllers it tore down.
    assertEquals(listOf("disconnected", "disconnected"), host.events("onConnectionStatusChanged"))
    // No timeout is left armed for a controller that is gone.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
    assertEquals(emptyList<Any?>(), host.events("onBleTimeout"))
  }

  @Test
  fun viewLoadsTheUrlPropAndSendsOnLoadWhenThePageFinishes() {
    val view = host.createView("ExpoMisanorBle", app) as ExpoMisanorBleView
    host.setProp("ExpoMisanorBle", view, "url", "https://example.com/help")
    // The view's first child is the WebView that receives the url prop.
    val webView = view.getChildAt(0) as WebView
    assertEquals("https://example.com/help", shadowOf(webView).lastLoadedUrl)

    // onPageFinished is called on the client directly, and it must yield exactly one host event.
    shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/help")
    val event = host.events.single()
    assertEquals("onLoad", event.name)
    assertEquals(mapOf("url" to "https://example.com/help"), event.body)
  }

  /**
   * Only names ending in .logfile count as cached events. listFiles returns null when the
   * directory can't be listed, hence the !!.
   */
  private fun logFiles() = app.cacheDir.listFiles { f: File -> f.name.endsWith(".logfile") }!!.toList()

  @Test
  fun logServiceUploadsCachedEventsInOneBatchAndDeletesThemOnlyAfterSuccess() {
    val refused = LogService(app, server.baseUrl, "Test", "user@vendor.example", "wrong")
    refused.log(LogEventType.startScan, null, "aa:bb", null, null)
    refused.log(LogEventType.unlockSuccess, mapOf("code" to "1"), "aa:bb", "v1", null)
    // Each log call writes its own file at once, before any upload, so two events leave two files.
    assertEquals(2, logFiles().size)
    refused.processQueue()
    await { server.requests.isNotEmpty() }
    assertEquals(false, server.requests.single().authorized)
    // The refused upload deletes no file, so both events are still cached for the next attempt.
    assertEquals(2, logFiles().size)

    // A base that already holds /v7 is used as is; the kept files go again.
    LogService(app, server.baseUrl + "/v7", "Test", "user@vendor.example", "token").processQueue()
    await { logFiles().isEmpty() }
    // single() shows that both cached events went out in one request.
    val batch = server.logBatches.single().map { it.asJsonObject }
    assertEquals(setOf("Start Scan", "Unlock Success"), batch.map { it["type"].asString }.toSet())
    // The map passed as message arrives as a JSON string of that map, not as a nested object.
    assertEquals("{\"code\":\"1\"}", batch.first { it["type"].asString == "Unlock Success" }["message"].asString)
    // The appended path adds no second /v7 to the base that already held one.
    assertEquals("/v7/hardware/ble/log", server.requests.last().path)
  }

  @Test
  fun anEmptyCacheFileLeftByADeadProcessIsRemovedAndTheOtherEventsStillGo() {
    // An empty file with the .logfile suffix, as a process that died while writing could leave.
    File(app.cacheDir, "left-over.logfile").createNewFile()
    val service = LogService(app, server.baseUrl, "Test", "user@vendor.example", "token")
    service.log(LogEventType.startScan, null, "aa:bb", null, null)
    service.processQueue()
    await { logFiles().isEmpty() }
    // Only the real event reaches the server, and the wait above needed every .logfile gone, so
    // the empty one was removed as well.
    assertEquals(listOf("Start Scan"), server.loggedTypes())
  }
}
