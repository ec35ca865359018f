/*
 * Takes the file list that a FileListFetcher gives for a DASH manifest and keeps only names ending
 * in .vtt, in their original order.
 */
package com.belvodex.kktv.ui.page.activity

import app.model.DashManifest
import download3.FileListFetcher

object VttSubtitleFilter : (DashManifest) -> List<String> {
    override fun invoke(manifest: DashManifest): List<String> {
        return FileListFetcher(manifest)
            .fileList
            .filter { it.endsWith(".vtt") }
    }
}
