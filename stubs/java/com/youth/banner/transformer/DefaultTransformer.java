/* Stand-in for the com.youth.banner library 1.4.x (not served by any registry here): only the members this app calls. */
package com.youth.banner.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The plain sliding page change: pages move side by side at full size and opacity, with no extra
 * effect (it also undoes what another transformer may have left on a page).
 */
public class DefaultTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(0f);
        page.setTranslationY(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setRotation(0f);
        page.setAlpha(1f);
    }
}
