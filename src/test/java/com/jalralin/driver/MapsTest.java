package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import replacement.Replacement;

/**
 * The map of the running order and the navigator apps, as the driver sets them in the profile's
 * map settings (PrefMap) and sees them in the taximeter's navigator tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Rule
    public final Replacement server = new Replacement();

    private TripSteps trip;
    private WorkShiftActivity shift;

    @Before
    public void onAnOrder() throws Exception {
        // the driver waits at Station Square; the order 501 starts at Central Street 1
        trip = new TripSteps(server, 55.7874, 49.0999);
        shift = trip.taken();
    }

    @After
    public void quit() {
        trip.host.close();
    }

    private void menu(int item) {
        ListView menu = shift.findViewById(R.id.navigation_drawer);
        menu.performItemClick(menu.getAdapter().getView(item - 1, null, menu), item - 1, item - 1);
        trip.host.step();
    }

    /** Opens the map settings from the profile (menu item 3). */
    private Activity mapSettings() {
        menu(3);
        shift.findViewById(R.id.textview_profile_map).performClick();
        trip.host.step();
        assertTrue(trip.host.current().getClass().getSimpleName(), trip.host.current() instanceof com.jalralin.driver.activity.PrefMap);
        return trip.host.current();
    }

    /** Checks the shown dialog's choice at that position and taps OK. */
    private void choose(int position) {
        trip.host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup choices = dialog.findViewById(R.id.radiogroup_theme);
        choices.getChildAt(position).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        trip.host.step();
    }

    /** Back on the shift screen, the taximeter's navigator tab (menu item 1, third tab). */
    private ViewGroup navigator(Activity settings) {
        settings.onBackPressed();
        assertTrue(trip.host.runUntil(() -> trip.host.current() == shift, 20000));
        menu(1);
        ((TabLayout) shift.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        trip.host.step();
        return shift.findViewById(R.id.fragment_map);
    }

    private static GeoPoint position(Marker marker) throws Exception {
        Field field = Marker.class.getDeclaredField("position");
        field.setAccessible(true);
        return (GeoPoint) field.get(marker);
    }

    /** Picks OSM as the map and that navigator app in the map settings, then opens the navigator tab. */
    private MapView settle(int app) {
        Activity settings = mapSettings();
        settings.findViewById(R.id.textview_profile_prefmap_map).performClick();
        choose(2);
        assertEquals("2", trip.prefs.getString("favorite_map"));
        assertTrue(((TextView) settings.findViewById(R.id.textview_profile_prefmap_map)).getText().toString()
                .endsWith(trip.host.app.getString(R.string.dialog_nav_osm)));
        settings.findViewById(R.id.fl_far_navi).performClick();
        choose(app);
        assertEquals(String.valueOf(app), trip.prefs.getString("far_navi"));
        return (MapView) navigator(settings).getChildAt(0);
    }

    /** Taps the navigator button and picks the order's point B; returns the intent that left. */
    private Intent navigateToB() {
        shift.findViewById(R.id.ib_navigator).performClick();
        int before = trip.host.outside().size();
        choose(1);
        assertEquals(before + 1, trip.host.outside().size());
        return trip.host.outside().get(before);
    }

    @Test
    public void theMapShowsThePickupAndTheRouteAndTheNavigatorAppGetsPointB() throws Exception {
        // 2GIS is on the phone; River Embankment 7, the order's point B, is at 55.7988, 49.1062
        Intent route = new Intent(Intent.ACTION_VIEW, Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/49.1062,55.7988"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "ru.dublgis.dgismobile";
        app.activityInfo.name = "ru.dublgis.dgismobile.GrymMobileActivity";
        shadowOf(trip.host.app.getPackageManager()).addResolveInfoForIntent(route, app);

        MapView map = settle(4);
        assertTrue(trip.host.runUntil(() -> {
            for (Overlay overlay : map.getOverlays()) if (overlay instanceof PathOverlay) return true;
            return false;
        }, 20000));
        int pins = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && Math.abs(position((Marker) overlay).getLatitude() - 55.7903) < 1e-6) {
                assertEquals(49.1187, position((Marker) overlay).getLongitude(), 1e-6);
                pins++;
            }
            // from the driver to Station Square, along the road to Central Street 1, and on to the
            // pickup: three steps of a start, the two polyline points and an end each
            if (overlay instanceof PathOverlay) assertEquals(12, ((PathOverlay) overlay).getNumberOfPoints());
        }
        assertEquals(1, pins);

        assertEquals(route.getData(), navigateToB().getData());
    }

    @Test
    public void aNavigatorAppThatIsNotOnThePhoneOpensItsStorePage() throws Exception {
        settle(1);
        Intent store = navigateToB();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=ru.yandex.yandexnavi"), store.getData());
    }
}
