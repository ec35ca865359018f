// Stand-in for the Cast TV receiver SDK's MediaManager (play-services-cast-tv is not served): the type only, as
// the app passes it around; this app never runs as a Cast receiver, so none is ever made.
package com.google.android.gms.cast.tv.media;

public final class MediaManager {
    private MediaManager() {}
}
