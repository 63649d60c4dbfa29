package com.obvavik.shelat;

/**
 * Hands on the generated styleables under the name the views read them by.
 */
public final class AppResources {

    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
