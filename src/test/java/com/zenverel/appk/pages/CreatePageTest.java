/*
 * Robolectric tests that drive the recipe editor, CreatePage, through its dialogs and check what
 * reaches the Firestore "recepty" collection and the local image folder. Each test starts from a
 * fresh signed-in user via newRecipeEditor, so queries by author see only that test's documents.
 * The static helpers work on the page's root layout, where dialogs are stacked as the last
 * children. find searches newest children first, top returns the newest overlay, and press and
 * submit click inside it. Most UI steps are followed by TestSupport.idle before the result is
 * read.
 */
package com.zenverel.appk.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.net.Uri;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.*;
import com.zenverel.appk.*;
import com.zenverel.appk.components.Selector;
import com.zenverel.appk.services.RecipeRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreatePageTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Depth-first search that checks the view itself before its children and walks children from
     * last to first, so the most recently added overlay wins over the page beneath it. With text
     * null any instance of type matches; otherwise the view must also be a TextView with exactly
     * that text, which includes Buttons and EditTexts. Returns null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || v instanceof TextView && ((TextView) v).getText().toString().equals(text)))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** The overlay on top: dialogs are added last to the page's root layout. */
    static View top(CreatePage page) {
        // Assumes the root has at least one child; the last one is the overlay added most
        // recently.
        ViewGroup root = page.findViewById(R.id.create_parent);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /** Clicks the button with that label, looking in the overlays first. */
    static void press(CreatePage page, int label) {
        // The label is resolved to the page's string and matched exactly; if no button has it,
        // find returns null and the click throws NullPointerException, failing the test.
        find(page.findViewById(R.id.create_parent), Button.class, page.getString(label)).performClick();
    }

    /**
     * Confirms the topmost dialog; text null leaves its edit field as it is, for dialogs driven by
     * selectors instead of typing.
     */
    static void submit(CreatePage page, String text) {
        View dialog = top(page);
        if (text != null) ((TextView) dialog.findViewById(R.id.alert_window_edit)).setText(text);
        dialog.findViewById(R.id.alert_window_submit).performClick();
        TestSupport.idle(1);
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Idles first because Task.getResult throws IllegalStateException while the task is still
     * incomplete.
     */
    static <T> T result(Task<T> task) {
        TestSupport.idle(1);
        return task.getResult();
    }

    /**
     * String.valueOf turns a missing field into "null", so an absent key shows up as a mismatch in
     * the compared list rather than as an exception.
     */
    static List<String> fields(DocumentSnapshot doc, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) values.add(String.valueOf(doc.get(key)));
        return values;
    }

    static File storage(Activity page, String name) {
        // Recipe images are expected under the app's files directory at storage/recipes/ with the
        // document's image value as the file name.
        return new File(page.getFilesDir(), "storage/recipes/" + name);
    }

    static Uri smallImage(Activity page) throws Exception {
        File file = new File(page.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x4 blank PNG; every call overwrites the same cache file and returns the same Uri.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the pick the page started, as Android does. */
    static void answerPick(Activity page, Uri picked) {
        // Takes the page's pending start-for-result off the queue and answers it with the picked
        // Uri as data; if the page started nothing this throws, so call it once per pick.
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        TestSupport.idle(1);
    }

    /**
     * Each step reads top(page) again because the search, results and amount views all live in the
     * overlay opened by add_item.
     */
    static void addIngredient(CreatePage page, String name, String amount) {
        press(page, R.string.add_item);
        ((TextView) top(page).findViewById(R.id.tabs_add_polozka_search)).setText(name.substring(0, 3));
        top(page).findViewById(R.id.tabs_find_resource_btn).performClick();
        TestSupport.idle(1);
        find(top(page).findViewById(R.id.tabs_add_surovina_results), TextView.class, name).performClick();
        ((TextView) top(page).findViewById(R.id.tabs_add_polozka_existing_mnozstvi)).setText(amount);
        submit(page, null);
        // The confirm leaves an overlay open, which is closed here so the next press starts from
        // the page.
        page.closeTopOverlay();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads alternating key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a repeated key keeps its later value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static void touch(View view, int action) {
        // Event and down time are both now, at point (1, 1) inside the view, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /**
     * Order matters: the licence must be accepted and a user signed in before the main screen
     * starts, and the create button only starts CreatePage, which followStartedActivity then
     * brings up.
     */
    private CreatePage newRecipeEditor() throws Exception {
        TestSupport.acceptEula();
        TestSupport.signInNewUser();
        LayoutManager manager = TestSupport.startMainScreen();
        manager.getOverviewPage().getView().findViewById(R.id.act_cookbooks_create).performClick();
        return (CreatePage) TestSupport.followStartedActivity(manager);
    }

    @Test
    public void writesAndUploadsANewRecipe() throws Exception {
        CreatePage page = newRecipeEditor();
        LayoutManager manager = LayoutManager.getInstance();
        String uid = manager.getServiceHelper().getUserId();
        // Name, time, grammage and difficulty are each set through their own dialog and confirmed
        // with submit.
        page.findViewById(R.id.create_header_text).performClick();
        submit(page, "Test soup");
        page.findViewById(R.id.create_time).performClick();
        ((Selector) top(page).findViewById(R.id.hours)).setSelectedItemPosition(2);
        ((Selector) top(page).findViewById(R.id.minutes)).setSelectedItemPosition(15);
        submit(page, null);
        page.findViewById(R.id.create_grammary).performClick();
        // Entered as "400" but shown as "400.0", so the value is kept as a number and formatted
        // back.
        submit(page, "400");
        page.findViewById(R.id.create_difficulty).performClick();
        // Position 3 shows as difficulty 4 in the assertion below, and the saved document holds
        // "4".
        find(top(page), Selector.class, null).setSelectedItemPosition(3);
        submit(page, null);
        assertEquals("Test soup", text(page, R.id.create_header_text));
        assertEquals("2:15", text(page, R.id.create_time_text));
        assertEquals(page.getString(R.string.x_per_portion, "400.0"), text(page, R.id.create_grammary_text));
        assertEquals(page.getString(R.string.x_difficulty, 4), text(page, R.id.create_difficulty_text));

        addIngredient(page, "Potatoes", "300");
        // The amount row shows "300.0" after adding; editing it to 250 must reach the saved
        // surovinyMap as 250.0.
        find(page.findViewById(R.id.create_suroviny), com.zenverel.appk.components.EditText.class, "300.0").setText("250");

        // procedure from a picture with no text in it: the bare bullet stays
        Uri photo = smallImage(page);
        page.findViewById(R.id.create_upload_procedure).performClick();
        press(page, R.string.upload_from_photo);
        answerPick(page, photo);
        // The 4x4 image has no text, so the procedure keeps only the leading bullet.
        assertEquals("• ", text(page, R.id.create_postup_text));
        // the photo shows below the procedure; the cover keeps its placeholder
        assertEquals(R.drawable.ic_photo, shadowOf(((ImageView) page.findViewById(R.id.create_image)).getDrawable()).getCreatedFromResId());
        ImageView procedurePhoto = page.findViewById(R.id.detail_image);
        // Polls for up to 50 times 100 ms, about five seconds, idling each round so the decoded
        // image can be posted back.
        for (int wait = 0; wait < 50 && procedurePhoto.getDrawable() == null; wait++) { // Glide decodes off the main thread
            Thread.sleep(100);
            TestSupport.idle(0);
        }
        assertNotNull(procedurePhoto.getDrawable());
        page.closeTopOverlay();
        ((TextView) page.findViewById(R.id.create_postup_text)).append("Boil water\nAdd potatoes");
        assertEquals("• Boil water\n• Add potatoes", text(page, R.id.create_postup_text));

        page.findViewById(R.id.create_image).performClick();
        answerPick(page, photo);
        // The cover pick opens a confirmation dialog that submit accepts.
        submit(page, null);

        press(page, R.string.label_save);
        // The save dialog asks for a category; "soups" is stored as obor.
        submit(page, "soups");
        TestSupport.idle(1);
        assertTrue(page.isFinishing());
        // Matching on the contains_resource flag as well as the author checks that the flag is
        // written for the ingredient kept in surovinyMap.
        List<DocumentSnapshot> saved = result(db.collection("recepty").whereEqualTo("contains_resource.brambory", true)
                .whereEqualTo("author", uid).get()).getDocuments();
        assertEquals(1, saved.size());
        DocumentSnapshot doc = saved.get(0);
        assertEquals(Arrays.asList("Test soup", "own", "soups", "2:15", "4", "400.0", "{brambory=250.0}", uid,
                "[{step=Boil water, type=simple}, {step=Add potatoes, type=simple}]"), fields(doc, "name_english",
                "country", "obor", "time", "difficulty", "grammage", "surovinyMap", "author", "postup_en"));
        assertTrue(doc.get("uploaded_on") instanceof Timestamp);
        // The stored image name must point at a real file in the local storage folder.
        assertTrue(storage(page, doc.getString("image")).isFile());

        // it is in the own cookbook, and opens in the recipe page
        View own = RecipeRepository.getInstance().findCookbookView("own");
        own.findViewById(R.id.layout).performClick();
        ((Selector) own.findViewById(R.id.obory_spinner)).scrollToPosition(1);
        TestSupport.idle(2);
        View row = find(manager.getOverviewPage().getView().findViewById(R.id.results_layout), TextView.class, "Test soup");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        TestSupport.idle(2);
        assertTrue(manager.isRecipeOpen());
        assertEquals("Test soup", ((TextView) manager.getDetailPage().getView().findViewById(R.id.detail_header)).getText().toString());
    }

    @Test
    public void takingAPhotoAsksForTheCameraFirst() throws Exception {
        CreatePage page = newRecipeEditor();
        // Clears earlier started activities so the next checks see only what the take-photo button
        // starts.
        shadowOf(page).clearNextStartedActivities();
        page.findViewById(R.id.create_upload_procedure).performClick();
        press(page, R.string.label_take_photo);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The permission request shows up as one started activity with code 100, and nothing else
        // is started while the permission is not yet granted.
        assertEquals(100, shadowOf(page).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        // A denial must show a toast and still start no camera intent.
        page.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(page.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, pressing again starts the capture intent directly with code
        // 1888, without asking.
        press(page, R.string.label_take_photo);
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE 1888", capture.intent.getAction() + " " + capture.requestCode);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readsTheProcedureFromAPhoto() throws Exception {
        CreatePage page = newRecipeEditor();
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Bitmap blank = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // Copied before drawing so blank stays pure white while photo gets the text.
        Bitmap photo = blank.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setTextSize(56);
        String[] lines = {"Boil water", "Add pasta", "Drain well"};
        // Baselines at y 90, 190 and 290 keep the three 56 px lines apart on the 640 by 360 image.
        for (int i = 0; i < lines.length; i++) new Canvas(photo).drawText(lines[i], 40, 90 + 100 * i, paint);
        // a blank picture leaves the bare bullet; the photo's lines become steps
        for (Bitmap shot : new Bitmap[] {blank, photo}) {
            page.findViewById(R.id.create_upload_procedure).performClick();
            press(page, R.string.label_take_photo);
            Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
            // The camera result is answered with the bitmap in the "data" extra.
            shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", shot));
            page.closeTopOverlay();
            assertEquals(shot == photo ? "• Boil water\n• Add pasta\n• Drain well" : "• ", text(page, R.id.create_postup_text));
        }
        // saved as it stands, each line is one step
        page.findViewById(R.id.create_header_text).performClick();
        submit(page, "Pasta");
        press(page, R.string.label_save);
        submit(page, "pasta");
        TestSupport.idle(1);
        // Taking the first document relies on the new user having saved only this one recipe.
        DocumentSnapshot doc = result(db.collection("recepty").whereEqualTo("author", LayoutManager.getInstance().getServiceHelper().getUserId()).get()).getDocuments().get(0);
        assertEquals("[{step=Boil water, type=simple}, {step=Add pasta, type=simple}, {step=Drain well, type=simple}]", fields(doc, "postup_en").get(0));
    }

    @Test
    public void formRefusesEmptyTextsAndKeepsTheBullets() throws Exception {
        CreatePage page = newRecipeEditor();
        TextView procedure = page.findViewById(R.id.create_postup_text);
        procedure.setText("• Mix");
        procedure.append("\n");
        // A newline in the procedure starts a new bulleted line.
        assertEquals("• Mix\n• ", procedure.getText().toString());
        procedure.setText("");
        // Clearing the field puts the bullet back, so the procedure is never fully empty.
        assertEquals("• ", procedure.getText().toString());

        // a picker that hands back nothing changes nothing
        page.findViewById(R.id.create_image).performClick();
        // A cancelled pick with no data intent must give the invalid-file toast and open no
        // UploadPhotoDialog.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(page.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        assertFalse(top(page) instanceof com.zenverel.appk.dialogs.UploadPhotoDialog);
        // Reset so the next toast assertion cannot pass on the toast left from the previous step.
        ShadowToast.reset();
        page.startFileSource(null);
        // An OK result whose intent carries no data is also refused as an invalid file.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(page.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        assertEquals("• ", procedure.getText().toString());

        // saving with an empty category name writes nothing
        press(page, R.string.label_save);
        submit(page, "");
        assertEquals(page.getString(R.string.empty_text_err), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertTrue(result(db.collection("recepty").whereEqualTo("author", LayoutManager.getInstance().getServiceHelper().getUserId()).get()).isEmpty());
    }

    @Test
    public void removesAnIngredientOnlyAfterAHeldPress() throws Exception {
        CreatePage page = newRecipeEditor();
        addIngredient(page, "Potatoes", "300");
        addIngredient(page, "Onion", "100");
        ViewGroup rows = page.findViewById(R.id.create_suroviny);

        // Two adds leave two rows; only the one that is held is removed.
        TextView onion = find(rows, TextView.class, "Onion"); // a tap, then a held press
        touch(onion, MotionEvent.ACTION_DOWN);
        // A quick tap followed by the same 400 ms wait must not open the removal dialog, which
        // shows the dialog depends on the press being held.
        touch(onion, MotionEvent.ACTION_UP);
        Thread.sleep(400);
        TestSupport.idle(1);
        assertFalse(top(page) instanceof com.zenverel.appk.dialogs.AlertDialog);

        // Here the finger stays down through the 400 ms wait, and the idle runs the delayed work
        // before the dialog is checked.
        touch(onion, MotionEvent.ACTION_DOWN);
        Thread.sleep(400);
        TestSupport.idle(1);
        assertEquals(page.getString(R.string.remove_resource), ((TextView) top(page).findViewById(R.id.alert_window_header)).getText().toString());
        submit(page, null);
        assertNull(find(rows, TextView.class, "Onion"));
        assertNotNull(find(rows, TextView.class, "Potatoes"));
    }

    @Test
    public void editsAndDeletesOwnRecipe() throws Exception {
        TestSupport.acceptEula();
        String uid = TestSupport.signInNewUser();
        LayoutManager manager = TestSupport.startMainScreen();
        // A placeholder image file named after the user, so the test can check that replacing the
        // image deletes it.
        File oldImage = storage(manager, "old" + uid);
        oldImage.getParentFile().mkdirs();
        assertTrue(oldImage.createNewFile());
        // Written straight to Firestore in the stored shape, including a custom ingredient and
        // steps without a type, to check that the editor loads such documents.
        Map<String, Object> recipe = map("author", uid, "name_english", "Onion soup", "country", "own", "obor", "soups",
                "time", "0:30", "difficulty", 2, "grammage", 300, "image", "old" + uid,
                "surovinyMap", map("cibule", 100), "contains_resource", map("cibule", true),
                "custom_ingredients", Collections.singletonList(map("name", "Salt", "mnozstvi", 5, "jednotka", "g", "typ", "koreni")),
                "postup_en", Arrays.asList(map("step", "Chop"), map("step", "Fry")));
        String id = result(db.collection("recepty").add(recipe)).getId();

        // Opened through the detail page so the edit button starts CreatePage for this document
        // id.
        manager.openRecipe(id, 0);
        TestSupport.idle(2);
        manager.getDetailPage().getView().findViewById(R.id.detail_edit).performClick();
        CreatePage page = (CreatePage) TestSupport.followStartedActivity(manager);
        assertEquals("Onion soup", text(page, R.id.create_header_text));
        assertEquals("0:30", text(page, R.id.create_time_text));
        assertEquals(page.getString(R.string.x_difficulty, 2), text(page, R.id.create_difficulty_text));
        assertEquals("• Chop\n• Fry", text(page, R.id.create_postup_text));
        assertNotNull(find(page.findViewById(R.id.create_suroviny), TextView.class, "Onion"));
        assertNotNull(find(page.findViewById(R.id.create_suroviny), TextView.class, "Salt"));

        page.findViewById(R.id.create_header_text).performClick();
        submit(page, "Better soup");
        page.findViewById(R.id.create_image).performClick();
        answerPick(page, smallImage(page));
        submit(page, null);
        // a save that the store refuses (the recipe is gone meanwhile) leaves the page and the old image
        db.collection("recepty").document(id).delete();
        press(page, R.string.label_save);
        submit(page, null);
        TestSupport.idle(1);
        assertFalse(page.isFinishing());
        assertTrue(oldImage.exists());
        // Writing the same map under the same id brings the document back for a second save.
        db.collection("recepty").document(id).set(recipe);
        TestSupport.idle(1);
        page.closeTopOverlay();
        press(page, R.string.label_save);
        // The save dialog is prefilled with the recipe's stored obor.
        assertEquals("soups", ((TextView) top(page).findViewById(R.id.alert_window_edit)).getText().toString());
        submit(page, null);
        TestSupport.idle(1);
        DocumentSnapshot doc = result(db.collection("recepty").document(id).get());
        Map<?, ?> custom = (Map<?, ?>) ((List<?>) doc.get("custom_ingredients")).get(0);
        // The custom ingredient's amount of 5 comes back as 5.0, and its other fields are kept.
        assertEquals("Better soup Salt 5.0 koreni", doc.getString("name_english") + " " + custom.get("name") + " "
                + custom.get("mnozstvi") + " " + custom.get("typ"));
        // A successful save stores a new image name, writes that file and deletes the old one.
        assertNotEquals("old" + uid, doc.getString("image"));
        assertTrue(storage(page, doc.getString("image")).isFile());
        assertFalse(oldImage.exists());
        assertTrue(page.isFinishing());
        assertEquals("Better soup", ((TextView) manager.getDetailPage().getView().findViewById(R.id.detail_header)).getText().toString());

        // with no steps in the shown language the procedure starts empty; leaving asks to
        // discard; deleting removes the document and its image
        db.collection("recepty").document(id).update("postup_en", com.google.firebase.firestore.FieldValue.delete());
        // A fresh editor for the same id, opened directly with the recipe_id extra, after
        // postup_en has been removed.
        page = Robolectric.buildActivity(CreatePage.class, new Intent(manager, CreatePage.class).putExtra("recipe_id", id)).setup().get();
        TestSupport.idle(2);
        assertEquals("• ", text(page, R.id.create_postup_text));
        // The first back press opens the discard question; the second must not finish the page.
        page.onBackPressed();
        assertEquals(page.getString(R.string.throw_away), ((TextView) top(page).findViewById(R.id.alert_window_header)).getText().toString());
        page.onBackPressed();
        assertFalse(page.isFinishing());
        // Confirming deletion finishes the page and removes the document, its image file and the
        // repository's title.
        page.findViewById(R.id.create_delete_recipe).performClick();
        submit(page, null);
        assertTrue(page.isFinishing());
        assertFalse(result(db.collection("recepty").document(id).get()).exists());
        assertFalse(storage(page, doc.getString("image")).exists());
        assertEquals("", RecipeRepository.getInstance().findRecipe(id).getTitle());
    }
}
