package com.zenverel.appk.pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenverel.appk.R;
import com.zenverel.appk.services.AuthManager;
import com.facebook.CallbackManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

/**
 * Main entry point for startup loading. If users have accepted the legal agreement, their version is checked and they
 * are routed to the appropriate page. If not, they will be directed to the eula page
 */
public class LoadingPage extends AppCompatActivity  {

    /**
     * Show the version modal for the given version number. This indicates to user that an update is available, but they can actually 'skip' it.
     * If they choose to skip it, future ZenveRel! version that match or are older than this version number will not trigger the modal
     * @param version the latest available version code
     */
    private void showUpdateDialog(long version) {
        ((TextView)findViewById(R.id.version_modal_header)).setText(getString(R.string.update_available_header));
        ((TextView)findViewById(R.id.version_modal_body)).setText(getString(R.string.update_available_body));

        // The skip row is shown only for an optional update, so the user can opt out of this
        // version. The required-update modal hides it.
        findViewById(R.id.version_modal_blur).setVisibility(View.VISIBLE);
        findViewById(R.id.version_modal).setVisibility(View.VISIBLE);
        findViewById(R.id.version_modal_skip).setVisibility(View.VISIBLE);

        findViewById(R.id.version_modal_submit).setOnClickListener(v -> {
            String packageName = getPackageName();

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        });

        findViewById(R.id.version_modal_cancel).setOnClickListener(v -> {
            // The checkbox is read only on cancel. The stored version is compared against
            // latest_version in checkVersion. For example, after skipping 42 the modal stays
            // hidden while latest is 42, and it appears again once latest is 43.
            if(((CheckBox)findViewById(R.id.version_modal_skip_checkbox)).isChecked()) {
                SharedPreferences settings = getSharedPreferences("user_settings", MODE_PRIVATE);
                settings.edit().putLong("skip_version", version).apply();
            }

            findViewById(R.id.version_modal_blur).setVisibility(View.GONE);
            findViewById(R.id.version_modal).setVisibility(View.GONE);
            // Dismissing the optional update continues with normal routing.
            routeUser();
        });
    }

    /**
     * Reroute the user to the correct screen, determined by their login status
     */
    private void routeUser() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        CallbackManager callbackManager = CallbackManager.Factory.create();
        AuthManager helper = new AuthManager(callbackManager, mAuth, this);

        if(mAuth.getCurrentUser() != null) {
            //User is already logged in
            helper.openMainScreen(mAuth.getUid());
        } else {
            // With no signed-in user, the welcome page handles login or sign-up.
            startActivity(new Intent(this, WelcomePage.class));
        }
    }

    /**
     * Connect to the cloud and download version codes.
     * Here we check whether the user has a version that is below the minimum required, or whether they have skipped an update
     *  and we show the appropriate modal if need be.
     *
     * Otherwise, we check for a logged in user on the current device and then route to the appropriate page accordingly.
     */
    private void checkVersion() {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
        db.setFirestoreSettings(settings);
        FirebaseApp.initializeApp(this);

        db.collection("application_data").document("version_codes").get().addOnCompleteListener(task -> {
            // On this branch the version rules are skipped entirely. The user gets the
            // not_connected toast and goes straight to the welcome page.
            if(!task.isSuccessful()) {
                Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, WelcomePage.class));
            } else {
                DocumentSnapshot doc = task.getResult();
                // If the document is null or missing, this method routes nowhere and the loading
                // page stays on screen.
                if(doc != null && doc.exists()) {
                    // Falls back to 1 if the package lookup throws.
                    long versionCode = 1;
                    try {
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    long latestVersion = (long)doc.get("latest_version");
                    long minVersion = (long)doc.get("min_version");

                    // The minimum check runs first, so a stored skip can never bypass a required
                    // update. For example, with installed 5, min 6 and latest 8, the update is
                    // required. With installed 7 it is optional unless skip_version is 8 or more.
                    if(versionCode < minVersion) {
                        showRequiredUpdate();
                    }
                    else if (versionCode < latestVersion) {
                        SharedPreferences prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
                        // The default of 0 means nothing has been skipped, so any positive latest
                        // version shows the dialog.
                        long skipVersion = prefs.getLong("skip_version", 0);
                        // A skipped version also covers every release equal to or older than it.
                        if(skipVersion < latestVersion) {
                            showUpdateDialog(latestVersion);
                        } else {
                            routeUser();
                        }
                    } else {
                        routeUser();
                    }
                }
            }
        });
    }

    /**
     * Give the user no choice but to update. This modal is shown to indicate that their version is below mininimum required by the backend.
     */
    private void showRequiredUpdate() {
        ((TextView)findViewById(R.id.version_modal_header)).setText(getString(R.string.update_required_header));
        ((TextView)findViewById(R.id.version_modal_body)).setText(getString(R.string.update_required_body));

        findViewById(R.id.version_modal_blur).setVisibility(View.VISIBLE);
        findViewById(R.id.version_modal).setVisibility(View.VISIBLE);
        // Hiding the skip row means this modal offers no opt-out.
        findViewById(R.id.version_modal_skip).setVisibility(View.GONE);

        findViewById(R.id.version_modal_submit).setOnClickListener(v -> {
            String packageName = getPackageName();

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        });

        findViewById(R.id.version_modal_cancel).setOnClickListener(v -> {
            // Cancelling a required update ends the whole process, so no other page can be reached
            // without updating.
            finish();
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
        int theme = prefs.getInt("theme", 0);
        // Indices 0 to 5 map to AppTheme through AppTheme6. Any other stored value keeps the theme
        // from the manifest.
        switch (theme) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme2);
                break;
            case 2:
                setTheme(R.style.AppTheme3);
                break;
            case 3:
                setTheme(R.style.AppTheme4);
                break;
            case 4:
                setTheme(R.style.AppTheme5);
                break;
            case 5:
                setTheme(R.style.AppTheme6);
                break;
        }

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        setContentView(R.layout.loading_page);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/rolling_back.ttf");
        ((TextView)findViewById(R.id.loading_logo)).setTypeface(font);

        // The default of false sends a fresh install to the EULA page. The version lookup only
        // runs once the EULA has been accepted.
        if(!prefs.getBoolean("eula_accepted", false)) {
            startActivity(new Intent(this, EulaPage.class));
        } else {
            checkVersion();
        }
    }
}
