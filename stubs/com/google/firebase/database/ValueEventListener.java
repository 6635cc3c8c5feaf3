// Stand-in for Firebase Realtime Database (its servers can't be had here): the listener the app implements.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
