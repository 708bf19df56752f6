/*
 * Robolectric tests of how MainActivity starts and handles intents. Each test builds the activity
 * through launch, optionally with a changed copy of launcherIntent, and then checks three things:
 * the splash and React delegate state after launch, that a "route" extra becomes a VIEW intent on
 * the app's URI scheme both at launch and on a later intent, and that the default back path ends
 * the activity.
 */
package com.misanor.userapp

import android.content.Intent
import android.net.Uri
import com.facebook.react.ReactActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Returns the controller rather than the activity, so a test can later feed it new intents.
   * setup() takes the activity through create, start and resume.
   */
  private fun launch(intent: Intent = launcherIntent()) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  /**
   * The explicit package and class make this resolve to MainActivity, as a tap on the launcher
   * icon would.
   */
  private fun launcherIntent() = Intent(Intent.ACTION_MAIN)
    .addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName("com.misanor.userapp", MainActivity::class.java.name)

  @Test
  fun launchRegistersSplashAndResumesTheReactDelegateForMain() {
    val activity = launch().get()
    assertEquals(activity, SplashScreenManager.registeredActivity)
    val delegate = (activity as ReactActivity).reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
    assertEquals("RESUMED", delegate.lifecycleState)
    // There is no route extra, so nothing may be started.
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun routeExtraOpensTheDeepLinkAtLaunchAndOnNewIntent() {
    val controller = launch(launcherIntent().putExtra("route", "/rental/42"))
    val started = shadowOf(controller.get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals(Uri.parse("fun.rent.app:///rental/42"), started.data)

    controller.newIntent(Intent().putExtra("route", "/endRental/7"))
    assertEquals(Uri.parse("fun.rent.app:///endRental/7"), shadowOf(controller.get()).nextStartedActivity.data)
    // nextStartedActivity removes each intent it returns, so this null is about this call alone:
    // an intent without a route starts nothing.
    controller.newIntent(Intent())
    assertNull(shadowOf(controller.get()).nextStartedActivity)
  }

  @Test
  fun backOnAndroidSAndLaterTakesTheDefaultPath() {
    val activity = launch().get()
    activity.invokeDefaultOnBackPressed()
    // isFinishing shows that the default path ended the activity.
    assertTrue(activity.isFinishing)
  }
}
