// Stand-in for Firebase Auth's FirebaseUser (not served): one in-memory account of FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    String password;
    private String displayName;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** No mail leaves this stand-in; it fails for an account without email or no longer registered. */
    public Task<Void> sendEmailVerification() {
        if (email == null || !auth.exists(this))
            return FirebaseAuth.completeLater(null, new FirebaseAuthException("ERROR_USER_NOT_FOUND", "This account has no email or no longer exists."));
        return FirebaseAuth.completeLater(null, null);
    }

    public Task<Void> updatePassword(String password) {
        if (!auth.exists(this))
            return FirebaseAuth.completeLater(null, new FirebaseAuthException("ERROR_USER_NOT_FOUND", "This account no longer exists."));
        // No recent sign-in is required here; the real service can fail this with
        // FirebaseAuthRecentLoginRequiredException.
        if (password == null || password.length() < 6)
            return FirebaseAuth.completeLater(null, new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
        this.password = password;
        return FirebaseAuth.completeLater(null, null);
    }

    /** Checks an EmailAuthProvider credential against this account's email and password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!auth.exists(this))
            return FirebaseAuth.completeLater(null, new FirebaseAuthException("ERROR_USER_NOT_FOUND", "This account no longer exists."));
        // A credential from any other provider fails here, though the real service can
        // reauthenticate with it.
        if (!EmailAuthProvider.PROVIDER_ID.equals(credential.getProvider()) || !credential.token.equals(email) || !credential.password.equals(password))
            return FirebaseAuth.completeLater(null, new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        return FirebaseAuth.completeLater(null, null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (!auth.exists(this))
            return FirebaseAuth.completeLater(null, new FirebaseAuthException("ERROR_USER_NOT_FOUND", "This account no longer exists."));
        if (request.displayNameSet) displayName = request.getDisplayName();
        return FirebaseAuth.completeLater(null, null);
    }

    /** Removes the account and signs it out. */
    public Task<Void> delete() {
        // Deleting never requires a recent sign-in here, unlike the real delete.
        auth.remove(this);
        return FirebaseAuth.completeLater(null, null);
    }
}
