package expo.modules.movaticble

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the type of the module's view.
object ExpoMisanorBleModuleDefinitionLambda15InlinedView1 : () -> KType {
  /**
   * Names the concrete ExpoMisanorBleView class, not its ExpoView base type.
   */
  override fun invoke(): KType = typeOf<ExpoMisanorBleView>()
}
