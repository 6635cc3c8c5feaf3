// Stand-in for Firebase Storage (its servers can't be had here): a path in the storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Copies the file's bytes to this path; the task reports progress, then success or failure. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(uri, new File(storage.folder, path));
    }
}
