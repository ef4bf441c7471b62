package io.fabric.sdk.android;

import android.content.Context;

/**
 * Plain stand-in for Fabric (the library is not served and its reporting service can't be
 * reached): with() starts no kit and sends nothing.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
