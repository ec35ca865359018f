/*
 * Binds VideoPlaybackTracker's type parameter to this open class and forwards the context.
 */
package app.analytics2

import analytics.VideoPlaybackTracker
import android.content.Context

open class ContextualTrackerBuilder(context: Context) : VideoPlaybackTracker<ContextualTrackerBuilder>(context)
