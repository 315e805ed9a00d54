/* Stand-in for the Baidu location SDK (not served by any registry here): only the members this app calls. */
package com.baidu.location;

/**
 * What a LocationClient should look at and fill in.
 */
public class LocationClientOption {

    private boolean openGps;
    private boolean needAddress;
    private boolean needLocationDescribe;
    private boolean needPoiList;

    /** Use the GPS provider's fix as well as the network provider's. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    /** Look up the address of the fix. */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    /** Describe the place of the fix ("在…附近"); needs the address lookup. */
    public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
        this.needLocationDescribe = needLocationDescribe;
    }

    public boolean isNeedLocationDescribe() {
        return needLocationDescribe;
    }

    /** List named places near the fix; needs the address lookup. */
    public void setIsNeedLocationPoiList(boolean needPoiList) {
        this.needPoiList = needPoiList;
    }

    public boolean isNeedLocationPoiList() {
        return needPoiList;
    }
}
