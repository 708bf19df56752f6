package expo.modules.movaticble

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of an async function.
object ExpoMisanorBleModuleDefinitionLambda15InlinedAsyncFunction57 : () -> KType {
  /**
   * Nullable String, so this argument's KType is marked nullable.
   */
  override fun invoke(): KType = typeOf<String?>()
}
