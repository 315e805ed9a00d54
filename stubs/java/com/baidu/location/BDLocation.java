/* Stand-in for the Baidu location SDK (not served by any registry here): only the members this app calls. */
package com.baidu.location;

import java.util.List;

/**
 * One location result: a loc type (a fix from GPS or network, or an error), the fix values and
 * the address values found for it.
 */
public class BDLocation {

    /**
     * The loc type codes in this stub are small numbers that differ from the codes the Baidu SDK
     * returns, so only comparisons against these constants carry over, not stored or logged
     * numeric values.
     */
    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeOffLineLocation = 3;
    public static final int TypeCriteriaException = 10;
    public static final int TypeNetWorkException = 11;
    public static final int TypeServerError = 12;

    public static final int GPS_ACCURACY_UNKNOWN = 0;
    public static final int GPS_ACCURACY_GOOD = 1;
    public static final int GPS_ACCURACY_MID = 2;
    public static final int GPS_ACCURACY_BAD = 3;

    public static final int USER_INDOOR_UNKNOW = -1;
    public static final int OPERATORS_TYPE_UNKONWN = 0;

    private int locType = TypeServerError;
    private String locTypeDescription;
    private String time;
    private double latitude;
    private double longitude;
    private float radius;
    private boolean hasAltitude;
    private double altitude;
    private float speed;
    private float direction = -1;
    private int satelliteNumber = -1;
    private int gpsAccuracyStatus = GPS_ACCURACY_UNKNOWN;
    private String addrStr;
    private String country;
    private String countryCode;
    private String city;
    private String cityCode;
    private String district;
    private String street;
    private String locationDescribe;
    private List<Poi> poiList;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public void setLocTypeDescription(String locTypeDescription) {
        this.locTypeDescription = locTypeDescription;
    }

    /** Time of the fix, "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    /** Altitude in metres. */
    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    /** Speed in km/h. */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Bearing in degrees, -1 when unknown. */
    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    /** Satellites used by a GPS fix, -1 when unknown. */
    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
    }

    public int getGpsAccuracyStatus() {
        return gpsAccuracyStatus;
    }

    public void setGpsAccuracyStatus(int gpsAccuracyStatus) {
        this.gpsAccuracyStatus = gpsAccuracyStatus;
    }

    /** Indoor/outdoor is not known here. */
    public int getUserIndoorState() {
        // Always unknown in this stub, whereas the Baidu SDK reports whether the user was found
        // indoors or outdoors.
        return USER_INDOOR_UNKNOW;
    }

    /** The mobile operator is not known here. */
    public int getOperators() {
        // Always unknown in this stub, whereas the Baidu SDK reports the mobile operator of the
        // device.
        return OPERATORS_TYPE_UNKONWN;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public void setLocationDescribe(String locationDescribe) {
        this.locationDescribe = locationDescribe;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }

    public void setPoiList(List<Poi> poiList) {
        this.poiList = poiList;
    }
}
