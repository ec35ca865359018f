// Stand-in for ExoPlayer 2.11's DrmInitData: the DRM data of protected media, one SchemeData per DRM scheme (from DASH ContentProtection).
package com.google.android.exoplayer2.drm;

import androidx.annotation.Nullable;
import java.util.List;
import java.util.UUID;

public final class DrmInitData {

  /** The encryption scheme (C.CENC_TYPE_*), or null when the media does not say. */
  @Nullable public final String schemeType;
  public final int schemeDataCount;
  private final SchemeData[] schemeDatas;

  public DrmInitData(@Nullable String schemeType, List<SchemeData> schemeDatas) {
    this.schemeType = schemeType;
    this.schemeDatas = schemeDatas.toArray(new SchemeData[0]);
    this.schemeDataCount = this.schemeDatas.length;
  }

  public SchemeData get(int index) {
    return schemeDatas[index];
  }

  public static final class SchemeData {
    public final UUID uuid;
    public final String mimeType;
    /** The initialization data (a pssh box), or null when the manifest names the scheme only. */
    @Nullable public final byte[] data;

    public SchemeData(UUID uuid, String mimeType, @Nullable byte[] data) {
      this.uuid = uuid;
      this.mimeType = mimeType;
      this.data = data;
    }

    public boolean matches(UUID schemeUuid) {
      return uuid.equals(schemeUuid);
    }
  }
}
