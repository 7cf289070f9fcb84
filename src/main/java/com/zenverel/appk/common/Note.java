/*
 * TextView that picks its font from a NoteType and a bold flag. The type comes from the
 * constructor or from the noteType XML attribute, and defaults to CONTENT when built in code.
 * Every constructor and both setters end by calling applyTypeface, so the shown font always
 * follows the latest type and bold values.
 */
package com.zenverel.appk.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenverel.appk.R;

public class Note extends TextView {

    Context context;
    /**
     * Starts false, so a Note is drawn non-bold until setBold(true) is called.
     */
    boolean bold;
    NoteType type;

    public enum NoteType{
        HEADER,
        ITEM,
        CONTENT,
        STYLED_HEADER
    }

    public Note(Context context) {
        super(context);
        this.context = context;
        type = NoteType.CONTENT;
        applyTypeface();
    }

    public Note(Context context, NoteType type) {
        super(context);
        this.context = context;
        this.type = type;
        applyTypeface();
    }

    public Note(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The noteType XML value defaults to 1 (HEADER). Only 0 to 3 map to a type, and their
        // order differs from NoteType's: 0 is ITEM, 1 is HEADER.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Note,0,0);
        int type = a.getInt(R.styleable.Note_noteType,  1);

        switch (type){
            case 0:
                this.type = NoteType.ITEM;
                break;
            case 1:
                this.type = NoteType.HEADER;
                break;
            case 2:
                this.type = NoteType.CONTENT;
                break;
            case 3:
                this.type = NoteType.STYLED_HEADER;
                break;
        }

        // The styled attributes must be recycled after reading; type has already been copied out,
        // so nothing below needs them.
        a.recycle();
        applyTypeface();
    }

    public void applyTypeface(){
        // Loads the font from assets again on each call. For ITEM and CONTENT, bold passes
        // Typeface.BOLD as the style; HEADER uses the same bold asset either way, and
        // STYLED_HEADER ignores bold. type must be set before this runs.
        switch (type){
            case ITEM:
                if(bold)
                    setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/AlegreyaSans-Italic.ttf"), Typeface.BOLD);
                else
                    setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/AlegreyaSans-Italic.ttf"));
                break;
            case HEADER:
                if(bold)
                    setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansCondensed-Bold.ttf"));
                else
                    setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansCondensed-Bold.ttf"));
                break;
            case CONTENT:
                if(bold)
                    setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansCondensed-Light.ttf"), Typeface.BOLD);
                else
                    setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansCondensed-Light.ttf"));
                break;
            case STYLED_HEADER:
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/allessa.ttf"));
                break;
        }
    }

    /**
     * Setting bold reapplies the font at once, so the order of setBold and setNoteType calls does
     * not matter.
     */
    public void setBold(boolean bold) {
        this.bold = bold;
        applyTypeface();
    }

    public void setNoteType(NoteType type) {
        this.type = type;
        applyTypeface();
    }
}
