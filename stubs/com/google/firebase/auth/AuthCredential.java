// Stand-in for Firebase Auth's AuthCredential (not served): a provider name and the token that
// identifies the in-memory account, see FacebookAuthProvider and FirebaseAuth.signInWithCredential;
// for EmailAuthProvider the token is the email, with its password beside it.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String token;
    final String password;

    AuthCredential(String provider, String token) {
        this(provider, token, null);
    }

    AuthCredential(String provider, String token, String password) {
        this.provider = provider;
        this.token = token;
        this.password = password;
    }

    public String getProvider() {
        return provider;
    }
}
