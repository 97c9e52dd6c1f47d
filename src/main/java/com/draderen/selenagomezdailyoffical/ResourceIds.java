package com.draderen.selenagomezdailyoffical;

/**
 * Resource ids that views read by these names.
 */
final class ResourceIds {
    static final class ViewStyleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
