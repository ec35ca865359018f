// Stand-in for ExoPlayer 2.11's AnalyticsListener: hears the same player events as Player.EventListener (for logging and analytics).
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.Player;

public interface AnalyticsListener extends Player.EventListener {}
