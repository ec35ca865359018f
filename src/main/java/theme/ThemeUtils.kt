package theme

import android.content.Context
import android.util.TypedValue

object ThemeUtils {
    /**
     * The colour the context's theme gives attr.
     */
    fun getThemeColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
