/*
 * Keeps one key set id per init data in an app-private SharedPreferences file, keyed by the init
 * data's Arrays.toString form and stored as Base64 text.
 */
package com.google.android.exoplayer2.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Arrays;

public class WidevineKeySetIdsUtils {
  private static final String TAG = WidevineKeySetIdsUtils.class.getSimpleName();
  private static final String NAME = "wksids";

  private SharedPreferences keySetIds;

  public WidevineKeySetIdsUtils(Context context) {
    keySetIds = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }

  public byte[] getKeySetId(byte[] byteInitData){
    // Arrays with equal contents give equal keys; for example, {1, 2} becomes "[1, 2]".
    String sInitData = Arrays.toString(byteInitData);
    String ksid = keySetIds.getString(sInitData, "");
    return Base64.decode(ksid, Base64.DEFAULT);
  }

  public void saveKeySetId(byte[] byteInitData, byte[] byteId){
    String sInitData = Arrays.toString(byteInitData);
    String ksid = Base64.encodeToString(byteId, Base64.DEFAULT);

    // apply updates the in-memory preferences at once and writes to disk in the background.
    keySetIds.edit().putString(sInitData, ksid).apply();
  }
}
