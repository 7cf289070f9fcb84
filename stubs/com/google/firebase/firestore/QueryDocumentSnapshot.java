// Stand-in for Cloud Firestore's QueryDocumentSnapshot (not served): a document found by a query of
// the in-memory store, so it always exists, see InMemoryStore.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
