// Stand-in for Expo's coded exception (the Expo runtime is not rebuilt here).
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
