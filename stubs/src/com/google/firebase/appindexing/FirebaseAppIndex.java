// Stand-in for Firebase App Indexing's FirebaseAppIndex (not served): there is no on-device index to write to;
// updates and removals complete at once.
package com.google.firebase.appindexing;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    private FirebaseAppIndex() {}

    @NonNull
    public static FirebaseAppIndex getInstance(@NonNull Context context) {
        return INSTANCE;
    }

    @NonNull
    public Task<Void> update(@NonNull Indexable... indexables) {
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> removeAll() {
        return Tasks.forResult(null);
    }
}
