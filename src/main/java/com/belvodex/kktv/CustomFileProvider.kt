/*
 * Subclasses FileProvider with no added behavior, under its own class name.
 */
package com.belvodex.kktv

import androidx.core.content.FileProvider

class CustomFileProvider : FileProvider()
