// Stand-in for Firebase Cloud Messaging (its servers can't be had here): keeps the set of topics
// this device is subscribed to and logs each change.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final TreeSet<String> topics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        if (topics.add(topic)) {
            Log.i("FirebaseMessaging", "subscribed to " + topic + "; topics " + topics);
        }
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        if (topics.remove(topic)) {
            Log.i("FirebaseMessaging", "unsubscribed from " + topic + "; topics " + topics);
        }
    }
}
