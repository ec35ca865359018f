// Stand-in for ExoPlayer 2.11's AdsLoader: loads ads for an AdsMediaSource and follows the player that plays them.
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.Player;

public interface AdsLoader {

  /** Where ads are drawn: a group to draw into and the views drawn over it. */
  interface AdViewProvider {
    ViewGroup getAdViewGroup();

    View[] getAdOverlayViews();
  }

  void setPlayer(@Nullable Player player);

  void release();
}
