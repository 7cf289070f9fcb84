/*
 * Signs users in to Firebase Auth by email, password or a Facebook token, and then routes them to
 * the main screen. Every successful sign-in ends in openMainScreen. That method reads the user's
 * document in the Firestore "users" collection and creates one with default values when the read
 * succeeds but finds nothing. It then starts LayoutManager with the user's email and uid. Without
 * a signed-in user or an id, it sends the user to WelcomePage instead. The Activity given to the
 * constructor is used for every intent, toast and string lookup, and the Facebook CallbackManager
 * given there must also receive the activity results so the Facebook callbacks fire.
 */
package com.zenverel.appk.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.pages.WelcomePage;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

import java.util.HashMap;
import java.util.Map;

/**
 *  Helper class used to manage user authorization for FirebaseAuth
 */
public class AuthManager {

    /**
     * Passed to the Facebook login button so its results reach the callback registered in
     * registerFacebookLogin.
     */
    private CallbackManager callbackManager;
    private FirebaseAuth auth;
    private FirebaseFirestore database;
    /**
     * Starts every intent and supplies the context for toasts and strings, so it must be the live
     * activity that owns this manager.
     */
    private Activity activity;

    public AuthManager (CallbackManager callbackManager, FirebaseAuth auth, Activity activity){
        this.callbackManager = callbackManager;
        this.auth = auth;
        this.activity = activity;
        database = FirebaseFirestore.getInstance();
        // Sets a default settings object on the Firestore instance before any query runs.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
        database.setFirestoreSettings(settings);
    }

    /**
     * Signs in to FirebaseAuth with a facebook access token
     * @param token a facebook accessToken
     * @param context the current context
     */
    private void signInWithFacebook(AccessToken token, Context context) {
        // The Facebook access token string is turned into a Firebase credential, so a Facebook
        // log-in also signs the user in to Firebase.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        auth.signInWithCredential(credential).addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                // Sign in success, update UI with the signed-in user's information
                FirebaseUser user = auth.getCurrentUser();
                if (user != null) {
                    // Continues with the Firebase uid, not the Facebook user id.
                    openMainScreen(user.getUid());
                }
            } else {
                // If sign in fails, display a message to the user.
                Toast.makeText(context, "Authentication failed. Same account might already be registered with different login method", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers a button to start the login procedure
     * @param btn button to register
     */
    public void registerFacebookLogin(LoginButton btn){
        btn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The field is set again to the default FirebaseAuth instance before the
                // credential sign-in uses it.
                auth = FirebaseAuth.getInstance();
                signInWithFacebook(loginResult.getAccessToken(), activity);
            }
            // Cancel and error do nothing, so the user simply stays on the welcome screen.
            @Override
            public void onCancel() {
            }
            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    /**
     * Starts the LayoutManager activity, creates the user's document in the database if doesn't exist
     * @param id user's document id in the database
     */
    public void openMainScreen(String id) {
        // Needs a signed-in Firebase user and a non-empty id; otherwise WelcomePage is started.
        if (auth.getCurrentUser() != null && id != null && !id.isEmpty()) {
            database.collection("users").document(id).get().addOnCompleteListener((task) -> {
                // A failed read only shows a toast; the code below still runs and opens the main
                // screen.
                if(!task.isSuccessful() || task.getResult() == null){
                    Toast.makeText(activity, activity.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                }
                Intent i;
                // document is null when the read failed, so a failed read is never treated as a
                // missing user.
                DocumentSnapshot document = task.isSuccessful() ? task.getResult() : null;
                if (document != null && document.exists() && auth.getCurrentUser() != null) {
                    i = new Intent(activity, LayoutManager.class);
                } else {
                    //add user if not registered
                    Map<String, Object> docData = new HashMap<>();
                    // Default document for a user seen for the first time: credits 0 and
                    // free_week_pass 1.
                    docData.put("uid", id);
                    docData.put("email", auth.getCurrentUser().getEmail());
                    docData.put("credits", 0);
                    docData.put("free_week_pass", 1);
                    // Written only when the read succeeded but the document does not exist, so a
                    // failed read never overwrites stored data; the set call is not awaited.
                    if (document != null) database.collection("users").document(id).set(docData);
                    i = new Intent(activity, LayoutManager.class);
                }
                // Both branches hand LayoutManager the same email and uid extras.
                i.putExtra("email", auth.getCurrentUser().getEmail());
                i.putExtra("uid", id);
                activity.startActivity(i);
            });
        } else {
            // Reached when no one is signed in or the id is null or empty.
            Intent i = new Intent(activity, WelcomePage.class);
            activity.startActivity(i);
        }
    }

    /**
     * Log the user in with regular email and password
     * @param loginEmail login email to enter into the FirebaseAuth
     * @param loginPassword login password to enter into the FirebaseAuth
     * @param page current context
     */
    public void signInWithEmail(String loginEmail, String loginPassword, WelcomePage page) {
        auth.signInWithEmailAndPassword(loginEmail, loginPassword).addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                // Sign in success, update UI with the signed-in user's information
                FirebaseUser user = auth.getCurrentUser();
                if (user != null) {
                    openMainScreen(user.getUid());
                }
            } else {
                // If sign in fails, display a message to the user.
                Toast.makeText(page, activity.getString(R.string.invalid_user), Toast.LENGTH_LONG).show();
                // Any sign-in failure shows the invalid-user toast and brings back the log-in form
                // that LogInFragment replaced with the loading view.
                page.showLogIn();
            }
        });
    }

    /**
     * Sign up with regular email and password and auto logs in
     * @param loginEmail login email to enter into the FirebaseAuth
     * @param loginPassword login password to enter into the FirebaseAuth
     * @param auth FirebaseAuth instance used for the sign up
     * @param page current context
     */
    public void signUpWithEmail(String loginEmail, String loginPassword, FirebaseAuth auth, WelcomePage page) {

        // Uses the auth parameter rather than the field, and the listener below also reads the
        // current user from that parameter.
        auth.createUserWithEmailAndPassword(loginEmail, loginPassword)
                .addOnCompleteListener((task) -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        FirebaseUser user = auth.getCurrentUser();
                        if (user != null) {
                            // The verification email is requested but not awaited, and the user
                            // enters the main screen without being verified.
                            user.sendEmailVerification();
                            openMainScreen(user.getUid());
                            Toast.makeText(page, page.getString(R.string.sign_up_success), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Every failure shows the email-in-use message, then brings the sign-up
                        // form back in place of the loading view.
                        Toast.makeText(page, page.getString(R.string.email_in_use), Toast.LENGTH_LONG).show();
                        page.showSignUp();
                    }
                });
    }
}
