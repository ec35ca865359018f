// Stand-in for Firebase App Indexing's Action (not served): the values of one user action (type, object name
// and URL, upload flag).
package com.google.firebase.appindexing;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Action.Builder collects the action type, the object's name and URL, and the metadata's upload
 * flag (true unless set) into a Bundle; build() hands the Action a copy.
 */
public final class Action {
    private final Bundle values;

    private Action(Bundle values) {
        this.values = values;
    }

    public static final class Builder {
        public static final String VIEW_ACTION = "ViewAction";
        public static final String WATCH_ACTION = "WatchAction";

        private final Bundle values = new Bundle();

        public Builder(@NonNull String actionType) {
            values.putString("type", actionType);
        }

        @NonNull
        public Builder setObject(@NonNull String name, @NonNull String url) {
            values.putString("name", name);
            values.putString("url", url);
            return this;
        }

        @NonNull
        public Builder setMetadata(@NonNull Metadata.Builder metadataBuilder) {
            values.putBoolean("upload", metadataBuilder.upload);
            return this;
        }

        @NonNull
        public Action build() {
            return new Action(new Bundle(values));
        }
    }

    public static final class Metadata {
        private Metadata() {}

        public static final class Builder {
            private boolean upload = true;

            @NonNull
            public Builder setUpload(boolean upload) {
                this.upload = upload;
                return this;
            }
        }
    }
}
