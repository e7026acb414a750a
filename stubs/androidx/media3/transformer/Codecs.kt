/*
 * Stands in for Media3 (androidx.media3.transformer), which isn't served here: how an export picks
 * its decoder and encoder. The device's codecs come from android.media.MediaCodecList.
 */
package androidx.media3.transformer

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.google.common.collect.ImmutableList

class DefaultDecoderFactory private constructor(
  internal val enableDecoderFallback: Boolean,
  internal val selector: MediaCodecSelector,
) {
  class Builder(context: Context) {
    private var fallback = false
    private var selector: MediaCodecSelector = object : MediaCodecSelector {
      override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean) =
        MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
    }

    fun setEnableDecoderFallback(enableDecoderFallback: Boolean) = apply { fallback = enableDecoderFallback }

    fun setMediaCodecSelector(mediaCodecSelector: MediaCodecSelector) = apply { selector = mediaCodecSelector }

    fun build() = DefaultDecoderFactory(fallback, selector)
  }
}

class VideoEncoderSettings private constructor(@JvmField val bitrate: Int, @JvmField val iFrameIntervalSeconds: Float) {
  class Builder {
    private var bitrate = -1
    private var iFrameIntervalSeconds = 1f

    fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }

    fun setiFrameIntervalSeconds(iFrameIntervalSeconds: Float) = apply { this.iFrameIntervalSeconds = iFrameIntervalSeconds }

    fun build() = VideoEncoderSettings(bitrate, iFrameIntervalSeconds)
  }
}

class DefaultEncoderFactory private constructor(
  internal val settings: VideoEncoderSettings,
  internal val selector: EncoderSelector,
) {
  class Builder(context: Context) {
    private var settings = VideoEncoderSettings.Builder().build()
    private var selector = EncoderSelector.DEFAULT

    fun setRequestedVideoEncoderSettings(requestedVideoEncoderSettings: VideoEncoderSettings) =
      apply { settings = requestedVideoEncoderSettings }

    fun setVideoEncoderSelector(videoEncoderSelector: EncoderSelector) = apply { selector = videoEncoderSelector }

    fun build() = DefaultEncoderFactory(settings, selector)
  }
}

fun interface EncoderSelector {
  fun selectEncoderInfos(mimeType: String): ImmutableList<MediaCodecInfo>

  companion object {
    @JvmField val DEFAULT = EncoderSelector { EncoderUtil.getSupportedEncoders(it) }
  }
}

object EncoderUtil {
  /** The device's encoders for the MIME type, in the order it lists them. */
  @JvmStatic fun getSupportedEncoders(mimeType: String): ImmutableList<MediaCodecInfo> =
    ImmutableList.copyOf(
      MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        .filter { it.isEncoder && it.supportedTypes.any { t -> t.equals(mimeType, true) } },
    )
}

class DefaultAssetLoaderFactory(
  context: Context,
  internal val decoderFactory: DefaultDecoderFactory,
  clock: Clock,
  mediaSourceFactory: Any?,
)
