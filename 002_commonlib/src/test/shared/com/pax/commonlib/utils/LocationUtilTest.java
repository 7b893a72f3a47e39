/*
 * Tests LocationUtil with Robolectric's location and telephony shadows plus
 * ShadowGpsStatusLocationManager. Starting to locate is expected to report the last known fix and
 * then live ones to the listener. getLastLocationInfo falls back from a fix to the serving cell
 * and then to the IMSI, and isGpsEnabled follows the GPS provider. Coordinates come out as strings
 * with six decimals, so 113.5 becomes "113.500000".
 */
package com.pax.commonlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.pax.commonlib.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.android.ShadowGpsStatusLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class LocationUtilTest {
    /**
     * The listener handed to getInstance is located::add, so every report lands here in order.
     */
    private final List<LocationUtil.LocationInfo> located = new ArrayList<>();
    private Application app;
    private LocationManager lm;
    private TelephonyManager tm;

    @Before
    public void setUp() throws Exception {
        // Clears the cached LocationUtil instance so that state from an earlier test is not
        // reused.
        TestSupport.resetSingleton(LocationUtil.class);
        app = RuntimeEnvironment.getApplication();
        // Grants the location and phone-state permissions that the fix and telephony paths need.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Both providers start enabled; one test removes the network provider and the last one
        // turns GPS off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Location fix(String provider, double longitude, double latitude) {
        Location l = new Location(provider);
        l.setLongitude(longitude);
        l.setLatitude(latitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void startLocateReportsLastKnownAndLiveFixes() {
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 113.5, 22.25));
        LocationUtil util = LocationUtil.getInstance(app, located::add);
        // startLocate is expected to report the GPS last known fix at once, before any update
        // arrives, typed as a terminal fix.
        util.startLocate();

        assertEquals(1, located.size());
        LocationUtil.LocationInfo info = located.get(0);
        assertEquals(LocationUtil.LocationInfo.LocationType.LOCATION_BY_TERMINAL, info.type);
        assertEquals("113.500000", info.longitude);
        assertEquals("22.250000", info.latitude);
        // getLastLocationInfo is expected to return the same fix that was reported.
        assertEquals("22.250000", util.getLastLocationInfo().latitude);

        // A later network fix reaches the listener through the main looper, so the looper is idled
        // before checking; both the last report and the stored info move to it.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 114.0, 22.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("114.000000", located.get(located.size() - 1).longitude);
        assertEquals("22.500000", util.getLastLocationInfo().latitude);
        util.stopLocate();
    }

    @Test
    public void startLocateWithoutANetworkProviderUsesGps() {
        // With no network provider at all, live updates are expected to come from GPS.
        shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 113.5, 22.25));
        LocationUtil util = LocationUtil.getInstance(app, located::add);
        util.startLocate();
        assertEquals(1, located.size());

        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 114.0, 22.5));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two reports: the last known fix and one live GPS fix.
        assertEquals(2, located.size());
        assertEquals("22.500000", util.getLastLocationInfo().latitude);
        util.stopLocate();
    }

    @Test
    public void withoutFixFallsBackToBaseStationThenImsi() {
        // No fix exists in this test, so getLastLocationInfo has to fall back to telephony.
        LocationUtil util = LocationUtil.getInstance(app, located::add);
        // The operator string splits into its first three digits as mcc and the rest as mnc:
        // "46001" gives "460" and "01".
        shadowOf(tm).setNetworkOperator("46001");
        GsmCellLocation cell = new GsmCellLocation();
        // A GSM cell makes the net type NET_GSM, and its lac and cid are copied into the info.
        cell.setLacAndCid(4660, 22136);
        shadowOf(tm).setCellLocation(cell);
        LocationUtil.LocationInfo info = util.getLastLocationInfo();
        assertEquals(LocationUtil.LocationInfo.LocationType.LOCATION_BY_BASE_STATION, info.type);
        assertEquals("460", info.mcc);
        assertEquals("01", info.mnc);
        assertEquals(LocationUtil.LocationInfo.NetType.NET_GSM, info.netType);
        assertEquals(4660, info.lac);
        assertEquals(22136, info.cid);

        // With an empty operator the cell is not used, and the IMSI from getSubscriberId is
        // reported instead.
        shadowOf(tm).setNetworkOperator("");
        shadowOf(tm).setSubscriberId("460011234567890");
        info = util.getLastLocationInfo();
        assertEquals(LocationUtil.LocationInfo.LocationType.LOCATION_BY_OPERATOR, info.type);
        assertEquals("460011234567890", info.imsi);

        shadowOf(tm).setSubscriberId(null);
        // With neither an operator nor an IMSI there is nothing to report, so null is returned.
        assertNull(util.getLastLocationInfo());
    }

    @Test
    public void isGpsEnabledFollowsTheProvider() {
        // A static check that needs only a context; it follows the provider's enabled flag set in
        // setUp.
        assertTrue(LocationUtil.isGpsEnabled(app));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(LocationUtil.isGpsEnabled(app));
    }
}
