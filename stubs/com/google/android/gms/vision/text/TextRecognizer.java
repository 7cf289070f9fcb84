// Stand-in for Mobile Vision's TextRecognizer (not served): detect hands the frame's bitmap, as a
// PNG file, to Debian's tesseract (package tesseract-ocr, English data) and returns the blocks of
// text it reads, those its output separates with blank lines, keyed 0, 1, 2... in reading order.
// Without tesseract, or when it cannot read the picture, it finds no text.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Scanner;

public class TextRecognizer {
    private TextRecognizer() {
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".png");
            try (OutputStream out = new FileOutputStream(image)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Recognition runs an external tesseract, unlike Mobile Vision, which recognises on
            // the device. Its stderr is dropped, so a failure shows only as empty output and no
            // blocks.
            Process tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", "eng")
                    .redirectError(new File("/dev/null")).start();
            try (Scanner text = new Scanner(tesseract.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                for (String block : (text.hasNext() ? text.next() : "").split("\\n\\s*\\n")) {
                    if (!block.trim().isEmpty()) blocks.put(blocks.size(), new TextBlock(block.trim()));
                }
            }
        } catch (IOException e) {
            // no tesseract here, or no room for the picture: no text
        } finally {
            if (image != null) image.delete();
        }
        return blocks;
    }

    /** Frees the recognizer; this stand-in holds nothing between detects. */
    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
