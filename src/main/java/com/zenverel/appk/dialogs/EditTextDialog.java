/*
 * A one-line text input dialog. On submit it passes non-empty text to a TextListener and shows an
 * error toast for empty text. Callers can set the hint, the initial text and the input type after
 * construction. Closing clears the field before the overlay is removed.
 */
package com.zenverel.appk.dialogs;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;

public class EditTextDialog extends BaseDialog
{
    private BaseActivity activity;
    EditText input;

    /**
     * Callback for the entered text; it is called only when the text is non-empty.
     */
    public interface TextListener
    {
        void onTextEntered(String text);
    }

    protected EditTextDialog(BaseActivity activity, String title, TextListener listener)
    {
        super(activity, title);
        this.activity = activity;

        LinearLayout content =
                (LinearLayout) ViewGroup.inflate(activity, R.layout.dialog_edit, null);

        setDialogContent(content);

        // The input is looked up right after setDialogContent, once the inflated layout is
        // attached, so the setters below can use it.
        input = findViewById(R.id.alert_window_edit);
        input.setLines(1);

        onSubmit = () ->
        {
            if(input.getText().toString().isEmpty())
            {
                Toast.makeText(getContext(), getContext().getString(R.string.empty_text_err), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // A null listener is allowed; submit then accepts the text but passes it nowhere.
                if (listener != null)
                {
                    listener.onTextEntered(input.getText().toString());
                }
            }
        };


        setup();
    }

    public void setEditTextHint(String hint)
    {
        input.setHint(hint);
    }

    public void setEditTextText(String text)
    {
        input.setText(text);
    }

    public void setInputType(int type)
    {
        input.setInputType(type);
    }

    @Override
    protected void populate()
    {

    }

    public void resetAndClose()
    {
        input.setText("");
        activity.removeOverlay(this);
    }

    @Override
    public void close()
    {
        resetAndClose();
    }
}
