// Stand-in for Firebase Auth's EmailAuthProvider (not served): wraps an email and its password as a
// credential for FirebaseUser.reauthenticate.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return new AuthCredential(PROVIDER_ID, email, password);
    }
}
