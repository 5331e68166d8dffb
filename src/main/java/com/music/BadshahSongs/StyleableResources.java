package com.music.BadshahSongs;

/**
 * Attribute arrays of the app's custom views, in the index order their constructors read.
 */
final class StyleableResources {
    private StyleableResources() {
    }

    static final class AspectRatioStyleable {
        /**
         * 0 scaleBy, 1 heightRatio, 2 layoutRefId, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = {
                R.attr.scaleBy, R.attr.heightRatio, R.attr.layoutRefId, R.attr.widthRatio
        };
    }
}
