package com.google.firebase.iid;

/** Part of the Firebase stand-in: what FirebaseInstanceId.getInstanceId() completes with. */
public interface InstanceIdResult {
    String getToken();
}
