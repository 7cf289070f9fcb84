/*
 * Creates every dialog of this package for one BaseActivity, so code elsewhere builds dialogs
 * through this public class instead of their protected constructors. getInstance keeps a single
 * cached factory and replaces it whenever it is asked for a different activity. Each create or new
 * method only constructs the dialog with that activity and the given arguments. The dialog's own
 * constructor does its inflation and setup.
 */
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
    /**
     * Holds the factory for the activity passed most recently; only one activity is served at a
     * time.
     */
    private static DialogFactory instance;
    private BaseActivity context;
    private DialogFactory(BaseActivity context)
    {
        this.context = context;
    }

    public static DialogFactory getInstance(BaseActivity forContext)
    {
        // The activity comparison is by reference, so a new activity instance, even of the same
        // class, gets a new factory.
        if(instance == null || instance.context != forContext)
            instance = new DialogFactory(forContext);
        return instance;
    }

    public AddToListDialog createAddToListDialog(String recipeId)
    {
        return new AddToListDialog(context, recipeId);
    }

    /**
     * onConfirm is handed to the AlertDialog as its action.
     */
    public AlertDialog createConfirmDialog(String title, String message, BaseDialog.DialogAction onConfirm)
    {
        return new AlertDialog(context, title, message, onConfirm);
    }

    public CommentsDialog createCommentsDialog(String recipeId, LinkedList<Comment> comments)
    {
        return new CommentsDialog(context, recipeId, comments);
    }

    public CookTimeDialog createCookTimeDialog(CookTime item, CookTimeDialog.DurationListener resultListener)
    {
        return new CookTimeDialog(context, item, resultListener);
    }

    public EditTextDialog createEditTextDialog(String title, EditTextDialog.TextListener resultListener)
    {
        return new EditTextDialog(context, title, resultListener);
    }

    public NewIngredientDialog createNewIngredientDialog(IngredientSearchDialog.IngredientListener ingredientSelected)
    {
        return new NewIngredientDialog(context, ingredientSelected);
    }

    public ExistingIngredientDialog createExistingIngredientDialog(Material addedIngredient, IngredientSearchDialog.IngredientListener onIngredientUpdate)
    {
        return new ExistingIngredientDialog(context, addedIngredient, onIngredientUpdate);
    }

    public IngredientSearchDialog createIngredientSearchDialog(IngredientSearchDialog.IngredientListener ingredientSelected)
    {
        return new IngredientSearchDialog(context, ingredientSelected);
    }

    /**
     * onListAdded receives the name of each list the user adds.
     */
    public ManageListsDialog createManageListsDialog(ManageListsDialog.OnListAddedListener onListAdded)
    {
        return new ManageListsDialog(context, onListAdded);
    }

    /**
     * The AboutDialog closes itself immediately when no LayoutManager instance exists.
     */
    public AboutDialog newAboutDialog()
    {
        return new AboutDialog(context);
    }

    public PhotoDialog newPhotoDialog(Uri photoUri)
    {
        return new PhotoDialog(context, photoUri);
    }

    public UploadPhotoDialog createUploadPhotoDialog(Uri photoUri, UploadPhotoDialog.PhotoCallback callback)
    {
        return new UploadPhotoDialog(context, photoUri, callback);
    }

    public TimerListDialog createTimerListDialog(String title, Intent formIntent)
    {
        return new TimerListDialog(context, title, formIntent);
    }

    /**
     * defaultAmount is the page's portion count; it scales the suggested amount and preselects the
     * portion picker.
     */
    public AddIngredientDialog newAddIngredientDialog(Material ingredient, float defaultAmount)
    {
        return new AddIngredientDialog(context, ingredient, defaultAmount);
    }

    public TimerSettingsDialog createTimerSettingsDialog(RecipeItem recipe, CookTime cookTime, int step, String timerLabel)
    {
        return new TimerSettingsDialog(context, recipe, cookTime, step, timerLabel);
    }

    public RecipePickerDialog newRecipePickerDialog()
    {
        return new RecipePickerDialog(context);
    }

    /**
     * Items appear in list order, and tapping one runs its listener without the dialog closing
     * itself.
     */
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
