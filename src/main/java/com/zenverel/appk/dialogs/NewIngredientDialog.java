/*
 * Collects a name, amount, unit and type for an ingredient that is not in the stored list, and
 * turns them into a Material on submit. The fields are looked up once in the constructor and read
 * by the submit action, and the type selector is filled from RecipeRepository.getTypes. Name is
 * checked before amount, and the first failing check picks the error toast. A valid entry goes to
 * the listener if one is given, otherwise to addIngredient.
 */
package com.zenverel.appk.dialogs;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.services.RecipeRepository;

public class NewIngredientDialog extends BaseDialog
{
    protected NewIngredientDialog(
            BaseActivity activity,
            IngredientSearchDialog.IngredientListener listener)
    {
        super(activity, activity.getString(R.string.add_item));

        iconRes = R.mipmap.create;

        LinearLayout content =
                (LinearLayout) ViewGroup.inflate(activity, R.layout.modal_find_surovina_new, null);

        setDialogContent(content);

        // The fields are looked up after setDialogContent, so the inflated views exist; the submit
        // lambda captures these references.
        EditText name = findViewById(R.id.tabs_new_name);
        EditText sum = findViewById(R.id.tabs_add_polozka_new_mnozstvi);
        Spinner unit = findViewById(R.id.tabs_add_polozka_new_jednotka);

        Selector type = findViewById(R.id.tabs_add_new_type);

        onSubmit = () ->
        {
            // "," has no special meaning as a regex, so every comma becomes a point, and "0,75"
            // parses as 0.75.
            String sumText = sum.getText().toString().replaceAll(",", ".");
            String unitText = unit.getSelectedItem().toString();
            String nameText = name.getText().toString();
            String typeValue = type.getSelectedValue();

            float amount;
            try
            {
                amount = Float.parseFloat(sumText);
            }
            catch (NumberFormatException e)
            {
                amount = Float.NaN;
            }

            Toast result;

            // Only an empty name is rejected; the amount is checked only after the name passes.
            if(nameText.isEmpty())
            {
                result =
                        Toast.makeText(
                                activity,
                                activity.getString(R.string.resource_submit_name_error),
                                Toast.LENGTH_LONG);
            }
            else
            {
                // An empty or unreadable amount is reported and nothing is added.
                if(Float.isNaN(amount))
                {
                    result =
                            Toast.makeText(
                                    activity,
                                    activity.getString(R.string.resource_submit_sum_error),
                                    Toast.LENGTH_LONG);
                }
                else
                {
                    // Every custom Material gets the id "1". The selector's type value is mapped
                    // to a type object by findIngredientType.
                    Material newIngredient =
                            new Material(
                                    "1", nameText, unitText,
                                    RecipeRepository.getInstance().findIngredientType(typeValue),
                                    amount);

                    if(listener == null)
                    {
                        RecipeRepository.getInstance().addIngredient(newIngredient);
                    }
                    else
                    {
                        listener.onIngredientSelected(newIngredient);
                    }

                    // Success uses a short toast, while both errors use long ones.
                    result =
                            Toast.makeText(
                                    activity,
                                    activity.getString(R.string.resource_added_success),
                                    Toast.LENGTH_SHORT);
                }
            }

            result.show();
        };

        // The type selector is filled before setup, so it already holds its items when setup runs.
        type.setItems(RecipeRepository.getInstance().getTypes(), 0);

        setup();
    }

    @Override
    protected void populate()
    {

    }

}
