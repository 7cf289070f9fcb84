/*
 * Shows a recipe's comments as cards and lets the current user add a comment or delete their own.
 * The title shows the comment count, and the submit button, relabelled to add, opens an
 * EditTextDialog. The entered text is saved as a map appended with arrayUnion to the comments
 * array of the user's document in the Firestore users collection. populate builds one card per
 * comment in the list passed in, showing user, date and text. Cards whose uid matches the current
 * user also get a delete mark, which removes a map with the same keys using arrayRemove.
 */
package com.zenverel.appk.dialogs;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnCompleteListener;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.ingredients.Comment;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;
import com.google.firebase.firestore.FieldValue;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CommentsDialog extends BaseDialog
{
    private String recipeId;
    private BaseActivity activity;
    /**
     * Comments to display, in the given order; only populate reads them.
     */
    private LinkedList<Comment> comments;

    protected CommentsDialog(
            BaseActivity activity, String recipeId,
            LinkedList<Comment> comments)
    {
        // getString fills comments.size() into the Comments string, so comments must be non-null
        // here.
        super(activity, activity.getString(R.string.Comments, comments.size()));
        this.activity = activity;
        this.recipeId = recipeId;
        this.comments = comments;
        iconRes = R.mipmap.comment;

        getSubmitBtn().setText(activity.getString(R.string.add));

        onSubmit = () ->
        {
            EditTextDialog window = new EditTextDialog(activity,
                    activity.getString(R.string.add_comment),
                    text ->
                    {
                        Map<String, Object> comment = new HashMap<>();

                        // The keys username, comment, date, uid and recipeId form the stored
                        // element. The delete path builds a map with the same keys because
                        // arrayRemove removes only elements equal to the whole map.
                        comment.put("username", AppearanceManager.getInstance(activity).getUserEmail());
                        comment.put("comment", text);
                        // The date is the device's current time as a Date.
                        comment.put("date", Calendar.getInstance().getTime());
                        comment.put("uid", AppearanceManager.getInstance(activity).getUserId());
                        comment.put("recipeId", recipeId);
                        // Firestore's update fails if the user document does not exist. The toast
                        // shows comment_added on success and not_connected on any failure.
                        RecipeRepository.getDb()
                                .collection("users")
                                .document(AppearanceManager.getInstance(activity).getUserId())
                                .update("comments", FieldValue.arrayUnion(comment))
                                .addOnCompleteListener((OnCompleteListener<Void>) task -> Toast.makeText(
                                        activity, activity.getString(task.isSuccessful() ? R.string.comment_added : R.string.not_connected),
                                        Toast.LENGTH_SHORT)
                                .show());
                    });

        };

        LinearLayout content =
                (LinearLayout) ViewGroup.inflate(activity, R.layout.modal_comments, null);

        setDialogContent(content);

        setup();
    }

    @Override
    public void populate()
    {
        LinearLayout commentView = findViewById(R.id.detail_comments_layout);
        LinearLayout commentCards = findViewById(R.id.detail_comments_view);

        // Old cards are cleared first, so calling populate again does not duplicate them.
        commentCards.removeAllViews();

        commentView.setVisibility(View.VISIBLE);

        if (this.comments != null && !this.comments.isEmpty())
        {
            for (Comment comment : this.comments)
            {
                // User and date share the header row with equal weight 0.4. The delete mark's
                // params have no weight, so it takes only its own width.
                LinearLayout.LayoutParams commentUserParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.4f);

                LinearLayout.LayoutParams commentDateParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.4f);


                LinearLayout.LayoutParams commentDeleteParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                CardView commentSlot = new CardView(activity);
                commentSlot.setElevation(AppearanceManager.dpToPx(5, activity));
                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                parentParams.setMargins(
                        AppearanceManager.dpToPx(2, activity),
                        AppearanceManager.dpToPx(2, activity),
                        AppearanceManager.dpToPx(2, activity),
                        AppearanceManager.dpToPx(2, activity)
                );

                commentSlot.setLayoutParams(parentParams);

                LinearLayout commentSlotLayout = new LinearLayout(activity);
                commentSlotLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout commentSlotHeader = new LinearLayout(activity);
                commentSlotHeader.setOrientation(LinearLayout.HORIZONTAL);
                commentSlotHeader.setBackgroundColor(
                        AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorPrimary));

                TextView commentDate = new Note(activity);
                commentDate.setText(comment.formatDate(activity));
                commentDate.setTextSize(AppearanceManager.getInstance(activity).getFontSize());
                commentDate.setTextColor(
                        AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorSecondaryDark));

                commentDate.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                commentDate.setLayoutParams(commentDateParams);

                TextView commentUser = new Note(activity);
                commentUser.setText(comment.getUsername());
                commentUser.setTextSize(AppearanceManager.getInstance(activity).getFontSize());
                commentUser.setTextColor(
                        AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorSecondaryDark));
                commentUser.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                commentUser.setLayoutParams(commentUserParams);
                commentUser.setSingleLine(true);
                // Long usernames are cut to one line ending in an ellipsis, so the header keeps a
                // single-line height.
                commentUser.setEllipsize(TextUtils.TruncateAt.END);


                TextView commentDelete = new Note(activity);
                commentDelete.setText("x");
                commentDelete.setTextSize(AppearanceManager.getInstance(activity).getFontSize());
                commentDelete.setTextColor(
                        AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorSecondaryDark));
                commentDelete.setLayoutParams(commentDeleteParams);



                // Tapping the delete mark sends this comment's data to the same user document. The
                // card is removed from the list once that task succeeds.
                commentDelete.setOnClickListener(clicked ->
                {
                    Map<String, Object> commentData = new HashMap<>();

                    // username and uid are taken from the current user, not from the comment; the
                    // mark is added only to cards whose uid equals that user's id.
                    commentData.put("username", AppearanceManager.getInstance(activity).getUserEmail());
                    commentData.put("comment", comment.getText());
                    // The comment's stored timestamp is reused rather than the current time, so
                    // the map can equal the stored element.
                    commentData.put("date", comment.getTimestamp());
                    commentData.put("uid", AppearanceManager.getInstance(activity).getUserId());
                    commentData.put("recipeId", recipeId);

                    RecipeRepository.getDb()
                            .collection("users")
                            .document(AppearanceManager.getInstance(activity).getUserId())
                            .update("comments", FieldValue.arrayRemove(commentData))
                            .addOnCompleteListener((OnCompleteListener<Void>) task -> {
                                // On failure the card stays and no message is shown.
                                if (task.isSuccessful()) commentCards.removeView(commentSlot);
                            });


                });

                Note commentText = new Note(activity);
                commentText.setText(comment.getText());
                // The comment text is 2 units larger than the header text; for a font size of 14
                // it is set to 16.
                commentText.setTextSize(AppearanceManager.getInstance(activity).getFontSize() + 2);
                commentText.setGravity(Gravity.CENTER);
                commentText.setTextColor(
                        AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorSecondaryDark));
                commentText.setBold(true);

                commentSlotHeader.addView(commentUser);
                commentSlotHeader.addView(commentDate);
                // comment.getUid() must be non-null, since equals is called on it.
                if (comment.getUid().equals(AppearanceManager.getInstance(activity).getUserId()))
                {
                    commentSlotHeader.addView(commentDelete);
                }

                commentSlotLayout.addView(commentSlotHeader);
                commentSlotLayout.addView(commentText);

                commentSlot.addView(commentSlotLayout);

                commentCards.addView(commentSlot);
            }
        }
        else
        {
            // With a null or empty list, a single italic placeholder is shown instead of cards.
            TextView emptyNote = new TextView(activity);
            emptyNote.setTextSize(AppearanceManager.getInstance(activity).getFontSize());
            emptyNote.setGravity(Gravity.CENTER);
            emptyNote.setText(getResources().getString(R.string.no_comments));
            emptyNote.setTypeface(null, Typeface.ITALIC);
            emptyNote.setTextColor(
                    AppearanceManager.getInstance(activity).resolveThemeAttribute(R.attr.colorSecondaryDark));
            emptyNote.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT));

            commentCards.addView(emptyNote);
        }
    }


}
