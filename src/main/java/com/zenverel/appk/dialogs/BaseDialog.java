/*
 * Provides the shared frame for modal dialogs: a titled header with an icon, a body container and
 * submit and cancel buttons, all inside an OverlayWindow. Subclasses add their views with
 * setDialogContent, may assign onSubmit, and then call setup(). setup() runs their populate()
 * before bindViews() wires the buttons. Whether onSubmit is set at that moment decides the button
 * layout, so it must be assigned before setup().
 */
package com.zenverel.appk.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.services.AppearanceManager;

public abstract class BaseDialog extends OverlayWindow {
    @FunctionalInterface
    public interface DialogAction {
        void run();
    }

    protected String title;
    /**
     * 0 (unset) falls back to the info icon in bindViews.
     */
    protected int iconRes;
    /**
     * Null makes an informational dialog: bindViews hides submit and labels cancel with the close
     * string.
     */
    protected DialogAction onSubmit = null;
    private BaseActivity activity;
    private Button submitBtn;
    private Button cancelBtn;
    protected BaseDialog(BaseActivity context, String title)
    {
        super(context);
        this.title = title;
        this.activity = context;
        ConstraintLayout dialog = (ConstraintLayout) inflate(this.activity, R.layout.dialog, null);
        setWindowContent(dialog);
        setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        submitBtn = findViewById(R.id.alert_window_submit);
        cancelBtn = findViewById(R.id.alert_window_cancel);
    }

    /**
     * Closing removes this overlay from the activity that built it.
     */
    @Override
    public void close()
    {
        activity.removeOverlay(this);
    }

    public void setup()
    {
        populate();
        bindViews();
    }

    protected abstract void populate();

    /**
     * Height 0 with weight 1 makes the body take all vertical space left in the parent.
     */
    public void adjustLayout()
    {
        findViewById(R.id.dialog_parent).setLayoutParams(
                new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.dialog_body).setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0,1));
    }

    public void bindViews()
    {
        ((ImageView)(findViewById(R.id.alert_window_icon))).setImageResource(R.mipmap.info);
        ((TextView)(findViewById(R.id.alert_window_header))).setText(title);
        // Submit runs the action first and then removes the overlay in every case.
        submitBtn.setOnClickListener(v -> {
           if(onSubmit != null)
               onSubmit.run();
           activity.removeOverlay(this);
        });
        submitBtn.setTypeface(AppearanceManager.getInstance(activity).getCondensedBoldFont());
        ((Button)(submitBtn)).setVisibility((onSubmit == null)? View.GONE: View.VISIBLE);
        cancelBtn.setOnClickListener(v -> { close(); });
        cancelBtn.setTypeface(AppearanceManager.getInstance(activity).getCondensedBoldFont());
        cancelBtn.setText((onSubmit == null)? activity.getString(R.string.close): activity.getString(R.string.cancel));
        // The info image set at the start of bindViews is replaced by the subclass icon whenever
        // iconRes is nonzero.
        setIcon(iconRes == 0? R.mipmap.info: iconRes);
    }

    public Button getSubmitBtn()
    {
        return submitBtn;
    }

    /**
     * Each call appends to dialog_body, so calling twice stacks both views.
     */
    public void setDialogContent(LinearLayout content)
    {
        LinearLayout body = findViewById(R.id.dialog_body);
        body.addView(content);
    }

    public void setDialogContent(ConstraintLayout content)
    {
        LinearLayout body = findViewById(R.id.dialog_body);
        body.addView(content);
    }

    public void setIcon(int iconId)
    {
        ((ImageView)(findViewById(R.id.alert_window_icon))).setImageResource(iconId);
    }
}
