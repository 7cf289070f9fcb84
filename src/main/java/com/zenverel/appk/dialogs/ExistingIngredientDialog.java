/*
 * Asks for an amount of an ingredient that is already stored. On submit it makes a copy of that
 * Material with the new amount through RecipeRepository. The copy goes to the listener when one is
 * given and otherwise straight into the repository with addIngredient. A toast reports either the
 * amount error or success.
 */
package com.zenverel.appk.dialogs;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.components.EditText;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.services.RecipeRepository;

public class ExistingIngredientDialog extends BaseDialog
{
    protected ExistingIngredientDialog(
            BaseActivity activity,
            Material material,
            IngredientSearchDialog.IngredientListener listener)
    {
        super(activity, activity.getString(R.string.add_item));

        iconRes = R.mipmap.create;

        onSubmit = () ->
        {
            EditText sumInput = findViewById(R.id.tabs_add_polozka_existing_mnozstvi);
            // Holds the string resource id of the toast chosen below.
            int message;
            float amount;
            // For example, "1,5" becomes "1.5" and parses to 1.5. Text such as "abc", or an empty
            // field, throws and is turned into NaN.
            try
            {
                // A decimal comma is read as a point, as in NewIngredientDialog.
                amount = Float.parseFloat(sumInput.getString().replace(",", "."));
            }
            catch (NumberFormatException e)
            {
                amount = Float.NaN;
            }

            // An empty or unreadable amount is reported and nothing is added.
            if (Float.isNaN(amount))
            {
                message = R.string.resource_submit_sum_error;
            }
            else
            {
                Material newMaterial =
                        RecipeRepository.getInstance().copyIngredientWithAmount(
                                material, amount);

                if (listener == null)
                {
                    RecipeRepository.getInstance().addIngredient(newMaterial);
                }
                else
                {
                    listener.onIngredientSelected(newMaterial);
                }

                message = R.string.resource_submit_success;
                // The field is cleared only on success, so a rejected entry stays visible for
                // correction.
                sumInput.setText("");
            }

            Toast.makeText(activity, activity.getString(message), Toast.LENGTH_SHORT).show();
        };

        LinearLayout content =
                (LinearLayout) ViewGroup.inflate(activity, R.layout.modal_find_surovina_sum, null);

        setDialogContent(content);

        setup();
    }

    @Override
    protected void populate()
    {
    }
}
