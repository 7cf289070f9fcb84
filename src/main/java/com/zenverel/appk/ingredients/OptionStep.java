/*
 * A step whose row shows its checkbox beside a plus icon, each taking half of the row's width
 * through a weight sum of 1. The checkbox reports clicks to the controller the same way as a plain
 * step. No click handler is set on the icon here.
 */
package com.zenverel.appk.ingredients;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;

import java.util.Map;

public class OptionStep extends StepItem {


    OptionStep(int position, Map<String, Object> step, CookingController controller, LayoutManager manager) {
        super(position, step.get("step").toString(), controller, manager);

    }

    @Override
    public void createViews() {
        checkBox = new CheckBox(manager);
        // The box has already toggled when this runs. Unticked means go back to this position, and
        // ticked means advance to position + 1.
        checkBox.setOnClickListener((v) -> {
            if (!checkBox.isChecked()) {
                controller.onStepClicked(position);
            } else {
                controller.onStepClicked(position + 1);
            }
        });
        container = new LinearLayout(manager);
        container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        container.setWeightSum(1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,0.5f);

        container.addView(checkBox,params);
        // The icon height is 70 raw pixels, not dp.
        params = new LinearLayout.LayoutParams(0, 70,0.5f);
        icon = new ImageView(manager);
        icon.setImageDrawable(manager.getDrawable(R.mipmap.plus));
        container.addView(icon,params);
    }
}
