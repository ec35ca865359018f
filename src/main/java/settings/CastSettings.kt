package settings

import android.content.Context

/**
 * The Cast settings store; AppSettings.refreshAll() clears it with the others.
 */
class CastSettings(context: Context) :
    PreferencesBase(context.applicationContext, CastSettings::class.java.simpleName)
