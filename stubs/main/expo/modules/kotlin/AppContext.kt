// Stand-in for Expo's app context (the Expo runtime is not rebuilt here): the React context, the
// current activity, and where module and view events go (to JS in the real runtime; to the
// listener the host sets here).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(
  val reactContext: Context?,
  val activityProvider: ActivityProvider?,
) {
  /** Receives (sender name, event name, body) for every event sent. */
  var eventListener: ((String, String, Map<String, Any?>) -> Unit)? = null

  internal fun emit(sender: String, event: String, body: Map<String, Any?>) {
    eventListener?.invoke(sender, event, body)
  }
}
