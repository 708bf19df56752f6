package expo.modules.movaticble

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [done] holds (work on background threads included), for at most 5 s. */
fun await(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 5000
  while (!done() && System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
  assertTrue(done())
}
