/*
 * Hands out KKDRMSession objects for protected playback, choosing from each DrmInitData the first
 * scheme data that matches the configured UUID and either reusing an existing session or creating
 * one. Live sessions are kept in one list. With multiSession there is one session per distinct
 * init data; otherwise the first session serves every request. prepare and release keep a
 * reference count, and when it drops to zero every listed session is released and the list is
 * cleared. Sessions are removed from the list through a callback when they release themselves, and
 * all sessions share the playback looper recorded when the list was empty.
 */
package com.google.android.exoplayer2.drm.kkdrm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSession.DrmSessionException;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ErrorStateDrmSession;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.EventDispatcher;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A {@link DrmSessionManager} that creates and shares {@link KKDRMSession}s for DRM protected
 * playbacks.
 */
public class KKDRMSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T> {

  private static final String TAG = "KKDRMSessionManager";

  /** Mode in which to play back an offline stored key. */
  public static final int MODE_PLAYBACK = 0;
  /** Mode in which to download an offline key. */
  public static final int MODE_DOWNLOAD = 2;

  /** Type of the operation performed by the sessions of this manager. */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Mode {
  }

  private final String licenseUrl;
  private final UUID uuid;
  /**
   * These three maps and the license URL are passed unchanged to every session this manager
   * creates.
   */
  private final HashMap<String, String> customHeaders;
  private final HashMap<String, String> customData;
  private final HashMap<String, String> httpHeaders;
  private final EventDispatcher<DefaultDrmSessionEventListener> eventDispatcher;
  private final boolean multiSession;

  /**
   * Number of prepare calls minus number of release calls.
   */
  private int prepareCallsCount;
  /**
   * Handed to each new session. It can only change while no sessions exist.
   */
  private int mode;
  private final List<KKDRMSession<T>> sessions;
  /**
   * Recorded on any acquire made while the session list is empty, and checked on every later
   * acquire.
   */
  private Looper playbackLooper;
  private final String kkdrmCachePath;

  /**
   * @param context ApplicationContext
   * @param licenseUrl drm license url
   * @param uuid UUID of the DRM scheme
   * @param customHeaders license provide additional data(will be delivered to the drm service)
   * @param customData license provide additional data(will be delivered to the drm service)
   * @param httpHeaders http header(will be delivered to the drm service)
   * @param multiSession whether a separate session is kept per init data
   */
  public KKDRMSessionManager(Context context, String licenseUrl,
      UUID uuid, @Nullable HashMap<String, String> customHeaders,
      @Nullable HashMap<String, String> customData,
      @Nullable HashMap<String, String> httpHeaders,
      boolean multiSession) {
    Assertions.checkNotNull(uuid);
    // The common PSSH UUID is refused as a manager scheme. When uuid is CLEARKEY_UUID,
    // getSchemeData still accepts common PSSH entries.
    Assertions.checkArgument(!C.COMMON_PSSH_UUID.equals(uuid), "Use C.CLEARKEY_UUID instead");
    this.licenseUrl = licenseUrl;
    this.uuid = uuid;
    this.customHeaders = customHeaders;
    this.customData = customData;
    this.httpHeaders = httpHeaders;
    this.sessions = new ArrayList<>();
    this.eventDispatcher = new EventDispatcher<>();
    this.multiSession = multiSession;
    this.mode = MODE_PLAYBACK;
    this.kkdrmCachePath = createMSPRCacheDir(context);
  }

  private static String createMSPRCacheDir(Context context) {
    // mkdir creates only the last directory level, so this relies on getFilesDir() returning an
    // existing directory.
    File kkdrmCacheDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "mspr");

