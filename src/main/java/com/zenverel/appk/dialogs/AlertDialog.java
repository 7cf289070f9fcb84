/*
 * A simple dialog that shows a title and a message, with the caller's DialogAction as its submit
 * action. The constructor stores the message, and populate writes it into the layout's text view.
 * setIconId lets a caller replace the layout's icon.
 */
package com.zenverel.appk.dialogs;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;

public class AlertDialog extends BaseDialog
{
    String message;

    protected AlertDialog(
            BaseActivity activity,
            String title, String message,
            BaseDialog.DialogAction onSubmit)
    {
        super(activity, title);
        this.title = title;
        this.message = message;
        this.onSubmit = onSubmit;

        LinearLayout content =
                (LinearLayout) ViewGroup.inflate(activity, R.layout.dialog_alert, null);
        setDialogContent(content);

        setup();
    }

    @Override
    protected void populate()
    {
        TextView text = findViewById(R.id.alert_window_text);
        text.setText(message);
    }

    /**
     * Takes a drawable resource id and sets it on the inflated layout's icon view, so it works
     * only once the constructor has set the content.
     */
    public void setIconId(int iconId)
    {
        ImageView icon = findViewById(R.id.alert_window_icon);
        icon.setImageResource(iconId);

    }

}
