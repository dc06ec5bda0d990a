// Stand-in for Firebase Remote Config's info (firebase-config is not served here): what getInfo() hands back.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    FirebaseRemoteConfigInfo() {
    }
}
