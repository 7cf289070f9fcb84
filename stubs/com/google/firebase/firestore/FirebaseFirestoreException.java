// Stand-in for Cloud Firestore's FirebaseFirestoreException (not served): the error a task of the
// in-memory store fails with, see DocumentReference.update.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * Only NOT_FOUND exists here, unlike Firestore's Code, which lists many more, such as
     * PERMISSION_DENIED.
     */
    public enum Code { NOT_FOUND }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
