// Stand-in for Expo's module definition DSL (the Expo runtime is not rebuilt here). It keeps what
// a module declares (name, constants, events, functions with their argument types, a view with
// its props) so that the host can do what JS does: call a function by name, read a constant,
// create the view and set a prop.
package expo.modules.kotlin.modules

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(val argTypes: List<KType>, val body: (List<Any?>) -> Any?)

class PropDefinition(val type: KType, val setter: (android.view.View, Any?) -> Unit)

class ViewDefinition(val viewClass: KClass<out android.view.View>) {
  val props = LinkedHashMap<String, PropDefinition>()
  val events = mutableListOf<String>()

  @Suppress("UNCHECKED_CAST")
  inline fun <reified T : android.view.View, reified P> Prop(name: String, crossinline body: (T, P) -> Unit) {
    props[name] = PropDefinition(typeOf<P>()) { view, value -> body(view as T, value as P) }
  }

  fun Events(vararg names: String) {
    events += names
  }
}

class ModuleDefinitionData {
  var name: String? = null
  val constants = LinkedHashMap<String, Any?>()
  val events = mutableListOf<String>()
  val functions = LinkedHashMap<String, FunctionDefinition>()
  var view: ViewDefinition? = null
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Constants(vararg constants: Pair<String, Any?>) {
    data.constants.putAll(constants)
  }

  fun Events(vararg names: String) {
    data.events += names
  }

  fun define(name: String, argTypes: List<KType>, body: (List<Any?>) -> Any?) {
    data.functions[name] = FunctionDefinition(argTypes, body)
  }

  fun <R> Function(name: String, body: () -> R) = define(name, emptyList()) { body() }

  fun <R> AsyncFunction(name: String, body: () -> R) = define(name, emptyList()) { body() }

  fun View(viewClass: KClass<out android.view.View>, block: ViewDefinition.() -> Unit) {
    data.view = ViewDefinition(viewClass).apply(block)
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data
