/*
 * Builds a dialog where the user picks a difficulty for the CreatePage through a Selector passed
 * in by the caller. populate sets the submit action and the icon, then puts the selector in a new
 * form that becomes the dialog's content.
 */
package com.zenverel.appk.pages;

import android.widget.LinearLayout;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.dialogs.BaseDialog;

/**
 * Shows a Selector in a dialog. On submit, its selected value is parsed as an int for
 * setDifficulty, so every value must be an integer string.
 */
class DifficultyDialog extends BaseDialog {
   final CreatePage page;
   final Selector selector;

   @Override
   public void populate() {
      // The lambda reads the selection only when the dialog is submitted, so it takes whichever
      // row the wheel shows at that moment.
      onSubmit = () -> { this.page.setDifficulty(Integer.parseInt(this.selector.getSelectedValue())); };
      iconRes = R.mipmap.diff;
      // The form is created with the page as its context.
      LinearLayout form = new LinearLayout(this.page);
      // A view can have only one parent, so the selector must not already be attached elsewhere
      // when populate runs.
      form.addView(this.selector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      setDialogContent(form);
   }

   DifficultyDialog(CreatePage page, BaseActivity activity, String title, Selector selector) {
      super(activity, title);
      this.page = page;
      this.selector = selector;
   }
}
