package expo.modules.movaticble

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of an async function.
object ExpoMisanorBleModuleDefinitionLambda15InlinedAsyncFunction5 : () -> KType {
  /**
   * Non-nullable String, so this KType is not marked nullable.
   */
  override fun invoke(): KType = typeOf<String>()
}
