// Stand-in for Cloud Firestore's CollectionReference (not served): a top-level collection of the
// in-memory store, see InMemoryStore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection);
    }

    public DocumentReference document(String documentPath) {
        // Any slash is rejected here, unlike Firestore, which accepts a slash-separated path to a
        // document in a subcollection.
        if (documentPath == null || documentPath.isEmpty() || documentPath.contains("/"))
            throw new IllegalArgumentException("Invalid document id: " + documentPath);
        return new DocumentReference(firestore, collection, documentPath);
    }

    /** A new document with a generated 20-character id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        ref.set(data);
        return InMemoryStore.completeLater(ref, null);
    }
}
