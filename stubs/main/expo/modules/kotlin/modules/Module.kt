// Stand-in for Expo's module base (the Expo runtime is not rebuilt here).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
  internal lateinit var moduleName: String

  abstract fun definition(): ModuleDefinitionData

  // Functions with arguments; the builder's own AsyncFunction, which takes none, is found first
  // for a lambda without declared parameters.
  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }

  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  /**
   * This stub defines functions of at most four arguments, whereas Expo's own builder also takes
   * functions of up to eight.
   */
  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }

  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) {
    appContext.emit(moduleName, name, body)
  }
}
