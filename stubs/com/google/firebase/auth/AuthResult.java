// Stand-in for Firebase Auth's AuthResult (not served): the account a sign-in of FirebaseAuth gave.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
