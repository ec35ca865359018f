/*
 * An HttpTask for a Widevine license request that also records whether the key is offline and the
 * key-set id it is stored under.
 */
package app.drm.keys;

import android.os.Handler;

import java.util.HashMap;

import download.HttpTask;

public class OfflineKeyRequest extends HttpTask {
    public OfflineKeyRequest(String url, boolean offline, byte[] data, HashMap<String, String> headers, byte[] keySetId, Handler handler, int taskWhat) {
        super(url, data, headers, 2, handler, taskWhat, 3);
        this.offline = offline;
        this.keySetId = keySetId;
    }

    public final boolean offline;
    public final byte[] keySetId;
}
