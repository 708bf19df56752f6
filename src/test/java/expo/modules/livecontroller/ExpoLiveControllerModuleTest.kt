/*
 * Robolectric tests of ExpoLiveControllerModule and the two rental services, driven as JS and
 * Android would drive them. A test calls the module through the host, and the module asks the
 * activity to start a service. The test takes that intent and delivers it to a service it builds
 * itself, reusing the same service controller for later calls. It then inflates the posted
 * RemoteViews or reads the notification extras to check the text, the colours, the icons and the
 * routes the pending intents open. Times come from config, relative to now, so each remaining-time
 * string is known in advance.
 */
package expo.modules.livecontroller

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.misanor.userapp.MainActivity
import expo.modules.kotlin.ExpoHost
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoLiveControllerModuleTest {
  /**
   * The module name that every host.call uses.
   */
  private val m = "ExpoLiveControllerModule"
  /**
   * One hour in milliseconds.
   */
  private val hour = 3_600_000L
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Kept as a controller so that intents started by pending intents can be handed back to the
   * activity through newIntent.
   */
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
  /**
   * A var, so a test can set it to null; the host reads it through the lambda on each call.
   */
  private var activity: Activity? = main.get()
  private val host = ExpoHost(app) { activity }.apply { load(ExpoLiveControllerModule()) }
  /**
   * Updates re-post under id 1, so later states are read here by id, not from the service's last
   * foreground notification.
   */
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  // Half a minute back, so that each remaining time is well inside its minute whatever the test's pace.
  private val now = System.currentTimeMillis() - 30_000
  /**
   * The expected clock text uses the device locale and "h:mm a", for example "3:05 PM".
   */
  private val clock = SimpleDateFormat("h:mm a", Locale.getDefault())
  /**
   * ISO with milliseconds and "Z" in UTC, the only date form startRental accepts; the test below
   * shows that a date without milliseconds fails.
   */
  private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

  /**
   * Starts the rental at now and sets its return time returnIn milliseconds later.
   */
  private fun config(id: String, number: String, returnIn: Long) = mapOf(
    "rentalId" to id, "deviceType" to "Kayak", "deviceNumber" to number,
    "startTime" to iso.format(now), "returnTime" to iso.format(now + returnIn))

  // The services keep their rentals in a static map, which outlives a test in Robolectric's sandbox.
  @After
  fun forgetRentals() = listOf(RentalTrackingServiceSimple::class.java, RentalTrackingService::class.java).forEach {
    (it.getDeclaredField("activeRentals").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  /**
   * The default-argument map r1 is compared whole, so extra keys in the result would fail the
   * test.
   */
  @Test
  fun startRentalShowsTheRentalInTheForegroundNotificationThatOpensItsRoute() {
    assertEquals(mapOf("id" to "r1", "isSuccess" to true), host.call(m, "startRental", config("r1", "#7", 2 * hour)).value)
    // The activity's shadow holds the intent the module started. startCommand(0, 1) delivers it
    // with no flags and start id 1.
    val service = Robolectric.buildService(RentalTrackingServiceSimple::class.java, shadowOf(activity).nextStartedService)
      .create().startCommand(0, 1).get()
    assertEquals(1, shadowOf(service).lastForegroundNotificationId)
    val n = shadowOf(service).lastForegroundNotification
    assertEquals("rental_tracking_channel", n.channelId)
    // The compact view shows the bare time, and the expanded view adds "Return by ".
    for ((views, returnTime) in listOf(n.contentView to "", n.bigContentView to "Return by ")) {
      val v = views.apply(app, FrameLayout(app))
      assertEquals("Kayak #7", v.findViewById<TextView>(R.id.device_info).text.toString())
      assertEquals(returnTime + clock.format(now + 2 * hour), v.findViewById<TextView>(R.id.return_time).text.toString())
      val status = v.findViewById<TextView>(R.id.status_text)
      // now is 30 s in the past, so 2 h minus 30 s remain. That is 1 h 59 min 30 s, shown as "1h
      // 59m" because whole minutes are cut off.
      assertEquals("1h 59m remaining", status.text.toString())
      assertEquals(app.getColor(R.color.notification_text_primary), status.currentTextColor)
    }

    // The pending intent starts an activity through the application context. Passing that intent
    // to main as a new intent lets MainActivity turn its route into the VIEW intent checked next.
    n.contentIntent.send()
    main.newIntent(shadowOf(app).nextStartedActivity)
    assertEquals(Uri.parse("fun.rent.app://rentalDetails/active/r1"), shadowOf(activity).nextStartedActivity.data)
    // single() also asserts that there is exactly one action.
    val action = n.actions.single()
    assertEquals("View Details", action.title)
    action.actionIntent.send()
    main.newIntent(shadowOf(app).nextStartedActivity)
    assertEquals(Uri.parse("fun.rent.app:///rentalDetails/active/r1"), shadowOf(activity).nextStartedActivity.data)
  }

  @Test
  fun startRentalRejectsMissingFieldsAndDatesWithoutMilliseconds() {
    for (field in listOf("rentalId", "returnTime", "startTime")) {
      // Removing a key from the map drops that field, and each of the three missing fields gives
      // INVALID_PARAMS.
      assertEquals("INVALID_PARAMS", host.call(m, "startRental", config("r1", "#7", hour) - field).error!!.code)
    }
    // Adding a pair with an existing key replaces returnTime, here with a date that has no
    // milliseconds.
    val noMillis = config("r1", "#7", hour) + ("returnTime" to "2030-01-01T10:00:00Z")
    assertEquals("UNKNOWN_ERROR", host.call(m, "startRental", noMillis).error!!.code)
    // None of the rejected calls may start a service.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun everyCallWithoutAnActivityRejectsWithItsCode() {
    // From here on, the host's current activity is null.
    activity = null
    assertEquals("ACTIVITY_NOT_AVAILABLE", host.call(m, "startRental", config("r1", "#7", hour)).error!!.code)
    // Each function rejects with its own code, not a shared one.
    assertEquals("UPDATE_ERROR", host.call(m, "updateRental", "r1", mapOf("deviceNumber" to "#9")).error!!.code)
    assertEquals("STOP_ERROR", host.call(m, "stopRental", "r1").error!!.code)
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun statusTurnsWarningWithin30MinutesAndOverdueAfterTheReturnTime() {
    // hour / 3 is 20 min, less the 30 s offset, so 19 min 30 s remain. That shows as "19m", under
    // the 30-minute warning threshold.
    host.call(m, "startRental", config("r1", "#7", hour / 3))
    val controller = Robolectric.buildService(RentalTrackingServiceSimple::class.java, shadowOf(activity).nextStartedService)
      .create().startCommand(0, 1)
    var n = shadowOf(controller.get()).lastForegroundNotification
    var status = n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.status_text)
    assertEquals("19m remaining", status.text.toString())
    assertEquals(app.getColor(R.color.status_warning), status.currentTextColor)
    // The warning colour is also set as the notification's accent colour.
    assertEquals(app.getColor(R.color.status_warning), n.color)

    // A return time one minute ago makes the rental overdue.
    host.call(m, "updateRental", "r1", mapOf("returnTime" to iso.format(now - 60_000)))
    // withIntent swaps in the new intent on the same service instance, so the service keeps its
    // rentals between commands.
    controller.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
    n = notifications.getNotification(1)
    status = n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.status_text)
    assertEquals("OVERDUE", status.text.toString())
    assertEquals(app.getColor(R.color.status_overdue), status.currentTextColor)
    assertEquals(app.getColor(R.color.status_overdue), n.color)
  }

  @Test
  fun updateRentalShowsTheGivenFieldsAndKeepsTheOthers() {
    host.call(m, "startRental", config("r1", "#7", 2 * hour))
    val controller = Robolectric.buildService(RentalTrackingServiceSimple::class.java, shadowOf(activity).nextStartedService)
      .create().startCommand(0, 1)
    // The update leaves out deviceType, so "Kayak" must survive from the start call.
    val update = mapOf("deviceNumber" to "#9", "returnTime" to iso.format(now + 3 * hour))
    assertEquals(mapOf("id" to "r1", "isSuccess" to true), host.call(m, "updateRental", "r1", update).value)
    controller.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
    val v = notifications.getNotification(1).contentView.apply(app, FrameLayout(app))
    assertEquals("Kayak #9", v.findViewById<TextView>(R.id.device_info).text.toString())
    assertEquals(clock.format(now + 3 * hour), v.findViewById<TextView>(R.id.return_time).text.toString())
    // 3 h less 30 s is 2 h 59 min 30 s, shown as "2h 59m".
    assertEquals("2h 59m remaining", v.findViewById<TextView>(R.id.status_text).text.toString())
  }

  @Test
  fun twoRentalsAreListedAndStoppingTheLastEndsTheService() {
    host.call(m, "startRental", config("r1", "#7", 2 * hour))
    val controller = Robolectric.buildService(RentalTrackingServiceSimple::class.java, shadowOf(activity).nextStartedService)
      .create().startCommand(0, 1)
    host.call(m, "startRental", config("r2", "#8", hour))
    // The second rental goes to the running service, which switches to the list form.
    controller.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
    var n = notifications.getNotification(1)
    assertEquals("2 active rentals", n.extras.getString(Notification.EXTRA_TITLE))
    // The lines are sorted because the test does not rely on their order. Under an hour, the hours
    // part is dropped, as in "59m".
    assertEquals(listOf("Kayak #7 - 1h 59m", "Kayak #8 - 59m"),
      n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().lines().sorted())
    // A rental more than an hour past its return time is listed as overdue.
    host.call(m, "updateRental", "r2", mapOf("returnTime" to iso.format(now - 2 * hour)))
    controller.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
    n = notifications.getNotification(1)
    assertEquals(listOf("Kayak #7 - 1h 59m", "Kayak #8 - OVERDUE"),
      n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().lines().sorted())

    // With one rental left, the service returns to the single-rental view and stays in the
    // foreground.
    assertEquals(mapOf("id" to "r1", "isSuccess" to true), host.call(m, "stopRental", "r1").value)
    controller.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 3)
    n = notifications.getNotification(1)
    assertEquals("Kayak #8", n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.device_info).text.toString())
    val service = shadowOf(controller.get())
    assertFalse(service.isForegroundStopped || service.isStoppedBySelf)

    host.call(m, "stopRental", "r2")
    controller.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 4)
    // Stopping the last rental both leaves the foreground and stops the service.
    assertTrue(service.isForegroundStopped && service.isStoppedBySelf)
  }

  @Test
  fun getAllActivitiesIsEmptyAndTheLegacyCallsAreNotSupported() {
    // The legacy calls resolve with a failure map and do not reject.
    assertEquals(emptyList<Any>(), host.call(m, "getAllActivities").value)
    val legacy = mapOf("isSuccess" to false, "message" to "Legacy method not supported on Android")
    assertEquals(legacy, host.call(m, "start", "r1").value)
    assertEquals(legacy, host.call(m, "stop", "r1").value)
  }

  @Test
  fun fullServiceRotatesTheKayakEvery30SecondsAndItsEndRentalButtonOpensTheEndRoute() {
    host.call(m, "startRental", config("r1", "#7", 2 * hour))
    // The module targets the simple service, so the same intent is redirected to the full service.
    val intent = shadowOf(activity).nextStartedService.setClass(app, RentalTrackingService::class.java)
    val controller = Robolectric.buildService(RentalTrackingService::class.java, intent).create().startCommand(0, 1)
    val n = shadowOf(controller.get()).lastForegroundNotification
    // The 30 s refresh re-posts on a high-importance channel, so only the first post may alert.
    assertTrue(n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
    // The layout is looked up by name because the test code uses no R constant for this layout.
    assertEquals(app.resources.getIdentifier("notification_single_rental", "layout", app.packageName), n.contentView.layoutId)
    var v: View = n.contentView.apply(app, FrameLayout(app))
    assertEquals("Kayak #7", v.findViewById<TextView>(R.id.device_info).text.toString())
    assertEquals("Return by " + clock.format(now + 2 * hour), v.findViewById<TextView>(R.id.return_time).text.toString())
    assertEquals("1h 59m remaining", v.findViewById<TextView>(R.id.status_text).text.toString())
    // createdFromResId identifies which drawable resource the icon was loaded from.
    assertEquals(R.drawable.ic_kayak_1, shadowOf(v.findViewById<ImageView>(R.id.device_icon).drawable).createdFromResId)

    // Running the main looper 30 s ahead fires the scheduled refresh, which re-posts with the next
    // icon frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    v = notifications.getNotification(1).contentView.apply(app, FrameLayout(app))
    assertEquals(R.drawable.ic_kayak_2, shadowOf(v.findViewById<ImageView>(R.id.device_icon).drawable).createdFromResId)

    // Clicking the inflated button fires its pending intent, which reaches the service first and
    // then the activity, in that order below.
    v.findViewById<Button>(R.id.end_rental_button).performClick()
    controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    main.newIntent(shadowOf(app).nextStartedActivity)
    // The route "/endRental/r1" gives three slashes, as in MainActivityTest.
    assertEquals(Uri.parse("fun.rent.app:///endRental/r1"), shadowOf(activity).nextStartedActivity.data)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun fullServiceListsTwoRentalsInTheMultiLayout() {
    // Created but not started. Each loop pass delivers one rental's redirected intent, both with
    // start id 1.
    val controller = Robolectric.buildService(RentalTrackingService::class.java).create()
    for ((id, number) in listOf("r1" to "#7", "r2" to "#8")) {
      host.call(m, "startRental", config(id, number, 2 * hour))
      controller.withIntent(shadowOf(activity).nextStartedService.setClass(app, RentalTrackingService::class.java)).startCommand(0, 1)
    }
    val views = notifications.getNotification(1).contentView
    assertEquals(R.layout.notification_multi_rental, views.layoutId)
    val v = views.apply(app, FrameLayout(app))
    assertEquals("2 active rentals", v.findViewById<TextView>(R.id.rental_count).text.toString())
    assertEquals(listOf("Kayak #7 - 1h 59m", "Kayak #8 - 1h 59m"),
      listOf(R.id.rental_item_1, R.id.rental_item_2).map { v.findViewById<TextView>(it).text.toString() }.sorted())
    // The third list slot is hidden when there are only two rentals.
    assertEquals(View.GONE, v.findViewById<TextView>(R.id.rental_item_3).visibility)
  }
}
