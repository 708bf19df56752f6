// Stand-in for Expo's promise (the Expo runtime is not rebuilt here): what JS awaits.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)
  fun reject(exception: CodedException)
}
