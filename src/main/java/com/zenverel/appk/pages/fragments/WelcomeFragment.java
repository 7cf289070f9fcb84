/*
 * Builds the first welcome screen, whose buttons lead to sign-up, log-in or Facebook log-in.
 * onCreateView inflates the layout and takes its hosting activity as a WelcomePage. It then
 * registers the Facebook button through that page's authHelper and points the two buttons at the
 * page's showSignUp and showLogIn. The fragment therefore works only inside a WelcomePage whose
 * authHelper is ready before the view is created.
 */
package com.zenverel.appk.pages.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenverel.appk.R;
import com.zenverel.appk.pages.WelcomePage;
import com.zenverel.appk.services.AppearanceManager;
import com.facebook.login.widget.LoginButton;

public class WelcomeFragment extends Fragment {

    private WelcomePage page;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout welcomeLayout = (LinearLayout) inflater.inflate(R.layout.welcome_fragment, container, false);
        // The cast fails with a ClassCastException if the fragment is hosted by any activity other
        // than WelcomePage.
        page = (WelcomePage) getActivity();
        LoginButton fbLoginButton = welcomeLayout.findViewById(R.id.facebook_login_button);
        // These permissions are requested from Facebook when the button starts a log-in;
        // registering the callback next lets the page finish the Firebase sign-in.
        fbLoginButton.setPermissions("email", "public_profile");
        page.authHelper.registerFacebookLogin(fbLoginButton);

        // The button with id basic opens the sign-up form.
        welcomeLayout.findViewById(R.id.basic).setOnClickListener((view) -> page.showSignUp());
        Button basic = welcomeLayout.findViewById(R.id.basic);
        basic.setTypeface(AppearanceManager.getInstance(page).getCondensedBoldFont());

        // The button with id pro opens the log-in form.
        welcomeLayout.findViewById(R.id.pro).setOnClickListener((view) -> page.showLogIn());
        Button pro = welcomeLayout.findViewById(R.id.pro);
        pro.setTypeface(AppearanceManager.getInstance(page).getCondensedBoldFont());

        return welcomeLayout;
    }
}
