// Stand-in for Firebase Auth's AuthCredential (not served): a provider name and the token that
// identifies the in-memory account, see FacebookAuthProvider and FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public String getProvider() {
        return provider;
    }
}
