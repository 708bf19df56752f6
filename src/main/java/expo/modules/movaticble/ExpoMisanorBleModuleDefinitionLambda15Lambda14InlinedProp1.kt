package expo.modules.movaticble

import java.net.URL
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the type of a view prop.
object ExpoMisanorBleModuleDefinitionLambda15Lambda14InlinedProp1 : () -> KType {
  /**
   * The prop is typed as java.net.URL rather than a plain String.
   */
  override fun invoke(): KType = typeOf<URL>()
}
