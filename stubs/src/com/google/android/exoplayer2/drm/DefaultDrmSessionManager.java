// Stand-in for the ExoPlayer fork's DefaultDrmSessionManager: DRM sessions on an ExoMediaDrm (the device's MediaDrm).
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Keys come from the license server, or, for downloaded media (setIsLocalUrl), from the offline key set ids WidevineKeySetIdsUtils keeps. */
public class DefaultDrmSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T> {

  private final UUID uuid;
  private final ExoMediaDrm<T> mediaDrm;
  private final HttpMediaDrmCallback callback;
  @Nullable private final HashMap<String, String> optionalKeyRequestParameters;
  private final boolean multiSession;
  private final List<Session> sessions = new ArrayList<>();
  @Nullable private WidevineKeySetIdsUtils keySetIdsUtils;
  private boolean isLocalUrl;
  private int prepareCount;

  /**
   * @param optionalKeyRequestParameters passed to MediaDrm.getKeyRequest
   * @param multiSession whether media with different DRM data gets one session each (otherwise all share the first)
   */
  public DefaultDrmSessionManager(UUID uuid, ExoMediaDrm<T> mediaDrm, HttpMediaDrmCallback callback,
      @Nullable HashMap<String, String> optionalKeyRequestParameters, boolean multiSession) {
    this.uuid = uuid;
    this.mediaDrm = mediaDrm;
    this.callback = callback;
    this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    this.multiSession = multiSession;
  }

  /** Where the key set ids of downloaded media are kept (by their pssh data). */
  public void setKeySetIdsUtils(WidevineKeySetIdsUtils keySetIdsUtils) {
    this.keySetIdsUtils = keySetIdsUtils;
  }

  /** Whether the media is a download: its sessions restore the stored offline keys when there are any. */
  public void setIsLocalUrl(boolean isLocalUrl) {
    this.isLocalUrl = isLocalUrl;
  }

  @Override
  public void prepare() {
    prepareCount++;
  }

  @Override
  public void release() {
    if (--prepareCount == 0) {
      for (Session session : new ArrayList<>(sessions)) {
        session.close();
      }
      sessions.clear();
    }
  }

  @Override
  public boolean canAcquireSession(DrmInitData drmInitData) {
    return findSchemeData(drmInitData) != null;
  }

  @Override
  public DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
    DrmInitData.SchemeData schemeData = findSchemeData(drmInitData);
    if (schemeData == null || schemeData.data == null) {
      return new ErrorStateDrmSession<>(new DrmSession.DrmSessionException(
          new IllegalStateException("Media does not support uuid: " + uuid)));
    }
    Session session = null;
    for (Session existing : sessions) {
      if (!multiSession || Arrays.equals(existing.initData, schemeData.data)) {
        session = existing;
        break;
      }
    }
    if (session == null) {
      session = new Session(schemeData, playbackLooper);
      sessions.add(session);
    }
    session.acquire();
    return session;
  }

  @Nullable
  @Override
  public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(@Nullable DrmInitData drmInitData) {
    // The argument is ignored and FrameworkMediaCrypto is returned even for DRM data with no
    // scheme matching uuid; ExoPlayer 2.11 returns null when no session can be acquired for the
    // data.
    return FrameworkMediaCrypto.class;
  }

  @Nullable
  private DrmInitData.SchemeData findSchemeData(DrmInitData drmInitData) {
    for (int i = 0; i < drmInitData.schemeDataCount; i++) {
      if (drmInitData.get(i).matches(uuid)) {
        return drmInitData.get(i);
      }
    }
    return null;
  }

  private final class Session implements DrmSession<T> {
    final byte[] initData;
    private final String mimeType;
    private final Handler handler;
    private int state = STATE_OPENING;
    private int referenceCount;
    @Nullable private byte[] sessionId;
    @Nullable private byte[] offlineKeySetId;
    @Nullable private DrmSessionException error;

    Session(DrmInitData.SchemeData schemeData, Looper playbackLooper) {
      this.initData = schemeData.data;
      this.mimeType = schemeData.mimeType;
      this.handler = new Handler(playbackLooper);
    }

    @Override
    public void acquire() {
      if (++referenceCount != 1 || state == STATE_ERROR) {
        return;
      }
      try {
        sessionId = mediaDrm.openSession();
        state = STATE_OPENED;
        byte[] keySetId = isLocalUrl && keySetIdsUtils != null ? keySetIdsUtils.getKeySetId(initData) : null;
        if (keySetId != null && keySetId.length > 0) {
          mediaDrm.restoreKeys(sessionId, keySetId);
          offlineKeySetId = keySetId;
          state = STATE_OPENED_WITH_KEYS;
          return;
        }
        MediaDrm.KeyRequest request =
            mediaDrm.getKeyRequest(sessionId, initData, mimeType, optionalKeyRequestParameters);
        new Thread(() -> {
          try {
            byte[] response = callback.executeKeyRequest(request);
            handler.post(() -> onKeyResponse(response));
          } catch (Exception e) {
            handler.post(() -> onError(e));
          }
        }, "DrmKeyRequest").start();
      } catch (Exception e) {
        // Every failure here, a NotProvisionedException too, leaves the session in STATE_ERROR;
        // ExoPlayer 2.11 instead starts device provisioning on that exception and opens the
        // session again once it succeeds.
        onError(e);
      }
    }

    private void onKeyResponse(byte[] response) {
      if (state != STATE_OPENED) {
        return;
      }
      try {
        mediaDrm.provideKeyResponse(sessionId, response);
        state = STATE_OPENED_WITH_KEYS;
      } catch (Exception e) {
        onError(e);
      }
    }

    private void onError(Exception e) {
      if (state != STATE_RELEASED) {
        error = new DrmSessionException(e);
        state = STATE_ERROR;
      }
    }

    @Override
    public void release() {
      if (--referenceCount == 0) {
        close();
        sessions.remove(this);
      }
    }

    void close() {
      state = STATE_RELEASED;
      if (sessionId != null) {
        mediaDrm.closeSession(sessionId);
        sessionId = null;
      }
    }

    @Override
    public int getState() {
      return state;
    }

    @Nullable
    @Override
    public DrmSessionException getError() {
      return state == STATE_ERROR ? error : null;
    }

    @Nullable
    @Override
    public T getMediaCrypto() {
      // A new crypto object is made on each call; ExoPlayer 2.11 makes one when the session opens
      // and returns that same object afterwards.
      return sessionId == null ? null : mediaDrm.createMediaCrypto(sessionId);
    }

    @Nullable
    @Override
    public Map<String, String> queryKeyStatus() {
      return sessionId == null ? null : mediaDrm.queryKeyStatus(sessionId);
    }

    @Nullable
    @Override
    public byte[] getOfflineLicenseKeySetId() {
      return offlineKeySetId;
    }
  }
}
