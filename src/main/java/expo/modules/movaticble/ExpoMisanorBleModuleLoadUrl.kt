package expo.modules.movaticble

import java.net.URL

/**
 * A function that loads web content.
 */
private val loadUrl = fun(view: ExpoMisanorBleView, url: URL) {
  // The WebView takes a string, so the URL is passed in string form.
  view.webView.loadUrl(url.toString())
}
