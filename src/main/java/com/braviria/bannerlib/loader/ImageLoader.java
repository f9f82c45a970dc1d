package com.braviria.bannerlib.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads one banner entry (path is the list element as given) into its page's ImageView.
 */
public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
