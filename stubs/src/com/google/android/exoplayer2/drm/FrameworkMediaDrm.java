// Stand-in for ExoPlayer 2.11's FrameworkMediaDrm: the device's MediaDrm for one scheme; newInstance throws where the device (or host) lacks it.
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {

  private final UUID uuid;
  private final MediaDrm mediaDrm;

  private FrameworkMediaDrm(UUID uuid, MediaDrm mediaDrm) {
    this.uuid = uuid;
    this.mediaDrm = mediaDrm;
  }

  public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
    if (!MediaDrm.isCryptoSchemeSupported(uuid)) {
      throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
    try {
      return new FrameworkMediaDrm(uuid, new MediaDrm(uuid));
    } catch (UnsupportedSchemeException e) {
      throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, e);
    } catch (Exception e) {
      throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e);
    }
  }

  @Override
  public byte[] openSession() throws MediaDrmException {
    return mediaDrm.openSession();
  }

  @Override
  public void closeSession(byte[] sessionId) {
    mediaDrm.closeSession(sessionId);
  }

  @Override
  public MediaDrm.KeyRequest getKeyRequest(byte[] sessionId, byte[] initData, String mimeType,
      @Nullable HashMap<String, String> optionalParameters) throws NotProvisionedException {
    return mediaDrm.getKeyRequest(sessionId, initData, mimeType, MediaDrm.KEY_TYPE_STREAMING,
        optionalParameters);
  }

  @Override
  public void provideKeyResponse(byte[] sessionId, byte[] response) throws Exception {
    mediaDrm.provideKeyResponse(sessionId, response);
  }

  @Override
  public void restoreKeys(byte[] sessionId, byte[] keySetId) {
    mediaDrm.restoreKeys(sessionId, keySetId);
  }

  @Override
  public Map<String, String> queryKeyStatus(byte[] sessionId) {
    return mediaDrm.queryKeyStatus(sessionId);
  }

  @Override
  public FrameworkMediaCrypto createMediaCrypto(byte[] sessionId) {
    // Insecure decoder components are never forced here; ExoPlayer 2.11 forces them for Widevine
    // at security level L3 on API levels below 21.
    return new FrameworkMediaCrypto(uuid, sessionId, false);
  }

  @Override
  public void release() {
    mediaDrm.close();
  }
}
