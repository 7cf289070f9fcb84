/*
 * Holds the view model for one cooking step. The constructor builds the text note and then the row
 * views, and subclasses override createNote or createViews to change them. The controller drives
 * each item through applyState and setCheckVisible, and the checkbox reports clicks back to the
 * controller's onStepClicked.
 */
package com.zenverel.appk.ingredients;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.services.AppearanceManager;

public class StepItem {



    /**
     * The controller makes the current position ENABLED, earlier ones FINISHED and later ones
     * DISABLED.
     */
    public enum StepState {
        ENABLED,
        DISABLED,
        FINISHED
    }
    /**
     * The fields are package-private so subclasses can assign them in their overridden create
     * methods.
     */
    String text;
    Note note;
    LinearLayout container;
    ImageView icon;
    CheckBox checkBox;
    LayoutManager manager;
    CookingController controller;
    int position;

    public StepItem(int position, String text, CookingController controller, LayoutManager manager) {
        this.position = position;
        this.text = text;
        this.manager = manager;
        this.controller = controller;

        // Both calls run before any subclass constructor body, so overrides cannot use fields that
        // a subclass sets in its own constructor.
        createNote();
        createViews();
    }

    public void createViews(){
        checkBox = new CheckBox(manager);
        // The checked state has already flipped when the listener runs, so unchecked means this
        // step and checked means the next one.
        checkBox.setOnClickListener((v)->{
            if (!checkBox.isChecked()) {
                controller.onStepClicked(position);
            } else {
                controller.onStepClicked(position + 1);
            }
        });
        container = new LinearLayout(manager);
        container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        container.addView(checkBox);
    }

    /**
     * FINISHED leaves the icon as it was, keeping its last alpha and enabled state.
     */
    void applyState(StepState state) {
        switch (state) {
            case FINISHED:

                checkBox.setEnabled(true);
                checkBox.setChecked(true);
                note.setBold(false);
                break;
            case ENABLED:
                checkBox.setEnabled(true);
                checkBox.setChecked(false);
                note.setBold(true);
                if (icon != null){
                    icon.setImageAlpha(150);
                    icon.setEnabled(true);
                }

                break;
            case DISABLED:
                checkBox.setEnabled(false);
                checkBox.setChecked(false);
                note.setBold(false);
                if (icon != null){
                    icon.setImageAlpha(30);
                    icon.setEnabled(false);
                }
                break;
        }
    }

    /**
     * A HeaderStep is skipped only when showing, and hiding still applies to it. The icon is
     * optional and stays null on plain steps.
     */
    public void setCheckVisible(boolean value){
        if (value) {
            if (this instanceof HeaderStep)
                return;
            checkBox.setVisibility(View.VISIBLE);
            if (icon == null) return;
            icon.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
            if (icon == null) return;
            icon.setVisibility(View.GONE);
        }

    }

    public void createNote(){
        note = new Note(manager, Note.NoteType.ITEM);
        note.setTextSize(AppearanceManager.getInstance(manager).getFontSize());
        note.setTextColor(Color.BLACK);
        note.setText(text);
    }

    public LinearLayout getContainer() {
        return container;
    }

    int getPosition() {
        return position;
    }

    public TextView getTextView() {
        return note;
    }
}
