/*
 * Shared helpers for the Facebook adapters: reading a String setting from two extras maps, and
 * reporting an error to a custom event listener as a CustomEventError.
 */
package com.torrobex.sdk;

import java.util.Map;

public class CustomEventUtil {
    public static String getExtrasString(String key, Map<String, Object> extras,
            Map<String, Object> overrideExtras) {

        try {
            // The override map is checked first, but a non-String value there falls through to
            // extras: override {placement: 5} with extras {placement: "abc"} gives "abc".
            if (overrideExtras != null && overrideExtras.containsKey(key)) {
                Object obj = overrideExtras.get(key);
                if (obj instanceof String) {
                    return (String) obj;
                }
            }

            if (extras != null && extras.containsKey(key)) {
                Object obj = extras.get(key);
                if (obj instanceof String) {
                    return (String) obj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when no String is found under the key in either map.
        return null;
    }

    public static void onError(CECustomEventListener listener, int error, String errorMsg) {
        onError(listener, error, 0, errorMsg);
    }

    public static void onError(CECustomEventListener listener, int error, int errorCode, String errorMsg) {
        CustomEventError Error = new CustomEventError(error, errorCode, errorMsg);
        if (listener != null) {
            listener.onAdFailed(Error);
        }
    }
}
