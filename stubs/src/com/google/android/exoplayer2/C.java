// Stand-in for ExoPlayer 2.11's C: the constants the app and the stand-in use.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import java.util.UUID;

public final class C {

  private C() {}

  /** A time or duration that is not known yet. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  /** DASH-IF system ids of the DRM schemes. */
  public static final UUID COMMON_PSSH_UUID = UUID.fromString("1077efec-c0b2-4d02-ace3-3c1e52e2fb4b");
  public static final UUID CLEARKEY_UUID = UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e");
  public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
  public static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

  /** Common encryption scheme types (ISO/IEC 23001-7). */
  public static final String CENC_TYPE_cenc = "cenc";
  public static final String CENC_TYPE_cbc1 = "cbc1";
  public static final String CENC_TYPE_cens = "cens";
  public static final String CENC_TYPE_cbcs = "cbcs";

  /** Kinds of media that Util.inferContentType tells apart. */
  public static final int TYPE_DASH = 0;
  public static final int TYPE_SS = 1;
  public static final int TYPE_HLS = 2;
  public static final int TYPE_OTHER = 3;

  /** Kinds of tracks; each renderer plays one kind. */
  public static final int TRACK_TYPE_UNKNOWN = -1;
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;
  public static final int TRACK_TYPE_TEXT = 3;

  /** Values of android.media.AudioAttributes. */
  public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;
  public static final int CONTENT_TYPE_MOVIE = android.media.AudioAttributes.CONTENT_TYPE_MOVIE;

  /** A new audio session id from the framework (API 21+). */
  public static int generateAudioSessionIdV21(Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audioManager.generateAudioSessionId();
  }
}
