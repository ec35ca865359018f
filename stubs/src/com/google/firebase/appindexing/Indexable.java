// Stand-in for Firebase App Indexing's Indexable (not served): the values of one entry for the on-device index.
package com.google.firebase.appindexing;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Indexable.Builder collects name, URL, image, description and keywords into a Bundle. build()
 * hands each Indexable a copy, so later setter calls leave Indexables already built unchanged.
 */
public final class Indexable {
    private final Bundle values;

    private Indexable(Bundle values) {
        this.values = values;
    }

    public static final class Builder {
        private final Bundle values = new Bundle();

        @NonNull
        public Builder setName(@NonNull String name) {
            values.putString("name", name);
            return this;
        }

        @NonNull
        public Builder setUrl(@NonNull String url) {
            values.putString("url", url);
            return this;
        }

        @NonNull
        public Builder setImage(@NonNull String url) {
            values.putString("image", url);
            return this;
        }

        @NonNull
        public Builder setDescription(@NonNull String description) {
            values.putString("description", description);
            return this;
        }

        @NonNull
        public Builder setKeywords(@NonNull String... keywords) {
            values.putStringArray("keywords", keywords);
            return this;
        }

        @NonNull
        public Indexable build() {
            return new Indexable(new Bundle(values));
        }
    }
}
