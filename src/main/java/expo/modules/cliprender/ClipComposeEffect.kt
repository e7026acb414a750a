/*
 * Composes each frame of a render on the GPU, as a Media3 GL effect. On the vertical path it draws,
 * bottom to top: the background (image, flat colour or the blurred and darkened video), the main
 * pane or the two halves of a split, the line on the pane's edges, the logo and the watermark. On
 * the source path it draws the cropped frame and the watermark. One shader program draws every
 * layer as a textured rectangle.
 */
package expo.modules.cliprender

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import expo.modules.cliprender.Geometry.FULL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

internal class ClipComposeEffect(
  private val p: ComposeParams,
  private val log: (String) -> Unit,
  private val onFrame: (Double) -> Unit,
) : GlEffect {
  /** Frames composed so far. ProgressTick and RenderJob read it from the export thread. */
  @Volatile var frames = 0
    private set

  override fun toGlShaderProgram(context: Context, useHdr: Boolean): BaseGlShaderProgram = Program()

  private inner class Program : BaseGlShaderProgram(false, 1) {
    private var program = 0
    private var inW = 1
    private var inH = 1
    // One texture per still, uploaded once; three for the line's planes, uploaded per serial.
    private val stills = HashMap<Bitmap, Int>()
    private var lineTex = IntArray(0)
    private var lineSerial = -1L
    // The program's uniform and attribute locations, looked up once each.
    private val locations = HashMap<String, Int>()
    private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
      .put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)).also { it.position(0) }

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
      inW = max(1, inputWidth)
      inH = max(1, inputHeight)
      if (program == 0) {
        program = link()
        for (b in listOfNotNull(p.background, p.logo, p.watermark, p.otherImage)) {
          if (b.isRecycled || b in stills) continue
          stills[b] = newTexture().also { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0) }
        }
        if (p.lineTrack != null) lineTex = IntArray(3) { newTexture() }
      }
      return Size(p.w, p.h)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
      val t = presentationTimeUs / 1_000_000.0
      GLES20.glViewport(0, 0, p.w, p.h)
      GLES20.glClearColor(0f, 0f, 0f, 1f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
      GLES20.glUseProgram(program)
      GLES20.glEnable(GLES20.GL_BLEND)
      // Stills are premultiplied, so the shader gives premultiplied colour.
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
      val canvas = RectD(0.0, 0.0, p.w.toDouble(), p.h.toDouble())
      val video = Layer(inputTexId, inW, inH, true)
      val crop = p.crop ?: FULL
      if (!p.vertical) {
        draw(video, Geometry.cover(crop, inW, inH, canvas), canvas, mirror = p.mirror)
        watermark(canvas)
      } else {
        // 1. Background.
        val bg = p.background
        val flat = p.bgFlat
        if (bg != null && bg in stills) {
          draw(Layer(stills[bg]!!, bg.width, bg.height, false), Geometry.cover(FULL, bg.width, bg.height, canvas), canvas, blur = p.blur, dim = p.manualDim)
        } else if (flat != null) {
          GLES20.glClearColor(flat[0], flat[1], flat[2], 1f)
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        } else {
          draw(video, Geometry.cover(crop, inW, inH, canvas), canvas, blur = p.blur, dim = p.manualDim)
        }
        val pane: RectD
        val edges: List<Double>
        if (p.other.isEmpty()) {
          // 2. Main pane: scaled to a share of the canvas width, centred, then moved.
          val pw = p.fullscreenScale * p.w
          val ph = pw * (crop.h * inH) / (crop.w * inW)
          pane = RectD((p.w - pw) / 2 + p.fullscreenOffsetX * p.w, (p.h - ph) / 2 + p.fullscreenOffsetY * p.h, pw, ph)
          draw(video, crop, pane, mirror = p.mirror)
          edges = when (p.lineEdges) {
            "top" -> listOf(pane.minY)
            "bottom" -> listOf(pane.maxY)
            else -> listOf(pane.minY, pane.maxY)
          }
        } else {
          // 3. Split: the main crop covers the top half, the second picture the bottom one.
          pane = RectD(0.0, 0.0, p.w.toDouble(), p.h / 2.0)
          val bottom = RectD(0.0, p.h / 2.0, p.w.toDouble(), p.h / 2.0)
          draw(video, Geometry.cover(crop, inW, inH, pane), pane, mirror = p.mirror && p.mirrorHalf != "bottom")
          val image = p.otherImage
          val second = if (p.other == "image" && image != null && image in stills) {
            Layer(stills[image]!!, image.width, image.height, false) to FULL
          } else if (p.other == "stream") video to (p.secondCrop ?: FULL) else null
          if (second != null) {
            val (layer, src) = second
            val mirror = p.mirror && p.mirrorHalf != "top"
            if (p.splitFree) {
              val sw = p.splitScale * p.w
              val sh = sw * (src.h * layer.h) / (src.w * layer.w)
              val dst = RectD((p.w - sw) / 2, bottom.y + (bottom.h - sh) / 2 + p.splitOffset * bottom.h, sw, sh)
              draw(layer, src, dst, mirror = mirror, clip = bottom)
            } else {
              draw(layer, Geometry.cover(src, layer.w, layer.h, bottom), bottom, mirror = mirror)
            }
          }
          edges = listOf(p.h / 2.0)
        }
        // 4. Line, across the canvas, centred on each edge.
        p.lineTrack?.let { line(it, t, edges) }
        // 5. Logo, its bottom on the pane's top edge.
        val logo = p.logo
        if (logo != null && logo in stills) {
          val lw = if (p.logoSizeFrac > 0) p.logoSizeFrac * p.w else logo.width.toDouble()
          val lh = lw * logo.height / logo.width
          val y = min(max(0.0, pane.minY - lh), p.h - lh)
          draw(Layer(stills[logo]!!, logo.width, logo.height, false), FULL, RectD((p.w - lw) / 2, y, lw, lh))
        }
        // 6. Watermark.
        watermark(if (p.watermarkOnCanvas) canvas else pane)
      }
      GLES20.glDisable(GLES20.GL_BLEND)
      frames++
      onFrame(t)
    }

    override fun release() {
      if (stills.isNotEmpty()) GLES20.glDeleteTextures(stills.size, stills.values.toIntArray(), 0)
      if (lineTex.isNotEmpty()) GLES20.glDeleteTextures(lineTex.size, lineTex, 0)
      if (program != 0) GLES20.glDeleteProgram(program)
      stills.clear()
      locations.clear()
      lineTex = IntArray(0)
      program = 0
    }

    private fun watermark(frame: RectD) {
      val wm = p.watermark ?: return
      if (wm !in stills) return
      val ww = p.watermarkSizeFrac * frame.w
      val wh = ww * wm.height / wm.width
      val x = min(max(frame.minX, frame.minX + p.watermarkX * frame.w), frame.maxX - ww)
      val y = min(max(frame.minY, frame.minY + p.watermarkY * frame.h), frame.maxY - wh)
      draw(Layer(stills[wm]!!, wm.width, wm.height, false), FULL, RectD(x, y, ww, wh), alpha = p.watermarkOpacity)
    }

    private fun line(track: LineTrack, t: Double, edges: List<Double>) {
      val f = track.frameAt(t) ?: return
      val cw = (track.width + 1) / 2
      val ch = (track.height + 1) / 2
      if (f.serial != lineSerial) {
        lineSerial = f.serial
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        upload(lineTex[0], track.width, track.height, f.y)
        if (track.packed) {
          upload(lineTex[1], cw, ch, f.u!!)
          upload(lineTex[2], cw, ch, f.v!!)
        }
      }
      // Packed: the colour rows on top, as many coverage rows at the bottom, the gap between.
      val rows = if (track.packed) (track.height - LineTrack.PACKED_GAP) / 2 else track.height
      val lh = rows * p.w.toDouble() / track.width
      val color = p.lineColor ?: floatArrayOf(-1f, -1f, -1f)
      for (y in edges) {
        val dst = RectD(0.0, y - lh / 2, p.w.toDouble(), lh)
        draw(Layer(lineTex[0], track.width, track.height, false), FULL, dst, mode = if (track.packed) 2 else 1, color = color,
          split = rows.toFloat() / track.height)
      }
    }

    private fun upload(tex: Int, w: Int, h: Int, plane: ByteBuffer) {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane)
    }

    /**
     * Draws the src part of a layer (fractions, top-left origin) into dst (canvas pixels). The blur
     * is in canvas pixels; clip limits the drawing to a part of the canvas.
     */
    private fun draw(
      layer: Layer, src: RectD, dst: RectD, mirror: Boolean = false, blur: Double = 0.0, dim: Double = 0.0,
      alpha: Double = 1.0, mode: Int = 0, color: FloatArray = WHITE, split: Float = 1f, clip: RectD? = null,
    ) {
      if (clip != null) {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor(clip.x.toInt(), (p.h - clip.maxY).toInt(), clip.w.toInt(), clip.h.toInt())
      }
      // The video's texture has its first row at the bottom; the stills and the line at the top.
      val v0 = if (layer.bottomUp) 1 - src.y else src.y
      val dv = if (layer.bottomUp) -src.h else src.h
      val u0 = if (mirror) src.maxX else src.x
      val du = if (mirror) -src.w else src.w
      uniform("uDst", (2 * dst.x / p.w - 1).toFloat(), (1 - 2 * dst.y / p.h).toFloat(), (2 * dst.w / p.w).toFloat(), (-2 * dst.h / p.h).toFloat())
      uniform("uSrc", u0.toFloat(), v0.toFloat(), du.toFloat(), dv.toFloat())
      // Seven taps each way span the blur radius.
      GLES20.glUniform2f(loc("uBlur"), (blur / 3 * src.w / dst.w).toFloat(), (blur / 3 * src.h / dst.h).toFloat())
      GLES20.glUniform1f(loc("uDim"), dim.toFloat())
      GLES20.glUniform1f(loc("uAlpha"), alpha.toFloat())
      GLES20.glUniform1i(loc("uMode"), mode)
      GLES20.glUniform3f(loc("uColor"), color[0], color[1], color[2])
      GLES20.glUniform1f(loc("uSplit"), split)
      for (i in 0 until 3) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, if (i == 0) layer.tex else lineTex.getOrElse(i) { 0 })
        GLES20.glUniform1i(loc("uTex$i"), i)
      }
      val pos = locations.getOrPut("aPos") { GLES20.glGetAttribLocation(program, "aPos") }
      GLES20.glEnableVertexAttribArray(pos)
      GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad)
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
      if (clip != null) GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    private fun loc(name: String) = locations.getOrPut(name) { GLES20.glGetUniformLocation(program, name) }

    private fun uniform(name: String, a: Float, b: Float, c: Float, d: Float) = GLES20.glUniform4f(loc(name), a, b, c, d)

    private fun newTexture(): Int {
      val ids = IntArray(1)
      GLES20.glGenTextures(1, ids, 0)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
      for (param in intArrayOf(GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_TEXTURE_MAG_FILTER)) {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, param, GLES20.GL_LINEAR)
      }
      for (param in intArrayOf(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_TEXTURE_WRAP_T)) {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, param, GLES20.GL_CLAMP_TO_EDGE)
      }
      return ids[0]
    }

    private fun link(): Int {
      val prog = GLES20.glCreateProgram()
      for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to VERTEX, GLES20.GL_FRAGMENT_SHADER to FRAGMENT)) {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) log("compose: shader didn't compile: ${GLES20.glGetShaderInfoLog(shader)}")
        GLES20.glAttachShader(prog, shader)
        GLES20.glDeleteShader(shader)
      }
      GLES20.glLinkProgram(prog)
      val ok = IntArray(1)
      GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, ok, 0)
      if (ok[0] == 0) log("compose: program didn't link: ${GLES20.glGetProgramInfoLog(prog)}")
      return prog
    }
  }

  /** A texture and the size of the picture in it. */
  private class Layer(val tex: Int, val w: Int, val h: Int, val bottomUp: Boolean)

  private companion object {
    val WHITE = floatArrayOf(1f, 1f, 1f)

    const val VERTEX = """
      attribute vec2 aPos;
      uniform vec4 uDst;
      uniform vec4 uSrc;
      varying vec2 vTex;
      void main() {
        gl_Position = vec4(uDst.xy + aPos * uDst.zw, 0.0, 1.0);
        vTex = uSrc.xy + aPos * uSrc.zw;
      }
    """

    // Mode 0: a picture, blurred and darkened. Mode 1: the line's luma as coverage, in uColor or,
    // when uColor is negative, in its own grey. Mode 2: a packed line, colour above coverage.
    const val FRAGMENT = """
      precision mediump float;
      uniform sampler2D uTex0;
      uniform sampler2D uTex1;
      uniform sampler2D uTex2;
      uniform vec2 uBlur;
      uniform float uDim;
      uniform float uAlpha;
      uniform int uMode;
      uniform vec3 uColor;
      uniform float uSplit;
      varying vec2 vTex;
      void main() {
        if (uMode == 1) {
          float a = texture2D(uTex0, vTex).r;
          vec3 c = uColor.r < 0.0 ? vec3(a) : uColor;
          gl_FragColor = vec4(c, 1.0) * a * uAlpha;
        } else if (uMode == 2) {
          vec2 ct = vec2(vTex.x, vTex.y * uSplit);
          float a = texture2D(uTex0, vec2(vTex.x, 1.0 - uSplit + vTex.y * uSplit)).r;
          float y = 1.164 * (texture2D(uTex0, ct).r - 0.0625);
          float u = texture2D(uTex1, ct).r - 0.5;
          float v = texture2D(uTex2, ct).r - 0.5;
          vec3 c = clamp(vec3(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u), 0.0, 1.0);
          gl_FragColor = vec4(c, 1.0) * a * uAlpha;
        } else {
          vec4 c = vec4(0.0);
          if (uBlur == vec2(0.0)) {
            c = texture2D(uTex0, vTex);
          } else {
            for (int i = -3; i <= 3; i++) {
              for (int j = -3; j <= 3; j++) c += texture2D(uTex0, vTex + vec2(float(i), float(j)) * uBlur);
            }
            c /= 49.0;
          }
          gl_FragColor = vec4(c.rgb * (1.0 - uDim), c.a) * uAlpha;
        }
      }
    """
  }
}
