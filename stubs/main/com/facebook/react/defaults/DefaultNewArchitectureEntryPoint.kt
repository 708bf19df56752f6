// Stand-in for React Native's new-architecture switches (the runtime is not rebuilt here): this
// host runs the old architecture.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = false
}
