/*
 * A dialog titled with the save_recipe string that shows the modal_upload_procedure layout. It
 * assigns no submit action, and its populate does nothing.
 */
package com.zenverel.appk.dialogs;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;

public class UploadProcedureDialog extends BaseDialog {
    protected UploadProcedureDialog(BaseActivity activity) {
        super(activity, activity.getString(R.string.save_recipe));

        iconRes = R.drawable.ic_plus_grey;

        LinearLayout content = (LinearLayout) ViewGroup.inflate(activity, R.layout.modal_upload_procedure, null);
        setDialogContent(content);

        setup();
    }

    @Override
    protected void populate() {

    }

}
