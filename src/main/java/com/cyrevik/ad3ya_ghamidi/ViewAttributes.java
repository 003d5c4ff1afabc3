package com.cyrevik.ad3ya_ghamidi;

/**
 * Attribute sets of the app's own views, for obtainStyledAttributes. Each array lists its
 * attributes in ascending id order, which is the order the views read them by index.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** Indices: 0 fit (flags width 1, height 2), 1 heightRatio, 2 parentId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = {
            R.attr.fit, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
        };
    }
}
