/*
 * Drives the inspection flow end to end under Robolectric. Setup starts a shift through OnShift
 * and waits until the Replacement server's dispatch sees driver 101. It then has the server
 * require an inspection and starts the camera from the inspection screen. takeEveryPhoto feeds the
 * surface callbacks and presses capture until the gallery shows. One test then sends the photos
 * and checks the server's record; the other removes the network first and checks that nothing
 * arrives. PictureCamera numbers each shot, so a photo's bytes show which shot produced it.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import replacement.Inspection;
import replacement.Replacement;

/**
 * The dispatcher asks for a car inspection while the driver is on shift: the status from
 * set_worker_position opens the inspection screen, the camera takes each photo it asks for, and
 * the photos go to the server, which lets the driver work again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarInspectionTest.PictureCamera.class)
// the phone's own bitmap decoding, which reads the photo files
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarInspectionTest {

    /** The camera's host: each shot delivers a picture (Robolectric's own delivers no bytes). */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Shared by every camera instance, so the send test compares the front photo with its
         * current value rather than a fixed count.
         */
        static int shots;
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls the jpeg callback at once, on the calling thread, with text bytes such as
            // "picture 1" and then "picture 2"; the pre-increment makes the first shot 1. The
            // shutter and raw callbacks are not called.
            jpeg.onPictureTaken(("picture " + ++shots).getBytes(StandardCharsets.UTF_8), camera);
        }
    }

    @Rule
    public final Replacement server = new Replacement();

    private OnShift shift;

    @Before
    public void inspectionRequired() throws Exception {
        server.state.tenant("jalralin").put("orders", new JSONArray());
        shift = new OnShift(server);
        shift.start(55.7700, 49.1500);
        // Inspection.require is only issued once a dispatch client for driver 101 exists; the
        // 20-second limit turns a hang into a failed assertion.
        assertTrue(shift.host.runUntil(() -> server.dispatch.client("jalralin", "101") != null, 20000));
        Inspection.require(server, "jalralin", "101");
        assertTrue(shift.host.runUntil(() -> shift.host.current() instanceof CarInspectionActivity, 20000));
        shift.host.current().findViewById(R.id.btn_inspection_start).performClick();
        // One step lets the click open the camera screen, which takeEveryPhoto then casts
        // current() to.
        shift.host.step();
    }

    @After
    public void quit() {
        shift.host.close();
    }

    private CameraActivity takeEveryPhoto() {
        CameraActivity camera = (CameraActivity) shift.host.current();
        SurfaceView surface = camera.findViewById(R.id.surface_view);
        SurfaceHolder holder = surface.getHolder();
        // Each registered callback is told by hand that the surface exists and is 640 by 480, as a
        // real surface would report.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        // Presses capture until the gallery panel shows, so the loop follows however many photos
        // the screen asks for; the send test then expects eight.
        while (camera.findViewById(R.id.rl_gallery).getVisibility() != View.VISIBLE) {
            camera.findViewById(R.id.fab_capture).performClick();
            shift.host.step();
        }
        return camera;
    }

    @Test
    public void thePhotosReachTheServerAndTheDriverIsFreeAgain() throws Exception {
        CameraActivity camera = takeEveryPhoto();
        RecyclerView gallery = camera.findViewById(R.id.rv_gallery);
        assertEquals(8, gallery.getAdapter().getItemCount());
        // the front's photo is taken again from its thumbnail
        assertTrue(shift.host.runUntil(() -> gallery.getChildCount() > 0, 5000));
        // Tapping the first thumbnail picks that photo for a retake. The next capture replaces it,
        // which is why photo 0 must later hold the last shot's bytes.
        gallery.getChildAt(0).findViewById(R.id.img).performClick();
        camera.findViewById(R.id.fab_capture).performClick();
        assertTrue(shift.host.runUntil(() -> camera.findViewById(R.id.rl_gallery).getVisibility() == View.VISIBLE, 5000));
        camera.findViewById(R.id.btn_send).performClick();
        assertTrue(shift.host.runUntil(() -> shift.host.current() instanceof WorkShiftActivity, 20000));

        assertEquals(host().getString(R.string.pc_photo_send_succesful), ShadowToast.getTextOfLatestToast());
        JSONObject driver = server.state.driver("jalralin", "101");
        JSONObject inspection = driver.getJSONObject("inspection");
        assertTrue(inspection.getBoolean("acknowledged"));
        assertTrue(inspection.getBoolean("sent"));
        JSONArray photos = inspection.getJSONArray("photos");
        assertEquals(8, photos.length());
        assertEquals("front.jpg", photos.getJSONObject(0).getString("file_name"));
        // The photo data is Base64 and must decode to the last shot's text, which shows that the
        // retake replaced the front photo.
        assertEquals("picture " + PictureCamera.shots, new String(Base64.getDecoder().decode(photos.getJSONObject(0).getString("data")), StandardCharsets.UTF_8));
        assertEquals("documents.jpg", photos.getJSONObject(7).getString("file_name"));
        assertEquals("8", photos.getJSONObject(7).getString("type_id"));
        assertEquals("FREE", driver.getString("status"));
        assertFalse(driver.getBoolean("required_inspection"));
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        CameraActivity camera = takeEveryPhoto();
        // With no active network info, the app finds no connection when send is pressed.
        shadowOf((ConnectivityManager) host().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        camera.findViewById(R.id.btn_send).performClick();
        // The condition never holds, so this simply runs the app for three seconds, long enough
        // for any send to have happened.
        shift.host.runUntil(() -> false, 3000);

        assertEquals(host().getString(R.string.text_internet_access), ShadowToast.getTextOfLatestToast());
        assertTrue(shift.host.current() instanceof CameraActivity);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server.state.driver("jalralin", "101").getJSONObject("inspection").getJSONArray("photos").length());
    }

    private Context host() {
        return shift.host.app;
    }
}
