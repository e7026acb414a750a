/*
 * Stands in for Media3 (androidx.media3.effect), which isn't served here: the GL effect API that a
 * composition effect implements, frame dropping, and the scaling to a height. The stand-in
 * Transformer drives them, frame by frame.
 */
package androidx.media3.effect

import android.content.Context
import androidx.media3.common.Effect
import androidx.media3.common.util.Size
import kotlin.math.max
import kotlin.math.roundToInt

/** An effect drawn on the GPU by the shader program it makes. */
interface GlEffect : Effect {
  fun toGlShaderProgram(context: Context, useHdr: Boolean): BaseGlShaderProgram
}

/** Draws each input frame into the output; configure gives the output's size. */
abstract class BaseGlShaderProgram(
  protected val useHighPrecisionColorComponents: Boolean,
  protected val texturePoolCapacity: Int,
) {
  abstract fun configure(inputWidth: Int, inputHeight: Int): Size

  abstract fun drawFrame(inputTexId: Int, presentationTimeUs: Long)

  open fun release() {}
}

/** Keeps every n-th frame, n being the input rate over the target rate, rounded. */
class FrameDropEffect private constructor(private val n: Int) : Effect {
  fun keeps(frameIndex: Int) = frameIndex % n == 0

  companion object {
    @JvmStatic fun createSimpleFrameDropEffect(expectedFrameRate: Float, targetFrameRate: Float) =
      FrameDropEffect(max(1, (expectedFrameRate / targetFrameRate).roundToInt()))
  }
}

/** Scales the frame to a height, keeping its aspect. */
class Presentation private constructor(private val height: Int) : Effect {
  fun configure(inputWidth: Int, inputHeight: Int) =
    Size((inputWidth.toLong() * height / inputHeight).toInt(), height)

  companion object {
    @JvmStatic fun createForHeight(height: Int) = Presentation(height)
  }
}
