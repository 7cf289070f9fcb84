// Stand-in for Cloud Firestore's DocumentSnapshot (not served): a copy of one document of the
// in-memory store as it was when read, see InMemoryStore.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    /** The document's fields, or null when it does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) InMemoryStore.copy(data);
    }

    /** The value at a field path ("a.b" reads field b of map a), or null when absent. */
    public Object get(String field) {
        if (data == null) return null;
        Object value = InMemoryStore.getPath(data, field);
        return value == InMemoryStore.MISSING ? null : InMemoryStore.copy(value);
    }

    public String getString(String field) {
        Object value = get(field);
        if (value != null && !(value instanceof String))
            throw new RuntimeException("Field '" + field + "' is not a java.lang.String");
        return (String) value;
    }
}
