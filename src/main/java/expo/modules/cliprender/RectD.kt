/*
 * A rectangle in doubles with edge and centre accessors, and an intersection that yields null
 * unless the overlap has positive width and height.
 */
package expo.modules.cliprender

import kotlin.math.max
import kotlin.math.min

/** A rectangle with its origin at (x, y), extending w right and h down. */
data class RectD(val x: Double, val y: Double, val w: Double, val h: Double) {
  val minX: Double get() = x
  val minY: Double get() = y
  val maxX: Double get() = x + w
  val maxY: Double get() = y + h
  val midX: Double get() = x + w / 2

  /**
   * (0,0,4,4) with (2,1,4,4) gives (2,1,2,3); rectangles that only share an edge give null.
   */
  fun intersect(o: RectD): RectD? {
    val left = max(x, o.x)
    val top = max(y, o.y)
    val right = min(maxX, o.maxX)
    val bottom = min(maxY, o.maxY)
    return if (right > left && bottom > top) RectD(left, top, right - left, bottom - top) else null
  }
}
