/*
 * Implements the banner library's loader so that each page is a SubsamplingScaleImageView.
 * displayImage picks a source by the type and form of path. An Integer resource id or a File loads
 * directly. Any other value goes through toString: a string that is not http(s) is treated as a
 * URI, and an http(s) URL is fetched by Glide as a file. For URLs the default picture is shown
 * first and then replaced by the downloaded file, or kept if the download fails.
 */
package com.views;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.android.jcj.breedclient2.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.youth.banner.loader.ImageLoaderInterface;

import java.io.File;

/**
 * Banner loader whose pages can be pinched and zoomed. A page shows an http(s) URL (downloaded to
 * a file through Glide first), a local File or path, or an Integer drawable resource; the default
 * picture stands in while loading and when loading fails.
 */
public class ZoomImageLoaders implements ImageLoaderInterface<SubsamplingScaleImageView> {

    @Override
    public SubsamplingScaleImageView createImageView(Context context) {
        SubsamplingScaleImageView view = new SubsamplingScaleImageView(context);
        // The CENTER_INSIDE minimum scale lets the whole image fit inside the view at the smallest
        // zoom.
        view.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        return view;
    }

    @Override
    public void displayImage(Context context, Object path, final SubsamplingScaleImageView imageView) {
        if (path instanceof Integer) {
            imageView.setImage(ImageSource.resource((Integer) path));
            return;
        }
        if (path instanceof File) {
            imageView.setImage(ImageSource.uri(((File) path).getAbsolutePath()));
            return;
        }
        // null and an empty string both end with the default picture.
        String url = path == null ? "" : path.toString();
        if (url.isEmpty()) {
            imageView.setImage(ImageSource.resource(R.mipmap.icon_default));
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            imageView.setImage(ImageSource.uri(url));
            return;
        }
        imageView.setImage(ImageSource.resource(R.mipmap.icon_default));
        // asFile makes Glide deliver the download as a File, because the scale view takes a path
        // or URI rather than a Drawable.
        Glide.with(context).asFile().load(url).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(File resource, Transition<? super File> transition) {
                imageView.setImage(ImageSource.uri(resource.getAbsolutePath()));
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                imageView.setImage(ImageSource.resource(R.mipmap.icon_default));
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
