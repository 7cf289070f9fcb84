// Stand-in for Cloud Firestore's EventListener (not served): receives snapshots of the in-memory
// store, see DocumentReference.addSnapshotListener.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
