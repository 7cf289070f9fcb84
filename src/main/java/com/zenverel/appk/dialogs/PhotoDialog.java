package com.zenverel.appk.dialogs;

import android.net.Uri;

import androidx.constraintlayout.widget.ConstraintLayout;

import c.b.a.c_2;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.github.chrisbanes.photoview.PhotoView;

public class PhotoDialog extends OverlayWindow {
    protected PhotoDialog(BaseActivity context, Uri photoUri)
    {
        super(context);
        ConstraintLayout body = (ConstraintLayout) inflate(context, R.layout.modal_photo_view, null);
        this.setWindowContent(body);
        c_2.a(context).a(photoUri.toString()).a((PhotoView)findViewById(R.id.main_photo_view));
        findViewById(R.id.main_photo_close).setOnClickListener(v -> {
            close();
        });
    }
}
