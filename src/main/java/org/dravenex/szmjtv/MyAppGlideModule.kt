/*
 * Configures the app's Glide instance. Glide's generated code picks up this @GlideModule class and
 * calls applyOptions to set decoding, timeout and cache sizes. It then calls registerComponents to
 * route GlideUrl loads through OkHttp. The disk cache lives in a GlidePhoto folder under the app
 * cache directory, and modules declared in the manifest are ignored.
 */
package org.dravenex.szmjtv

import android.content.Context
import files.FileUtils
import app.utils.NetworkManager
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.InputStream

@GlideModule
class MyAppGlideModule : AppGlideModule() {
    override fun isManifestParsingEnabled(): Boolean {
        // 不解析AndroidManifest.xml中声明的模块
        return false
    }


    /**
     * The size cap is in bytes, so 200_000_000 is about 190.7 MiB, not 200 MiB.
     */
    private fun createDiskCache(context: Context): DiskCache {
        return DiskLruCacheWrapper.create(
            File(FileUtils.getAppCacheDir(context), "GlidePhoto"),
            200_000_000L // 200MB
        )
    }

    /**
     * 注册自定义组件，使用OkHttp加载网络图片
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val client = NetworkManager.getOkHttpClient()
        // replace drops the default GlideUrl loaders, so every network image request goes through
        // the client from NetworkManager with its settings.
        registry.replace<GlideUrl, InputStream>(
            GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client)
        )
    }


    /**
     * 这个方法会在registerComponents方法调用前调用，在这里我们可以根据context构建一个Glide构造者。
     * 设置默认的图片加载方式RGB_565，默认情况下ARGB_8888，这里把它改成RGB_565，占2字节。
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
        builder.setDefaultRequestOptions(
            RequestOptions().format(DecodeFormat.PREFER_RGB_565) //图片格式
                .timeout(30000)
        )
        // 10M
        builder.setMemoryCache(LruResourceCache((10 * 1024 * 1024).toLong()))
        builder.setDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
        // Passing a factory lets Glide create the cache, and its folder, only when it first needs
        // disk caching.
        builder.setDiskCache({ createDiskCache(context) })
    }
}
