/*
 * Fragment created through a static factory that adds nothing to the base Fragment.
 */
package com.jalralin.driver.map.route;

import android.support.v4.app.Fragment;

public class MapRouteFragment extends Fragment {

    public static MapRouteFragment create() {
        return new MapRouteFragment();
    }

}
