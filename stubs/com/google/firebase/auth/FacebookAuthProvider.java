// Stand-in for Firebase Auth's FacebookAuthProvider (not served): wraps a Facebook access token as a
// credential for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
