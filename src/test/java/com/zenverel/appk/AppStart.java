/*
 * Drives the app end to end under Robolectric in a single test. It first registers the manifest's
 * content providers and, if asked, signs an account in through FirebaseAuth. It then launches the
 * launcher activity and keeps launching each activity the current one started, for up to eight
 * hops, idling the main looper at each hop so pending work and navigation can happen. The last
 * activity's window is laid out, drawn into a bitmap and written as a PNG. The system properties
 * user and eula steer the run.
 */
package com.zenverel.appk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here (README): Robolectric launches the manifest's launcher activity,
 * follows the activities it starts, and saves the last screen as target/screen.png.
 * Options: -Deula=accept taps Accept on the licence page as a person would;
 * -Duser=EMAIL:PASSWORD signs that account in first (created if new), as a returning user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        installProviders(context);
        String user = System.getProperty("user", "");
        if (user.contains(":")) {
            // The limit of 2 keeps any further colons in the password, so "name:pa:ss" gives the
            // email "name" and the password "pa:ss".
            String[] account = user.split(":", 2);
            FirebaseAuth auth = FirebaseAuth.getInstance();
            // If the account already exists, the creation fails and the sign-in that follows still
            // uses the same credentials; idling between the calls lets each one finish on the main
            // looper.
            auth.createUserWithEmailAndPassword(account[0], account[1]);
            ShadowLooper.idleMainLooper();
            auth.signInWithEmailAndPassword(account[0], account[1]);
            ShadowLooper.idleMainLooper();
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(intent);
        // The eight-hop bound stops a screen that keeps starting activities from looping forever.
        for (int hops = 0; hops < 8; hops++) {
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            // The click happens only on EulaPage and only when the accept button exists, so other
            // screens are left untouched.
            if ("accept".equals(System.getProperty("eula")) && activity.findViewById(R.id.eula_accept) != null
                    && activity.getClass().getSimpleName().equals("EulaPage")) {
                activity.findViewById(R.id.eula_accept).performClick();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A null intent means the activity started nothing; an intent without a component
            // cannot be mapped to a class, so the walk stops there too.
            if (next == null || next.getComponent() == null) break;
            activity = launch(next);
        }
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        // The decor is measured at its own current size with EXACTLY specs and laid out before
        // drawing, so the image matches the window.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        // createBitmap fails on a zero width or height, hence the minimum of one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shown: " + activity.getClass().getName() + ", saved " + png.getAbsolutePath());
    }

    /** Android creates the manifest's content providers when the app starts; Robolectric leaves that to the host. */
    @SuppressWarnings("unchecked")
    static void installProviders(android.content.Context context) throws Exception {
        android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers) {
            // A provider is set up only when the resolver has none for its authority, so a
            // provider that is already registered is not created twice.
            if (context.getContentResolver().acquireContentProviderClient(provider.authority) == null)
                Robolectric.setupContentProvider((Class<? extends android.content.ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; the class is loaded by that name, and setup takes the
        // activity through create, start and resume.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

