/*
 * Stands in for Media3 (androidx.media3.common.util), which isn't served here: the clock and the
 * frame size.
 */
package androidx.media3.common.util

interface Clock {
  companion object {
    @JvmField val DEFAULT: Clock = object : Clock {}
  }
}

data class Size(val width: Int, val height: Int)
