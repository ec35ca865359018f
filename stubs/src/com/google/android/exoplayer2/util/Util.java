// Stand-in for ExoPlayer 2.11's Util: SDK level, user agent, content type of a URI, language codes.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import com.google.android.exoplayer2.C;
import java.util.Locale;

public final class Util {

  public static final int SDK_INT = Build.VERSION.SDK_INT;

  private Util() {}

  /** "<applicationName>/<versionName> (Linux;Android <release>)". */
  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "?";
    }
    return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
  }

  /** From the last path segment: *.mpd is DASH, *.m3u8 HLS, *.ism[l][/manifest] Smooth Streaming, the rest OTHER. */
  public static int inferContentType(Uri uri) {
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
    if (path.endsWith(".mpd")) {
      return C.TYPE_DASH;
    } else if (path.endsWith(".m3u8")) {
      return C.TYPE_HLS;
    } else if (path.matches(".*\\.isml?(/manifest(\\(.+\\))?)?$")) {
      return C.TYPE_SS;
    }
    return C.TYPE_OTHER;
  }

  /** "zh_TW" and "ZH-tw" both give "zh-tw"; null stays null. */
  public static String normalizeLanguageCode(String language) {
    return language == null ? null : language.replace('_', '-').toLowerCase(Locale.US);
  }
}
