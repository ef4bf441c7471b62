/*
 * Tells Fresco's SoLoader that this host has no native libraries to unpack (a host-side shadow,
 * not Facebook's code): Robolectric's application has no native library folder, where a phone's
 * has the APK's libraries, so SoLoader.init would fail in App.onCreate. Libraries load as no-ops,
 * and Fresco decodes with the platform's Java decoders. Named in robolectric.properties.
 */
package replacement;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
