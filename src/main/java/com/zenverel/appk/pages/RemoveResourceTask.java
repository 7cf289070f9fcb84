/*
 * Timer task that, when it fires, posts to the page's UI thread and, if the page's pressed flag is
 * set, vibrates the layout and shows a confirm dialog; confirming removes the recipe ingredient
 * whose name matches the given material and redraws the ingredient list.
 */
package com.zenverel.appk.pages;

import android.view.HapticFeedbackConstants;
import android.widget.LinearLayout;

import com.zenverel.appk.R;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.ingredients.Ingredient;
import com.zenverel.appk.ingredients.Material;

import java.util.TimerTask;

class RemoveResourceTask extends TimerTask {
      final CreatePage page;
      final LinearLayout layout;
      final Material resource;

      @Override
      public void run() {
         // Timer tasks run on a background thread, so the view work and the dialog are posted to
         // the UI thread.
         this.page.runOnUiThread(() -> {
            if (page.pressed) {

               layout.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

               DialogFactory.getInstance(page).createConfirmDialog(page.getString(R.string.remove_resource), page.getString(R.string.remove_resource_body, resource.getLabel()), () -> {
                  Ingredient element = null;

                  // Only the first ingredient with a matching name is removed; if none matches,
                  // the list is left as it is but still refreshed.
                  for (Ingredient item : page.recipe.getIngredients()) {
                     if(item.getName().equals(resource.getName())) {
                        element = item;
                        break;
                     }
                  }

                  if(element != null) {
                     page.recipe.getIngredients().remove(element);
                  }

                  page.refreshIngredients();
               });
            }
         });
      }

      RemoveResourceTask(CreatePage page, LinearLayout view, Material resource) {
         this.page = page;
         this.layout = view;
         this.resource = resource;
      }
}
