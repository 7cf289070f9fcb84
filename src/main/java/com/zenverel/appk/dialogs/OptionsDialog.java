/*
 * Shows a vertical stack of tappable text options under a title, with only a close button. Each
 * OptionItem builds its own row. The constructor adds the rows straight to the dialog body in list
 * order, so populate() has nothing left to do. No onSubmit is set, which makes bindViews hide
 * submit.
 */
package com.zenverel.appk.dialogs;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.services.AppearanceManager;

import java.util.LinkedList;

public class OptionsDialog extends BaseDialog {
    /**
     * Pairs a label with the click action run when its row is tapped.
     */
    public static class OptionItem {
        private String text;
        private View.OnClickListener onClick;
        public OptionItem(String text, View.OnClickListener onSelect)
        {
            this.text = text;
            this.onClick = onSelect;
        }

        LinearLayout buildView(BaseActivity context)
        {
            LinearLayout optionFrame = new LinearLayout(context);
            optionFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The listener sits on the full-width frame, so a tap anywhere on the row triggers it.
            optionFrame.setOnClickListener(onClick);
            optionFrame.setGravity(Gravity.CENTER);
            optionFrame.setBackgroundResource(R.drawable.divider);
            // Padding derives from 5 dp; vertical padding is doubled, giving the text twice as
            // much space above and below as at its sides.
            int padding = AppearanceManager.dpToPx(5, context);
            TextView optionText = new Note(context);
            optionText.setTextSize(AppearanceManager.getInstance(context).getFontSize() + 2);
            optionText.setTextColor(AppearanceManager.getInstance(context).resolveThemeAttribute(R.attr.colorSecondaryDark));
            optionText.setText(text);
            optionText.setGravity(Gravity.CENTER);
            optionText.setPadding(padding, padding * 2, padding, padding * 2);
            optionText.setBackgroundResource(R.drawable.button_color_secondary_light);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            optionFrame.addView(optionText, textParams);
            return optionFrame;
        }
    }

    /**
     * An empty options list leaves only the title and the close button.
     */
    protected OptionsDialog(BaseActivity context, String title, LinkedList<OptionItem> options)
    {
        super(context, title);
        LinearLayout body = findViewById(R.id.dialog_body);
        body.setOrientation(LinearLayout.VERTICAL);
        for(OptionItem item: options)
        {
            body.addView(item.buildView(context));
        }
        setup();
    }

    @Override
    protected void populate() {}
}
