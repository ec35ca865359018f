/*
 * A video playback tracker built from an Android Context that adds no members.
 */
package analytics

import android.content.Context

open class ContextTracker(context: Context) : VideoPlaybackTracker<ContextTracker>(context)
