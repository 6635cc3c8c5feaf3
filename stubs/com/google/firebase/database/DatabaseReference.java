// Stand-in for Firebase Realtime Database (its servers can't be had here): a path in the tree
// that can be read, written and extended.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        if (pathString.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("A database key can't hold '.', '#', '$', '[' or ']': " + pathString);
        }
        return new DatabaseReference(db, path + "/" + pathString);
    }

    /** A child under a new key that sorts after every key made before it. */
    public DatabaseReference push() {
        return child(db.pushId());
    }

    public void setValue(Object value) {
        db.write(path, value, null, this);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(path, value, listener, this);
    }

    public void removeValue() {
        db.write(path, null, null, this);
    }
}
