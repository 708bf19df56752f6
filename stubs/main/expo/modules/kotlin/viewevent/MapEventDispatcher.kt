// Stand-in for Expo's view event dispatcher (the Expo runtime is not rebuilt here): the property
// name is the event name, and the event goes out through the view's app context.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.appContext.emit(view.javaClass.simpleName, property.name, body) }
}
