// Stand-in for Firebase Realtime Database (its servers can't be had here): the error a listener
// may be given. The tree on this machine never fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
