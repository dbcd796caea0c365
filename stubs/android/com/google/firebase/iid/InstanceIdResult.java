// Stand-in for Firebase Instance ID's InstanceIdResult: the result of getInstanceId(), of which
// the app reads only the token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
