/*
 * Entry kinds, each carrying the lowercase string value it maps to.
 */
package com.belvodex.kktv.sharelibrary.library.model

enum class EntryType(val value: String) {
    GENERAL("general"), PROTECTED("protected");
}
