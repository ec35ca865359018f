/*
 * Glide module that registers no extra components and, while Glide is being built, gives the
 * builder a FIFO priority thread pool whose size comes from the CPU count.
 */
package com.belvodex.kktv.sharelibrary.library.image

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor
import com.bumptech.glide.module.GlideModule

class KKGlideModule : GlideModule {
    override fun registerComponents(context: Context, glide: Glide) {
        // 空的 =_=

    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // 執行緒數量為 CPU 核心數的一半，至少 1 條
        val cores = Math.max(1, Runtime.getRuntime().availableProcessors() / 2)
        // For example, 8 processors give 4 threads, while 1 processor gives 0 from integer
        // division, which max raises to 1.
        builder.a(FifoPriorityThreadPoolExecutor(cores))
    }
}
