// Stand-in for Cloud Firestore's DocumentReference (not served): reads and writes one document of the
// in-memory store, see InMemoryStore. Writes apply at once; their tasks complete on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return collection + "/" + id;
    }

    public Task<DocumentSnapshot> get() {
        return InMemoryStore.completeLater(firestore.store.snapshot(collection, id), null);
    }

    /** Replaces the whole document with the given map (FieldValue.delete() entries are left out). */
    public Task<Void> set(Object data) {
        // Only maps are accepted here, unlike Firestore, whose set() also takes a custom object
        // and maps its getters and public fields to fields.
        if (!(data instanceof Map))
            throw new IllegalArgumentException("The in-memory Firestore stores maps only, not " + data);
        // A FieldValue.delete() inside the map silently drops that field here, whereas Firestore
        // rejects it in set() unless SetOptions.merge() is given.
        firestore.store.set(collection, id, (Map<?, ?>) data);
        return InMemoryStore.completeLater(null, null);
    }

    /** Keys are field paths: "a.b" sets field b inside map a. Fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        if (firestore.store.update(collection, id, data))
            return InMemoryStore.completeLater(null, null);
        return InMemoryStore.completeLater(null, new FirebaseFirestoreException(
                "NOT_FOUND: No document to update: " + getPath(), FirebaseFirestoreException.Code.NOT_FOUND));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0)
            throw new IllegalArgumentException("Fields and values must come in pairs");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            if (!(moreFieldsAndValues[i] instanceof String))
                throw new IllegalArgumentException("Field names must be strings: " + moreFieldsAndValues[i]);
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        firestore.store.delete(collection, id);
        return InMemoryStore.completeLater(null, null);
    }

    /** Called on the main thread with the document now, then again after every change to it. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.store.listen(collection, id, listener);
    }
}
