/* Stand-in for the com.youth.banner library 1.4.x (not served by any registry here): only the members this app calls. */
package com.youth.banner.listener;

/**
 * Told which image (0-based, in the list given to the banner) was tapped.
 */
public interface OnBannerListener {

    void OnBannerClick(int position);
}
