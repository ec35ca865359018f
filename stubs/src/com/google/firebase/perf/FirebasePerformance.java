// Stand-in for Firebase Performance (not served): keeps the collection switch; nothing is collected or sent.
package com.google.firebase.perf;

import androidx.annotation.NonNull;

public final class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private boolean performanceCollectionEnabled = true;

    private FirebasePerformance() {}

    @NonNull
    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public boolean isPerformanceCollectionEnabled() {
        return performanceCollectionEnabled;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        performanceCollectionEnabled = enable;
    }
}
