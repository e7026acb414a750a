/*
 * Everything one render's composition needs, worked out once by RenderJob.paramsWith. Sizes are in
 * canvas pixels, crops in fractions of the source frame (null is the whole frame), colours in RGB
 * 0..1.
 */
package expo.modules.cliprender

import android.graphics.Bitmap

internal class ComposeParams(
  val w: Int,
  val h: Int,
  val vertical: Boolean,
  val mirror: Boolean,
  val mirrorHalf: String,
  val bgFlat: FloatArray?,
  val background: Bitmap?,
  val blur: Double,
  val manualDim: Double,
  val fullscreenScale: Double,
  val fullscreenOffsetY: Double,
  val fullscreenOffsetX: Double,
  val crop: RectD?,
  val logo: Bitmap?,
  val logoSizeFrac: Double,
  val watermark: Bitmap?,
  val watermarkX: Double,
  val watermarkY: Double,
  val watermarkSizeFrac: Double,
  val watermarkOpacity: Double,
  val watermarkOnCanvas: Boolean,
  val lineTrack: LineTrack?,
  val lineColor: FloatArray?,
  val lineEdges: String,
  val other: String,
  val secondCrop: RectD?,
  val splitFree: Boolean,
  val splitScale: Double,
  val splitOffset: Double,
  val otherImage: Bitmap?,
)
