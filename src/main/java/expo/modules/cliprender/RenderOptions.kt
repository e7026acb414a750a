/*
 * Holds the rendering parameters that the Expo modules runtime fills from a JavaScript object.
 * Each @Field property keeps its declared default when that key is missing. The values cover
 * output size, background, a two-pane layout with separate crops and offsets, export encoding, a
 * logo and a watermark. There are no methods or shared state: the class is plain data read by the
 * rendering code.
 */
package expo.modules.cliprender

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Rendering parameters (output size, frame rate, bitrate, blur, etc).
 */
class RenderOptions : Record {
    // Output size (portrait by default).
    @Field val width: Int = 1080
    @Field val height: Int = 1920

    @Field val background: String = "blur"
    // Blur strength.
    @Field val blurAmount: Double = 1.0

    // ---- Layout ----
    @Field val layout: String = "vertical"
    @Field val line: String = ""
    // Line color as a hex string.
    @Field val lineColor: String = "#ffffff"
    @Field val lineEdges: String = "both"
    @Field val lineStyle: String = ""
    @Field val other: String = ""
    @Field val mirror: Boolean = false
    @Field val mirrorHalf: String = ""
    @Field val scale: Double = 1.6
    @Field val verticalOffset: Double = 0.06
    @Field val backgroundImage: String = ""
    @Field val otherImage: String = ""

    // Independent crop per pane.
    @Field val cropW: Double = 1.0
    @Field val cropH: Double = 1.0
    @Field val cropX: Double = 0.0
    @Field val cropY: Double = 0.0
    /**
     * The second pane gets its own four crop values with the same defaults as the first, so each
     * pane can be cropped independently.
     */
    @Field val otherCropW: Double = 1.0
    @Field val otherCropH: Double = 1.0
    @Field val otherCropX: Double = 0.0
    @Field val otherCropY: Double = 0.0

    // Offsets, scale and free-transform flag for the panes.
    @Field val offsetX: Double = 0.0
    @Field val otherOffset: Double = 0.0
    @Field val otherFree: Boolean = false
    @Field val otherScale: Double = 1.0

    // Brightness of the background.
    @Field val backgroundDim: Double = 0.35

    // ---- Export ----
    @Field val frameRate: Int = 0
    // Target video bitrate in Mbps.
    @Field val mbps: Double = 12.0
    @Field val logo: String = ""
    @Field val logoOffset: Double = 0.0

    // ---- Watermark ----
    @Field val watermark: String = ""
    // Its position.
    @Field val watermarkX: Double = 0.0
    @Field val watermarkY: Double = 0.0
    // Its size.
    @Field val watermarkW: Double = 0.16
    // Opacity [0..1].
    @Field val watermarkOpacity: Double = 1.0
    // Which frame the watermark is anchored to.
    @Field val watermarkFrame: String = "video"

    // ---- Job correlation (optional) ----
    @Field val jobId: String = ""
}
