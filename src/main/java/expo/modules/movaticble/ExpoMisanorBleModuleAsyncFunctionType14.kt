package expo.modules.movaticble

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The type of an async function argument.
 */
private val AsyncFunctionType14 = fun(): KType = typeOf<String>()
