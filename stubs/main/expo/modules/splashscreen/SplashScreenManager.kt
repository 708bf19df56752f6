// Stand-in for Expo's splash screen (the runtime is not rebuilt here): it only records the
// activity that registered, since this host draws no splash.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var registered: WeakReference<Activity>? = null

  val registeredActivity: Activity?
    get() = registered?.get()

  fun registerOnActivity(activity: Activity) {
    registered = WeakReference(activity)
  }
}
