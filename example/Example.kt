// The start: what Android and the Expo/React Native runtime do, and no more. Robolectric launches
// MainActivity from the launcher intent, the stand-in Expo host loads both modules (with that
// activity as current activity and the application as reactContext), and the example calls
// hello and startRental as the JS side would, then prints what comes back.
// Run: mvn -B test -Dtest=Example
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.ReactActivity
import com.misanor.userapp.MainActivity
import expo.modules.kotlin.ExpoHost
import expo.modules.livecontroller.ExpoLiveControllerModule
import expo.modules.livecontroller.R
import expo.modules.livecontroller.RentalTrackingServiceSimple
import expo.modules.movaticble.ExpoMisanorBleModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    println("Launched ${activity.componentName.className} for component \"${(activity as ReactActivity).reactActivityDelegate.mainComponentName}\"")

    val host = ExpoHost(app) { activity }
    println("Loaded modules: ${host.load(ExpoLiveControllerModule())}, ${host.load(ExpoMisanorBleModule())}")
    println("ExpoMisanorBle.hello() -> ${host.call("ExpoMisanorBle", "hello").value}")

    val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val now = System.currentTimeMillis()
    val rental = mapOf("rentalId" to "rental-1", "deviceType" to "Kayak", "deviceNumber" to "#12",
      "startTime" to iso.format(now), "returnTime" to iso.format(now + 2 * 3_600_000L))
    val result = host.call("ExpoLiveControllerModule", "startRental", rental)
    println("ExpoLiveControllerModule.startRental($rental) -> ${result.value ?: result.error?.code}")

    // Android's part: start the service the module asked for, with its intent.
    val intent: Intent = shadowOf(activity).nextStartedService
    val service = Robolectric.buildService(RentalTrackingServiceSimple::class.java, intent).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    val views = notification.contentView.apply(app, FrameLayout(app))
    val text = listOf(R.id.device_info, R.id.return_time, R.id.status_text).map { views.findViewById<TextView>(it).text }
    println("Foreground notification ${shadowOf(service).lastForegroundNotificationId} on ${notification.channelId}: ${text.joinToString(" | ")}")
    println("Action: ${notification.actions.joinToString { it.title }}")
    println("Events sent to JS: ${host.events}")
  }
}
