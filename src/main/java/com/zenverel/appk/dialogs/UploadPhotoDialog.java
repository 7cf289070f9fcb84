/*
 * Lets the user pick an image from the gallery and passes its Uri to a PhotoCallback when the
 * dialog is submitted. The constructor launches the system picker with request code 155 right
 * away. populate registers a result listener for that code, previews the picked image with Glide,
 * enables submit only after a pick succeeds, and replaces onSubmit so it reports the new Uri.
 * Until then, submit is disabled and any Uri passed in is only previewed.
 */
package com.zenverel.appk.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.R;
import com.zenverel.appk.common.Note;

public class UploadPhotoDialog extends BaseDialog {

    private PhotoCallback callback;
    private Uri photoUri;
    private BaseActivity activity;
    private ImageView photoView;

    public interface PhotoCallback{
        /**
         * Receives the chosen Uri when the dialog is submitted.
         */
        void onPhotoPicked(Uri photoUri);
    }

    protected UploadPhotoDialog(BaseActivity context, Uri photoUri, PhotoCallback callback){
        super(context, context.getString(R.string.upload_photo));
        this.activity = context;
        this.photoUri = photoUri;
        this.callback = callback;

        this.iconRes = 2131230891;
        this.setDialogContent((LinearLayout) ViewGroup.inflate(context, R.layout.modal_upload_photo, null));
        // The first onSubmit reports the Uri passed in; a successful pick replaces it.
        this.onSubmit = () -> callback.onPhotoPicked(this.photoUri);

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // 155 is the request code that the result listener in populate matches.
        context.startActivityForResult(intent, 155);

        setup();
    }

    @Override
    public void close(){
        // The preview is cleared after the base close runs.
        super.close();
        /* Reset image background */
        photoView.setImageBitmap(null);
    }

    @Override
    protected void populate() {
        photoView = this.findViewById(R.id.create_uploaded_photo);
        /* Subscribe to actiivty image callback */
        activity.addActivityResultListener((requestCode, resultCode, data) -> {
            if(requestCode == 155){
                // An empty result or a missing Uri shows a toast and closes the dialog.
                if(data == null || data.getData() == null){
                    Toast.makeText(activity, activity.getString(R.string.invalid_file), Toast.LENGTH_SHORT).show();
                    this.close();
                }else{
                    Uri photoUri = data.getData();
                    /* Uset picked uri */
                    Glide.with(this)
                            .load(photoUri)
                            .into((ImageView) this.findViewById(R.id.create_uploaded_photo));

                    /* Enable submit */
                    this.getSubmitBtn().setEnabled(true);
                    this.findViewById(R.id.create_upload_photo_note).setVisibility(View.VISIBLE);
                    ((Note) this.findViewById(R.id.create_upload_photo_note)).setMovementMethod(LinkMovementMethod.getInstance());
                    this.findViewById(R.id.create_uploaded_photo).setVisibility(View.VISIBLE);

                    /* Prepare for upload */
                    this.onSubmit = () -> {
                        // The picked Uri is stored in the dialog only when the user submits, not
                        // when the image is picked.
                        this.photoUri = photoUri;
                        callback.onPhotoPicked(photoUri);
                    };
                }
            }
        });

        // A Uri passed in is previewed; without one the image is cleared.
        if(photoUri != null){
            Glide.with(this)
            .load(photoUri)
            .into(photoView);
        }else{
            photoView.setImageBitmap(null);
        }

        /* Disable submit btn */
        this.getSubmitBtn().setEnabled(false);
        // The note stays hidden and submit stays disabled until a pick succeeds.
        this.findViewById(R.id.create_upload_photo_note).setVisibility(View.GONE);
    }
}
