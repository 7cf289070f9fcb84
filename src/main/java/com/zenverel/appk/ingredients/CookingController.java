/*
 * Drives the cooking mode of a recipe loaded from a Firestore document. It turns the recipe's step
 * maps into StepItem views and tracks the current step. It moves every item between the enabled,
 * finished and disabled states as checkboxes report clicks through onStepClicked. Progress is
 * recorded with the LayoutManager on each move. Reaching the end shows a toast or a confirm dialog
 * and removes the recipe's timer. getTotals lazily sums the ingredient nutrients, scaled to the
 * recipe's grammage.
 */
package com.zenverel.appk.ingredients;

import android.widget.Toast;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.TimerServiceProvider;
import com.zenverel.appk.dialogs.AlertDialog;
import com.zenverel.appk.dialogs.DialogFactory;
import com.zenverel.appk.services.RecipeRepository;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class CookingController extends Recipe {
    private LinkedList<Ingredient> unfinalizedIngredients = new LinkedList<>();
    private LinkedList<StepItem> stepItems;
    private boolean stepsEnabled = false;
    /**
     * Counts only non-header steps, because a header shares its position with the step after it.
     */
    private int currentStep;
    private boolean alreadyCooked;
    private boolean finished = false;
    private LayoutManager layout;
    private NutrientTable totals;

    public CookingController(DocumentSnapshot snap, LayoutManager layout){
        super(snap);

        this.layout = layout;
        // Recipes already cooked finish with a short toast instead of the confirm dialog.
        this.alreadyCooked = RecipeRepository.getInstance().isCooked(getTitle());
        loadSteps(getStepsData());
    }

    /**
     * A subclass is chosen only when "type" is present. An "option" entry wins over "timer", then
     * type "reference" or "header" is checked. Anything else, or a missing type, becomes a plain
     * StepItem built from the "step" text.
     */
    private StepItem createStep(Map<String,Object> step,int position){
        Object option = step.get("type");
        if (option != null){
            if (step.get("option") != null){
                return new OptionStep(position,step,this,layout);
            }
            else if (step.get("timer") != null){
                return new TimerStep(position,step,this,layout);
            }
            else if(option.equals("reference"))
            {
                return new ReferenceStep(position,step,this,layout);
            }
            else if (option.equals("header")){
                return new HeaderStep(position,step,this,layout);
            }
        }
        return new StepItem(position,step.get("step").toString(),this,layout);
    }

    /**
     * Progress is recorded before anything else. The step finishes cooking when it equals the item
     * count, which includes headers. Otherwise the item at this position becomes ENABLED, lower
     * positions FINISHED and higher ones DISABLED.
     */
    private void goToStep(int step) {
        layout.addRecipeInProgress(getTitle(), step);
        currentStep = step;
        if (currentStep == stepItems.size()) {
            finishCooking();
        }
        else {
            for (StepItem step2 : stepItems) {

                StepItem.StepState state2 = StepItem.StepState.DISABLED;
                if (step2.getPosition() == currentStep) {
                    state2 = StepItem.StepState.ENABLED;
                } else if (step2.getPosition() < currentStep) {
                    state2 = StepItem.StepState.FINISHED;
                } else {
                    if (step2.getPosition() <= currentStep) {
                        continue;
                    }
                }
                step2.applyState(state2);
            }
        }
    }

    /**
     * Accepting the dialog marks the recipe cooked on the detail page. In both branches finished
     * is set and the timer stored under the recipe title is removed.
     */
    private void finishCooking(){
        if (alreadyCooked){
            Toast.makeText(layout,layout.getString(R.string.cooking_finished_raw),Toast.LENGTH_SHORT).show();
        } else {
            DialogFactory.getInstance(layout).createConfirmDialog(layout.getString(R.string.cooked_no_counter),layout.getString(R.string.cooked_done_text),
                    ()->{
                        layout.getDetailPage().markCooked();
                    }).setIconId(R.mipmap.done);
        }
        finished = true;
        TimerServiceProvider.removeTimer(getTitle(),layout.getApplicationContext());
    }

    public void addUnfinalizedIngredient(Ingredient ingredient){
        unfinalizedIngredients.add(ingredient);
    }

    /**
     * A header takes the current counter without advancing it, so [header, A, B] gives positions
     * 0, 0 and 1.
     */
    public void loadSteps(ArrayList<Map<String,Object>> stepsData) {
        int step_num = 0;

        LinkedList<StepItem> stepItems = new LinkedList<>();

        for (Map<String, Object> step : stepsData) {
            if (step.get("type") != null && step.get("type").equals("header"))
            {
                stepItems.add(createStep(step, step_num));
            }
            else
            {
                stepItems.add(createStep(step, step_num));
                step_num++;
            }
        }
        this.stepItems = stepItems;
    }

    /**
     * Shows or hides the checkbox and icon of every item. HeaderStep items are left unchanged when
     * showing.
     */
    public void setStepsEnabled(boolean value) {
        this.stepsEnabled = value;
        for (StepItem step : stepItems) {
            step.setCheckVisible(value);
        }
    }

    /**
     * num is the position the user wants to make current: unticking a step passes its own
     * position, ticking it passes position + 1.
     */
    public void onStepClicked(int num){
        if (num < currentStep)
        {
            // Going back needs confirmation. Closing the dialog calls goToStep(currentStep) again,
            // so checkbox states are re-applied to match whatever step is then current.
            new AlertDialog(layout,layout.getString(R.string.stepping_back_header),layout.getString(R.string.stepping_back_body),
                    ()->{
                        goToStep(num);
                    }){
                @Override
                public void close() {
                    super.close();
                    goToStep(currentStep);
                }
            };
        }
        else if (num == currentStep +1)
        {
            // header steps don't count as positions, so shift the target index past them
            int i2 = num;
            // For example, [header, A, B] with B ticked gives num 2 and i2 3. That equals
            // stepItems.size(), so cooking finishes.
            for (int i = 0; i < getSteps().size() && i < i2; i++) {
                if (getStepItems().get(i) instanceof HeaderStep)
                    i2++;
            }
            goToStep(num);
            layout.addRecipeInProgress(getTitle(), num);
            // With no header before the target, i2 equals num and goToStep has already finished.
            if (i2 == stepItems.size() && i2 != num) {
                finishCooking();
            }
        }
        else {
            // Any other jump goes straight to num, with no header adjustment.
            goToStep(num);
            layout.addRecipeInProgress(getTitle(), num);
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public LinkedList<Ingredient> getUnfinalizedIngredients() {
        return unfinalizedIngredients;
    }

    /**
     * The result is computed once and cached in totals, so later changes to the ingredients are
     * not reflected.
     */
    public LinkedList<NutrientValue> getTotals() {
        if (totals == null){
            totals = new NutrientTable();
            if (getIngredients() != null && !getIngredients().isEmpty())
            {
                for (Ingredient ingr :getIngredients()) {
                    LinkedList<NutrientValue> nutrs  = ingr.getNutrients().getNutrients();
                    if (nutrs != null && !nutrs.isEmpty()){
                        for (NutrientValue nutr :nutrs) {
                            // For example, a nutrient amount of 10, an ingredient amount of 200
                            // and grammage 250 give 10*200/100*(100/250) = 8.
                            float total =  nutr.getAmount() *ingr.getAmount()/100*(100/getGrammage());
                            totals.addAmount(nutr.getKey(),total);
                        }
                    }
                }
            }
        }
        return this.totals.getNutrients();
    }

    public LinkedList<StepItem> getStepItems() {
        return stepItems;
    }

    public boolean isAlreadyCooked() {
        return alreadyCooked;
    }

    public boolean isStepsEnabled() {
        return stepsEnabled;
    }

    public boolean isFinished() {
        return finished;
    }
}
