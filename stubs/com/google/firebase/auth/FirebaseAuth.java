// Stand-in for Firebase Auth's FirebaseAuth (not served): a plain sign-in service whose accounts are
// kept in memory for the life of the process. Email accounts are keyed by email, Facebook accounts by
// the access token of their credential. Tasks complete on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> byEmail = new HashMap<>();
    private final Map<String, FirebaseUser> byProviderToken = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** Registers the account and signs it in; fails for an email already registered or a weak password. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        // Any string containing @ passes here, while the real service rejects badly formed
        // addresses more strictly.
        if (!email.contains("@"))
            return completeLater(null, new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        // Failures are plain FirebaseAuthExceptions carrying a code. The real library uses
        // subclasses such as FirebaseAuthUserCollisionException and
        // FirebaseAuthWeakPasswordException, so instanceof checks on those never match here.
        if (byEmail.containsKey(email))
            return completeLater(null, new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        if (password.length() < 6)
            return completeLater(null, new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, password);
        byEmail.put(email, user);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        FirebaseUser user = byEmail.get(email);
        if (user == null)
            return completeLater(null, new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        if (!password.equals(user.password))
            return completeLater(null, new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        return signIn(user);
    }

    /** Signs in the account of the credential's token, creating it on first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any token is accepted, and a new token makes a new account; the real service first
        // verifies the token with the provider.
        String key = credential.getProvider() + ":" + credential.token;
        FirebaseUser user = byProviderToken.get(key);
        if (user == null) {
            user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), null, null);
            byProviderToken.put(key, user);
        }
        return signIn(user);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return completeLater(() -> user, null);
    }

    synchronized boolean exists(FirebaseUser user) {
        return byEmail.containsValue(user) || byProviderToken.containsValue(user);
    }

    synchronized void remove(FirebaseUser user) {
        byEmail.values().remove(user);
        byProviderToken.values().remove(user);
        if (currentUser == user) currentUser = null;
    }

    private static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
    }

    /** A task completed later on the main thread with the result, or failed with the error. */
    static <T> Task<T> completeLater(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(error);
        });
        return source.getTask();
    }
}
