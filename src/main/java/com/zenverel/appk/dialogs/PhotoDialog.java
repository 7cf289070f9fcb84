/*
 * Shows one photo full-screen in a zoomable PhotoView, loaded by Glide from the given Uri's string
 * form, with a button that closes the overlay.
 */
package com.zenverel.appk.dialogs;

import android.net.Uri;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import uk.co.senab.photoview.PhotoView;

public class PhotoDialog extends OverlayWindow {
    protected PhotoDialog(BaseActivity context, Uri photoUri)
    {
        super(context);
        ConstraintLayout body = (ConstraintLayout) inflate(context, R.layout.modal_photo_view, null);
        this.setWindowContent(body);
        // Glide fills the view once loading finishes; the constructor does not wait for it.
        Glide.with(context).load(photoUri.toString()).into((PhotoView)findViewById(R.id.main_photo_view));
        findViewById(R.id.main_photo_close).setOnClickListener(v -> {
            close();
        });
    }
}
