/*
 * Shows the email and password log-in form and hands valid input to AuthManager. onCreateView
 * inflates the form and keeps its root in a field. setupLoginForm must then be called with the
 * hosting WelcomePage so it can find the buttons and fields in that root and wire them. A tap on
 * log in either warns about empty fields or switches the page to its loading view and starts the
 * sign-in. The outcome is then handled by AuthManager, which goes back to the log-in view on
 * failure.
 */
package com.zenverel.appk.pages.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenverel.appk.R;
import com.zenverel.appk.pages.WelcomePage;
import com.zenverel.appk.services.AuthManager;

public class LogInFragment extends Fragment {

    /**
     * Set only by onCreateView, so setupLoginForm works only after the view has been created.
     */
    private LinearLayout layout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = (LinearLayout) inflater.inflate(R.layout.log_in_screen, container, false);
        return layout;
    }

    /**
     * Setup this fragment
     */
    public void setupLoginForm(final Context context, final WelcomePage page, final AuthManager authManager) {
        // The field lookups are captured by the click listener below, so the listener reads
        // whatever text they hold at click time.
        Button logIn = layout.findViewById(R.id.log_in_data_send);
        final EditText username = layout.findViewById(R.id.log_in_name_edit);
        Button close = layout.findViewById(R.id.log_in_close);
        final EditText password = layout.findViewById(R.id.log_in_password_edit);
        logIn.setTypeface(Typeface.createFromAsset(page.getAssets(), "fonts/OpenSansCondensed-Bold.ttf"));
        close.setTypeface(Typeface.createFromAsset(page.getAssets(), "fonts/OpenSansCondensed-Bold.ttf"));

        close.setOnClickListener(v -> page.showIntro());
        logIn.setOnClickListener(view -> {
            String loginEmail = username.getText().toString();
            String loginPassword = password.getText().toString();
            // Only truly empty text is rejected; a single space passes this check and is sent to
            // sign-in as typed.
            if (loginEmail.isEmpty() || loginPassword.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.all_fields_has_to_be_filled_in), Toast.LENGTH_SHORT).show();
            } else {
                // The loading view is shown before the asynchronous call, and signInWithEmail
                // restores the log-in view through page.showLogIn if the sign-in fails.
                page.showLoading();
                authManager.signInWithEmail(loginEmail, loginPassword, page);
            }
        });
    }
}
