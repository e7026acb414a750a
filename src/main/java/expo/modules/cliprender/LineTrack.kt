/*
 * Decodes the first video track of a file into YUV planes on demand, for a clock that wraps at the
 * clip's duration. open prefers a software decoder, starts it and decodes one frame ahead. frameAt
 * then moves a two-slot window, shown and upcoming, by pulling frames through read. read feeds
 * extractor samples into the codec and hands each output image to copy and plane. Frames leaving
 * the window go to a free list that copy draws from, so their buffers are reused, and the codec,
 * extractor and slots carry state from one call to the next until release.
 */
package expo.modules.cliprender

import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * The video track of one file, decoded frame by frame in order and looped
 * over its duration. Asking for an earlier second than the last one seeks
 * back to the start and decodes forward again.
 *
 * Frames hold the luma plane, and the two chroma planes when `packed`, copied
 * out of the decoder's crop rectangle with padding and pixel stride removed.
 */
class LineTrack private constructor(
    private val extractor: MediaExtractor,
    private val codec: MediaCodec,
    val width: Int,
    val height: Int,
    private val loop: Double,
    val packed: Boolean,
) {
    /** One picture the decoder has produced, owned by us until we give it back. */
    class Frame(
        val y: ByteBuffer,
        val u: ByteBuffer?,
        val v: ByteBuffer?,
    ) {
        // The time in the source, and a running number given to each decoded
        // frame, starting at 1.
        var time: Double = 0.0
        /**
         * read assigns both after the planes are filled, so a frame taken from the free list keeps
         * its old values until then.
         */
        var serial: Long = 0L
    }

    /**
     * Reused for every dequeueOutputBuffer call; read reads flags, size and presentation time from
     * it right after a buffer comes back.
     */
    private val info = MediaCodec.BufferInfo()

    // Frames that are no longer shown, kept for reuse by the next decode.
    private val free = ArrayList<Frame>()

    // The frame on screen, and the next one decoded ahead of it.
    private var shown: Frame? = null
    private var upcoming: Frame? = null
    /**
     * Backs Frame.serial; restart does not reset it, so serials keep rising across loops.
     */
    private var serial = 0L

    // The last second asked for. Requests that move backward restart the
    // decoder from the beginning.
    private var at = -1.0

    /**
     * Set only in frameAt's catch, and no method clears it.
     */
    private var broken = false
    /**
     * inputDone stops feeding samples once the extractor runs out, and outputDone stops read after
     * the end-of-stream output; restart clears both after the flush.
     */
    private var inputDone = false
    private var outputDone = false

    // Scratch rows for copying planes.
    private var row = ByteArray(0)
    /**
     * Both scratch arrays only grow: packedRow holds one source row with its stride gaps, and row
     * holds the compacted bytes.
     */
    private var packedRow = ByteArray(0)

    /**
     * The picture showing at that second. `null` when the clip gives none;
     * after an error the track stays broken and keeps returning `null`.
     */
    fun frameAt(second: Double): Frame? {
        if (broken) return null

        try {
            // With loop 4.0, a request of 9.5 becomes 1.5, and NaN or -2 becomes 0.
            val t = repair(second) % loop

            // The decoder only runs forward: going back means starting over.
            if (t < at && !restart()) return null
            // Set after any restart, which had reset it to -1.
            at = t

            // Moves forward while the frame decoded ahead is due, meaning its time is at most t
            // plus SLACK. Each step frees the old shown frame and decodes one more.
            while (true) {
                val ahead = upcoming ?: break
                if (ahead.time > t + SLACK) break
                shown?.let { free.add(it) }
                shown = ahead
                // Null means the stream has ended, so the loop stops and the last frame stays
                // shown until a backward request restarts decoding.
                upcoming = read()
            }
            // Before the first frame is due, as right after a restart or when t precedes the first
            // timestamp, the upcoming frame is returned so there is still a picture.
            return shown ?: upcoming
        } catch (e: Exception) {
            // A corrupt stream or a stalled codec: stop reading rather than
            // throwing at the caller.
            broken = true
            return null
        }
    }

    /**
     * Each step swallows its own failure so the later ones still run.
     */
    fun release() {
        try { codec.stop() } catch (e: Exception) {}
        try { codec.release() } catch (e: Exception) {}
        try { extractor.release() } catch (e: Exception) {}
    }

    /**
     * Returns every held frame to the free list and rewinds the extractor to its first sync
     * sample, then decodes a new upcoming frame. False means the rewound stream yields no frame,
     * and frameAt then returns null.
     */
    private fun restart(): Boolean {
        shown?.let { free.add(it) }
        upcoming?.let { free.add(it) }
        shown = null
        upcoming = null
        at = -1.0
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        // Flushing drops samples and pictures still held by the codec, so read returns nothing
        // from before the seek.
        codec.flush()
        inputDone = false
        outputDone = false

        upcoming = read()

        return upcoming != null
    }

    // Non-finite times become 0, negative ones are clamped to 0.
    private fun repair(s: Double): Double = if (s.isFinite()) max(0.0, s) else 0.0

    /**
     * The next picture the stream has, decoded, or `null` at the end of the
     * stream. Throws when the decoder gives nothing for three seconds.
     */
    private fun read(): Frame? {
        // Once the end-of-stream output has been seen, read calls the codec no more until restart
        // clears the flag.
        if (outputDone) return null

        // The deadline covers the whole call: with two 5 ms waits per pass, three seconds of
        // timeouts come to about 300 passes before it throws.
        val deadline = System.nanoTime() + STALL_NANOS
        while (System.nanoTime() < deadline) {
            // At most one sample is queued per pass, followed by one output poll.
            if (!inputDone) {
                val input = codec.dequeueInputBuffer(TIMEOUT_US)
                if (input >= 0) {
                    val buffer = codec.getInputBuffer(input)
                    // A missing input buffer is treated like running out of samples.
                    val size = if (buffer != null) extractor.readSampleData(buffer, 0) else -1
                    if (size < 0) {
                        codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        // The extractor's timestamp travels with the sample and comes back as
                        // presentationTimeUs on the matching output.
                        codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }

            // Negative results, such as try-again or a format change, are passed over and the loop
            // polls again.
            val output = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (output >= 0) {
                // The end flag can come on a buffer that still holds a picture; that picture is
                // returned and outputDone is set as well.
                val last = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                if (info.size <= 0) {
                    // An empty buffer carries no picture; it may still mark
                    // the end of the stream.
                    codec.releaseOutputBuffer(output, false)
                    if (last) {
                        outputDone = true
                        return null
                    }
                    continue
                }

                val image = codec.getOutputImage(output)
                if (image == null) {
                    codec.releaseOutputBuffer(output, false)
                    throw IllegalStateException("the decoder gave no picture")
                }

                // The image and output buffer are given back even when copy throws, so the codec
                // can reuse the slot.
                val frame = try {
                    copy(image)
                } finally {
                    image.close()
                    codec.releaseOutputBuffer(output, false)
                }

                // Microseconds to seconds: 1,500,000 becomes 1.5, the unit frameAt compares
                // against.
                frame.time = info.presentationTimeUs / 1_000_000.0
                serial++
                frame.serial = serial
                if (last) outputDone = true
                return frame
            }
        }

        // Reached when neither a picture nor the end of stream arrived before the deadline;
        // frameAt turns this into a broken track.
        throw IllegalStateException("the decoder stopped answering")
    }

    // Copies the crop rectangle of the decoded image, which may be smaller
    // than the image the decoder produced.
    private fun copy(image: Image): Frame {
        // An empty or missing crop rectangle falls back to the whole image.
        val crop = image.cropRect?.takeIf { it.width() > 0 && it.height() > 0 }
            ?: Rect(0, 0, image.width, image.height)
        // Capped by the format size, which also sized the frame's buffers.
        val w = min(width, crop.width())
        val h = min(height, crop.height())

        // Chroma is half size, rounded up: a 541 by 961 track gives 271 by 481.
        val cw = (width + 1) / 2
        val ch = (height + 1) / 2

        // Reuse a returned frame when there is one.
        val frame = if (free.isNotEmpty()) free.removeAt(free.size - 1) else Frame(
            ByteBuffer.allocateDirect(width * height),
            if (packed) ByteBuffer.allocateDirect(cw * ch) else null,
            if (packed) ByteBuffer.allocateDirect(cw * ch) else null,
        )

        val planes = image.planes
        // Plane 0 is luma, and planes 1 and 2 are chroma, read at half the crop offset.
        plane(planes[0], crop.left, crop.top, w, h, width, frame.y)
        if (packed) {
            plane(planes[1], crop.left / 2, crop.top / 2, min(cw, (w + 1) / 2), min(ch, (h + 1) / 2), cw, frame.u!!)
            plane(planes[2], crop.left / 2, crop.top / 2, min(cw, (w + 1) / 2), min(ch, (h + 1) / 2), cw, frame.v!!)
        }
        return frame
    }

    // Copies a w-by-h window of a plane into `out`, one row of `outStride`
    // bytes at a time, leaving out row padding and the pixel stride.
    private fun plane(p: Image.Plane, left: Int, top: Int, w: Int, h: Int, outStride: Int, out: ByteBuffer) {
        // Strides come from the image; when the pixel stride is above 1, the chroma samples are
        // spaced apart in the source.
        val src = p.buffer
        val stride = p.rowStride
        val step = p.pixelStride

        // Source bytes one row covers: w 4 and step 2 read bytes 0, 2, 4 and 6, so span is 7, and
        // the last row needs no bytes past its final sample.
        val span = (w - 1) * step + 1
        if (row.size < outStride) row = ByteArray(outStride)
        if (step != 1 && packedRow.size < span) packedRow = ByteArray(span)

        out.clear()
        for (r in 0 until h) {
            val from = (top + r) * stride + left * step
            // A row that would run past the buffer ends the copy, and rows not copied keep the
            // bytes out held before.
            if (from + span > src.limit()) break
            src.position(from)
            if (step == 1) {
                src.get(row, 0, w)
            } else {
                src.get(packedRow, 0, span)
                var i = 0
                while (i < w) {
                    row[i] = packedRow[i * step]
                    i++
                }
            }
            // Every row advances out by exactly outStride, so row r starts at r times outStride.
            out.put(row, 0, outStride)
        }
        // Position and limit are reset so readers see the whole buffer from the start.
        out.position(0)
        out.limit(out.capacity())
    }

    companion object {
        private const val TIMEOUT_US = 5_000L
        /**
         * Lets a frame stamped just after the requested second count as due.
         */
        private const val SLACK = 0.0005
        /**
         * Three seconds in nanoseconds, compared with System.nanoTime in read.
         */
        private const val STALL_NANOS = 3_000_000_000L
        const val PACKED_GAP = 16

        /** Decodes `path` for reading, or `null` when this device will not. */
        fun open(path: String, packed: Boolean): LineTrack? {
            if (path.isEmpty()) return null

            val extractor = MediaExtractor()
            var codec: MediaCodec? = null

            try {
                // A file URI is reduced to its path, or left whole if it has none; other strings
                // pass unchanged.
                val location = if (path.startsWith("file://")) {
                    Uri.parse(path).path ?: path
                } else path
                extractor.setDataSource(location)

                var format: MediaFormat? = null
                // The first track whose MIME type starts with video/ is selected, and no other
                // track is read.
                for (i in 0 until extractor.trackCount) {
                    val s = extractor.getTrackFormat(i)
                    val mime = s.getString(MediaFormat.KEY_MIME)
                    if (mime?.startsWith("video/") == true) {
                        extractor.selectTrack(i)
                        format = s
                        break
                    }
                }
                val f = format ?: throw IllegalStateException("no video")

                val mime = f.getString(MediaFormat.KEY_MIME)!!
                val w = f.getInteger(MediaFormat.KEY_WIDTH)
                val h = f.getInteger(MediaFormat.KEY_HEIGHT)
                // A missing duration counts as 0 and is rejected below; loop must be positive for
                // the modulo in frameAt.
                val duration =
                    if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) / 1_000_000.0
                    else 0.0
                if (w <= 0 || h <= 0 || duration <= 0.0) {
                    throw IllegalStateException("not a strip")
                }

                if (packed && h <= 18) throw IllegalStateException("not a strip")

                // Ask for Y and the two chroma planes as separate planes.
                f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)

                // A matching software decoder is used when found, otherwise the system's default
                // for the MIME type.
                val decoder = softwareDecoder(mime, f)?.let { MediaCodec.createByCodecName(it) }
                    ?: MediaCodec.createDecoderByType(mime)
                // Kept before configure so the catch can release a codec that fails to configure
                // or start.
                codec = decoder
                decoder.configure(f, null, null, 0)
                decoder.start()

                val track = LineTrack(extractor, decoder, w, h, duration, packed)
                // Decoding one frame here rejects files that yield no picture and gives frameAt
                // something to return at once.
                track.upcoming = track.read()
                if (track.upcoming == null) throw IllegalStateException("no frames")

                return track
            } catch (e: Exception) {
                try { codec?.release() } catch (e: Exception) {}
                extractor.release()
                return null
            }
        }

        // The name of a software-only decoder for `mime` that accepts `format`,
        // or `null` to let the system pick one. Before API 29, software
        // decoders are recognised by the `OMX.google.` and `c2.android.` prefixes.
        private fun softwareDecoder(mime: String, format: MediaFormat): String? = try {
            // The first software decoder for the MIME type, in list order, is chosen.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
                if (info.isEncoder) return@firstOrNull false
                if (info.supportedTypes.none { it.equals(mime, ignoreCase = true) }) return@firstOrNull false

                val software = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isSoftwareOnly
                } else {
                    val name = info.name
                    name.startsWith("OMX.google.") || name.startsWith("c2.android.")
                }
                if (!software) return@firstOrNull false

                // A capability check that throws still accepts the codec.
                runCatching { info.getCapabilitiesForType(mime).isFormatSupported(format) }.getOrDefault(true)
            }?.name
        } catch (e: Exception) {
            // Any failure while listing codecs leaves the choice to the system.
            null
        }
    }
}
