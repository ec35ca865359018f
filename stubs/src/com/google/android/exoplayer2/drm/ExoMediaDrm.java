// Stand-in for ExoPlayer 2.11's ExoMediaDrm: the DRM engine operations a session manager needs, and its media crypto of type T.
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public interface ExoMediaDrm<T extends ExoMediaCrypto> {

  byte[] openSession() throws Exception;

  void closeSession(byte[] sessionId);

  /** A streaming key request for the init data. */
  MediaDrm.KeyRequest getKeyRequest(byte[] sessionId, byte[] initData, String mimeType,
      @Nullable HashMap<String, String> optionalParameters) throws Exception;

  void provideKeyResponse(byte[] sessionId, byte[] response) throws Exception;

  void restoreKeys(byte[] sessionId, byte[] keySetId);

  Map<String, String> queryKeyStatus(byte[] sessionId);

  T createMediaCrypto(byte[] sessionId);

  void release();
}
