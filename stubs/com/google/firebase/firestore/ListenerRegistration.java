// Stand-in for Cloud Firestore's ListenerRegistration (not served): removes a snapshot listener of
// the in-memory store, see InMemoryStore.listen.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
