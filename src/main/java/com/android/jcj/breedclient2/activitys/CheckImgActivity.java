/*
 * Full-screen image viewer: it takes a list of images and a start index from the intent. It shows
 * them in a non-autoplaying banner with zoomable pages and closes when any page is tapped.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.views.ZoomImageLoaders;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.transformer.DefaultTransformer;

import java.util.List;

public class CheckImgActivity extends BaseActivity {
    private Banner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_img);
        banner = (Banner) findViewById(R.id.banner);
        Intent intent = getIntent();
        // This is an unchecked cast, so the sender must put a serializable List of image sources
        // under "data".
        List<Object> imgUrls = (List<Object>) intent.getSerializableExtra("data");
        int mPos = intent.getIntExtra("position",0);
        banner.setImages(imgUrls)
                .setImageLoader(new ZoomImageLoaders())
                .setBannerAnimation(DefaultTransformer.class)
                .setIndicatorGravity(7)
                .setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int position) {
                        finish();
                    }
                })
                .isAutoPlay(false)
                .setBannerStyle(2)
                .start();
        // The incoming zero-based position is shifted by one, so position 0 opens banner index 1.
        banner.setCurrentItem(mPos+1);
    }
}
