/*
 * Copies the second subtitle and background flag out of a CastData, but not its main subtitle; a
 * null source leaves the empty string and false defaults.
 */
package com.belvodex.kktv.sharelibrary.library.model.cast

class CastMessageData() {
    var secondSubtitle: String = ""
    var isEnableSubtitleBackground: Boolean = false

    private fun copyFrom(data: CastData) {
        this.secondSubtitle = data.secondSubtitle
        this.isEnableSubtitleBackground = data.isEnableSubtitleBackground
    }

    constructor(data: CastData?) : this() {
        if (data != null) {
            copyFrom(data)
        }
    }
}
