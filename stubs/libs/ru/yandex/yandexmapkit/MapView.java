package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Plain stand-in for Yandex MapKit's MapView (the library is not served and its map service
 * can't be reached): a grey view with no tiles, on which the overlays' items are drawn at their
 * points. The API key is not used.
 */
public class MapView extends View {

    private final MapController mapController = new MapController(this);

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapController getMapController() {
        return mapController;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        List<Overlay> overlays = new ArrayList<>(mapController.getOverlayManager().getOverlays());
        Collections.sort(overlays);
        for (Overlay overlay : overlays) {
            if (!overlay.isEnabled()) {
                continue;
            }
            for (OverlayItem item : overlay.prepareDraw()) {
                if (overlay.getIRender() != null) {
                    overlay.getIRender().draw(canvas, item);
                    continue;
                }
                Drawable drawable = item.getDrawable();
                if (drawable == null || item.getGeoPoint() == null) {
                    continue;
                }
                ScreenPoint point = mapController.getScreenPoint(item.getGeoPoint());
                int halfWidth = drawable.getIntrinsicWidth() / 2;
                drawable.setBounds((int) point.getX() - halfWidth, (int) point.getY() - drawable.getIntrinsicHeight(),
                        (int) point.getX() + halfWidth, (int) point.getY());
                drawable.draw(canvas);
            }
        }
    }
}
