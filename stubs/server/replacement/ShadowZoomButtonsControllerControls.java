/*
 * Lets osmdroid's MapView switch its zoom buttons (a host-side shadow, not Android's code):
 * Robolectric's own shadow of ZoomButtonsController skips the constructor that builds the
 * buttons, so enabling them would fail on the missing buttons. Here they are switched with no
 * buttons to show, as on a screen without them. Named in robolectric.properties.
 */
package replacement;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsControllerControls extends ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
