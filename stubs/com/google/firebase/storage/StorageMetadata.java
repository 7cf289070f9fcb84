// Stand-in for Firebase Storage's StorageMetadata (not served): the path of a file kept by the
// storage stand-in, see StorageReference.putFile.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    /** The object's path, without a leading slash. */
    public String getPath() {
        return reference.getPath().substring(1);
    }
}
