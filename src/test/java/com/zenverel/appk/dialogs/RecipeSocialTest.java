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

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecipeSocialTest {

    private LayoutManager manager;

    private void open(String recipeId) {
        manager.openRecipe(recipeId, 0);
        TestSupport.idle(3);
    }

    private List<?> userList(String uid, String field) {
        return (List<?>) read("users", uid).get(field);
    }

    private View top(int id) {
        return CookingControllerTest.top(manager, id);
    }

    private void click(View view) {
        view.performClick();
        TestSupport.idle(1);
    }

    private String text(int id) {
        return CookingControllerTest.text(manager.findViewById(id));
    }

    private static DocumentReference doc(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id);
    }

    @Test
    public void likeAndUnlikeChangeTheCountTheIconAndTheUsersLikes() {
        String uid = TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        open("gulas");
        ImageView icon = manager.findViewById(R.id.detail_like_img);
        assertEquals("Like (3)", text(R.id.detail_like_msg));
        click(manager.findViewById(R.id.detail_like_btn));
        assertEquals("Liked (4)", text(R.id.detail_like_msg));
        assertEquals(R.mipmap.done, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(userList(uid, "liked").contains("gulas"));
        click(manager.findViewById(R.id.detail_like_btn));
        assertEquals("Like (3)", text(R.id.detail_like_msg));
        assertEquals(R.mipmap.like, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(userList(uid, "liked").contains("gulas"));
    }

    @Test
    public void commentsAreListedAddedAndOwnOnesDeleted() {
        String uid = TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        // a comment of this user, as the user's document and the server's copy in the recipe hold it
        Map<String, Object> mine = new HashMap<>();
        mine.put("uid", uid);
        mine.put("username", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        mine.put("comment", "Too salty");
        mine.put("date", new Timestamp(new Date(1700000000000L)));
        mine.put("recipeId", "gulas");
        doc("users", uid).update("comments", FieldValue.arrayUnion(mine));
        doc("recepty", "gulas").update("comments", FieldValue.arrayUnion(mine));
        TestSupport.idle(1);
        try {
            open("gulas");
            assertEquals("Comments (2)", text(R.id.detail_comments_msg));
            click(manager.findViewById(R.id.detail_comments_btn));
            ViewGroup cards = (ViewGroup) top(R.id.detail_comments_view);
            // only the own comment has the delete mark
            ViewGroup theirs = (ViewGroup) ((ViewGroup) cards.getChildAt(0)).getChildAt(0);
            ViewGroup own = (ViewGroup) ((ViewGroup) cards.getChildAt(1)).getChildAt(0);
            assertEquals("jana@example.com", ((TextView) ((ViewGroup) theirs.getChildAt(0)).getChildAt(0)).getText().toString());
            assertEquals(2 + " " + 3, ((ViewGroup) theirs.getChildAt(0)).getChildCount() + " " + ((ViewGroup) own.getChildAt(0)).getChildCount());
            click(own);
            assertEquals(1, cards.getChildCount());
            assertTrue(userList(uid, "comments").isEmpty());

            click(top(R.id.alert_window_submit));
            ((TextView) top(R.id.alert_window_edit)).setText("Great with dumplings");
            click(top(R.id.alert_window_submit));
            assertEquals(manager.getString(R.string.comment_added), ShadowToast.getTextOfLatestToast());
            Map<?, ?> added = (Map<?, ?>) userList(uid, "comments").get(0);
            assertEquals("Great with dumplings gulas " + uid, added.get("comment") + " " + added.get("recipeId") + " " + added.get("uid"));
        } finally {
            doc("recepty", "gulas").update("comments", FieldValue.arrayRemove(mine));
            TestSupport.idle(1);
        }
    }

    @Test
    public void recipeIsSavedToANewListToAnOfferedListAndToThePlanner() {
        String uid = TestSupport.signInNewUser();
        manager = TestSupport.startMainScreen();
        open("gulas");
        // no list yet: saving asks for the name of a new list
        click(manager.findViewById(R.id.detail_save_recipe));
        click(top(R.id.option_list));
        assertEquals(View.VISIBLE, top(R.id.modal_save_recipe_empty_list).getVisibility());
        click(top(R.id.alert_window_submit));
        ((TextView) top(R.id.alert_window_edit)).setText("Sunday");
        click(top(R.id.alert_window_submit));
        assertEquals("[gulas]", String.valueOf(read("users", uid).get(uid + "_receptylist_Sunday")));
        manager.onBackPressed();

        // another recipe is offered the list
        open("palacinky");
        click(manager.findViewById(R.id.detail_save_recipe));
        click(top(R.id.option_list));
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
        assertFalse(top(R.id.alert_window_submit).isEnabled());
        // nothing picked: refused and closed
        manager.onActivityResult(155, Activity.RESULT_CANCELED, null);
        assertEquals(manager.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        assertEquals(null, top(R.id.create_uploaded_photo));

        File photo = new File(manager.getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[] {1, 2, 3}); }
        click(manager.findViewById(R.id.detail_image_bg));
        click(top(R.id.alert_window_submit));
        manager.onActivityResult(155, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(top(R.id.alert_window_submit).isEnabled());
        click(top(R.id.alert_window_submit));
        TestSupport.idle(1);
        Map<String, Object> undo = new HashMap<>();
        for (String field : new String[] {"awaiting_approval", "images_to_approve", "image"}) undo.put(field, FieldValue.delete());
        try {
            DocumentSnapshot recipe = read("recepty", "bruschetta");
            assertEquals(true, recipe.get("awaiting_approval"));
            String name = (String) ((List<?>) recipe.get("images_to_approve")).get(0);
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
            doc("recepty", "bruschetta").update(undo);
            TestSupport.idle(1);
        }
    }
}
