/* Stand-in for the q.rorbin BadgeView library (not served by any registry here): only the members this app calls. */
package q.rorbin.badgeview;

import android.view.View;

/**
 * A red badge drawn over a target view: a number, a plain dot, or nothing.
 */
public interface Badge {

    /** Puts the badge over this view (replacing any other badge on it). */
    Badge bindTarget(View targetView);

    /** -1 (any negative) shows a dot, 0 hides the badge, n shows n (over 99 as "99+"). */
    Badge setBadgeNumber(int badgeNumber);

    int getBadgeNumber();

    /** Corner of the target the badge sits in, as Gravity flags (START/END/LEFT/RIGHT, TOP/BOTTOM). */
    Badge setBadgeGravity(int gravity);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    /** Distance of the badge's edges from the chosen corner. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);
}
