/*
 * Lets an app that targets Android 9 (as this one does) listen for the GPS status on the host's
 * Android 15, as a phone lets it (a host-side shadow, not Google's code): the platform refuses
 * GpsStatus listeners only to apps that target Android 11 or later, while Robolectric's
 * ShadowLocationManager refuses them to every app from Android 12 on. The host reports no
 * satellites to such a listener; everything else is Robolectric's. Named in robolectric.properties.
 */
package replacement;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private static boolean refused() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return refused() ? super.addGpsStatusListener(listener) : true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (refused()) super.removeGpsStatusListener(listener);
    }
}
