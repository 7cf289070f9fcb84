/*
 * Lets the user add an ingredient to the stored list in a chosen quantity, suggesting the amount
 * from a portion picker. The constructor sets onSubmit before setup(), so BaseDialog shows the
 * submit button. populate() then fills a wheel of 1 to 99 portions whose selection rewrites the
 * amount field. On submit the text is parsed, a copy of the ingredient with that amount goes to
 * RecipeRepository, and the optional callback runs.
 */
package com.zenverel.appk.dialogs;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.services.RecipeRepository;

import java.util.LinkedList;
import java.util.Locale;

public class AddIngredientDialog extends BaseDialog {
    @FunctionalInterface
    public interface OnResourceAddedListener {
        void call();
    }

    private Material ingredient;
    private float defaultAmount;
    private EditText amountInput;
    /**
     * Called after a successful add; null means nobody is notified.
     */
    private OnResourceAddedListener callback;

    protected AddIngredientDialog(BaseActivity context, Material ingredient, float defaultAmount)
    {
        super(context, context.getString(R.string.add_item));
        iconRes = R.mipmap.add_to_list;
        this.ingredient = ingredient;
        this.defaultAmount = defaultAmount;
        onSubmit = () -> {
            String amountPicked = amountInput.getText().toString();
            // The field is formatted with the default locale, which may write a decimal comma, so
            // commas become dots before Float.parseFloat: "1,5" parses as 1.5.
            if(!amountPicked.isEmpty() && amountPicked.contains(","))
                amountPicked = amountPicked.replace(",", ".");

            float amount;
            // Empty or non-numeric text shows an error toast and adds nothing to the repository.
            try {
                amount = Float.parseFloat(amountPicked);
            } catch (NumberFormatException e) {
                Toast.makeText(context, context.getString(R.string.resource_submit_sum_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // The new Material keeps name, label, unit and type but carries the entered amount;
            // the passed ingredient itself is not modified here.
            RecipeRepository.getInstance().addIngredient(new Material(ingredient.getName(), ingredient.getLabel(), ingredient.getUnit(), ingredient.getType(), amount));
            if(callback!=null)
                callback.call();
        };
        LinearLayout body = (LinearLayout) inflate(context, R.layout.modal_add_surovina, null);
        setDialogContent(body);
        setup();
    }

    @Override
    protected void populate()
    {
        Selector portionPicker = findViewById(R.id.detail_porce_options_scroll);
        LinkedList<SelectorItem> defaultOptions = new LinkedList<>();
        for(int i = 1; i < 100; i++)
            defaultOptions.add(new SelectorItem(Integer.toString(i), Integer.toString(i)));
        // Row i of the wheel reads i + 1 portions, so the page's portion count sits at index portions - 1.
        int initialIndex = (int) Math.floor(defaultAmount) - 1;
        portionPicker.setItems(defaultOptions, initialIndex);
        amountInput = (EditText) findViewById(R.id.detail_mnozstvi_count);
        // The suggestion is the amount per portion times the page's portion count: 0.5 per portion
        // at 4 portions shows 2.0, or 2,0 in comma locales.
        float baseValue = ingredient.getAmount() * defaultAmount;
        amountInput.setText(String.format(Locale.getDefault(), "%.1f", baseValue));
        // Picking row position p sets the field to p + 1 portions' worth; position 2 with 0.5 per
        // portion gives 1.5.
        portionPicker.setOnItemSelectedListener((picker, position, value) -> {
            amountInput.setText(String.format(Locale.getDefault(), "%.1f", ingredient.getAmount() * (position + 1)));
        });
    }

    public void setOnResourceAdded(OnResourceAddedListener callback)
    {
        this.callback = callback;
    }
}
