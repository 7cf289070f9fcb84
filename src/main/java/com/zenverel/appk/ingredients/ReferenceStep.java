/*
 * A step whose text contains a reference wrapped in HTML comment markers. The note shows the text
 * with the markers removed and the wrapped part clickable. A click opens the cookbooks page and
 * selects the cookbook named before the first colon, or shows a toast if no such cookbook exists.
 */
package com.zenverel.appk.ingredients;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;
import com.zenverel.appk.components.CookbookButton;
import com.zenverel.appk.services.AppearanceManager;
import com.zenverel.appk.services.RecipeRepository;

import java.util.Map;

public class ReferenceStep extends StepItem {


    ReferenceStep(int position, Map<String, Object> step, CookingController controller, LayoutManager manager) {
        super(position, step.get("step").toString(), controller, manager);
    }

    @Override
    public void createNote() {
        note = new Note(manager, Note.NoteType.ITEM);
        note.setTextSize(AppearanceManager.getInstance(manager).getFontSize());
        note.setTextColor(AppearanceManager.getInstance(manager).resolveThemeAttribute(R.attr.colorSecondaryDark));
        // the reference is marked by an HTML comment; strip the markers and link the text between them
        int start = text.indexOf("<!--");
        text = text.replace("<!--", "");
        // end is searched after the opening marker is removed, so start and end both index the
        // cleaned text. For example, "See <!--Asia:rice-->" becomes "See Asia:rice" with start 4
        // and end 13.
        int end = text.indexOf("-->");
        text = text.replace("-->", "");
        SpannableString spannable = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Toast.makeText(manager, "Reference", Toast.LENGTH_LONG).show();
                manager.setCookbooksPage(null);
                String cookbook = spannable.subSequence(start, end).toString();
                // Without a colon, the whole linked text is used as the cookbook name.
                cookbook = cookbook.split(":")[0];
                CookbookButton cookbookButton = RecipeRepository.getInstance().findCookbookView(cookbook);
                if (cookbookButton != null){
                    manager.getOverviewPage().selectCookbook(cookbookButton);
                } else {
                    Toast.makeText(manager,"Cookbook does not exist",Toast.LENGTH_SHORT).show();
                }



            }
        };
        // Unless both markers were found, no span is attached and the text stays plain.
        if (start != -1 && end != -1)
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        note.setMovementMethod(LinkMovementMethod.getInstance());
        note.setText(spannable);
    }
}
