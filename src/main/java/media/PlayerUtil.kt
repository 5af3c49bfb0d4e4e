/*
 * Builds the two ExoPlayer factories the player needs: renderers with extension decoders enabled,
 * and a media source factory whose HTTP layer follows redirects between http and https.
 */
package media

import android.content.Context
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

/**
 * ExoPlayer 的渲染器工厂和媒体源工厂
 */
object PlayerUtil {

    fun buildRenderersFactory(context: Context, preferExtensionDecoders: Boolean): RenderersFactory {
        // PREFER puts extension renderers ahead of the platform decoders; ON keeps them but after
        // the platform ones.
        val mode = if (preferExtensionDecoders) {
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        } else {
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        }
        return DefaultRenderersFactory(context.applicationContext).setExtensionRendererMode(mode)
    }

    fun buildMediaSourceFactory(context: Context): MediaSource.Factory {
        // DefaultHttpDataSource refuses cross-protocol redirects by default; DefaultDataSource
        // uses this factory for http(s) URIs and reads local ones itself.
        val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        return DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory))
    }
}
