/*
 * An AppCompat edit text that, when built, sets a bold condensed asset font, black text and hint
 * colors and wrap-content LinearLayout params, then redraws any existing hint in a light font. The
 * nested span applies that light typeface straight to the paint, faking any bold or italic style
 * it lacks.
 */
package com.zenverel.appk.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText extends AppCompatEditText {
    /**
     * Both constructors assign this before applyDefaults runs, because the font loading there
     * reads from its assets.
     */
    private Context context;

    public EditText(Context context) {
        super(context);

        this.context = context;

        applyDefaults();
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        applyDefaults();
    }

    private void applyDefaults() {
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansCondensed-Bold.ttf");

        this.setTypeface(typeFace);

        this.setTextColor(Color.BLACK);

        this.setHintTextColor(Color.BLACK);

        this.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // With the attribute constructor, a hint from XML is already set by the super constructor,
        // so it is rebuilt here with the light font.
        if(this.getHint() != null) {
            this.setSpannableHint(this.getHint().toString());
        }
    }

    public String getString() {
        // Null text gives an empty string, so callers never get null.
        return this.getText() == null ? "" : this.getText().toString();
    }

    public void setSpannableHint(String hint) {
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansCondensed-Light.ttf"));
        SpannableString spannableString = new SpannableString(hint);

        // The span covers the whole hint, from 0 to its length.
        spannableString.setSpan(customTypefaceSpan, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        this.setHint(spannableString);
    }

    public class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface typeface;

        public CustomTypefaceSpan(Typeface typeface) {
            // The family name is unused, since the stored typeface is set on the paint directly.
            super("");

            this.typeface = typeface;
        }

        // Fakes bold/italic styles the old typeface had but the new one lacks
        private void applyTypeface(Paint paint, Typeface typeface) {
            Typeface old = paint.getTypeface();
            // A paint with no typeface counts as NORMAL, so nothing is faked.
            int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
            // Example: old BOLD_ITALIC (3) and new BOLD (1) give fake = 3 & ~1 = 2, so only the
            // italic skew is faked.
            int fake = oldStyle & ~typeface.getStyle();

            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            applyTypeface(tp, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Measuring with the same typeface keeps the measured width in step with what is
            // drawn.
            applyTypeface(paint, typeface);
        }
    }
}
