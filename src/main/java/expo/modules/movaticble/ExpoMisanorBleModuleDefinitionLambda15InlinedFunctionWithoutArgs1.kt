package expo.modules.movaticble

class ExpoMisanorBleModuleDefinitionLambda15InlinedFunctionWithoutArgs1 : Function1<Array<out kotlin.Any?>, kotlin.Any> {
  override fun invoke(it: Array<out kotlin.Any?>): kotlin.Any  {
    // Ignores the argument array and returns the same constant text every call.
    return "Hello world! 👋"
  }
}
