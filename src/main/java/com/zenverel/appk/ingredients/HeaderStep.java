/*
 * Shows a step as a content heading rather than a checkable step. It ignores state changes, so
 * cooking progress never checks or bolds it.
 */
package com.zenverel.appk.ingredients;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.services.AppearanceManager;

import java.util.Map;

public class HeaderStep extends StepItem {


    HeaderStep(int position, Map<String, Object> step, CookingController controller, LayoutManager manager) {
        super(position, step.get("step").toString(), controller, manager);

    }

    @Override
    public void createViews() {
        // An unattached checkbox and an empty container are still created so shared StepItem code
        // has views to act on.
        checkBox = new CheckBox(manager);
        container = new LinearLayout(manager);
        // note already exists here because the StepItem constructor calls createNote before
        // createViews.
        note.setNoteType(Note.NoteType.CONTENT);
        note.setPadding(AppearanceManager.dpToPx(5, manager),0,0, AppearanceManager.dpToPx(5, manager));
    }

    @Override
    void applyState(StepState state) {
    }
}
