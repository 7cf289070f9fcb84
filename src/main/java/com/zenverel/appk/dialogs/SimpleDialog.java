/*
 * Creates a BaseDialog with a null title and calls setup at once; populate adds nothing.
 */
package com.zenverel.appk.dialogs;

import com.zenverel.appk.BaseActivity;

/**
 * Plain dialog with no title and an empty body; only the close button.
 */
public class SimpleDialog extends BaseDialog {
    protected SimpleDialog(BaseActivity activity) {
        super(activity, null);
        setup();
    }

    @Override
    protected void populate() {}
}
