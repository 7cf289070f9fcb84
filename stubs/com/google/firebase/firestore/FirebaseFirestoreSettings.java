// Stand-in for Cloud Firestore's FirebaseFirestoreSettings (not served): the in-memory store has no
// settings to change, so this only carries the builder the app calls.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {
        /**
         * Has no setters, unlike Firestore's builder, which offers setHost, setSslEnabled and
         * others.
         */
        public Builder() {
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
