/*
 * Makes Glide decode images as RGB_565 by default, without manifest module parsing or extra
 * registry components.
 */
package com.belvodex.kktv.library.configuration

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

class MobileGlideModule : AppGlideModule() {

    /**
     * Every request inherits RGB_565, which uses two bytes per pixel instead of four and drops
     * alpha.
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setDefaultRequestOptions(
            RequestOptions().format(DecodeFormat.PREFER_RGB_565)
        )
    }

    /**
     * Returning false stops Glide scanning the manifest for legacy modules.
     */
    override fun isManifestParsingEnabled() = false

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) = Unit
}
