package expo.modules.movaticble

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of an async function.
object ExpoMisanorBleModuleDefinitionLambda15InlinedAsyncFunction7 : () -> KType {
  /**
   * A non-nullable Boolean, not a String like most neighbouring functions.
   */
  override fun invoke(): KType = typeOf<Boolean>()
}
