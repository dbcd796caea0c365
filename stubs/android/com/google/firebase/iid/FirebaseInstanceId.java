// Stand-in for Firebase Instance ID's FirebaseInstanceId: without Play services no server token
// can be had, so the token is a random UUID made on the device once per process and handed out
// through an already completed play-services-tasks Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private static String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current;
        synchronized (FirebaseInstanceId.class) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            current = token;
        }
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }
}
