/*
 * Stands in for Media3 (androidx.media3.exoplayer.mediacodec), which isn't served here: the device's
 * decoders for a MIME type, as android.media.MediaCodecList lists them, and the selector that picks
 * among them.
 */
package androidx.media3.exoplayer.mediacodec

import android.media.MediaCodecList

class MediaCodecInfo(@JvmField val name: String, @JvmField val hardwareAccelerated: Boolean)

interface MediaCodecSelector {
  fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo>
}

object MediaCodecUtil {
  @JvmStatic fun getDecoderInfos(mimeType: String, secure: Boolean, tunneling: Boolean): List<MediaCodecInfo> =
    MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
      .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mimeType, true) } }
      .map { MediaCodecInfo(it.name, it.isHardwareAccelerated) }
}
