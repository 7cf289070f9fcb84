// Stand-in for Mobile Vision's TextBlock (not served): one recognised block of text, as returned by
// TextRecognizer.detect.
package com.google.android.gms.vision.text;

public class TextBlock {
    private final String value;

    TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
