// Stand-in for Firebase Storage (its servers can't be had here): files are kept in a folder on
// this machine, named by the system property firebase.storage.dir, else a temporary folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File folder;

    private FirebaseStorage() {
        String dir = System.getProperty("firebase.storage.dir");
        folder = new File(dir != null ? dir : System.getProperty("java.io.tmpdir") + "/firebase-storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
