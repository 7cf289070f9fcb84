package com.zenverel.appk.pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.pages.fragments.LoadingFragment;
import com.zenverel.appk.pages.fragments.LogInFragment;
import com.zenverel.appk.pages.fragments.SignUpFragment;
import com.zenverel.appk.pages.fragments.WelcomeFragment;
import com.zenverel.appk.services.AuthManager;
import com.facebook.CallbackManager;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Activity for selecting between a login/register options, or email login
 */
public class WelcomePage extends BaseActivity {

    /**
     * The four fragments the page switches between, and its sign-in helpers.
     */
    public WelcomeFragment introFragment;
    public LogInFragment logInFragment;
    public SignUpFragment signUpFragment;
    public LoadingFragment loadingFragment;
    public AuthManager authHelper;
    public CallbackManager callbackManager;
    public FragmentTransaction transaction;
    public FragmentManager fragmentManager;

    LinearLayout footerLayout;
    /**
     * This holds the last known keyboard state, so the footer only toggles when the state changes.
     */
    boolean keyboardOpen = false;

    @Override
    public void setLoading(boolean animated) {
        return;
    }

    /**
     * Hide the footer of the welcome page when true, show it when false
     * @param keyboardShown true while the keyboard is open
     */
    void setFooterVisible(boolean keyboardShown) {
        // The logic is inverted: true means the keyboard is open, so the footer is hidden.
        footerLayout.setVisibility(keyboardShown ? View.GONE : View.VISIBLE);
    }

    /**
     * Hide all fragments except the loading fragment.
     * <p>
     * We have 4 fragments:
     * <p>
     * 1. introFragment -- The default "Welcome" page with option to create new account or login.
     * 2. loadingFragment -- The progress circle spinner, shown in place of the others during background login or register.
     * 3. signUpFragment -- The welcome page with email inputs
     * 4. logInFragment -- The welcome page with the login form
     */
    public void showLoading() {
        // A fresh transaction is begun for every switch, because a FragmentTransaction can be
        // committed only once.
        transaction = fragmentManager.beginTransaction();
        transaction.hide(logInFragment);
        transaction.hide(signUpFragment);
        transaction.hide(introFragment);

        //Show only loadingFragment
        transaction.show(loadingFragment);

        transaction.commit();
    }

    /**
     * Pass activity results to facebook callback manager helper
     * @param requestCode request code of the finished activity
     * @param resultCode result code of the finished activity
     * @param data result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook login results reach AuthManager through this same callbackManager, which is
        // passed in below.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this activity, because super is not called. It always returns to the
        // intro.
        showIntro();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any views are inflated.
        SharedPreferences prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
        int theme = prefs.getInt("theme", 0);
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

        super.onCreate(savedInstanceState);

        // This must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.act_welcome);
        
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/rolling_back.ttf");
        ((TextView)findViewById(R.id.header)).setTypeface(font);

        fragmentManager = getSupportFragmentManager();

        // The four fragments are created once per activity instance. The show methods below reuse
        // these same instances.
        introFragment = new WelcomeFragment();
        signUpFragment = new SignUpFragment();
        logInFragment = new LogInFragment();
        loadingFragment = new LoadingFragment();

        transaction = fragmentManager.beginTransaction();
        // Fragments that a recreated activity got back are replaced by the new ones below.
        for (Fragment restored : fragmentManager.getFragments()) transaction.remove(restored);

        transaction.add(R.id.welcome_layout, introFragment);
        transaction.add(R.id.welcome_layout, signUpFragment);
        transaction.add(R.id.welcome_layout, logInFragment);
        transaction.add(R.id.welcome_layout, loadingFragment);

        //Hide the new fragments
        transaction.hide(signUpFragment);
        transaction.hide(logInFragment);
        transaction.hide(loadingFragment);

        transaction.commit();

        // This must be assigned before the layout listener can fire.
        footerLayout = findViewById(R.id.layout1);

        final LinearLayout layout = findViewById(R.id.welcome_background);
        // welcome_background's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable intro = (AnimationDrawable) layout.getBackground();
        intro.setEnterFadeDuration(3000);
        intro.setExitFadeDuration(3000);
        intro.start();

        //If keyboard active, hide footer buttons
        layout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            //r will be populated with the coordinates of the area that is still visible.
            layout.getWindowVisibleDisplayFrame(r);

            // For example, with a root height of 2000px and r.bottom at 1200, the difference is
            // 800. That is above the threshold of 300 (15%), so the keyboard counts as open. With
            // r.bottom at 1950 the difference is 50, so it counts as closed.
            int heightDiff = layout.getRootView().getHeight() - r.bottom;

            boolean keyboardOpenState = keyboardOpen;
            if (heightDiff > 0.15 * (layout.getRootView().getHeight())) {
                // Global layout fires often, so the early returns skip any pass where the state
                // did not change.
                if(!keyboardOpenState) {
                    keyboardOpenState = true;
                } else {
                    return;
                }
            } else {
                if(keyboardOpenState) {
                    keyboardOpenState = false;
                } else {
                    return;
                }
            }

            keyboardOpen = keyboardOpenState;

            setFooterVisible(keyboardOpenState);
        });

        // This is created in onCreate so it exists before onActivityResult can run.
        callbackManager = CallbackManager.Factory.create();

        authHelper = new AuthManager(callbackManager, FirebaseAuth.getInstance(), this);
    }

    /**
     * Display Google Login
     */
    public void showLogIn() {
        transaction = fragmentManager.beginTransaction();

        transaction.hide(signUpFragment);
        transaction.hide(loadingFragment);
        transaction.hide(introFragment);

        transaction.show(logInFragment);
        transaction.commit();

        // A height of 0 with weight 1 lets the fragment container fill the remaining vertical
        // space.
        findViewById(R.id.welcome_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The form is set up again every time this view is shown.
        logInFragment.setupLoginForm(this, this, authHelper);
    }

    /**
     * Display initial welcome fragment (call to action / sign in)
     */
    public void showIntro() {
        findViewById(R.id.welcome_progress_bar).setVisibility(View.GONE);

        transaction = fragmentManager.beginTransaction();

        transaction.hide(signUpFragment);
        transaction.hide(logInFragment);
        transaction.hide(loadingFragment);

        transaction.show(introFragment);
        transaction.commit();

        findViewById(R.id.welcome_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Show the email selection fragment
     */
    public void showSignUp() {
        transaction = fragmentManager.beginTransaction();

        /*
            Hide the other fragments, show signUpFragment
         */
        transaction.hide(loadingFragment);
        transaction.hide(introFragment);
        transaction.hide(logInFragment);

        transaction.show(signUpFragment);
        transaction.commit();

        findViewById(R.id.welcome_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        signUpFragment.setupSignUpForm(this, this, authHelper);
    }
}
