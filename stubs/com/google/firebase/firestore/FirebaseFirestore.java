// Stand-in for Cloud Firestore's FirebaseFirestore (not served): the entry point to the process-wide
// in-memory document store, see InMemoryStore (filled from the class-path resource /firestore-data.json).
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    final InMemoryStore store;

    private FirebaseFirestore(InMemoryStore store) {
        this.store = store;
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore(InMemoryStore.fromResource("/firestore-data.json"));
        return instance;
    }

    /** The in-memory store has nothing to configure. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String collectionPath) {
        // Any slash is rejected here, unlike Firestore, which accepts a slash-separated path to a
        // subcollection.
        if (collectionPath == null || collectionPath.isEmpty() || collectionPath.contains("/"))
            throw new IllegalArgumentException("Only top-level collections are kept: " + collectionPath);
        return new CollectionReference(this, collectionPath);
    }
}
