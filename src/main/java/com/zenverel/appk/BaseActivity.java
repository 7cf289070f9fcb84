/*
 * Base for the app's activities: it keeps a stack of overlay windows shown on a root
 * ConstraintLayout and forwards activity results to registered listeners. setRootLayout must be
 * called before addOverlay or removeOverlay, since both use rootLayout directly. Overlays are kept
 * in the order they were added, so the last one added is the one closeTopOverlay closes. On
 * destroy the activity releases itself from AppearanceManager.
 */
package com.zenverel.appk;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenverel.appk.dialogs.OverlayWindow;
import com.zenverel.appk.services.AppearanceManager;

import java.util.LinkedList;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Insertion order is kept, so the last element is the topmost overlay.
     */
    private LinkedList<OverlayWindow> overlays = new LinkedList<>();
    /**
     * Listeners are only ever added here, so each one receives every later result, in registration
     * order.
     */
    private LinkedList<ActivityResultListener> activityResultListeners = new LinkedList<>();
    private ConstraintLayout rootLayout;

    public void setRootLayout(ConstraintLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    public void addActivityResultListener(ActivityResultListener listener){
        activityResultListeners.add(listener);
    }

    public void addOverlay(OverlayWindow overlay){
        rootLayout.addView(overlay);
        overlays.add(overlay);
    }

    public abstract void setLoading(boolean isLoading);

    public void removeOverlay(OverlayWindow overlay) {
        rootLayout.removeView(overlay);
        overlays.remove(overlay);
    }

    // Closes the most recently added overlay; returns false when none is open.
    public boolean closeTopOverlay(){
        if(overlays == null || overlays.isEmpty())
            return false;
        overlays.getLast().close();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : activityResultListeners) {
            listener.handleResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppearanceManager.release(this);
    }

    @FunctionalInterface
    public interface ActivityResultListener{
        void handleResult(int requestCode, int resultCode, Intent data);
    }
}
