/*
 * Stands in for Media3 (androidx.media3.common), which isn't served here: the media item, the
 * effect marker, the constants and the frame-processing error that this project uses.
 */
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(internal val uri: Uri) {
  companion object {
    @JvmStatic fun fromUri(uri: Uri) = MediaItem(uri)
  }
}

/** An effect on the frames of a video. */
interface Effect

object C {
  const val TIME_UNSET = Long.MIN_VALUE + 1
}

class VideoFrameProcessingException(message: String?, cause: Throwable? = null) : Exception(message, cause)
