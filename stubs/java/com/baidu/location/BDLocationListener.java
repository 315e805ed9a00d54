/* Stand-in for the Baidu location SDK (not served by any registry here): only the members this app calls. */
package com.baidu.location;

/**
 * Gets the locations a LocationClient finds.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
