/*
 * Stand-in for the host: a Robolectric LocationManager shadow. A device running an app that
 * targets API 22 accepts GPS status listeners; Robolectric refuses them above API 30. This shadow
 * accepts them; the listeners get no events.
 */
package stubs.android;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // The listener is ignored, never stored; removal below has nothing to undo.
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
