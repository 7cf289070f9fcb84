package com.zenverel.appk;

public final class Styleable {
    public static final int[] Note = R.styleable.Note;
}
