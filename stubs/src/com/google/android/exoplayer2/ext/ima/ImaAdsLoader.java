// Stand-in for ExoPlayer's IMA extension (2.11) ImaAdsLoader: requests no ads, so none loads and the content plays on.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import androidx.annotation.Nullable;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.android.exoplayer2.Player;

public final class ImaAdsLoader implements com.google.android.exoplayer2.source.ads.AdsLoader {

  private final NoAdsLoader adsLoader = new NoAdsLoader();

  private ImaAdsLoader() {}

  /** The IMA loader, to listen for loaded ads and ad errors (none come). */
  public com.google.ads.interactivemedia.v3.api.AdsLoader getAdsLoader() {
    return adsLoader;
  }

  @Override
  public void setPlayer(@Nullable Player player) {}

  @Override
  public void release() {}

  public static final class Builder {
    public Builder(Context context) {}

    /** The listener would hear the events of played ads. */
    public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
      return this;
    }

    public ImaAdsLoader buildForAdTag(Uri adTagUri) {
      return new ImaAdsLoader();
    }
  }

  /** An IMA AdsLoader that requests nothing. */
  private static final class NoAdsLoader implements com.google.ads.interactivemedia.v3.api.AdsLoader {
    @Override
    public void contentComplete() {}

    @Override
    public ImaSdkSettings getSettings() {
      return ImaSdkFactory.getInstance().createImaSdkSettings();
    }

    @Override
    public void requestAds(AdsRequest adsRequest) {}

    @Override
    public String requestStream(StreamRequest streamRequest) {
      return "";
    }

    @Override
    public void addAdsLoadedListener(AdsLoadedListener listener) {}

    @Override
    public void removeAdsLoadedListener(AdsLoadedListener listener) {}

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {}

    @Override
    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {}

    @Override
    public void release() {}
  }
}
