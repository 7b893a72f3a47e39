/*
 * Stand-in for the host: a Robolectric LocationManager shadow. A device running an app that
 * targets API 22 accepts GPS status listeners; Robolectric refuses them above API 30. This shadow
 * accepts them, and does nothing else differently.
 */
package stubs.android;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> listeners = new HashSet<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }
}
