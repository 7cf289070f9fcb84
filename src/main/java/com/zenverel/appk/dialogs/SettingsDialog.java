/*
 * Builds the settings dialog, which has two pages: a main page with display preferences and
 * account actions, and a page for changing the password. The pages swap by toggling their
 * visibility. populate wires the controls. The fullscreen switch and the language selector write
 * to the "user_settings" preferences and offer a restart through LoadingPage. The name note
 * updates the Firebase profile. The delete button removes the user's document, then the account,
 * then signs out. The password page reauthenticates with the current password before it updates
 * the password, and it reports each outcome in a toast.
 */
package com.zenverel.appk.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.components.EditText;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.pages.LoadingPage;
import com.zenverel.appk.pages.TutorialPage;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialog extends BaseDialog {
    /**
     * Used for strings, toasts, preferences and starting activities from inside the listeners.
     */
    BaseActivity activity;

    protected SettingsDialog(BaseActivity context) {
        super(context, context.getString(R.string.settings));
        activity = context;

        this.iconRes = R.mipmap.settings_btn;
        // The dialog's content comes from modal_settings; every findViewById below looks up views
        // inside it.
        this.setDialogContent((LinearLayout) ViewGroup.inflate(context, R.layout.modal_settings, null));
        setup();
    }

    private void showChangePasswordForm() {
        // The main page is measured before it is hidden, and the password page takes that height,
        // so the swap keeps the same height.
        int old_settings_height = this.findViewById(R.id.settings_main_view).getHeight();

        this.findViewById(R.id.settings_main_view).setVisibility(View.GONE);
        this.findViewById(R.id.settings_email_more).setVisibility(View.VISIBLE);
        this.findViewById(R.id.settings_email_more).getLayoutParams().height = old_settings_height;


        EditText initPassword = this.findViewById(R.id.change_password_old);
        EditText newPassword = this.findViewById(R.id.change_password_new);
        EditText newPasswordRepeat = this.findViewById(R.id.change_password_new_repeat);
        // setOnClickListener replaces any earlier handler, so opening the page again does not
        // stack submit handlers.
        this.findViewById(R.id.change_password_submit).setOnClickListener(v -> {
            // Rules: the current password must be non-empty, on an account with an email to check
            // it against; the new password and its repeat must both be non-empty and identical.
            // Only the first failing rule sets error.
            boolean valid = true;
            String error = null;

            /* Check validity */
             if(initPassword.getText() == null || initPassword.getText().toString().isEmpty() || RecipeRepository.getInstance().getCurrentUser().getEmail() == null) {
                 valid = false;
                 error = activity.getString(R.string.current_password_error);
             }else if(newPassword.getText() == null || newPassword.getText().toString().isEmpty() || newPasswordRepeat.getText() == null || newPasswordRepeat.getText().toString().isEmpty() || !newPassword.getText().toString().equals(newPasswordRepeat.getText().toString())){
                 valid = false;
                 error = activity.getString(R.string.new_password_error);
             }

             /* Check current password again */
                if(valid && (initPassword.getText() == null || initPassword.getText().toString().isEmpty())){
                    valid = false;
                    error = activity.getString(R.string.current_password_error);
                }

           // Fields are cleared only on success, so a rejected attempt keeps the typed text for
           // correction. The server checks the current password before it takes the new one.
           if(valid) {
               /* Change password */
               FirebaseUser user = RecipeRepository.getInstance().getCurrentUser();
               // The new password is read now, before the asynchronous reauthentication, so edits
               // typed while waiting do not change what is sent.
               String password = newPassword.getText().toString();
               // Uses the account email, which the first rule above required to be non-null, with
               // the typed current password.
               user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), initPassword.getText().toString())).addOnCompleteListener(check -> {
                   if(!check.isSuccessful()) {
                       Toast.makeText(activity, activity.getString(R.string.current_password_error), Toast.LENGTH_SHORT).show();
                       return;
                   }
                   // updatePassword runs only after reauthentication succeeds; each failure shows
                   // its own toast and leaves the fields as typed.
                   user.updatePassword(password).addOnCompleteListener(task -> {
                       if(!task.isSuccessful()) {
                           Toast.makeText(activity, activity.getString(R.string.password_change_error), Toast.LENGTH_SHORT).show();
                           return;
                       }

                       /* Reset */
                       initPassword.setText("");
                       newPassword.setText("");
                       newPasswordRepeat.setText("");

                       Toast.makeText(activity, activity.getString(R.string.password_change_success), Toast.LENGTH_LONG).show();
                   });
               });
           }else{
               Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
           }
        });
    }

    /**
     * populate calls this first, so each populate starts on the main page; the settings_go_main
     * button also leads here.
     */
    private void showSettingsMain(){
        this.findViewById(R.id.settings_main_view).setVisibility(View.VISIBLE);
        this.findViewById(R.id.settings_email_more).setVisibility(View.GONE);
    }


    @Override
    protected void populate() {
        showSettingsMain();
        // One preferences file holds both the "isFullscreen" flag and the "language" code; edits
        // use apply, which writes asynchronously.
        SharedPreferences preferences = activity.getSharedPreferences("user_settings", Context.MODE_PRIVATE);

        /* Handle open tutorial btn */
        this.findViewById(R.id.settings_set_up_ui).setOnClickListener(v -> new AlertDialog(activity, activity.getString(R.string.open_ui_warning), activity.getString(R.string.open_ui_warning_body), () -> {
            // TutorialPage starts only from the warning dialog's confirm callback.
            Intent i = new Intent(activity, TutorialPage.class);
            activity.startActivity(i);
        }));

        /* Handle layout selector */
        Switch fullscreenSwitch = this.findViewById(R.id.settings_layout_fullscreen);
        // The switch is set from AppearanceManager before its listener is attached, so this
        // initial setChecked triggers no save and no restart prompt.
        fullscreenSwitch.setChecked(AppearanceManager.getInstance(activity).isFullscreen());
        fullscreenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            /* Save fullscreen preference */
            preferences.edit().putBoolean("isFullscreen", isChecked).apply();
            // Both the stored preference and AppearanceManager's in-memory state change before the
            // restart prompt appears.
            AppearanceManager.getInstance(activity).setFullscreen(fullscreenSwitch.isChecked());

            new AlertDialog(activity, activity.getString(R.string.restart_warning), activity.getString(R.string.restart_warning_msg), () -> {
                Intent i = new Intent(activity, LoadingPage.class);
                activity.startActivity(i);
            });
        });


        /* Init language select */
        Selector langSelector = this.findViewById(R.id.settings_language);

        List<SelectorItem> items = new ArrayList<>();
        // Positions matter: index 0 is "cs" and index 1 is "en", matching the preselection switch
        // below.
        items.add(new SelectorItem("Česky", "cs"));
        items.add(new SelectorItem("English", "en"));

        // Any code other than "cs" or "en" falls back to index 1, English; for example "de" gives
        // 1.
        int preselected_language = 1;
        switch (AppearanceManager.getInstance(activity).getLanguageCode()){
            case "cs":
                preselected_language = 0;
                break;

            case "en":
                preselected_language = 1;
                break;

            default:
                preselected_language = 1;
        }

        langSelector.setOnItemSelectedListener((selector, position, value) -> {
            // The language is saved under "language", and the restart goes through LoadingPage,
            // the same path the fullscreen switch uses.
            preferences.edit().putString("language", langSelector.getSelectedValue()).apply();

            new AlertDialog(activity,  activity.getString(R.string.restart_warning), activity.getString(R.string.restart_warning_msg), () -> {
                /* Restart */
                Intent i = new Intent(activity, LoadingPage.class);
                activity.startActivity(i);
            });
        });

        // The items and the preselected index are set here, after the listener was attached above.
        langSelector.setItems(items, preselected_language);
        langSelector.setTypeface(Typeface.createFromAsset(activity.getAssets(),  "fonts/OpenSansCondensed-Light.ttf"));

        /* Insert user email */
        ((TextView) this.findViewById(R.id.settings_account_email)).setText(AppearanceManager.getInstance(activity).getUserEmail());

        /* Init name change feature */
        Note nameNote = this.findViewById(R.id.settings_account_name);
        // The note shows the current Firebase display name; the edit dialog below is prefilled
        // with the same value.
        nameNote.setText(RecipeRepository.getInstance().getCurrentUser().getDisplayName());
        nameNote.setOnClickListener(v -> new EditTextDialog(activity, activity.getString(R.string.account_display_name), (newValue) -> {
            // The note shows the new name at once; updateProfile is sent without waiting for its
            // task to finish.
            nameNote.setText(newValue);
            FirebaseUser user = RecipeRepository.getInstance().getCurrentUser();
            UserProfileChangeRequest.Builder builder = new UserProfileChangeRequest.Builder();
            builder.setDisplayName(newValue);
            user.updateProfile(builder.build());
        }).setEditTextText(RecipeRepository.getInstance().getCurrentUser().getDisplayName()));

        /* Check if user has chef status */
        if(RecipeRepository.getInstance().isChef()){
            ((Note) this.findViewById(R.id.settings_account_type)).setText(R.string.account_type_chef);
        }

        this.findViewById(R.id.settings_account_type_btn).setOnClickListener(v -> {
            // AboutDialog is constructed only when a LayoutManager instance exists.
            if(LayoutManager.getInstance() != null){
                AboutDialog dialog = new AboutDialog(activity);
            }
        });

        /* Show actual croutons count */
        ((Note) this.findViewById(R.id.settings_account_croutons)).setText(Long.toString(RecipeRepository.getInstance().getCreditsValue()));


        /* Hande account delete btn */
        this.findViewById(R.id.delete_account).setOnClickListener(v -> new AlertDialog(activity, activity.getString(R.string.delete_account), activity.getString(R.string.delete_account_body), () -> {
            /* First try to delete user from users */
            Task<Void> deleted = Tasks.forResult(null);
            // deleted starts as an already successful task, so with no signed-in user the listener
            // goes straight to sign-out and LoadingPage.
            if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                // Runs only when a current user exists. The account is deleted once its document
                // is gone; the sign-out and the return to LoadingPage below wait for both, and a
                // failure keeps the user signed in.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // If the document delete fails, continueWithTask passes its failed task on
                // unchanged and user.delete is never called, so that failure reaches the listener.
                deleted = RecipeRepository.getDb().collection("users").document(user.getUid()).delete()
                        .continueWithTask(task -> task.isSuccessful() ? user.delete() : task);
            }

            deleted.addOnCompleteListener(task -> {
                // Any failure, of the document or of the account delete, shows one toast and stops
                // before sign-out.
                if(!task.isSuccessful()) {
                    Toast.makeText(activity, activity.getString(R.string.delete_account_error), Toast.LENGTH_LONG).show();
                    return;
                }

                /* Log out */
                FirebaseAuth.getInstance().signOut();
                Intent i = new Intent(activity, LoadingPage.class);
                activity.startActivity(i);
            });
        }));

        /* ==== Change email subpage ===== */
        /* Handle navigation */
        this.findViewById(R.id.settings_go_main).setOnClickListener(v -> showSettingsMain());
        // Tapping the email row opens the password page.
        this.findViewById(R.id.settings_email_parent).setOnClickListener(v -> showChangePasswordForm());
    }
}
