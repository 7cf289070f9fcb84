// Stand-in for Mobile Vision's Frame (not served): holds the bitmap handed to TextRecognizer.detect.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * Holds only a bitmap, unlike Mobile Vision's Frame, which can also take raw image bytes and
 * metadata.
 */
public class Frame {
    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder() {
        }

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            if (bitmap == null) throw new IllegalStateException("Missing image data. Call setBitmap first.");
            return new Frame(bitmap);
        }
    }
}
