/*
 * Tells Robolectric that the device has Google Play services (a host-side shadow, not Google's
 * code): the phone that the start and the tests stand for has them, so the launcher takes its
 * push-token path. Robolectric's own shadows-playservices (up to 4.12.2) does not load on 4.18.1.
 * Named in src/test/resources/robolectric.properties, so every test runs on such a device.
 */
package replacement;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
