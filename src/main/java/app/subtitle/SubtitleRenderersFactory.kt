/*
 * Builds the default ExoPlayer renderers plus one extra TextRenderer that sends cues to the
 * textOutput given at construction, alongside the output the player passes in. The extra renderer
 * is added after the default text renderers and uses the same output looper.
 */
package app.subtitle

import android.content.Context
import android.os.Looper
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.text.TextRenderer

class SubtitleRenderersFactory(
  private val context: Context,
  extensionRendererMode: Int,
  private val textOutput: TextOutput
) : DefaultRenderersFactory(context, extensionRendererMode) {
  override fun buildTextRenderers(
    context: Context,
    output: TextOutput,
    outputLooper: Looper,
    extensionRendererMode: Int,
    out: java.util.ArrayList<Renderer>
  ) {
    super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out)
    out.add(TextRenderer(textOutput, outputLooper))
  }
}
