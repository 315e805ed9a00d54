package com.android.jcj.breedclient2.utils;

import android.content.Context;
import android.widget.ImageView;

import com.android.jcj.breedclient2.https.MyHttps;
import com.youth.banner.loader.ImageLoader;

/**
 * Loads the banner pictures (image URLs) through the app's image loader.
 */
public class ImageLoaders extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // A null path shows the default picture.
        MyHttps.getInstance().loadBitmap(imageView, path == null ? null : path.toString());
    }
}