    if (!kkdrmCacheDir.exists()) {
      kkdrmCacheDir.mkdir();
    }
    return kkdrmCacheDir.getAbsolutePath();
  }

  public final void addListener(Handler handler, DefaultDrmSessionEventListener eventListener) {
    eventDispatcher.addListener(handler, eventListener);
  }

  public final void removeListener(DefaultDrmSessionEventListener eventListener) {
    eventDispatcher.removeListener(eventListener);
  }

  public void setMode(@Mode int mode) {
    // Throws IllegalStateException if any session is alive, so sessions created earlier keep the
    // mode they were built with.
    Assertions.checkState(sessions.isEmpty());
    this.mode = mode;
  }

  @Override
  public DrmSession acquirePlaceholderSession(Looper playbackLooper, int trackType) {
    return DrmSessionManager.super.acquirePlaceholderSession(playbackLooper, trackType);
  }

  @Override
  public boolean canAcquireSession(DrmInitData drmInitData) {
    // Missing payload bytes are allowed here, because this only asks whether the scheme is
    // supported and does not open a session.
    SchemeData schemeData = getSchemeData(drmInitData, uuid, true);
    if (schemeData == null) {
      // No data for this manager's scheme.
      if (drmInitData.schemeDataCount != 1 || !drmInitData.get(0).matches(C.COMMON_PSSH_UUID)) {
        // Data only present for other schemes.
        return false;
      }
      // A lone common PSSH entry is taken as support for this manager's scheme.
      Log.w(TAG, "DrmInitData only contains common PSSH SchemeData. Assuming support for: " + uuid);
    }
    String schemeType = drmInitData.schemeType;
    // cenc, or no scheme type, is always accepted. Any type not listed below also falls through to
    // true.
    if (schemeType == null || C.CENC_TYPE_cenc.equals(schemeType)) {
      // If there is no scheme type, assume cenc.
      return true;
    } else if (C.CENC_TYPE_cbc1.equals(schemeType)
        || C.CENC_TYPE_cbcs.equals(schemeType)
        || C.CENC_TYPE_cens.equals(schemeType)) {
      // cbc1, cbcs and cens are only accepted from API 25 on.
        return Util.SDK_INT >= 25;
    }
    return true;
  }

  @Override
  public void prepare() {
    ++prepareCallsCount;
  }

  @Override
  public void release() {
    // The count is reference-style. For example, after two prepare calls and one release it is 1
    // and the sessions stay; the second release brings it to 0 and frees them all.
    if (--prepareCallsCount == 0) {
      for (KKDRMSession<T> session : sessions) {
        session.release();
      }
      sessions.clear();
    }
  }

  @Override
  public DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
    // All sessions must run on one looper. A different looper while sessions exist fails this
    // state check.
    Assertions.checkState(this.playbackLooper == null || this.playbackLooper == playbackLooper);
    if (this.sessions.isEmpty()) {
      this.playbackLooper = playbackLooper;
    }
    KKDRMSession<T> baseSession = null;
    // Unlike canAcquireSession, an entry needs payload bytes here to be usable for opening a
    // session.
    SchemeData schemeData = getSchemeData(drmInitData, uuid, false);
    if (schemeData == null) {
      // Rather than throwing, this notifies listeners and returns a session already in the error
      // state, so the player sees a normal session failure.
      MissingSchemeDataException exception = new MissingSchemeDataException(uuid);
      eventDispatcher.dispatch(listener -> listener.onDrmSessionManagerError(exception));
      return new ErrorStateDrmSession<>(new DrmSessionException(exception));
    }

    if (multiSession) {
      for(KKDRMSession<T> session: sessions) {
        // Sessions are matched by the init data bytes of the chosen scheme data.
        if (session.hasInitData(schemeData.data)) {
          baseSession = session;
          break;
        }
      }
    } else if (!sessions.isEmpty()) {
      // In single-session mode the first session is reused, whatever the new init data is.
      baseSession = sessions.get(0);
    }

    if (baseSession == null) {
      // The callback removes the session from the list once it releases itself, so later acquires
      // create a fresh one.
      baseSession = new KKDRMSession<>(licenseUrl, kkdrmCachePath, session->onSessionReleased(session),schemeData,
              mode,
              customHeaders,
              customData,
              httpHeaders,
              playbackLooper,
              eventDispatcher);

      sessions.add(baseSession);
    }
    // acquire() is called on reused and new sessions alike before either is returned.
    baseSession.acquire();
    return baseSession;
  }

  private void onSessionReleased(KKDRMSession<T> releasedSession) {
    sessions.remove(releasedSession);
  }

  /**
   * Entries are checked in their listed order and the first match wins. For example, with a
   * matching entry that has null data, allowMissingData false gives null and true returns that
   * entry.
   */
  private static SchemeData getSchemeData(DrmInitData drmInitData, UUID uuid,
      boolean allowMissingData) {
    // Look for matching scheme data (matching the Common PSSH box for ClearKey).
    List<SchemeData> matchingSchemeDatas = new ArrayList<>(drmInitData.schemeDataCount);
    for (int i = 0; i < drmInitData.schemeDataCount; i++) {
      SchemeData schemeData = drmInitData.get(i);
      // For ClearKey, an entry with the common PSSH UUID also counts as a match.
      boolean uuidMatches = schemeData.matches(uuid)
          || (C.CLEARKEY_UUID.equals(uuid) && schemeData.matches(C.COMMON_PSSH_UUID));
      if (uuidMatches && (schemeData.data != null || allowMissingData)) {
        matchingSchemeDatas.add(schemeData);
      }
    }
    return matchingSchemeDatas.isEmpty() ? null : matchingSchemeDatas.get(0);
  }

  private static final class MissingSchemeDataException extends Exception {

    private MissingSchemeDataException(UUID uuid) {
      super("Media does not support uuid: " + uuid);
    }
  }

  @Override
  @Nullable
  public Class<T> getExoMediaCryptoType(@Nullable DrmInitData drmInitData) {
    // Always reports FrameworkMediaCrypto, whatever init data is passed. The double cast only
    // satisfies the generic return type.
    return (Class<T>) (Class) FrameworkMediaCrypto.class;
  }

}
