// Stand-in for ExoPlayer's media session extension (2.11) TimelineQueueNavigator: the player's one item as the session's queue.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import com.google.android.exoplayer2.Player;
import java.util.Collections;

public abstract class TimelineQueueNavigator implements MediaSessionConnector.QueueNavigator {

  private final MediaSessionCompat mediaSession;

  public TimelineQueueNavigator(MediaSessionCompat mediaSession) {
    this.mediaSession = mediaSession;
  }

  /** The description of the item at windowIndex in the session's queue. */
  public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);

  @Override
  public void onTimelineChanged(Player player) {
    mediaSession.setQueue(Collections.singletonList(
        new MediaSessionCompat.QueueItem(getMediaDescription(player, 0), 0)));
  }
}
