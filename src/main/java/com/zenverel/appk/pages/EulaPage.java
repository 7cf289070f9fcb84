/*
 * Shows the licence text in the stored theme and reveals the accept button only once the text has
 * been scrolled to its end. Accepting stores eula_accepted as true in the user_settings
 * preferences and starts LoadingPage. Rejecting closes the page and ends the process.
 */
package com.zenverel.appk.pages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenverel.appk.R;
import com.zenverel.appk.services.AppearanceManager;

public class EulaPage extends AppCompatActivity {

    private SharedPreferences prefs;

    public void acceptEula(View view) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("eula_accepted", true);
        // apply() writes the flag asynchronously, before LoadingPage is started.
        editor.apply();
        Intent intent = new Intent(this, LoadingPage.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(
                "user_settings", Context.MODE_PRIVATE);
        // Stored theme values 0 to 5 pick AppTheme through AppTheme6, and any other value leaves
        // the activity's default theme. This runs before setContentView so the layout is inflated
        // with the chosen theme.
        switch (prefs.getInt("theme", 0)) {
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
        setContentView(R.layout.eula_page);
        Button accept = findViewById(R.id.eula_accept);
        ScrollView scrollView = findViewById(R.id.eula_content);
        // The accept button appears once the text has been scrolled to the end
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            int contentBottom = scrollView.getChildAt(0).getBottom();
            int viewportBottom = scrollView.getHeight() + scrollView.getScrollY();
            // Exact equality marks the bottom. With content ending at 2000 px in an 800 px view,
            // it holds once scrollY reaches 1200.
            if (contentBottom == viewportBottom) {
                findViewById(R.id.eula_scroll_down).setVisibility(View.GONE);
                accept.setVisibility(View.VISIBLE);
            }
        });
        ((TextView) findViewById(R.id.eula_content_text)).setText(AppearanceManager.fromHtmlCompat(getText(R.string.eula_content)));
        // The root background must be an AnimationDrawable for this cast. Its frames cross-fade
        // over 3000 ms on entry and exit.
        AnimationDrawable animationDrawable = (AnimationDrawable) findViewById(R.id.eula_root).getBackground();
        animationDrawable.setEnterFadeDuration(3000);
        animationDrawable.setExitFadeDuration(3000);
        animationDrawable.start();
    }

    /**
     * Finishes the page, sends the task to the background and then ends the process, so nothing is
     * stored.
     */
    public void rejectEula(View view) {
        finish();
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
