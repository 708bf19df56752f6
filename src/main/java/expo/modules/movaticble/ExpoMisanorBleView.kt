/*
 * Hosts a full-size WebView inside an Expo native view and sends an onLoad event carrying the page
 * URL each time the WebView finishes loading a page.
 */
package expo.modules.movaticble

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

class ExpoMisanorBleView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onLoad by MapEventDispatcher()

  /**
   * Sized to match its parent in both directions, so it fills this view once init adds it.
   */
  internal val webView = WebView(context).apply {
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) {
        onLoad(mapOf("url" to url))
      }
    }
  }

  init {
    addView(webView)
  }
}
