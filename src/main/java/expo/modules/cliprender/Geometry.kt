/*
 * Crop arithmetic shared by the render and the still previews.
 */
package expo.modules.cliprender

internal object Geometry {
  /** The whole frame, in fractions of it. */
  val FULL = RectD(0.0, 0.0, 1.0, 1.0)

  /**
   * A crop given as fractions of the frame, clipped to the frame. Null when no area is left, which
   * means the whole frame: (0.5, 0, 1, 1) gives (0.5, 0, 0.5, 1), and (2, 0, 1, 1) gives null.
   */
  fun cleanCrop(x: Double, y: Double, w: Double, h: Double): RectD? = RectD(x, y, w, h).intersect(FULL)

  /** The middle part of src (fractions of a w x h picture) that has dst's aspect, so that it covers dst. */
  fun cover(src: RectD, w: Int, h: Int, dst: RectD): RectD {
    val aspect = dst.w / dst.h
    val sw = src.w * w
    val sh = src.h * h
    return if (sw / sh > aspect) {
      val nw = sh * aspect / w
      RectD(src.x + (src.w - nw) / 2, src.y, nw, src.h)
    } else {
      val nh = sw / aspect / h
      RectD(src.x, src.y + (src.h - nh) / 2, src.w, nh)
    }
  }
}
