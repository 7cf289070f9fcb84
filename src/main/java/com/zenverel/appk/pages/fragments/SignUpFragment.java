/*
 * Shows the email sign-up form, checks its input, and passes a valid request to AuthManager.
 * onCreateView inflates the form and keeps its root. setupSignUpForm, called afterwards with the
 * hosting WelcomePage, wires the close button, the terms link and the sign-up button. On a sign-up
 * tap the checks run in a fixed order: empty fields, then password length, then matching
 * passwords, then the terms checkbox. Only the first failing check produces a toast. When all of
 * them pass, the page switches to loading and AuthManager.signUpWithEmail gets the FirebaseAuth
 * instance held in mAuth.
 */
package com.zenverel.appk.pages.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenverel.appk.R;
import com.zenverel.appk.pages.WelcomePage;
import com.zenverel.appk.services.AuthManager;
import com.facebook.CallbackManager;
import com.google.firebase.auth.FirebaseAuth;

public class SignUpFragment extends Fragment {

    private LinearLayout layout;
    /**
     * Fetched again on every sign-up tap and passed to signUpWithEmail, which creates the account
     * on this instance instead of on its own field.
     */
    private FirebaseAuth mAuth;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = (LinearLayout) inflater.inflate(R.layout.sign_up_screen, container, false);
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class still receives the result before the local callback manager handles it.
        super.onActivityResult(requestCode, resultCode, data);
        ((CallbackManager) (code, result, intent) -> false).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Setup this fragment
     */
    public void setupSignUpForm(final Context context, final WelcomePage page, final AuthManager authManager) {
        Button signUp = layout.findViewById(R.id.sign_up_data_send);
        final EditText username = layout.findViewById(R.id.sign_up_name_edit);
        Button close = layout.findViewById(R.id.sign_up_close);
        final EditText password = layout.findViewById(R.id.sign_up_password_edit);
        EditText passwordAgain = layout.findViewById(R.id.sign_up_password_again_edit);
        signUp.setTypeface(Typeface.createFromAsset(page.getAssets(), "fonts/OpenSansCondensed-Bold.ttf"));
        close.setTypeface(Typeface.createFromAsset(page.getAssets(), "fonts/OpenSansCondensed-Bold.ttf"));
        TextView tacTxt = layout.findViewById(R.id.tac_text);
        // Without a LinkMovementMethod, links in the terms text would not respond to taps.
        tacTxt.setMovementMethod(LinkMovementMethod.getInstance());

        close.setOnClickListener(view -> page.showIntro());
        signUp.setOnClickListener(view -> {
            // FirebaseAuth.getInstance returns the default app's instance, so repeated taps simply
            // store that same instance again.
            mAuth = FirebaseAuth.getInstance();
            String signUpEmail = username.getText().toString();
            String signUpPassword = password.getText().toString();
            String signUpPasswordAgain = passwordAgain.getText().toString();
            Toast toast;
            // Each branch only picks a toast; a single show call at the end displays whichever one
            // was chosen.
            if (signUpEmail.isEmpty() || signUpPassword.isEmpty() || signUpPasswordAgain.isEmpty()) {
                toast = Toast.makeText(context, getString(R.string.all_fields_has_to_be_filled_in), Toast.LENGTH_SHORT);
            } else if (signUpPassword.length() <= 6) {
                toast = Toast.makeText(context, getString(R.string.password_is_too_short), Toast.LENGTH_LONG);
            } else if (!signUpPassword.equals(signUpPasswordAgain)) {
                toast = Toast.makeText(context, getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT);
            } else {
                // The terms checkbox is only looked at once every text check has passed.
                CheckBox tacAgreed = layout.findViewById(R.id.tac_agreed);
                if (tacAgreed.isChecked()) {
                    page.showLoading();
                    // The early return skips the toast.show call at the end, because on this path
                    // no toast was created.
                    authManager.signUpWithEmail(signUpEmail, signUpPassword, mAuth, page);
                    return;
                } else {
                    toast = Toast.makeText(context, getString(R.string.tac_required), Toast.LENGTH_SHORT);
                }
            }
            // Every path that reaches this line has assigned toast, since the only path without a
            // toast returns early.
            toast.show();
        });
    }
}
