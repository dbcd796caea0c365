// Stand-in for Firebase Cloud Messaging's FirebaseMessaging entry point: only the auto-init
// switch the app sets. It is kept, but nothing here registers with a push service.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private boolean autoInitEnabled;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
