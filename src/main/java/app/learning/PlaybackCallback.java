/*
 * Contract for player overlays that react to playback progress and to the current title.
 */
package app.learning;

import com.belvodex.kktv.sharelibrary.library.model.Title;

public interface PlaybackCallback {
    void onProgress(long position, long duration);
    boolean isShowing();
    void bindTitle(Title title);
    void reset();
}
