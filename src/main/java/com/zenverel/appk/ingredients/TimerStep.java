/*
 * A step with a timer icon next to its checkbox. The duration comes from the step's "timer" entry
 * and the label from its "type" entry, both through CookTime. Tapping the icon opens the timer
 * settings dialog for this recipe, passing position + 1 and the label.
 */
package com.zenverel.appk.ingredients;

import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.services.AppearanceManager;

import java.util.Map;

public class TimerStep extends StepItem {
    private LinearLayout timerContainer;
    private CookTime timer;

    TimerStep(int position, Map<String, Object> step, CookingController controller, LayoutManager manager) {
        super(position, step.get("step").toString(), controller, manager);
        // timer is assigned after super returns, because the base constructor already ran
        // createViews. The icon listener reads timer only on a click, by which time it is set.
        timer = new CookTime(step.get("timer").toString(), step.get("type").toString());
    }

    @Override
    public void createViews() {
        // The icon goes into a separate timerContainer, not container, so it appears only where
        // getTimerContainer is added.
        timerContainer = new LinearLayout(manager);

        checkBox = new CheckBox(manager);
        checkBox.setOnClickListener((v) -> {
            if (!checkBox.isChecked()) {
                controller.onStepClicked(position);
            } else {
                controller.onStepClicked(position + 1);
            }
        });
        container = new LinearLayout(manager);
        container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);


        container.addView(checkBox);

        // Sets a 20 dp square icon with 5 dp margins on every side.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(AppearanceManager.dpToPx(20, manager), AppearanceManager.dpToPx(20, manager));
        int margin = AppearanceManager.dpToPx(5, manager);
        p.setMargins(margin, margin, margin, margin);
        icon = new ImageView(manager);
        icon.setImageDrawable(manager.getDrawable(R.mipmap.timer));
        icon.setOnClickListener((v) -> {
            // A missing cookbook or category is passed as an empty string.
            String cookbookId = controller.getCookbook() == null ? "" : controller.getCookbook().getName();
            String category = controller.getCategory() == null ? "" : controller.getCategory().getId();
            DialogFactory.getInstance(manager).createTimerSettingsDialog(new RecipeItem(controller.getTitle(), controller.getLocalizedTitle(), cookbookId, category), timer, position + 1, timer.getLabel());
        });
        timerContainer.addView(icon, p);
    }

    public LinearLayout getTimerContainer() {
        return timerContainer;
    }
}
