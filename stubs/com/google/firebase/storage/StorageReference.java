// Stand-in for Firebase Storage's StorageReference (not served): a path in the local folder of
// FirebaseStorage; uploads copy the file there, download URLs are file:// URIs of the stored copy.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    /** Slash-separated, without leading or trailing slash; "" is the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(part);
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(storage.root(), path);
    }

    /** Copies the content behind the uri into this reference's file. */
    public UploadTask putFile(Uri uri) {
        File target = file();
        Exception error = null;
        try (InputStream in = storage.context().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException("Cannot open " + uri);
            if (path.isEmpty()) throw new IllegalArgumentException("Cannot upload to the storage root");
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            error = e;
        }
        UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot(this, new StorageMetadata(this));
        return new UploadTask(completeLater(snapshot, error));
    }

    public Task<Uri> getDownloadUrl() {
        File stored = file();
        if (!stored.isFile())
            return completeLater(null, new FileNotFoundException("Object does not exist at location: " + getPath()));
        return completeLater(Uri.fromFile(stored), null);
    }

    public Task<Void> delete() {
        File stored = file();
        if (!stored.isFile() || !stored.delete())
            return completeLater(null, new FileNotFoundException("Object does not exist at location: " + getPath()));
        return completeLater(null, null);
    }

    /** A task completed later on the main thread with the result, or failed with the error. */
    static <T> Task<T> completeLater(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(error);
        });
        return source.getTask();
    }
}
