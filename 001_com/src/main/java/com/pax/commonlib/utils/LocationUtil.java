/*
 * Gathers the device position in three tiers: a fix from the GPS or network provider, else the
 * serving cell identifiers, else the SIM's IMSI. One shared instance, created by
 * getInstance(context, listener), owns the LocationManager. startLocate first reports any
 * last-known fixes and then registers for live updates; each fix goes to the listener and is
 * stored in a static field guarded by syncObject. getLastLocationInfo returns that stored fix, or
 * reads telephony data on demand until a fix arrives, and stopLocate unregisters both listeners.
 */
package com.pax.commonlib.utils;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class LocationUtil {
    /**
     * Plain holder whose type says which group of fields a builder filled; the other fields keep
     * their defaults of null or 0.
     */
    public static class LocationInfo {
        public static enum LocationType {
            LOCATION_BY_TERMINAL, LOCATION_BY_BASE_STATION, LOCATION_BY_OPERATOR
        }

        public static enum NetType {
            NET_GSM, NET_CDMA
        }

        public LocationInfo() {
            super();
        }

        /**
         * Set to TERMINAL with longitude and latitude, BASE_STATION with mcc, mnc and one
         * network's cell ids, or OPERATOR with imsi only.
         */
        public LocationType type;

        // 基站定位信息
        public NetType netType;
        public String mcc;
        public String mnc;
        public int cid;
        public int lac;
        public int sid;
        public int nid;
        public int bid;

        // GPS定位信息
        public String longitude;
        public String latitude;

        // operator定位信息
        public String imsi;
    }

    /**
     * Receives terminal fixes only, both the last-known ones reported by startLocate and live
     * updates; base-station and operator results are returned by getLastLocationInfo and never
     * passed here.
     */
    public interface LocationUtilListener {
        void onLocated(LocationInfo loc);
    }

    private static final String TAG = "LocationUtil";
    private Context context;

    /**
     * Private, so instances come only from getInstance; the LocationManager is looked up once here
     * and reused by start and stop.
     */
    private LocationUtil(Context context, LocationUtilListener listener) {
        super();
        this.listener = listener;
        this.context = context;
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    private static LocationUtil instance;

    public static LocationUtil getInstance(Context context,
                                           LocationUtilListener listener) {
        // The first call wins: context and listener given to later calls are ignored.
        if (instance == null) {
            instance = new LocationUtil(context, listener);
        }
        return instance;
    }

    public static LocationUtil getInstance() {
        // Returns null until the two-argument overload has run once.
        return instance;
    }

    /**
     * Static lock shared by getLastLocationInfo and setLastLocationInfo around the stored fix.
     */
    private static Object syncObject = new Object();

    private static LocationInfo lastGpsNetLocationInfo = null;

    public LocationInfo getLastLocationInfo() {
        synchronized (syncObject) {
            // Once any fix has been stored it always wins; the telephony lookups run only before
            // that, and the result can still be null when neither cell data nor an IMSI is
            // available.
            if (lastGpsNetLocationInfo != null) {
                return lastGpsNetLocationInfo;
            } else {
                LocationInfo locationInfo = this.getBaseStationLocation();

                if (locationInfo == null)
                    locationInfo = this.getOperatorLocation();

                return locationInfo;
            }
        }
    }

    private final LocationUtilListener listener;
    private LocationManager locationManager;

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "provider " + provider + " enabled!");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "provider " + provider + " disabled!");
        }

        @Override
        public void onLocationChanged(Location location) {
            String name = location.getProvider();

            Log.i(TAG, "onLocationChanged, provider is:" + name);

            // Fixes from any other provider are ignored and neither reported nor stored.
            if (name.equals(LocationManager.GPS_PROVIDER)
                    || name.equals(LocationManager.NETWORK_PROVIDER)) {

                LocationInfo result = buildLocationInfo(location);
                if (listener != null) {
                    // The listener is called before the fix is stored, unlike in startLocate, so a
                    // listener that calls getLastLocationInfo here still sees the previous value
                    // or the telephony fallback.
                    listener.onLocated(result);
                }

                setLastLocationInfo(result);
            }
        }
    };

    private LocationInfo buildLocationInfo(Location gpsLocation) {
        LocationInfo result = new LocationInfo();
        result.type = LocationInfo.LocationType.LOCATION_BY_TERMINAL;
        // "%06f" gives six decimal places with a minimum width of six, e.g. 113.5 becomes
        // "113.500000"; String.format uses the default locale, so the decimal separator can be a
        // comma.
        result.longitude = String.format("%06f", gpsLocation.getLongitude());
        result.latitude = String.format("%06f", gpsLocation.getLatitude());

        return result;
    }

    public void startLocate() {
        Log.i(TAG, "start locate...");
        // The network value is read before GPS, so when both exist the GPS value is the one left
        // stored. The listener can fire twice here before any update arrives.
        // A device may lack either provider; a missing one is skipped.
        LocationProvider netProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        String netName = netProvider == null ? null : netProvider.getName();
        Location lastKnown = netName == null ? null : locationManager.getLastKnownLocation(netName);
        Log.i(TAG, "network current location is " + lastKnown);
        if (lastKnown != null) {
            LocationInfo result = buildLocationInfo(lastKnown);
            setLastLocationInfo(result);
            if (listener != null) {
                listener.onLocated(result);
            }
        }

        LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        String gpsName = gpsProvider == null ? null : gpsProvider.getName();
        lastKnown = gpsName == null ? null : locationManager.getLastKnownLocation(gpsName);
        Log.i(TAG, "gps current location is " + lastKnown);
        if (lastKnown != null) {
            LocationInfo result = buildLocationInfo(lastKnown);
            setLastLocationInfo(result);
            if (listener != null) {
                listener.onLocated(result);
            }
        }

        // 定位频率为1秒中
        if (gpsName != null) {
            // Updates come at most about once per 1000 ms, and a minimum distance of 0 means that
            // movement does not gate them.
            locationManager.requestLocationUpdates(gpsName, 1000, 0,
                    locationListener);
        }
        if (netName != null) {
            locationManager.requestLocationUpdates(netName, 1000, 0,
                    locationListener);
        }

        // This listener only logs GPS start and stop events.
        locationManager.addGpsStatusListener(gpsStatusListener);

    }

    public void stopLocate() {
        Log.i(TAG, "stop locate");

        // Removes both registrations made by startLocate; the stored fix is kept, so
        // getLastLocationInfo still returns it after stopping.
        if ((locationManager != null) && (locationListener != null))
            locationManager.removeUpdates(locationListener);

        if ((locationManager != null) && (gpsStatusListener != null))
            locationManager.removeGpsStatusListener(gpsStatusListener);
    }

    /**
     * Static and independent of the shared instance; reports only whether the GPS provider is
     * switched on, not whether a fix exists.
     */
    public static boolean isGpsEnabled(Context ctx) {
        LocationManager lManager = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        if (lManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i(TAG, "gps enabled");
            return true;
        } else {
            Log.i(TAG, "gps disabled");
            return false;
        }
    }

    /**
     * 读取基站信息，支持GSM和CDMA基站定位
     */
    @SuppressWarnings("deprecation")
    private LocationInfo getBaseStationLocation() {

        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String oper = telManager.getNetworkOperator();
        Log.i(TAG, "net oper: " + oper);
        // An operator string such as "46000" needs at least five characters; anything shorter
        // returns null, so the caller falls back to the IMSI.
        if (oper == null || oper.length() < 5) {
            return null;
        } else {
            String mcc = oper.substring(0, 3);
            // Only the two digits after the MCC are kept, so "310260" gives mcc "310" and mnc
            // "26".
            String mnc = oper.substring(3, 5);
            Log.i(TAG, "mcc:" + mcc + ", mnc:" + mnc);

            LocationInfo result = new LocationInfo();
            result.type = LocationInfo.LocationType.LOCATION_BY_BASE_STATION;

            result.mcc = mcc;
            result.mnc = mnc;

            // If the cell location is neither GSM nor CDMA, including null, the result is still
            // returned with netType null and all ids 0.
            CellLocation cellLoc = telManager.getCellLocation();
            if (cellLoc instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLoc;
                result.netType = LocationInfo.NetType.NET_GSM;
                result.cid = gsmCellLocation.getCid();
                result.lac = gsmCellLocation.getLac();
                Log.i(TAG, "cid:" + result.cid + ", lac:" + result.lac);
            } else if (cellLoc instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLoc;
                result.netType = LocationInfo.NetType.NET_CDMA;
                result.sid = cdmaCellLocation.getSystemId();
                result.nid = cdmaCellLocation.getNetworkId();
                result.bid = cdmaCellLocation.getBaseStationId();
                Log.i(TAG, "sid:" + result.sid + ", nid:" + result.nid
                        + ", bid:" + result.bid);
            }

            return result;
        }
    }

    private LocationInfo getOperatorLocation() {
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        LocationInfo result = new LocationInfo();
        result.type = LocationInfo.LocationType.LOCATION_BY_OPERATOR;
        result.imsi = telManager.getSubscriberId();
        Log.i(TAG, "IMSI:" + result.imsi);

        // A null subscriber id makes this return null, which getLastLocationInfo passes on as its
        // own result.
        if (result.imsi == null)
            return null;

        return result;
    }

    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.i(TAG, "GPS started!");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.i(TAG, "GPS stopped!");
                    break;
            }

        }
    };

    private void setLastLocationInfo(LocationInfo info) {
        synchronized (syncObject) {
            // Written under the same lock that getLastLocationInfo reads under, so readers see
            // either the old or the new fix.
            lastGpsNetLocationInfo = info;
        }
    }
}
