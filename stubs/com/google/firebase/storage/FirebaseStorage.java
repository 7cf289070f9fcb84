// Stand-in for Firebase Storage's FirebaseStorage (not served): files are kept under
// "<files dir>/storage/<path>" of the running app, see StorageReference.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    /**
     * Works before FirebaseApp is initialised, unlike Firebase's getInstance, which then throws
     * IllegalStateException; a Context is sought only when a file is touched.
     */
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /** The app's Context: FirebaseApp's when it was initialised, else the running Application. */
    Context context() {
        try {
            return FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException notInitialised) {
            try {
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application context for the storage stand-in", e);
            }
        }
    }

    File root() {
        return new File(context().getFilesDir(), "storage");
    }
}
