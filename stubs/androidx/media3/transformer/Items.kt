/*
 * Stands in for Media3 (androidx.media3.transformer), which isn't served here: what goes into an
 * export and what comes out of it.
 */
package androidx.media3.transformer

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem

class ProgressHolder {
  /** Percent, 0 to 100. */
  @JvmField var progress = 0
}

class Effects(@JvmField val audioProcessors: List<Any>, @JvmField val videoEffects: List<Effect>)

class EditedMediaItem private constructor(internal val mediaItem: MediaItem, internal val effects: Effects) {
  class Builder(private val mediaItem: MediaItem) {
    private var effects = Effects(emptyList(), emptyList())

    fun setEffects(effects: Effects) = apply { this.effects = effects }

    fun build() = EditedMediaItem(mediaItem, effects)
  }
}

class Composition internal constructor(internal val item: EditedMediaItem)

class ExportResult internal constructor(
  @JvmField val videoMimeType: String?,
  @JvmField val videoEncoderName: String?,
)

class ExportException internal constructor(
  message: String?,
  cause: Throwable?,
  @JvmField val errorCode: Int,
  @JvmField val codecInfo: CodecInfo?,
) : Exception(message, cause) {
  class CodecInfo(@JvmField val name: String?, @JvmField val isVideo: Boolean, @JvmField val isDecoder: Boolean)

  val errorCodeName: String
    get() = NAMES[errorCode] ?: "invalid error code"

  companion object {
    const val ERROR_CODE_UNSPECIFIED = 1000
    const val ERROR_CODE_FAILED_RUNTIME_CHECK = 1001
    const val ERROR_CODE_IO_UNSPECIFIED = 2000
    const val ERROR_CODE_DECODER_INIT_FAILED = 3001
    const val ERROR_CODE_DECODING_FAILED = 3002
    const val ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 3003
    const val ERROR_CODE_ENCODER_INIT_FAILED = 4001
    const val ERROR_CODE_ENCODING_FAILED = 4002
    const val ERROR_CODE_ENCODING_FORMAT_UNSUPPORTED = 4003
    const val ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED = 5001
    const val ERROR_CODE_MUXING_FAILED = 7001
    const val ERROR_CODE_MUXING_TIMEOUT = 7002
    private val NAMES = mapOf(
      ERROR_CODE_UNSPECIFIED to "ERROR_CODE_UNSPECIFIED",
      ERROR_CODE_IO_UNSPECIFIED to "ERROR_CODE_IO_UNSPECIFIED",
      ERROR_CODE_DECODER_INIT_FAILED to "ERROR_CODE_DECODER_INIT_FAILED",
      ERROR_CODE_ENCODER_INIT_FAILED to "ERROR_CODE_ENCODER_INIT_FAILED",
      ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED to "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED",
      ERROR_CODE_MUXING_FAILED to "ERROR_CODE_MUXING_FAILED",
    )
  }
}
