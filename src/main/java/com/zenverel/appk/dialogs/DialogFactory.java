package com.zenverel.appk.dialogs;

import android.content.Intent;
import android.net.Uri;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.ingredients.Comment;
import com.zenverel.appk.ingredients.CookTime;
import com.zenverel.appk.ingredients.Material;
import com.zenverel.appk.ingredients.RecipeItem;

import java.util.LinkedList;

/**
 *  DialogFactory class that aims to emulate a Factory software design pattern
 */
public class DialogFactory {
    private static DialogFactory instance;
    private BaseActivity context;
    private DialogFactory(BaseActivity context)
    {
        this.context = context;
    }

    public static DialogFactory getInstance(BaseActivity forContext)
    {
        if(instance == null || instance.context != forContext)
            instance = new DialogFactory(forContext);
        return instance;
    }

    public AddToListDialog createInputDialog(String recipeId)
    {
        return new AddToListDialog(context, recipeId);
    }

    public AlertDialog createConfirmDialog(String title, String message, BaseDialog.DialogAction onConfirm)
    {
        return new AlertDialog(context, title, message, onConfirm);
    }

    public CommentsDialog createItemListDialog(String recipeId, LinkedList<Comment> comments)
    {
        return new CommentsDialog(context, recipeId, comments);
    }

    public TimerDialog createCategoryDialog(CookTime item, TimerDialog.TimerListener resultListener)
    {
        return new TimerDialog(context, item, resultListener);
    }

    public EditTextDialog createNameDialog(String title, EditTextDialog.TextListener resultListener)
    {
        return new EditTextDialog(context, title, resultListener);
    }

    public NewIngredientDialog createSelectDialog(IngredientSearchDialog.IngredientListener ingredientSelected)
    {
        return new NewIngredientDialog(context, ingredientSelected);
    }

    public ExistingIngredientDialog createIngredientListDialog(Material addedIngredient, IngredientSearchDialog.IngredientListener onIngredientUpdate)
    {
        return new ExistingIngredientDialog(context, addedIngredient, onIngredientUpdate);
    }

    public IngredientSearchDialog createListDialog(IngredientSearchDialog.IngredientListener ingredientSelected)
    {
        return new IngredientSearchDialog(context, ingredientSelected);
    }

    public ManageListsDialog createManageListsDialog(ManageListsDialog.OnListAddedListener onListAdded)
    {
        return new ManageListsDialog(context, onListAdded);
    }

    public AboutDialog newAboutDialog()
    {
        return new AboutDialog(context);
    }

    public PhotoDialog newPhotoDialog(Uri photoUri)
    {
        return new PhotoDialog(context, photoUri);
    }

    public UploadPhotoDialog createUriDialog(Uri photoUri, UploadPhotoDialog.PhotoCallback callback)
    {
        return new UploadPhotoDialog(context, photoUri, callback);
    }

    public TimerListDialog createIntentDialog(String title, Intent formIntent)
    {
        return new TimerListDialog(context, title, formIntent);
    }

    public AddIngredientDialog newAddIngredientDialog(Material ingredient, float defaultAmount)
    {
        return new AddIngredientDialog(context, ingredient, defaultAmount);
    }

    public TimerSettingsDialog createRecipeDialog(RecipeItem recipe, CookTime cookTime, int step, String timerLabel)
    {
        return new TimerSettingsDialog(context, recipe, cookTime, step, timerLabel);
    }

    public RecipePickerDialog newRecipePickerDialog()
    {
        return new RecipePickerDialog(context);
    }

    public OptionsDialog newOptionsDialog(String title, LinkedList<OptionsDialog.OptionItem> items)
    {
        return new OptionsDialog(context, title, items);
    }

    public SettingsDialog newSettingsDialog()
    {
        return new SettingsDialog(context);
    }

    public UploadProcedureDialog showUploadDialog()
    {
        return new UploadProcedureDialog(context);
    }

    public SimpleDialog newSimpleDialog()
    {
        return new SimpleDialog(context);
    }
}
