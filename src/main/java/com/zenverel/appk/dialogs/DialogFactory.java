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

    public AddToListDialog createInputDialog(String title)
    {
        return new AddToListDialog(context, title);
    }

    public AlertDialog createConfirmDialog(String title, String message, BaseDialog.DialogAction onConfirm)
    {
        return new AlertDialog(context, title, message, onConfirm);
    }

    public CommentsDialog createItemListDialog(String title, LinkedList<Comment> items)
    {
        return new CommentsDialog(context, title, items);
    }

    public TimerDialog createCategoryDialog(CookTime item, TimerDialog.TimerListener resultListener)
    {
        TimerDialog dialog = new TimerDialog(context, item, resultListener);
        return dialog;
    }

    public EditTextDialog createNameDialog(String title, EditTextDialog.TextListener resultListener)
    {
        EditTextDialog dialog = new EditTextDialog(context, title, resultListener);
        return dialog;
    }

    public NewIngredientDialog createSelectDialog(IngredientSearchDialog.IngredientListener ingredientSelected)
    {
        NewIngredientDialog dialog = new NewIngredientDialog(context, ingredientSelected);
        return dialog;
    }

    public ExistingIngredientDialog createIngredientListDialog(Material addedIngredient, IngredientSearchDialog.IngredientListener onIngredientUpdate)
    {
        ExistingIngredientDialog dialog = new ExistingIngredientDialog(context, addedIngredient, onIngredientUpdate);
        return dialog;
    }

    public IngredientSearchDialog createListDialog(IngredientSearchDialog.IngredientListener ingredientSelected)
    {
        IngredientSearchDialog dialog = new IngredientSearchDialog(context, ingredientSelected);
        return dialog;
    }

    public ManageListsDialog createManageListsDialog(ManageListsDialog.OnListAddedListener onListAdded)
    {
        ManageListsDialog dialog = new ManageListsDialog(context, onListAdded);
        return dialog;
    }

    public AboutDialog newAboutDialog()
    {
        AboutDialog dialog = new AboutDialog(context);
        return dialog;
    }

    public PhotoDialog newPhotoDialog(Uri photoUri)
    {
        PhotoDialog dialog = new PhotoDialog(context, photoUri);
        return dialog;
    }

    public UploadPhotoDialog createUriDialog(Uri photoUri, UploadPhotoDialog.PhotoCallback callback)
    {
        UploadPhotoDialog dialog = new UploadPhotoDialog(context, photoUri, callback);
        return dialog;
    }

    public TimerListDialog createIntentDialog(String title, Intent formIntent)
    {
        TimerListDialog dialog = new TimerListDialog(context, title, formIntent);
        return dialog;
    }

    public AddIngredientDialog newAddIngredientDialog(Material ingredient, float defaultAmount)
    {
        AddIngredientDialog dialog = new AddIngredientDialog(context, ingredient, defaultAmount);
        return dialog;
    }

    public TimerSettingsDialog createRecipeDialog(RecipeItem srcRecipe, CookTime stepInfo, int forStep, String currentCategory)
    {
        TimerSettingsDialog dialog = new TimerSettingsDialog(context, srcRecipe, stepInfo, forStep, currentCategory);
        return dialog;
    }

    public RecipePickerDialog newRecipePickerDialog()
    {
        RecipePickerDialog dialog = new RecipePickerDialog(context);
        return dialog;
    }

    public OptionsDialog newOptionsDialog(String title, LinkedList<OptionsDialog.OptionItem> items)
    {
        OptionsDialog dialog = new OptionsDialog(context, title, items);
        return dialog;
    }

    public SettingsDialog newSettingsDialog()
    {
        SettingsDialog dialog = new SettingsDialog(context);
        return dialog;
    }

    public UploadProcedureDialog showUploadDialog()
    {
        UploadProcedureDialog dialog = new UploadProcedureDialog(context);
        return dialog;
    }

    public SimpleDialog newSimpleDialog()
    {
        SimpleDialog dialog = new SimpleDialog(context);
        return dialog;
    }
}
