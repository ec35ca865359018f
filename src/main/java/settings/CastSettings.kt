package settings

import android.content.Context

/**
 * The Cast store: AppSettings keeps it among the stores refreshAll() clears.
 */
class CastSettings(context: Context) :
    PreferencesBase(context.applicationContext, CastSettings::class.java.simpleName)
