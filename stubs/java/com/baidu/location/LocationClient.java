/* Stand-in for the Baidu location SDK (not served by any registry here): only the members this app calls. */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Finds the device's location from Android's LocationManager: start() takes the newest last-known
 * fix of the network provider (and of the GPS provider when the option opens GPS), looks up its
 * address with Geocoder (or takes the fix's "address" extra) when asked, and hands the result to the listeners on the main thread.
 * With no fix known the result has loc type TypeServerError.
 */
public class LocationClient {

    /** Extra of a Location holding its address text, used when the geocoder finds none. */
    public static final String EXTRA_ADDRESS = "address";
    private static final int MAX_POI = 5;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private Runnable pending;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setLocOption(LocationClientOption option) {
        this.option = option == null ? new LocationClientOption() : option;
    }

    public synchronized LocationClientOption getLocOption() {
        return option;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Unlike the Baidu SDK, which keeps locating in the background and repeats results at the
     * option's scan interval, this stub delivers one result per start(); another result needs
     * stop() and then start(). The lookup, including any Geocoder call, runs on the calling thread
     * before start() returns, not in a background service.
     */
    public void start() {
        LocationClientOption opt;
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
            opt = option;
        }
        final BDLocation location = locate(opt);
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                List<BDLocationListener> targets;
                synchronized (LocationClient.this) {
                    if (!started || pending != this) {
                        return;
                    }
                    pending = null;
                    targets = new ArrayList<BDLocationListener>(listeners);
                }
                for (BDLocationListener l : targets) {
                    l.onReceiveLocation(location);
                }
            }
        };
        synchronized (this) {
            pending = deliver;
        }
        mainHandler.post(deliver);
    }

    public void stop() {
        Runnable toCancel;
        synchronized (this) {
            started = false;
            toCancel = pending;
            pending = null;
        }
        if (toCancel != null) {
            mainHandler.removeCallbacks(toCancel);
        }
    }

    private BDLocation locate(LocationClientOption opt) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No fresh fix is requested here, only what Android already holds, so a device that has
        // not located recently yields the no-fix result, whereas the Baidu SDK actively locates.
        Location gps = opt.isOpenGps() ? lastKnown(lm, LocationManager.GPS_PROVIDER) : null;
        Location net = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
        Location fix = gps;
        if (fix == null || (net != null && net.getTime() > fix.getTime())) {
            fix = net;
        }
        BDLocation result = new BDLocation();
        if (fix == null) {
            result.setLocType(BDLocation.TypeServerError);
            result.setLocTypeDescription("no location known to the device");
            result.setTime(format(System.currentTimeMillis()));
            return result;
        }
        boolean isGps = fix == gps;
        result.setLocType(isGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        result.setLocTypeDescription(isGps ? "gps fix" : "network fix");
        result.setTime(format(fix.getTime()));
        // Latitude and longitude are the Android fix's values as they are, with no conversion into
        // the coordinate systems the Baidu SDK returns.
        result.setLatitude(fix.getLatitude());
        result.setLongitude(fix.getLongitude());
        if (fix.hasAccuracy()) {
            result.setRadius(fix.getAccuracy());
            if (isGps) {
                result.setGpsAccuracyStatus(fix.getAccuracy() <= 20 ? BDLocation.GPS_ACCURACY_GOOD
                        : fix.getAccuracy() <= 100 ? BDLocation.GPS_ACCURACY_MID : BDLocation.GPS_ACCURACY_BAD);
            }
        }
        if (fix.hasAltitude()) {
            result.setAltitude(fix.getAltitude());
        }
        if (fix.hasSpeed()) {
            result.setSpeed(fix.getSpeed() * 3.6f);
        }
        if (fix.hasBearing()) {
            result.setDirection(fix.getBearing());
        }
        Bundle extras = fix.getExtras();
        if (extras != null && extras.containsKey("satellites")) {
            result.setSatelliteNumber(extras.getInt("satellites"));
        }
        if (opt.isNeedAddress() || opt.isNeedLocationDescribe() || opt.isNeedLocationPoiList()) {
            fillAddress(result, fix, opt);
        }
        return result;
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        if (lm == null) {
            return null;
        }
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            // provider not on this device
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private void fillAddress(BDLocation result, Location fix, LocationClientOption opt) {
        List<Address> found = null;
        if (Geocoder.isPresent()) {
            try {
                found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(fix.getLatitude(), fix.getLongitude(), opt.isNeedLocationPoiList() ? MAX_POI : 1);
            } catch (IOException e) {
                found = null;
            } catch (IllegalArgumentException e) {
                found = null;
            }
        }
        if (found == null || found.isEmpty()) {
            // No geocoder answer: an address carried by the fix itself (extra "address") is used.
            Bundle extras = fix.getExtras();
            String carried = extras == null ? null : extras.getString(EXTRA_ADDRESS);
            if (opt.isNeedAddress() && !TextUtils.isEmpty(carried)) {
                result.setAddrStr(carried);
            }
            return;
        }
        Address a = found.get(0);
        if (opt.isNeedAddress()) {
            result.setAddrStr(addressText(a));
            result.setCountry(a.getCountryName());
            result.setCountryCode(a.getCountryCode());
            result.setCity(a.getLocality());
            result.setDistrict(a.getSubLocality());
            result.setStreet(a.getThoroughfare());
        }
        // The description follows the address text, so it is given only when that text exists
        // (or no address was asked for).
        if (opt.isNeedLocationDescribe() && !TextUtils.isEmpty(a.getFeatureName())
                && (!opt.isNeedAddress() || result.getAddrStr() != null)) {
            result.setLocationDescribe("在" + a.getFeatureName() + "附近");
        }
        if (opt.isNeedLocationPoiList()) {
            List<Poi> pois = new ArrayList<Poi>();
            List<String> names = new ArrayList<String>();
            for (Address each : found) {
                String name = each.getFeatureName();
                if (!TextUtils.isEmpty(name) && !names.contains(name)) {
                    names.add(name);
                    pois.add(new Poi(name));
                }
            }
            result.setPoiList(pois);
        }
    }

    /** The address lines joined, or else the named parts from country down to the street. */
    private static String addressText(Address a) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k <= a.getMaxAddressLineIndex(); k++) {
            if (a.getAddressLine(k) != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(a.getAddressLine(k));
            }
        }
        if (sb.length() == 0) {
            String[] parts = {a.getCountryName(), a.getAdminArea(), a.getLocality(), a.getSubLocality(),
                    a.getThoroughfare(), a.getSubThoroughfare()};
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    sb.append(part);
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
