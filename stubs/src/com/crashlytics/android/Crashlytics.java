// Stand-in for Fabric Crashlytics (not served): passes the user identifier to Firebase Crashlytics, which the
// app uses everywhere else.
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class Crashlytics {
    private Crashlytics() {}

    public static void setUserIdentifier(String identifier) {
        FirebaseCrashlytics.getInstance().setUserId(identifier != null ? identifier : "");
    }
}
