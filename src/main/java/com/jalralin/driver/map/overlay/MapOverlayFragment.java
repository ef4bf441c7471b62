/*
 * Fragment exposing only a static factory, with no behaviour beyond the base class.
 */
package com.jalralin.driver.map.overlay;

import android.support.v4.app.Fragment;

public class MapOverlayFragment extends Fragment {

    public static MapOverlayFragment create() {
        return new MapOverlayFragment();
    }

}
