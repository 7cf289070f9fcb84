// Stand-in for Cloud Firestore's FieldValue (not served): markers that DocumentReference.update/set
// apply to the stored value in the in-memory store, see InMemoryStore.apply.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    /**
     * Only delete, arrayUnion and arrayRemove exist here, unlike Firestore's FieldValue, which
     * also offers serverTimestamp() and increment().
     */
    enum Kind { DELETE, ARRAY_UNION, ARRAY_REMOVE }

    final Kind kind;
    final List<Object> elements;

    private FieldValue(Kind kind, Object[] elements) {
        this.kind = kind;
        this.elements = Arrays.asList(elements);
    }

    /** Removes the field. */
    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE, new Object[0]);
    }

    /** Appends each element not already in the array (compared by value). */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, elements);
    }

    /** Removes every array element equal (by value) to one of these. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, elements);
    }
}
