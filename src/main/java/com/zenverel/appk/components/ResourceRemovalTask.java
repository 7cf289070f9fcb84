/*
 * Timer task fired after a resource row has been held down; if the press is still held and
 * transparent mode is off, it gives haptic feedback, snaps the row back and asks for confirmation
 * before removing the resource through the repository.
 */
package com.zenverel.appk.components;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;

import com.zenverel.appk.R;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;

import java.util.TimerTask;

/**
 * Úloha po dlouhém podržení položky, která nabídne odstranění zdroje.
 */
class ResourceRemovalTask extends TimerTask {
    final PageableView pageable;
    final Material resource;
    final LinearLayout layout;
    final View view;

    ResourceRemovalTask(PageableView pageable, View view, LinearLayout layout, Material resource) {
        this.pageable = pageable;
        this.view = view;
        this.layout = layout;
        this.resource = resource;
    }

    @Override
    public void run() {
        // TimerTask runs on a timer thread, so view and dialog work is posted to the activity's UI
        // thread.
        pageable.layoutManager.runOnUiThread(() -> {
            // The shared pressed flag is read when the task fires, so a press released earlier
            // shows nothing.
            if (pageable.pressed) {
                if (!AppearanceManager.getInstance(pageable.layoutManager).isTransparentMode()) {
                    if (view != null) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    layout.setTranslationX(0);
                    layout.setTranslationY(0);
                    pageable.swipeLocked = true;
                    DialogFactory.getInstance(pageable.layoutManager).createConfirmDialog(pageable.layoutManager.getString(R.string.remove_resource), pageable.layoutManager.getString(R.string.remove_resource_body, resource.getLabel()), () -> {
                        RecipeRepository.getInstance().removeIngredient(resource);
                    });
                }
            }
        });
    }
}
