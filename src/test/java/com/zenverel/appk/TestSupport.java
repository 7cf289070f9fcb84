/*
 * Static helpers the Robolectric tests share. They create and sign in a fresh FirebaseAuth account
 * with its users document, read or delete documents in FirebaseFirestore, mark the licence as
 * accepted, start LayoutManager for the signed-in uid, and follow activity starts. Firebase
 * results arrive on the main looper, so every helper that starts an asynchronous call idles the
 * looper before returning.
 */
package com.zenverel.appk;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the tests: accounts in the Auth stand-in, the app's activities, the main looper. */
public final class TestSupport {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TestSupport() {}

    /** Runs the main looper (where Firestore and Auth hand on their results) for the given time. */
    public static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Signs a new account in, with the user document that AuthManager writes on sign-up; returns its uid. */
    public static String signInNewUser() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signing out first and using a random address gives each call a new account, so tests
        // never share a user.
        auth.signOut();
        auth.createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret123");
        idle(1);
        String uid = auth.getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("uid", uid);
        user.put("email", auth.getCurrentUser().getEmail());
        // credits start at 0 and free_week_pass at 1, both stored as Longs.
        user.put("credits", 0L);
        user.put("free_week_pass", 1L);
        // The task returned by set is not awaited; the idle that follows lets the write complete.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        idle(1);
        return uid;
    }

    /** Deletes a user's document, as deleting the account does; the server takes the user's marks off the recipes. */
    public static void deleteUser(String uid) {
        FirebaseFirestore.getInstance().collection("users").document(uid).delete();
        idle(1);
    }

    /** A document as the store holds it now. */
    public static DocumentSnapshot read(String collection, String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        idle(1);
        // getResult needs a finished task, so a get still pending or failed after one second of
        // idling makes it throw.
        return task.getResult();
    }

    /** Marks the licence as accepted, as EulaPage does. */
    public static void acceptEula() {
        // apply writes to disk in the background, but the in-memory preferences hold the value at
        // once, so an activity started afterwards reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0).edit()
                .putBoolean("eula_accepted", true).apply();
    }

    /** Starts LayoutManager as AuthManager.openMainScreen does, and lets its loads finish. */
    public static LayoutManager startMainScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayoutManager.class);
        // The uid extra comes from the current FirebaseAuth user, so a user must be signed in
        // first; otherwise it is null.
        intent.putExtra("uid", FirebaseAuth.getInstance().getUid());
        LayoutManager manager = Robolectric.buildActivity(LayoutManager.class, intent).setup().get();
        idle(3);
        return manager;
    }

    /** The activity the given one started last, started in its turn (null when none). */
    public static Activity followStartedActivity(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call
        // returns the start after it, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        idle(3);
        return activity;
    }
}
