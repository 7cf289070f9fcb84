/*
 * Offers two ways to save a recipe: adding it to one of the user's recipe lists or planning it on
 * a calendar date. populate builds the list choices from RecipeRepository, keeping only lists that
 * do not already hold recipeId. It then shows the SELECT subpage, whose two options switch to LIST
 * or MEAL_PLANNER through setSubpage. The submit action reads subpage to decide what to save: a
 * list name from listSelector, a date from datePicker, or nothing in SELECT. listItems and both
 * view fields are filled by populate, so the submit action relies on populate having run first.
 */
package com.zenverel.appk.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.components.SelectorItem;
import com.zenverel.appk.services.RecipeRepository;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AddToListDialog extends BaseDialog
{
    /**
     * Lists the recipe can still be added to. populate fills it, and submit checks it to choose
     * between the selector and the ManageListsDialog add flow.
     */
    private LinkedList<SelectorItem> listItems;
    private DatePicker datePicker;
    private Selector listSelector;
    /**
     * Id of the recipe being saved; it goes to every repository call and is used in populate to
     * filter out lists that already contain it.
     */
    String recipeId;

    /**
     * Which panel is showing; it is set only by setSubpage and read by the submit action.
     */
    Mode subpage;

    /**
     * SELECT is the starting choice between the other two modes and has no submit case of its own.
     */
    private enum Mode {LIST, MEAL_PLANNER, SELECT}

    protected AddToListDialog(BaseActivity activity, String recipeId)
    {
        super(activity, activity.getString(R.string.save_recipe));

        this.recipeId = recipeId;
        iconRes = R.mipmap.add;

        onSubmit = () ->
        {
            Calendar calendar;
            switch(subpage)
            {
                case LIST:
                    // No list is offered when none exist or the recipe is already in all of them.
                    // The add flow of ManageListsDialog opens instead, and the name entered there
                    // goes to addRecipeToList for this recipe.
                    if(listItems.isEmpty())
                    {
                        new ManageListsDialog(activity, name ->
                                RecipeRepository.getInstance().addRecipeToList(recipeId, name)).onAddClicked();
                    }
                    else
                    {
                        // When the selector yields an empty value, no repository call is made.
                        if(!listSelector.getSelectedValue().isEmpty())
                        {
                            RecipeRepository.getInstance().addRecipeToList(recipeId, listSelector.getSelectedValue());
                        }
                    }
                    break;
                case MEAL_PLANNER:
                    // Calendar.getInstance starts at the current time and only year, month and day
                    // are replaced, so the time of day stays as now. DatePicker months are
                    // zero-based like Calendar's: picking 5 March gives getMonth() == 2, which is
                    // Calendar.MARCH.
                    calendar = Calendar.getInstance();
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                    // CalendarDay comes from the material calendar view library and is written out
                    // in full because it is not imported.
                    RecipeRepository.getInstance().addPlannedRecipe(recipeId,
                            com.prolificinteractive.materialcalendarview.CalendarDay.from(calendar));

                    break;
            }
        };

        // The layout is inflated with no parent and attached by setDialogContent; setup is called
        // last, once the content is in place.
        LinearLayout addToListContent = (LinearLayout) ViewGroup.inflate(activity, R.layout.modal_add_to_list, null);

        setDialogContent(addToListContent);

        setup();

    }

    /**
     * All three panels are hidden first and then only the one for page is shown, so exactly one is
     * visible. In SELECT the two option listeners are attached on each call, and each tap calls
     * setSubpage again with the chosen mode.
     */
    private void setSubpage(Mode page)
    {
        subpage = page;

        findViewById(R.id.list_picker).setVisibility(View.GONE);
        findViewById(R.id.planner_calendar).setVisibility(View.GONE);
        findViewById(R.id.option_layout).setVisibility(View.GONE);

        switch(subpage)
        {
            case LIST:
                findViewById(R.id.list_picker).setVisibility(View.VISIBLE);
                break;
            case MEAL_PLANNER:
                findViewById(R.id.planner_calendar).setVisibility(View.VISIBLE);
                break;
            case SELECT:
                findViewById(R.id.option_layout).setVisibility(View.VISIBLE);

                findViewById(R.id.option_list).setOnClickListener(clicked -> setSubpage(Mode.LIST));
                findViewById(R.id.option_planner).setOnClickListener(clicked -> setSubpage(Mode.MEAL_PLANNER));
                break;
        }

    }

    @Override
    protected void populate()
    {
        listSelector = findViewById(R.id.detail_add_to_list_lists);
        datePicker = findViewById(R.id.planner_calendar);


        // A null or empty result leaves listItems empty.
        LinkedList<SelectorItem> listFilters = RecipeRepository.getInstance().getRecipeListFilters();

        listItems = new LinkedList<>();

        if (listFilters != null && !listFilters.isEmpty())
        {
            for (SelectorItem filter : listFilters)
            {
                // Each list's recipe ids are fetched, and a list is offered only if it lacks
                // recipeId. For example, if list A holds this recipe and list B does not, only B
                // is offered.
                List<String> recipeIds = RecipeRepository.getInstance().getRecipeListItems(filter.getValue());
                if (!recipeIds.contains(recipeId))
                {
                    listItems.add(filter);
                }
            }
        }

        listSelector.setItems(listItems, 0);

        TextView emptyListNote = findViewById(R.id.modal_save_recipe_empty_list);

        // With nothing to offer, the note takes the selector's place.
        if(listItems.isEmpty())
        {
            emptyListNote.setVisibility(View.VISIBLE);
            listSelector.setVisibility(View.GONE);
        }
        else
        {
            emptyListNote.setVisibility(View.GONE);
            listSelector.setVisibility(View.VISIBLE);
        }
        // Every populate ends on the SELECT choice screen.
        setSubpage(Mode.SELECT);
    }

}
