// Stand-in for Firebase App Indexing's FirebaseUserActions (not served): there is no on-device log of user
// actions; start and end complete at once.
package com.google.firebase.appindexing;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    private FirebaseUserActions() {}

    @NonNull
    public static FirebaseUserActions getInstance(@NonNull Context context) {
        return INSTANCE;
    }

    @NonNull
    public Task<Void> start(@NonNull Action action) {
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> end(@NonNull Action action) {
        return Tasks.forResult(null);
    }
}
