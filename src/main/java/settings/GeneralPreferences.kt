/*
 * A preferences store with no accessors of its own, named after this class.
 */
package settings

import android.content.Context

class GeneralPreferences(context: Context) :
    PreferencesBase(context.applicationContext, GeneralPreferences::class.java.simpleName)
