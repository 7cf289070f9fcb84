/*
 * Checks the social parts of a recipe's detail page against the Firestore data behind them: likes,
 * comments, saving to lists and the planner, and uploading a cover photo. Each test signs in a new
 * user, starts the main screen, and opens a recipe by id. It acts through the topmost overlay,
 * idling after every click so stored writes and their callbacks finish before the next assertion.
 * Reopening the recipe shows that a change came from stored data and not only from the view. The
 * photo test writes to a recipe document shared with other tests and removes its fields again in a
 * finally block.
 */
package com.zenverel.appk.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenverel.appk.TestSupport.read;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.TestSupport;
import com.zenverel.appk.ingredients.CookingControllerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecipeSocialTest {

    /**
     * Set at the start of each test, after the sign-in, so the screen belongs to that test's user.
     */
    private LayoutManager manager;

    private void open(String recipeId) {
        manager.openRecipe(recipeId, 0);
        TestSupport.idle(3);
    }

    private View top(int id) {
        return CookingControllerTest.top(manager, id);
    }

    /**
     * One idle step after the click lets posted UI work and Firestore callbacks run before the
     * caller asserts.
     */
    private void click(View view) {
        view.performClick();
        TestSupport.idle(1);
    }

    private String text(int id) {
        return CookingControllerTest.text(manager.findViewById(id));
    }

    /**
     * Direct handle to a recipe document, used to make the server's change and to undo the test's
     * writes.
     */
    private static DocumentReference doc(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id);
    }

    /**
     * Back closes the detail page, so opening the recipe again reloads it from storage.
     */
    private void reopen(String recipeId) {
        manager.onBackPressed();
        open(recipeId);
    }

    @Test
    public void likeAndUnlikeReachTheRecipeReopened() {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        open("gulas");
        ImageView icon = manager.findViewById(R.id.detail_like_img);
        // The recipe starts with 3 likes; liking raises the label to 4 and changes its wording.
        assertEquals("Like (3)", text(R.id.detail_like_msg));
        click(manager.findViewById(R.id.detail_like_btn));
        assertEquals("Liked (4)", text(R.id.detail_like_msg));
        reopen("gulas");
        assertEquals("Liked (4)", text(R.id.detail_like_msg));
        // The icon shows the done mark while liked and the like mark after unliking.
        assertEquals(R.mipmap.done, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(manager.findViewById(R.id.detail_like_btn));
        assertEquals("Like (3)", text(R.id.detail_like_msg));
        reopen("gulas");
        assertEquals("Like (3)", text(R.id.detail_like_msg));
        assertEquals(R.mipmap.like, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Each comment card as its text, then how many views its header holds (a third is the delete mark). */
    private List<String> cards() {
        ViewGroup cards = (ViewGroup) top(R.id.detail_comments_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Each list entry wraps the card at child 0. In the card, child 0 is the header row
            // and child 1 is the comment text.
            ViewGroup card = (ViewGroup) ((ViewGroup) cards.getChildAt(i)).getChildAt(0);
            out.add(CookingControllerTest.text(card.getChildAt(1)) + " " + ((ViewGroup) card.getChildAt(0)).getChildCount());
        }
        return out;
    }

    @Test
    public void addedCommentsAreListedOnTheRecipeAndOwnOnesDeleted() {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        open("gulas");
        // The recipe starts with one comment written by another user.
        assertEquals("Comments (1)", text(R.id.detail_comments_msg));
        for (String comment : new String[] {"Too salty", "Great with dumplings"}) {
            click(manager.findViewById(R.id.detail_comments_btn));
            // The submit on the comments overlay opens a second window with the text field; its
            // own submit posts the comment.
            click(top(R.id.alert_window_submit));
            ((TextView) top(R.id.alert_window_edit)).setText(comment);
            click(top(R.id.alert_window_submit));
            assertEquals(manager.getString(R.string.comment_added), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Comments (3)", text(R.id.detail_comments_msg));
        // Opening the list again shows the two new cards.
        click(manager.findViewById(R.id.detail_comments_btn));
        // another user's comment first, without the delete mark, then the two added, with it
        List<String> cards = cards();
        assertEquals("[Too salty 3, Great with dumplings 3]", cards.subList(1, 3).toString());
        // Only the other user's card has a header of two views, without the delete mark.
        assertTrue(cards.size() == 3 && cards.get(0).endsWith(" 2"));

        // tapping a card to read it deletes nothing; the delete mark takes the own ones off the recipe
        ViewGroup list = (ViewGroup) top(R.id.detail_comments_view);
        click(((ViewGroup) list.getChildAt(0)).getChildAt(0));
        click(((ViewGroup) list.getChildAt(1)).getChildAt(0));
        // Tapping the cards opened them for reading and removed nothing.
        assertEquals(3, list.getChildCount());
        for (String count : new String[] {"Comments (2)", "Comments (1)"}) {
            // Header child 2 of the card at index 1 is the delete mark. After the first delete,
            // the second own comment moves to index 1, so the same path deletes both.
            click(((ViewGroup) ((ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getChildAt(0)).getChildAt(2));
            assertEquals(count, text(R.id.detail_comments_msg));
        }
        // Only the other user's card is left.
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void recipeIsSavedToANewListToAnOfferedListAndToThePlanner() {
        String uid = TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        open("gulas");
        // no list yet: saving asks for the name of a new list
        click(manager.findViewById(R.id.detail_save_recipe));
        click(top(R.id.option_list));
        // With no list yet, the save dialog shows the empty-list message, and its submit asks for
        // a list name.
        assertEquals(View.VISIBLE, top(R.id.modal_save_recipe_empty_list).getVisibility());
        click(top(R.id.alert_window_submit));
        ((TextView) top(R.id.alert_window_edit)).setText("Sunday");
        click(top(R.id.alert_window_submit));
        // A list is stored in the user document under the uid, a fixed infix and the list name, as
        // an array of recipe ids.
        assertEquals("[gulas]", String.valueOf(read("users", uid).get(uid + "_receptylist_Sunday")));
        manager.onBackPressed();

        // another recipe is offered the list
        open("palacinky");
        click(manager.findViewById(R.id.detail_save_recipe));
        click(top(R.id.option_list));
        // Once a list exists, the dialog offers the lists instead, and submit adds the recipe to
        // the offered one.
        assertEquals(View.VISIBLE, top(R.id.detail_add_to_list_lists).getVisibility());
        click(top(R.id.alert_window_submit));
        assertEquals("[gulas, palacinky]", String.valueOf(read("users", uid).get(uid + "_receptylist_Sunday")));
        assertEquals(manager.getString(R.string.recipe_saved), ShadowToast.getTextOfLatestToast());

        // the planner takes the picked day
        click(manager.findViewById(R.id.detail_save_recipe));
        click(top(R.id.option_planner));
        ((DatePicker) top(R.id.planner_calendar)).updateDate(2030, 4, 17);
        click(top(R.id.alert_window_submit));
        assertEquals("{2030:4:17=[palacinky]}", String.valueOf(read("users", uid).get("daily_planner_data")));
    }

    @Test
    public void coverPhotoIsUploadedForApprovalAndOnceApprovedShownFullSize() throws Exception {
        TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        open("bruschetta");
        click(manager.findViewById(R.id.detail_image_bg));
        click(top(R.id.alert_window_submit));
        assertEquals(Intent.ACTION_PICK, shadowOf(manager).getNextStartedActivityForResult().intent.getAction());
        // The upload button stays disabled until a photo has been picked.
        assertFalse(top(R.id.alert_window_submit).isEnabled());
        // nothing picked: refused and closed
        manager.onActivityResult(155, Activity.RESULT_CANCELED, null);
        assertEquals(manager.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        assertEquals(null, top(R.id.create_uploaded_photo));

        // A small real file in the cache gives a file URI the dialog can read.
        File photo = new File(manager.getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[] {1, 2, 3}); }
        click(manager.findViewById(R.id.detail_image_bg));
        click(top(R.id.alert_window_submit));
        manager.onActivityResult(155, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(top(R.id.alert_window_submit).isEnabled());
        click(top(R.id.alert_window_submit));
        TestSupport.idle(1);
        // Undo map for the fields the upload and the approval step add to the shared recipe
        // document.
        Map<String, Object> undo = new HashMap<>();
        for (String field : new String[] {"awaiting_approval", "images_to_approve", "image"}) undo.put(field, FieldValue.delete());
        try {
            DocumentSnapshot recipe = read("recepty", "bruschetta");
            assertEquals(true, recipe.get("awaiting_approval"));
            String name = (String) ((List<?>) recipe.get("images_to_approve")).get(0);
            // The stored name begins with the recipe id, and the file lands under storage/recipes
            // in the app's files dir.
            assertTrue(name.startsWith("bruschetta") && new File(manager.getFilesDir(), "storage/recipes/" + name).isFile());
            assertEquals(manager.getString(R.string.photo_upload_success), CookingControllerTest.text(top(R.id.alert_window_text)));

            // approved (the server makes it the cover): the cover opens the photo full size
            doc("recepty", "bruschetta").update("image", name);
            open("bruschetta");
            click(manager.findViewById(R.id.detail_image_bg));
            assertTrue(top(R.id.main_photo_view) != null);
            click(top(R.id.main_photo_close));
            assertEquals(null, manager.findViewById(R.id.main_photo_view));
        } finally {
            // Runs even when an assertion fails, so later tests see the recipe without a pending
            // photo.
            doc("recepty", "bruschetta").update(undo);
            TestSupport.idle(1);
        }
    }
}
