// Stand-in for the Expo/React Native runtime that hosts the modules (not rebuilt here). It does
// what the JS side does through the bridge: loads modules by their Name, calls a function by name
// with arguments (handing a Promise to a function that takes one), reads constants, creates a
// module's view and sets its props, and records every event that reaches JS.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.net.URL

class ExpoHost(reactContext: Context?, activity: () -> Activity?) {
  data class Event(val sender: String, val name: String, val body: Map<String, Any?>)

  /** What JS awaits: settled by resolve or reject. */
  class Result : Promise {
    var isSettled = false
    var value: Any? = null
    var error: CodedException? = null

    override fun resolve(value: Any?) {
      this.value = value
      isSettled = true
    }

    override fun reject(exception: CodedException) {
      error = exception
      isSettled = true
    }
  }

  val appContext = AppContext(reactContext, object : ActivityProvider {
    override val currentActivity: Activity?
      get() = activity()
  })
  val events = mutableListOf<Event>()
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

  init {
    appContext.eventListener = { sender, name, body -> events += Event(sender, name, body) }
  }

  fun load(module: Module): String {
    module.appContext = appContext
    val definition = module.definition()
    val name = definition.name ?: module.javaClass.simpleName
    module.moduleName = name
    modules[name] = module to definition
    return name
  }

  fun module(name: String): Module = entry(name).first

  fun constants(name: String): Map<String, Any?> = entry(name).second.constants

  fun events(name: String): List<Any?> = events.filter { it.name == name }.map { it.body["value"] }

  fun call(moduleName: String, function: String, vararg args: Any?): Result {
    val definition = entry(moduleName).second.functions[function]
      ?: throw IllegalArgumentException("$moduleName has no function $function")
    val result = Result()
    val given = args.iterator()
    val arguments = definition.argTypes.map {
      if (it.classifier == Promise::class) result else convert(if (given.hasNext()) given.next() else null, it.classifier)
    }
    try {
      val value = definition.body(arguments)
      if (definition.argTypes.none { it.classifier == Promise::class }) result.resolve(value.takeUnless { it == Unit })
    } catch (e: CodedException) {
      result.reject(e)
    } catch (e: Exception) {
      result.reject(CodedException("ERR_UNEXPECTED", e.message, e))
    }
    return result
  }

  fun createView(moduleName: String, context: Context): View {
    val view = entry(moduleName).second.view ?: throw IllegalArgumentException("$moduleName has no view")
    return view.viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
  }

  fun setProp(moduleName: String, view: View, prop: String, value: Any?) {
    val definition = entry(moduleName).second.view?.props?.get(prop)
      ?: throw IllegalArgumentException("$moduleName's view has no prop $prop")
    definition.setter(view, convert(value, definition.type.classifier))
  }

  private fun entry(name: String) = modules[name] ?: throw IllegalArgumentException("no module $name")

  // The bridge's type conversion: JS has strings where Kotlin takes a URL.
  private fun convert(value: Any?, type: Any?): Any? =
    if (type == URL::class && value is String) URL(value) else value
}
