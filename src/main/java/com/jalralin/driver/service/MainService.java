/*
 * Keeps a driver's shift running as a foreground Android service, holding a partial wake lock, a
 * 30-second alarm, a status notification and an optional draggable cost overlay. A one-second
 * Timer posts each tick to a main-thread Handler that reads the latest GPS location, broadcasts
 * it, feeds the taximeter and, every seventh tick, sends position and parking state to the server.
 * Chat socket callbacks open order screens, play order sounds and post EventBus events; screens
 * steer the taximeter, chat and overlay through EventBus. onCreate must run first, since every
 * other method uses what it builds.
 */
package com.jalralin.driver.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.octo.android.robospice.SpiceManager;
import com.jalralin.driver.App;
import com.jalralin.driver.CarInspectionActivity;
import com.jalralin.driver.OrderOfferActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.RemindPreOrderActivity;
import com.jalralin.driver.WorkActivity;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.activity.FakeGpsActivity;
import com.jalralin.driver.events.RequestResultEvent;
import com.jalralin.driver.events.BooleanEvent;
import com.jalralin.driver.events.CancelNotificationsEvent;
import com.jalralin.driver.events.ChatHistoryRequestEvent;
import com.jalralin.driver.events.ChatMessageEvent;
import com.jalralin.driver.events.ChatPostEvent;
import com.jalralin.driver.events.ChatSendEvent;
import com.jalralin.driver.events.DriverHolder;
import com.jalralin.driver.events.DriverStatusChangeEvent;
import com.jalralin.driver.events.EnabledEvent;
import com.jalralin.driver.events.IndexHolder;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.LevelEvent;
import com.jalralin.driver.events.LocationFixEvent;
import com.jalralin.driver.events.ThemeChangedEvent;
import com.jalralin.driver.events.ConnectionLostEvent;
import com.jalralin.driver.events.OrderActionEvent;
import com.jalralin.driver.events.OrderListItemEvent;
import com.jalralin.driver.events.ParkingEvent;
import com.jalralin.driver.events.RowsEvent;
import com.jalralin.driver.events.SatelliteStatusEvent;
import com.jalralin.driver.events.StringHolder;
import com.jalralin.driver.events.TitledDriverEvent;
import com.jalralin.driver.events.TitledRowsEvent;
import com.jalralin.driver.events.UnreadMessagesRequestEvent;
import com.jalralin.driver.events.chat.ChatVisibilityEvent;
import com.jalralin.driver.events.taximeter.CostUpdateEvent;
import com.jalralin.driver.events.taximeter.StopTaximeterEvent;
import com.jalralin.driver.events.taximeter.StartTaximeterEvent;
import com.jalralin.driver.events.taximeter.TaximeterModeEvent;
import com.jalralin.driver.events.taximeter.TaximeterResumeEvent;
import com.jalralin.driver.events.taximeter.TaximeterPauseEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NumberFormatter;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.helper.WakefulReceiver;
import com.jalralin.driver.models.ClientTariff;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.RetrofitSpiceService;
import com.jalralin.driver.network.callbacks.OrderForIdListener;
import com.jalralin.driver.network.callbacks.ParkingQueueListener;
import com.jalralin.driver.network.callbacks.WorkerStatusListener;
import com.jalralin.driver.network.request.GetOrderForIdRequest;
import com.jalralin.driver.network.request.SetParkingQueueRequest;
import com.jalralin.driver.network.request.SetWorkerPositionRequest;
import com.jalralin.driver.util.DriverChatClient;
import com.jalralin.driver.util.GpsLocationListener;
import com.jalralin.driver.util.TaxiUtils;
import com.jalralin.driver.util.TaximeterCalculator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both callback interfaces itself, so the chat client and the GPS listener call
 * straight into this instance; socket callbacks can arrive off the main thread, which is why
 * removeOrder, onResponse and onDeviceInfoChanged move their work to the main looper.
 */
public class MainService extends Service implements DriverChatClient.DriverChatListener, GpsLocationListener.LocationCallback {

    /**
     * Shared by startForeground and every later status update, so each notify with this id
     * replaces the foreground notification instead of adding a second one.
     */
    public int notificationId = 777;
    /**
     * Notification channel ids for foreground status, chat messages and order updates; on Android
     * O and later a channel keeps the sound and importance it was first created with under its id,
     * so later NotificationChannel objects with other settings do not change it.
     */
    final String foregroundChannelId = "1";
    final String chatChannelId = "6";
    final String updateChannelId = "7";
    /**
     * Every order notification uses this id, so each new one replaces the previous order
     * notification.
     */
    private final int orderUpdateNotificationId = 7;
    /**
     * Created once with action AppConstants.actionOrder and reused on every tick; extras from the
     * previous tick stay unless overwritten, which is why the polygon extra is reset on each tick.
     */
    private Intent positionIntent;
    /**
     * Stage taken from the last matching order JSON: 1 when the car is at the place, 2 while
     * executing; it is copied into currentOrder.
     */
    private int orderState;
    /**
     * 1 after StartTaximeterEvent, 0 after the active order is removed, otherwise whatever
     * IndexHolder last sent; onOrderListItemAdded opens free-order offers only while it is 0 or
     * below.
     */
    private int taximeterState;
    private Intent startIntent;
    private ImageView overlayImage;
    private TextView overlayText;
    private GpsLocationListener gpsClient;
    private DriverChatClient chatClient;
    private TaximeterCalculator taximeter;
    private Driver driver;
    private TimerTask locationTask;
    private Timer locationTimer;
    private WindowManager windowManager;
    /**
     * Written by onLocationUpdate and read by the tick, the offer callbacks and the JsonEvent
     * handler; it stays null until the first location arrives, and the tick does nothing until
     * then.
     */
    private TimedLocation lastLocation;
    /**
     * Last counts from onSatellitesChanged, shown in the status notification text.
     */
    private int satellitesUsed = 0;
    private int satellitesTotal = 0;
    private PrefsStore prefs;
    private Order order;
    private CurOrder currentOrder;
    private NotificationManager notificationManager;
    private Handler mainHandler;
    private NotificationCompat.Builder notificationBuilder;
    private long startTime;
    /**
     * Name of the non-base parking the driver was last reported inside; an empty string means
     * none, so entering any named parking triggers exactly one queue request.
     */
    private String lastParkingName = "";
    /**
     * Counts consecutive 3-second chat checks that found no connection; reset to 0 by a connected
     * check and after a forced reconnect.
     */
    private int idleCount;
    private Handler pollHandler;
    private Runnable pollTask;
    private SpiceManager spiceManager = new SpiceManager(RetrofitSpiceService.class);
    /**
     * Value from the last DriverStatusChangeEvent, 0 until one arrives; startTime treats it as
     * seconds, and each TimedLocation is stamped with it.
     */
    private long serverTime = 0;
    /**
     * Localized text of the last driver status; null until the first DriverStatusChangeEvent, and
     * onSatellitesChanged refreshes the notification only after that.
     */
    private String statusText;
    private BroadcastReceiver chatCountReceiver;
    private PowerManager powerManager;
    NotificationManager channelManager;
    private Handler messageHandler;
    /**
     * Starts at 100 until the GPS listener reports a real HDOP, so the first notification texts
     * and position sends carry 100.
     */
    private double lastHdop = 100;
    private com.jalralin.driver.models.Service service;
    /**
     * Starting at 3 makes the first server send happen on the fifth tick that has a location:
     * ticks reading 3, 4, 5 and 6 only increment, the tick reading 7 sends. After a send the
     * counter drops to 0 and is incremented to 1, so it reads 7 again on the seventh tick after
     * each send, about every 7 seconds while locations keep coming.
     */
    private int sendCounter = 3;
    private int notificationColor;
    /**
     * Time of the last overlay tap that did not open the screen; a tap within doubleTapWindowMs,
     * 300 ms, of it opens the work shift screen.
     */
    private long lastTapTime = 0;
    private final long doubleTapWindowMs = 300;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, keeping the CPU awake so
     * the one-second timer keeps running with the screen off.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Gates taximeter.onPositionChanged on each tick: set by StartTaximeterEvent or by a restored
     * current order, cleared by StopTaximeterEvent.
     */
    private boolean taximeterRunning = false;
    private boolean chatOpen = false;
    /**
     * Parking zones of the service loaded from the database; reloaded on a send tick whenever the
     * list is null or empty.
     */
    private List<Parking> parkings;
    /**
     * Base polygon of the service, looked up again on every tick and used to mark the position as
     * base or track.
     */
    private Parking currentParking;
    /**
     * Raw status string of the last DriverStatusChangeEvent; free-order offers open only while it
     * equals "FREE".
     */
    private String statusCode;
    AlarmManager alarmManager;
    /**
     * One-shot alarm to WakefulReceiver set by scheduleAlarm and cancelled in onDestroy.
     */
    PendingIntent alarmIntent;
    /**
     * Broadcast sent by wakeIfDeviceIdle on ticks that find the device in idle (Doze) mode.
     */
    PendingIntent wakeIntent;

    /**
     * Builds all state in a fixed order: alarm, EventBus and RoboSpice first, then driver and
     * service from preferences, which the later steps need for the taximeter restore, the
     * notification title, the work shift intent and the chat client. After that come the
     * foreground notification, the wake lock, the one-second location timer, the chat receiver,
     * the 3-second chat check and the chat connection.
     */
    @Override
    @SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
    public void onCreate() {
        super.onCreate();
        Log.d("MAIN_SERVICE", "onCreate");
        scheduleAlarm();
        EventBus.getDefault().register(this);
        spiceManager.start(this);
        prefs = new PrefsStore(getApplicationContext());
        // Preferences must hold numeric driver_id and service_id here; Long.valueOf throws on a
        // non-numeric value, and onCreate does not catch it.
        driver = Driver.findById(Long.valueOf(prefs.getString("driver_id")));
        service = com.jalralin.driver.models.Service.findById(Long.valueOf(prefs.getString("service_id")));
        try {
            // The theme preference stores a style resource id as text; any value other than the
            // light theme's id picks the dark colour. If the lookup throws, notificationColor
            // stays 0.
            if (!prefs.getString("theme").equals(String.valueOf(R.style.AppThemeLight)))
                notificationColor = getResources().getColor(R.color.bg_second_comment_dark);
            else
                notificationColor = getResources().getColor(R.color.bg_second_light);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored current-order row means a ride is in progress for this driver; it is used below
        // to restart the taximeter.
        currentOrder = CurOrder.findByDriver(driver);
        gpsClient = new GpsLocationListener(this, getApplicationContext());
        // The GPS mode and server-GPS preference strings go straight to the listener, which
        // reports back through this class's LocationCallback methods.
        gpsClient.startUpdates(prefs.getString("gps"), prefs.getString("gps_server"));
        parkings = Parking.findByService(service);

        taximeter = new TaximeterCalculator();
        positionIntent = new Intent(AppConstants.actionOrder);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Overlay views are created here but attached only when a BooleanEvent with enabled true
        // arrives.
        overlayImage = new ImageView(this);
        overlayText = new TextView(this);
        applyLocale(getApplicationContext());
        int LAYOUT_FLAG;
        // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Wrap-content size, not focusable so key input keeps going to the app underneath,
        // translucent, placed top-centre; the drag listener below moves the overlay by editing
        // this same object.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        overlayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a second tap within the window opens the work shift screen
                if (System.currentTimeMillis() - lastTapTime <= doubleTapWindowMs) {
                    // buildWorkShiftIntent also writes driver, service and work day into the App
                    // object and into preferences.
                    startActivity(buildWorkShiftIntent());
                } else {
                    lastTapTime = System.currentTimeMillis();
                }

            }
        });

        overlayText.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long lastClickTime = 0;
            WindowManager.LayoutParams params = layoutParams;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Once more than the long-press timeout has passed since the last ACTION_DOWN
                    // and the event's view-relative X equals the stored raw X, the event removes
                    // overlayImage instead of moving the overlay; removing a view that is not
                    // attached throws and is swallowed below.
                    if (System.currentTimeMillis() - lastClickTime > ViewConfiguration.getLongPressTimeout()
                            && initialTouchX == event.getX()) {
                        windowManager.removeView(overlayImage);
                    } else {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // On touch down the window position and the finger position in
                                // screen coordinates are saved, so later moves are measured from
                                // them.
                                lastClickTime = System.currentTimeMillis();
                                this.initialX = layoutParams.x;
                                this.initialY = layoutParams.y;
                                this.initialTouchX = event.getRawX();
                                this.initialTouchY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // The new position is the start position plus the finger's
                                // movement: x 40 with a raw down at 200 and a move to raw 260
                                // gives x 100.
                                layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                windowManager.updateViewLayout(v, layoutParams);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the event to the view's own handling, so the click
                // listener above still receives taps.
                return false;
            }
        });
        // Restores the taximeter and the running flag from the stored order's stage and status.
        if (currentOrder != null) {
            order = Order.findByOrderId(currentOrder.getOrderId());
            taximeter.start(order, getApplicationContext(), order.getStage(), order.getStatusOrder());
            this.taximeterRunning = true;
        }

        // Tapping the foreground notification opens the work shift screen; building that intent
        // needs a current or last work day for the driver.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, buildWorkShiftIntent(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // Low importance keeps the permanent status notification silent; on O and later the
            // channel must exist before startForeground posts to it.
            NotificationChannel mChannel = new NotificationChannel(foregroundChannelId, getString(R.string.notification_name_foreground), NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.push)
                    .setChannelId(foregroundChannelId)
                    .setContentTitle(service.getServiceName())
                    .setContentText(getString(R.string.driver_status))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setColorized(true)
                    .setColor(notificationColor)
                    .setAutoCancel(false);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.push)
                    .setContentTitle(service.getServiceName())
                    .setAutoCancel(false)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.driver_status)))
                    .setContentText(getString(R.string.driver_status)).setContentIntent(pendingIntent);
        }
        // Promotes the service to the foreground under notificationId; later notify calls with the
        // same id replace this notification's content.
        startForeground(notificationId, notificationBuilder.build());

        resetWakeLock(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        wakeIntent = PendingIntent.getBroadcast(getBaseContext(), 0, new Intent("com.android.internal.location.ALARM_WAKEUP"), 0);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This lock, acquired without a timeout, is the one onDestroy releases.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":TrackService");
        wakeLock.acquire();
        // The Timer runs on its own thread, so each tick only posts its work to mainHandler,
        // created here on the main thread; all the state in the tick is then read and written on
        // the main thread.
        locationTimer = new Timer();
        mainHandler = new Handler();
        locationTask = new TimerTask() {
            @Override
            public void run() {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on every tick, even before the first location arrives.
                        wakeIfDeviceIdle();
                        try {
                            // Nothing is broadcast or sent until a location has arrived.
                            if ((lastLocation != null) && (driver != null)) {
                                currentParking = Parking.findBasePolygon(service);
                                positionIntent.putExtra(AppConstants.keyGpsLat, lastLocation.getLocation().getLatitude());
                                positionIntent.putExtra(AppConstants.keyGpsLon, lastLocation.getLocation().getLongitude());
                                // Location speed is in metres per second; multiplying by 3.6 gives
                                // km/h, so 10 m/s becomes 36.
                                positionIntent.putExtra(AppConstants.keySpeedGps, lastLocation.getLocation().getSpeed() * 3.6);
                                positionIntent.putExtra(AppConstants.keyBearingGps, lastLocation.getLocation().getBearing());
                                positionIntent.putExtra(AppConstants.keyAccuracyGps, lastLocation.getLocation().getAccuracy());
                                // Reset every tick so a base or track mark from the previous tick
                                // does not stay when no base polygon exists or its JSON fails to
                                // parse.
                                positionIntent.putExtra(AppConstants.keyPolygonGps, "unknow");
                                positionIntent.putExtra("lifetime", lastLocation.getLocation().getTime());
                                positionIntent.putExtra("provider", lastLocation.getLocation().getProvider());
                                positionIntent.putExtra("dop", lastHdop);

                                // Only with deny_fakegps set to "1" does a mocked location open
                                // FakeGpsActivity, and only while fake_gps is "0"; preferences are
                                // reloaded first so the current fake_gps value is read.
                                if (prefs.getString("deny_fakegps").equals("1")) {
                                    if (checkMockLocation(lastLocation.getLocation()) > 0) {
                                        prefs = new PrefsStore(getApplicationContext());
                                        if (prefs.getString("fake_gps").equals("0")) {
                                            Intent fakeGpsIntent = new Intent(getApplicationContext(), FakeGpsActivity.class);
                                            fakeGpsIntent.putExtra("fake_gps", checkMockLocation(lastLocation.getLocation()));
                                            fakeGpsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            fakeGpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(fakeGpsIntent);
                                        }
                                    }
                                }
                                // The mock level (0, 1 or 2, see checkMockLocation) is posted on
                                // every tick whatever the deny setting.
                                EventBus.getDefault().post(new LevelEvent(checkMockLocation(lastLocation.getLocation())));
                                try {
                                    LatLng position = new LatLng(lastLocation.getLocation().getLatitude(), lastLocation.getLocation().getLongitude());
                                    JSONArray result;
                                    List<LatLng> polygon = new ArrayList<>();
                                    if (null != currentParking) {
                                        // The polygon JSON holds
                                        // parking_polygone.geometry.coordinates, whose first ring
                                        // is read; each point is [longitude, latitude], so [37.6,
                                        // 55.7] becomes LatLng(55.7, 37.6).
                                        JSONObject obj = new JSONObject(currentParking.getParkingPolygon());
                                        JSONObject parking_polygone = obj.getJSONObject("parking_polygone");
                                        JSONObject geometry = parking_polygone.getJSONObject("geometry");
                                        result = geometry.getJSONArray("coordinates").getJSONArray(0);
                                        for (int i = 0; i < result.length(); i++) {
                                            JSONArray point = result.getJSONArray(i);
                                            LatLng vertex = new LatLng(point.getDouble(1), point.getDouble(0));
                                            polygon.add(vertex);
                                        }
                                        // With geodesic false, PolyUtil.containsLocation treats
                                        // the edges as rhumb lines; inside the base polygon marks
                                        // the position as base, outside as track.
                                        if (PolyUtil.containsLocation(position, polygon, false)) {
                                            positionIntent.putExtra(AppConstants.keyPolygonGps, AppConstants.typeBase);
                                        } else {
                                            positionIntent.putExtra(AppConstants.keyPolygonGps, AppConstants.typeTrack);
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // Wrapped on its own so a failure while building or posting
                                    // this event does not stop the taximeter update, the broadcast
                                    // and the server send below.
                                    EventBus.getDefault().post(new LocationFixEvent(lastLocation.getLocation().getTime(), lastLocation.getLocation().getProvider(), lastLocation.getLocation().getAccuracy(), taximeter.getOrder(),
                                            lastLocation.getLocation().getLatitude(), lastLocation.getLocation().getLongitude()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The taximeter always receives the latest position intent but
                                // only counts it while a ride is running.
                                taximeter.setPosition(positionIntent);
                                if (taximeterRunning) {
                                    taximeter.onPositionChanged();
                                }

                                // Broadcast on every tick with a location, about once a second,
                                // whether or not anything changed.
                                sendBroadcast(positionIntent);

                                try {
                                    // the position is sent to the server every seventh tick
                                    if (sendCounter == 7) {
                                        // LinkedHashMap keeps insertion order, which here is
                                        // alphabetical by key.
                                        Map<String, String> positionParams = new LinkedHashMap<>();
                                        positionParams.put("coordinate_accuracy", String.valueOf(lastHdop));
                                        positionParams.put("tenant_login", service.getUri());

                                        // A location stored before any DriverStatusChangeEvent
                                        // carries server time 0, which is sent as an empty
                                        // update_time.
                                        if (lastLocation.getServerTime() == 0) {
                                            positionParams.put("update_time", "");
                                        } else {
                                            positionParams.put("update_time", String.valueOf(lastLocation.getServerTime()));
                                        }
                                        positionParams.put("worker_degree", String.valueOf(lastLocation.getLocation().getBearing()));
                                        positionParams.put("worker_lat", String.valueOf(lastLocation.getLocation().getLatitude()));
                                        positionParams.put("worker_login", driver.getCallsign());
                                        positionParams.put("worker_lon", String.valueOf(lastLocation.getLocation().getLongitude()));
                                        positionParams.put("worker_speed", String.valueOf(lastLocation.getLocation().getSpeed() * 3.6));
                                        // The last sent position is also kept in preferences.
                                        prefs.putString("lat", String.valueOf(lastLocation.getLocation().getLatitude()));
                                        prefs.putString("lon", String.valueOf(lastLocation.getLocation().getLongitude()));
                                        spiceManager.execute(new SetWorkerPositionRequest(getApplicationContext(), positionParams, driver.getSecretCode()), new WorkerStatusListener());
                                        sendCounter = 0;
                                        // Parking checks run only on send ticks; any polygon
                                        // containing the position, the base type included, counts
                                        // as inside.
                                        if (parkings != null && parkings.size() != 0) {
                                            LatLng position = new LatLng(lastLocation.getLocation().getLatitude(), lastLocation.getLocation().getLongitude());
                                            boolean insideParking = false;
                                            JSONArray outerRing;
                                            for (Parking parking : parkings) {
                                                JSONObject obj = new JSONObject(parking.getParkingPolygon());
                                                JSONObject parkingPolygon = obj.getJSONObject("parking_polygone");
                                                JSONObject geometry = parkingPolygon.getJSONObject("geometry");
                                                outerRing = geometry.getJSONArray("coordinates").getJSONArray(0);
                                                List<LatLng> polygon = new ArrayList<>();
                                                for (int i = 0; i < outerRing.length(); i++) {
                                                    JSONArray point = outerRing.getJSONArray(i);
                                                    LatLng vertex = new LatLng(point.getDouble(1), point.getDouble(0));
                                                    polygon.add(vertex);
                                                }
                                                if (PolyUtil.containsLocation(position, polygon, false)) {
                                                    insideParking = true;
                                                    if (!obj.getString("parking_type").equals("basePolygon")) {
                                                        // A queue request goes out only when the parking
                                                        // name changes: entering A sends one, staying in A
                                                        // sends none, moving on to B sends another.
                                                        if (!parking.getParkingName().equals(lastParkingName)) {
                                                            lastParkingName = parking.getParkingName();
                                                            EventBus.getDefault().post(new ParkingEvent("OK", parking));
                                                            Map<String, String> map = new LinkedHashMap<>();
                                                            map.put("parking_id", String.valueOf(parking.getParkingId()));
                                                            map.put("tenant_login", service.getUri());
                                                            map.put("worker_login", driver.getCallsign());
                                                            spiceManager.execute(new SetParkingQueueRequest(getApplicationContext(), map, driver.getSecretCode()), new ParkingQueueListener());
                                                        }
                                                    }
                                                }
                                            }
                                            // Outside every polygon the name is cleared and an
                                            // empty parking_id is sent on each send tick, not only
                                            // on leaving a parking.
                                            if (!insideParking) {
                                                lastParkingName = "";
                                                EventBus.getDefault().post(new ParkingEvent("OK", null));
                                                Map<String, String> map = new LinkedHashMap<>();
                                                map.put("parking_id", "");
                                                map.put("tenant_login", service.getUri());
                                                map.put("worker_login", driver.getCallsign());
                                                spiceManager.execute(new SetParkingQueueRequest(getApplicationContext(), map, driver.getSecretCode()), new ParkingQueueListener());
                                            }
                                        } else {
                                            // A null or empty list is reloaded from the database
                                            // and first checked on the next send tick.
                                            parkings = Parking.findByService(service);
                                        }
                                    }
                                    sendCounter++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // The first tick runs at once, then one every 1000 ms.
        locationTimer.schedule(locationTask, 0, 1000);

        // Any broadcast with this action asks the chat client for unread messages; the answer
        // arrives in onUnreadMessages.
        chatCountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (chatClient != null) {
                    chatClient.requestUnreadedMessages();
                }
            }
        };
        registerReceiver(chatCountReceiver, new IntentFilter("com.jalralin.driverchat.message.unreaded"));
        idleCount = 0;
        pollHandler = new Handler();
        // Checks the chat connection every 3 seconds and posts its state as an EnabledEvent for
        // the screens.
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (chatClient != null) {
                    EventBus.getDefault().post(new EnabledEvent(chatClient.isConnected()));
                    if (!chatClient.isConnected()) {
                        idleCount++;
                    } else {
                        idleCount = 0;
                    }
                    // reconnect after ten checks without a connection
                    if (idleCount == 10) {
                        // Ten failed checks at 3 seconds each means about 30 seconds without a
                        // connection before the client is disconnected and reconnected.
                        chatClient.disconnect();
                        chatClient.connect();
                        idleCount = 0;
                    }
                }
                pollHandler.postDelayed(this, 3000);
            }
        };
        // post rather than run, so the first check happens after onCreate returns, by which time
        // chatClient has been created below.
        pollHandler.post(pollTask);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // chatClient is still null in a new service instance, so this builds and connects the
        // client and asks for unread messages at once.
        if (chatClient == null) {
            chatClient = new DriverChatClient(getApplicationContext(), MainService.this, driver, service);
            chatClient.connect();
            chatClient.requestUnreadedMessages();
        } else {
            chatClient.disconnect();
            chatClient.connect();
            chatClient.requestUnreadedMessages();
        }
        // Created on the main thread, so socket callbacks can change the overlay text through it
        // without touching the view from their own thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String outputMsg = (String) msg.obj;
                if (overlayText != null)
                    overlayText.setText(outputMsg);
            }

        };
    }

    @Subscribe
    public void onEvent(ConnectionLostEvent event) {
        if (chatClient == null) {
            chatClient = new DriverChatClient(getApplicationContext(), MainService.this, driver, service);
            chatClient.connect();
            chatClient.requestUnreadedMessages();
        } else {
            chatClient.disconnect();
            chatClient.connect();
            chatClient.requestUnreadedMessages();
        }
    }

    /**
     * Doze mode exists only from Android M, so older versions return at once; on M and later an
     * idle device gets the wakeIntent broadcast, and send errors are only printed.
     */
    private void wakeIfDeviceIdle() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            if (powerManager != null && powerManager.isDeviceIdleMode()) {
                try {
                    wakeIntent.send();
                } catch (SecurityException | PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets one alarm 30 seconds ahead to WakefulReceiver with request code 12312. From M,
     * setExactAndAllowWhileIdle lets it fire during Doze; from KitKat plain set is inexact, so
     * setExact is used; older versions use set.
     */
    private void scheduleAlarm() {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmI = new Intent(this, WakefulReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(this, 12312, alarmI, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 30, alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 30, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 30, alarmIntent);
        }
    }

    /**
     * A null intent means the system restarted this sticky service; posting BooleanEvent(true)
     * attaches the overlay, which the new instance's onCreate does not do.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MAIN_SERVICE", "onStartCommand");
        startIntent = intent;
        if (null == intent)
            EventBus.getDefault().post(new BooleanEvent(true));
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is reached through EventBus and broadcasts instead.
        return null;
    }

    /**
     * Tears down roughly in reverse: alarm, wake lock, foreground state and overlay, then EventBus
     * is unregistered before taximeter is set to null so its handlers stop being called first,
     * then the timer, GPS updates, receiver, chat check and chat client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MAIN_SERVICE", "onDestroy");
        alarmIntent.cancel();
        if (wakeLock.isHeld())
            wakeLock.release();
        stopForeground(true);
        try {
            // Throws when the overlay was never attached; the error is ignored.
            windowManager.removeView(overlayText);
        } catch (Exception e) {
        }
        EventBus.getDefault().unregister(this);
        spiceManager.shouldStop();
        locationTimer.cancel();
        gpsClient.stopUpdates();
        taximeter = null;
        unregisterReceiver(chatCountReceiver);
        pollHandler.removeCallbacks(pollTask);
        if (chatClient != null) {
            chatClient.disconnect();
        }
    }

    @Subscribe
    public void onEvent(TaximeterPauseEvent event) {
        taximeter.pause();
    }

    @Subscribe
    public void onEvent(TaximeterResumeEvent event) {
        taximeter.resume();
    }

    @Subscribe
    public void onEvent(BooleanEvent event) {
        overlayText.setTextSize(getResources().getDimension(R.dimen.textsize_floatingtextview));
        // A placeholder until the next CostUpdateEvent writes the cost.
        overlayText.setText(".");
        overlayText.setPadding(20, 30, 20, 30);
        overlayText.setBackgroundColor(Color.argb(100, 0, 0, 0));
        overlayText.setTextColor(Color.WHITE);
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        try {
            if (event.getEnabled())
                windowManager.addView(overlayText, layoutParams);
            else {
                windowManager.removeView(overlayText);
            }
        } catch (Exception e) {
        }
    }

    @Subscribe
    public void onEvent(ChatVisibilityEvent chatVisibilityEvent) {
        // Records whether the chat screen reports itself open.
        chatOpen = chatVisibilityEvent.isOpen();
    }

    @Subscribe
    public void onEvent(TaximeterModeEvent taximeterModeEvent) {
        // Passes the mode and stage straight to the taximeter.
        taximeter.switchMode(taximeterModeEvent.getMode(), taximeterModeEvent.getStatus());
    }

    @Subscribe
    public void onEvent(final CostUpdateEvent event) {
        // Shows the cost formatted for the service currency, followed by the currency symbol.
        overlayText.setText(String.format("%s %s", NumberFormatter.formatByCurrency(event.getCost(), service.getCurrency()), RubleSpan.getCurrencySymbol(getApplicationContext())));
    }

    @Subscribe
    public void onEvent(JsonEvent event) {
        try {
            int payBonus = 0;
            boolean sameOrder = taximeter.getOrder().getOrderId().equals(event.getData().getJSONObject("result").getJSONObject("order_data").getString("order_id"));
            try {
                if (sameOrder) {
                    ClientTariff clientTariff = ClientTariff.findByOrderAndArea(taximeter.getOrder(), "CITY");
                    // With both GPS preferences "1" the order is marked fixed-price whatever the
                    // server says; otherwise the costData is_fix value is used.
                    if (prefs.getString("gps").equals("1") && prefs.getString("gps_server").equals("1")) {
                        taximeter.getOrder().setFix(1);
                    } else {
                        taximeter.getOrder().setFix(event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("costData").getInt("is_fix"));
                    }
                    currentOrder.setAddress(event.getData().getJSONObject("result").getJSONObject("order_data").getString("address"));
                    taximeter.getOrder().setAddress(event.getData().getJSONObject("result").getJSONObject("order_data").getString("address"));
                    taximeter.getOrder().setTypeCost(event.getData().getJSONObject("result").getJSONObject("order_data").getString("payment"));
                    // bonus payment only counts when bonus data is present
                    try {
                        // bonus_payment is parsed from a string, then payBonus is forced back to 0
                        // when bonusData is null or an empty array; if bonusData is an object,
                        // getJSONArray throws, the inner catch swallows it and the parsed value
                        // stays.
                        payBonus = Integer.valueOf(event.getData().getJSONObject("result").getJSONObject("order_data").getString("bonus_payment"));
                        try {
                            if (event.getData().getJSONObject("result").getJSONObject("order_data").isNull("bonusData") || event.getData().getJSONObject("result").getJSONObject("order_data").getJSONArray("bonusData").length() == 0) {
                                payBonus = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (payBonus == 1) {
                        clientTariff.setBonusPayment(true);
                        try {
                            // Max payment: FULL with the BONUS type takes the client's bonus
                            // balance, FULL with any other type takes 100, and any other payment
                            // method takes max_payment.
                            if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("payment_method").equals("FULL")) {
                                if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("max_payment_type").equals("BONUS")) {
                                    clientTariff.setMaxPayment(Double.valueOf((event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("client_bonus_balance "))));
                                } else {
                                    clientTariff.setMaxPayment(100);
                                }
                            } else {
                                clientTariff.setMaxPayment(Double.valueOf((event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("max_payment"))));
                            }
                            // The balance is floored, so 123.7 is stored as 123.0.
                            clientTariff.setClientBonusBalance(Math.floor(Double.valueOf((event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("client_bonus_balance ")))));
                            clientTariff.setBonusId(event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("bonus_id"));
                            clientTariff.setPaymentMethod(event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("payment_method"));
                            clientTariff.setMaxPaymentType(event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("bonusData").getString("max_payment_type"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        clientTariff.setBonusPayment(false);
                    }
                    clientTariff.save();
                    if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("status").getString("status_group").equals("car_at_place")) {
                        orderState = 1;
                        // The product is negative only when exactly one wait time is negative:
                        // city -500 and track 2000 give -1,000,000, so both are reset to 0; two
                        // negative values give a positive product and are kept.
                        if ((taximeter.getCityClientWaitMillis() * taximeter.getTrackClientWaitMillis()) < 0) {
                            taximeter.setCityClientWaitMillis(0);
                            taximeter.setTrackClientWaitMillis(0);
                        }
                        taximeter.switchMode(1, AppConstants.STAGE_CAR_AT_PLACE);
                        currentOrder.setStage(orderState);
                    } else if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("status").getString("status_group").equals("executing")) {
                        orderState = 2;
                        taximeter.switchMode(2, AppConstants.STAGE_EXECUTING);
                        currentOrder.setStage(orderState);
                        Date now = new Date();
                        currentOrder.setTimeEndWait(now.getTime());
                    }
                    if (!event.getData().getJSONObject("result").getJSONObject("order_data").isNull("comment")) {
                        currentOrder.setComment(event.getData().getJSONObject("result").getJSONObject("order_data").getString("comment"));
                        taximeter.getOrder().setComment(event.getData().getJSONObject("result").getJSONObject("order_data").getString("comment"));
                    }
                    // The server's summary cost replaces the local one when the last location came
                    // from the network provider or the price is fixed; with lastLocation still
                    // null this line throws and the options, extra cost and save steps are
                    // skipped.
                    if (lastLocation.getLocation().getProvider().equals("network") || (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("costData").getInt("is_fix") == 1)) {
                        taximeter.getOrder().setCostOrder(Double.valueOf(event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("costData").getString("summary_cost")));
                    }
                    try {
                        // A non-empty options array is stored as its JSON text, an empty one as an
                        // empty string.
                        if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONArray("options").length() > 0) {
                            currentOrder.setOptions(event.getData().getJSONObject("result").getJSONObject("order_data").getJSONArray("options").toString());
                            taximeter.getOrder().setDopOption(event.getData().getJSONObject("result").getJSONObject("order_data").getJSONArray("options").toString());
                        } else {
                            currentOrder.setOptions("");
                            taximeter.getOrder().setDopOption("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // A null additionals_cost counts as 0.
                        if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("costData").isNull("additionals_cost")) {
                            taximeter.getOrder().setDopCost(0);
                        } else {
                            taximeter.getOrder().setDopCost(Double.valueOf(event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("costData").getString("additionals_cost")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    currentOrder.save();
                    ((App) getApplication()).setOrder(taximeter.getOrder());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(DriverStatusChangeEvent event) {
        // Applied first so the status strings below are looked up after the language preference is
        // applied.
        applyLocale(getApplicationContext());
        statusText = "";
        statusCode = event.getStatus();
        switch (event.getStatus()) {
            case "FREE":
                statusText = getString(R.string.status_free);
                break;
            case "ON_ORDER":
                statusText = getString(R.string.status_on_order);
                break;
            case "REQUIRED_INSPECTION_CAR":
                statusText = getString(R.string.status_required_inspection);
                break;
            case "ON_BREAK":
                statusText = getString(R.string.status_on_break);
                break;
            case "OFFER_ORDER":
                statusText = getString(R.string.status_offer_order);
                break;
            case "BLOCKED":
                statusText = getString(R.string.status_blocked);
                break;
            case "SHIFT_IS_CLOSED":
                statusText = getString(R.string.status_shift_closed);
                break;
            default:
                break;
        }
        PendingIntent pendingIntent;
        String notificationTicker;
        // Inspection required: the inspection screen opens, the service asks to stop itself, and
        // the notification posted below is cancelled again.
        if (event.getStatus().equals("REQUIRED_INSPECTION_CAR")) {
            notificationTicker = statusText;
            Intent i = new Intent(getApplicationContext(), CarInspectionActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), CarInspectionActivity.class), 0);
            // stopService does not end this call; onDestroy runs later, so the rest of this method
            // still executes.
            stopService(new Intent(getApplicationContext(), MainService.class));
        } else {
            // Example: status text S, 7 of 12 satellites used and HDOP 1.1 give "S | SAT 7/12 |
            // SIG 1.1".
            notificationTicker = statusText + " | SAT " + satellitesUsed + "/" + satellitesTotal + " | SIG " + lastHdop;
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(),
                    WorkShiftActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // A new builder is made on every status change, picking up the current notificationColor;
        // re-creating the channel under the same id leaves an existing channel's sound and
        // importance as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(foregroundChannelId, getString(R.string.notification_name_foreground), NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            mChannel.setLightColor(Color.RED);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.push)
                    .setChannelId(foregroundChannelId)
                    .setContentTitle(service.getServiceName())
                    .setContentText(notificationTicker)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setColorized(true)
                    .setColor(notificationColor)
                    .setAutoCancel(true);
        } else {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.push)
                    .setContentTitle(service.getServiceName())
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificationTicker))
                    .setContentText(notificationTicker);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
        if (event.getStatus().equals("REQUIRED_INSPECTION_CAR")) {
            cancelNotification(this, notificationId);
        }
        serverTime = event.getServerTime();
        // serverTime is treated as seconds: with 120, startTime is the current device time minus
        // 120,000 ms.
        startTime = (new Date()).getTime() - serverTime * 1000;
        // taximeter is null only after onDestroy.
        if (taximeter != null) {
            taximeter.setPauseDelayMillis(serverTime);
            taximeter.setStartOffsetMillis(startTime);
        }
    }

    /**
     * Cancels a notification by id through the given context's NotificationManager.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    @Subscribe
    public void onEvent(StartTaximeterEvent startTaximeterEvent) {
        Log.d("MAIN_SERVICE", "StartTaximeterEvent");
        taximeterRunning = true;
        taximeter.start(startTaximeterEvent.getOrder(), getApplicationContext(), startTaximeterEvent.getStage(), startTaximeterEvent.getStatusOrder());
        // Reloads the current-order row, so the JsonEvent handler updates the row for this ride.
        currentOrder = CurOrder.findByDriver(driver);
        order = startTaximeterEvent.getOrder();
        taximeterState = 1;
    }

    @Subscribe
    public void onEvent(StopTaximeterEvent stopTaximeterEvent) {
        Log.d("MAIN_SERVICE", "StopTaximeterEvent");
        // Clearing the flag stops the ticks from passing positions to the taximeter.
        taximeterRunning = false;
        taximeter.stop(stopTaximeterEvent.getReason());
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Only stores the location, paired with the current serverTime; the next tick does the
        // work.
        lastLocation = new TimedLocation(location, serverTime);
    }

    @Override
    public void onSatellitesChanged(int used, int total) {
        // SatelliteStatusEvent takes the total before the used count.
        EventBus.getDefault().post(new SatelliteStatusEvent(total, used));
        satellitesUsed = used;
        satellitesTotal = total;
        // The notification is refreshed only after a status text exists, reusing the current
        // builder, so its colour is the one set at the last status change.
        if (statusText != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(statusText + " | SAT " + used + "/" + total + " | SIG " + lastHdop))
                    .setContentText(statusText + " | SAT " + used + "/" + total + " | SIG " + lastHdop);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @Override
    public void onHdopChanged(double hdop) {
        // Only stored; it reaches the notification on the next satellite or status update and the
        // server on the next send tick.
        lastHdop = hdop;
    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onChatMessage(String sender, String senderTime, String senderRole, String message, String receiverType, boolean newMsg) {
        // Each chat message both shows a notification, always with id 6 so it replaces the
        // previous one, and is posted for open chat screens.
        showChatNotification(sender + " (" + senderRole + ")", message);
        EventBus.getDefault().post(new ChatMessageEvent(sender, senderTime, senderRole, message, receiverType, newMsg));
    }

    @Override
    public void onUnreadMessages(List<HashMap<String, String>> unreadMessages) {
        // The count goes out as a broadcast with extra "count", and the rows go out on EventBus.
        sendBroadcast(new Intent("com.jalralin.driverchat.message.unreadedcount").putExtra("count", unreadMessages.size()));
        EventBus.getDefault().post(new RowsEvent(unreadMessages));
    }

    @Override
    public void onLastMessages(String messagesOwner, List<HashMap<String, String>> lastMessages) {
        EventBus.getDefault().post(new TitledRowsEvent(messagesOwner, lastMessages));
    }

    @Override
    public void onOfferOrder(String orderId, String callsign, String tenantLogin, Integer offerSec, String uuid) {
        Log.d("MAIN_SERVICE", "onNewOrder");
        chatClient.acknowledge(uuid);
        if (prefs.getString("deny_fakegps").equals("0") || checkMockLocation(lastLocation.getLocation()) == 0) {
            WorkDay workDay = WorkDay.findCurrentByDriver(driver);
            Intent orderIntent = new Intent(getApplicationContext(), OrderOfferActivity.class);
            orderIntent.putExtra("order_id", orderId);
            orderIntent.putExtra("service_id", service.getId());
            orderIntent.putExtra("workday_id", workDay.getId());
            orderIntent.putExtra("driver_id", driver.getId());
            // free_order 0 and type_source 1 mark this as a pushed offer; server_time is 0 here,
            // while the order-list path passes serverTime.
            orderIntent.putExtra("free_order", 0);
            orderIntent.putExtra("type_order", "free");
            orderIntent.putExtra("time", new Date().getTime());
            orderIntent.putExtra("source", "main_service");
            orderIntent.putExtra("server_time", 0);
            orderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK.
            orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            orderIntent.putExtra("type_source", 1);
            orderIntent.putExtra("delete", false);
            orderIntent.putExtra("code_cancel", AppConstants.OFFER_CANCEL_CODE);
            orderIntent.putExtra("music", true);
            startActivity(orderIntent);
        }
    }

    /**
     * Same rule as onOfferOrder, for an order offered on completion of the current one; the int
     * order id is passed on as a string.
     */
    @Override
    public void onOfferOnCompletion(int orderId, String callsign, String tenantLogin, int offerSec, String uuid) {
        Log.d("MAIN_SERVICE", "onCompletionOrderOffer");
        chatClient.acknowledge(uuid);
        if (prefs.getString("deny_fakegps").equals("0") || checkMockLocation(lastLocation.getLocation()) == 0) {
            WorkDay workDay = WorkDay.findCurrentByDriver(driver);
            Intent orderIntent = new Intent(getApplicationContext(), OrderOfferActivity.class);
            orderIntent.putExtra("order_id", String.valueOf(orderId));
            orderIntent.putExtra("service_id", service.getId());
            orderIntent.putExtra("workday_id", workDay.getId());
            orderIntent.putExtra("driver_id", driver.getId());
            orderIntent.putExtra("free_order", "1");
            // type_source 2 and code_next mark an offer made on completion of the current order.
            orderIntent.putExtra("type_order", "free_completion");
            orderIntent.putExtra("time", new Date().getTime());
            orderIntent.putExtra("source", "main_service");
            orderIntent.putExtra("server_time", 0);
            orderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            orderIntent.putExtra("type_source", 2);
            orderIntent.putExtra("delete", false);
            orderIntent.putExtra("code_next", AppConstants.OFFER_NEXT_CODE);
            orderIntent.putExtra("music", true);
            startActivity(orderIntent);
        }
    }

    @Override
    public void onOrderUpdated(String orderId, String callsign, String tenantLogin, String uuid) {
        Log.d("MAIN_SERVICE", "onUpdateOrder");
        try {
            chatClient.acknowledge(uuid);
            // This response code matches no sound case in showOrderNotification, so the default
            // chord sound is used.
            showOrderNotification(getString(R.string.text_order_update), getString(R.string.text_order_update), true, "order_is_updated");
            if (CurOrder.findByDriver(driver) != null) {
                EventBus.getDefault().post(new OrderActionEvent(orderId, callsign, tenantLogin, "order_is_updated"));
                Map<String, String> map = new LinkedHashMap<>();
                map.put("order_id", orderId);
                map.put("tenant_login", service.getUri());
                map.put("worker_login", driver.getCallsign());
                spiceManager.execute(new GetOrderForIdRequest(getApplicationContext(), map, driver.getSecretCode()), new OrderForIdListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOrderRejected(String orderId, String callsign, String tenantLogin, String uuid) {
        Log.d("MAIN_SERVICE", "onRejectOrder");
        chatClient.acknowledge(uuid);
        Intent callApiIntent = new Intent(AppConstants.actionStatusOrder);
        callApiIntent.putExtra("status", "order_is_rejected");
        callApiIntent.putExtra("order_id", orderId);
        sendBroadcast(callApiIntent);
        showOrderNotification(getString(R.string.text_order_rejected), getString(R.string.text_order_rejected), true, "order_is_rejected");
        EventBus.getDefault().post(new OrderActionEvent(orderId, callsign, tenantLogin, "order_is_rejected"));
        removeOrder(orderId);
        Log.d("MAIN_SERVICE", "onRejectOrder");
        try {
            // The overlay text goes through messageHandler rather than straight to the view, so
            // the change happens on the main thread.
            Message toastMessage = new Message();
            toastMessage.obj = "...";
            messageHandler.sendMessage(toastMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWorkerRejectedFromOrder(String orderId, String callsign, String tenantLogin, String uuid) {
        Log.d("MAIN_SERVICE", "onRejectDriverFromOrder");
        chatClient.acknowledge(uuid);
        Intent callApiIntent = new Intent(AppConstants.actionStatusOrder);
        callApiIntent.putExtra("status", "order_is_rejected");
        callApiIntent.putExtra("order_id", orderId);
        sendBroadcast(callApiIntent);
        showOrderNotification(getString(R.string.text_reject_worker_from_order), getString(R.string.text_reject_worker_from_order), true, "order_is_rejected");
        EventBus.getDefault().post(new OrderActionEvent(orderId, callsign, tenantLogin, "reject_worker_from_order"));
        removeOrder(orderId);
        try {
            Message toastMessage = new Message();
            toastMessage.obj = "..";
            messageHandler.sendMessage(toastMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOrderCompleted(String orderId, String callsign, String tenantLogin, String uuid) {
        Log.d("MAIN_SERVICE", "onCompleteOrder");
        chatClient.acknowledge(uuid);
        Intent callApiIntent = new Intent(AppConstants.actionStatusOrder);
        callApiIntent.putExtra("status", "order_is_rejected");
        callApiIntent.putExtra("order_id", orderId);
        sendBroadcast(callApiIntent);
        showOrderNotification(getString(R.string.text_complete_worker_from_order), getString(R.string.text_complete_worker_from_order), true, "complete_order");
        EventBus.getDefault().post(new OrderActionEvent(orderId, callsign, tenantLogin, "complete_order"));
        removeOrder(orderId);
        try {
            Message toastMessage = new Message();
            toastMessage.obj = "..";
            messageHandler.sendMessage(toastMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(String uuid, String info, int setResult, JSONObject costData) {
        // The message is acknowledged before the result is handed to the screens.
        chatClient.acknowledge(uuid);
        // The socket calls back on its own thread; the screens that wait for the result change
        // their views, so the event goes out on the main thread.
        final RequestResultEvent event = new RequestResultEvent(uuid, info, setResult, costData);
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    @Override
    public void onDeviceInfoChanged(final String newDeviceInfo) {
        // The socket calls back on its own thread; the shift screen ends the shift on the main one.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new StringHolder(newDeviceInfo));
            }
        });
    }

    @Override
    public void onPhotoControlRequested(String uuid) {
        Log.d("MAIN_SERVICE", "onPhotocontrolEvent");
        chatClient.acknowledge(uuid);
    }

    @Override
    public void onOrderListItemAdded(String orderType, String orderId, String uuid) {
        Log.d("MAIN_SERVICE", "onOrderListAddItem");
        chatClient.acknowledge(uuid);
        if (taximeterState <= 0) {
            if (!orderType.equals("preorder") && "FREE".equals(statusCode)) {
                if (prefs.getString("deny_fakegps").equals("0") || checkMockLocation(lastLocation.getLocation()) == 0) {
                    WorkDay workDay = WorkDay.findCurrentByDriver(driver);
                    Intent orderIntent = new Intent(getApplicationContext(), OrderOfferActivity.class);
                    orderIntent.putExtra("order_id", orderId);
                    orderIntent.putExtra("service_id", service.getId());
                    orderIntent.putExtra("workday_id", workDay.getId());
                    orderIntent.putExtra("driver_id", driver.getId());
                    orderIntent.putExtra("free_order", 1);
                    orderIntent.putExtra("type_order", "free");
                    orderIntent.putExtra("time", new Date().getTime());
                    orderIntent.putExtra("source", "main_service");
                    // Unlike onOfferOrder this passes the current serverTime, and type_source is
                    // 0.
                    orderIntent.putExtra("server_time", serverTime);
                    orderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    orderIntent.putExtra("type_source", 0);
                    orderIntent.putExtra("delete", false);
                    orderIntent.putExtra("code_cancel", AppConstants.FREE_ORDER_CANCEL_CODE);
                    orderIntent.putExtra("music", true);
                    startActivity(orderIntent);
                }
            }
        }
    }

    @Override
    public void onOrderListItemRemoved(String orderType, String orderId, String uuid) {
        Log.d("MAIN_SERVICE", "onOrderListDelItem");
        chatClient.acknowledge(uuid);
        // A removal is only forwarded to the order list screens as a delete event.
        EventBus.getDefault().post(new OrderListItemEvent(orderType, "delete", orderId));
    }

    /**
     * Opens the preorder reminder screen; confirmSec is passed on as "sec_confirm".
     */
    @Override
    public void onPreorderConfirmed(String orderId, String callsign, String tenantLogin, Integer confirmSec, String uuid) {
        Log.d("MAIN_SERVICE", "onOrderListDelItem");
        chatClient.acknowledge(uuid);
        Intent orderIntent = new Intent(getApplicationContext(), RemindPreOrderActivity.class);
        orderIntent.putExtra("order_id", orderId);
        orderIntent.putExtra("service_id", service.getId());
        orderIntent.putExtra("driver_id", driver.getId());
        orderIntent.putExtra("sec_confirm", confirmSec);
        orderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(orderIntent);
    }

    @Subscribe
    public void onEvent(ThemeChangedEvent event) {
        try {
            if (!prefs.getString("theme").equals(String.valueOf(R.style.AppThemeLight)))
                notificationColor = getResources().getColor(R.color.bg_second_comment_dark);
            else
                notificationColor = getResources().getColor(R.color.bg_second_light);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(ChatPostEvent event) {
        // ChatPostEvent and ChatSendEvent both send the text to the given chat.
        chatClient.sendMessage(event.getChatId(), event.getText());
    }

    @Subscribe
    public void onEvent(TitledDriverEvent event) {
        // The messages come back through onLastMessages as a TitledRowsEvent.
        chatClient.requestLastMessages(event.getTitle());
    }

    @Subscribe
    public void onEvent(ChatHistoryRequestEvent event) {
        // Passes the chat id and last timestamp to the history request.
        chatClient.requestHistoryMessages(event.getChatId(), event.getLastTimestamp());
    }

    @Subscribe
    public void onEvent(UnreadMessagesRequestEvent event) {
        chatClient.requestUnreadedMessages();
    }

    @Subscribe
    public void onEvent(DriverHolder event) {
        // A DriverHolder event marks the chat messages as read.
        chatClient.markMessagesRead();
    }

    @Subscribe
    public void onEvent(ChatSendEvent event) {
        chatClient.sendMessage(event.getChatId(), event.getText());
    }

    @Subscribe
    public void onEvent(CancelNotificationsEvent event) {
        // Cancels every notification posted through this manager, chat and order ones included.
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    @Subscribe
    public void onEvent(IndexHolder event) {
        // Lets screens set taximeterState directly; a value of 0 or below reopens free-order
        // offers.
        taximeterState = event.getIndex();
    }

    /**
     * Builds the chat notification and its sound. On O and later the sound belongs to chat channel
     * 6, which keeps the settings it was first created with; before O the sound is set on each
     * notification. Tapping opens the work shift screen through request code 8.
     */
    private void showChatNotification(String title, String content) {
        AudioAttributes audioAttributes = null;
        PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 8,
                new Intent(getApplicationContext(), WorkShiftActivity.class), 0);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = null;
        NotificationCompat.Builder uriBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            mChannel = new NotificationChannel(chatChannelId, getString(R.string.notification_name_chat), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            mChannel.setLightColor(Color.RED);
            uriBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.push).setContentIntent(pendingIntent).setContentTitle(title)
                    .setContentText(content).setColorized(true)
                    .setColor(notificationColor)
                    .setAutoCancel(false);
        } else {
            uriBuilder = new NotificationCompat.Builder(MainService.this).setSmallIcon(R.drawable.push).setContentTitle(title).setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentText(content);
        }
        try {
            // With push_chat_sound "1", a sound row marked default uses a sound bundled in the app
            // package, and a user-chosen one uses the stored path.
            if (prefs.getString("push_chat_sound").equals("1")) {
                if (Sound.findByDesc("ringtone_mirimba_chord").isDefault()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/2131230744"), audioAttributes);
                        if (mNotificationManager != null)
                            mNotificationManager.createNotificationChannel(mChannel);
                        uriBuilder.setChannelId(chatChannelId);
                    } else {
                        uriBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/2131230744"));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mChannel.setSound(Uri.parse(Sound.findByDesc("ringtone_mirimba_chord").getPath()), audioAttributes);
                        if (mNotificationManager != null)
                            mNotificationManager.createNotificationChannel(mChannel);
                        uriBuilder.setChannelId(chatChannelId);
                    } else {
                        uriBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_mirimba_chord").getPath()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On O and later the channel is always created here, silenced when the chat sound is off,
        // so the notification carries a channel id even when the sound lookup above threw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!prefs.getString("push_chat_sound").equals("1"))
                mChannel.setSound(null, null);
            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(mChannel);
            uriBuilder.setChannelId(chatChannelId);
        }
        // Posted through the manager obtained in onCreate, with id 6.
        notificationManager.notify(6, uriBuilder.build());
    }

    /**
     * Posts order notification 7 on high-importance channel 7 with a sound chosen by responseCode;
     * every caller in this class passes showDialog true. A sound row marked default uses a raw
     * resource that TaxiUtils picks for the device language, otherwise the stored path; before O
     * the sound and max priority go on the notification itself.
     */
    private void showOrderNotification(String title, String content, boolean showDialog, String responseCode) {
        channelManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent workShiftIntent = new Intent(this, WorkShiftActivity.class);
        workShiftIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Default tap target; the rejected case replaces it.
        PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 0, workShiftIntent, 0);
        NotificationCompat.Builder uriBuilder;
        NotificationChannel mChannel;
        AudioAttributes audioAttributes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(updateChannelId, getString(R.string.notification_name_upd_free), NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            mChannel.setLightColor(Color.RED);
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            uriBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.push).setContentIntent(pendingIntent).setContentTitle(title).setContentText(content)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setColor(notificationColor)
                    .setAutoCancel(false);
        } else {
            uriBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.push).setContentTitle(title).setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentText(content);
            mChannel = null;
            audioAttributes = null;
        }
        if (showDialog) {
            switch (responseCode) {
                case "order_is_rejected":
                    if (Sound.findByDesc("ringtone_rejected").isDefault()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/"
                                    + TaxiUtils.getRawResourceId(getApplicationContext(), "order_is_rejected", Locale.getDefault().getLanguage())), audioAttributes);
                            channelManager.createNotificationChannel(mChannel);
                            uriBuilder.setChannelId(updateChannelId);
                        } else {
                            uriBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/"
                                    + TaxiUtils.getRawResourceId(getApplicationContext(), "order_is_rejected", Locale.getDefault().getLanguage())));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel.setSound(Uri.parse(Sound.findByDesc("ringtone_rejected").getPath()), audioAttributes);
                            channelManager.createNotificationChannel(mChannel);
                            uriBuilder.setChannelId(updateChannelId);
                        } else {
                            uriBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_rejected").getPath()));
                        }
                    }
                    // The rejected case also picks the tap target from the work day of the
                    // driver's service: end time 0 opens the work shift screen, no work day or an
                    // end time above 0 opens WorkActivity, and a negative end time leaves intent
                    // null. This local service shadows the field.
                    com.jalralin.driver.models.Service service = Driver.findServiceByDriver(driver);
                    WorkDay workDay = WorkDay.findByColumn("serviceID", String.valueOf(service.getId()));
                    Intent intent = null;
                    if (workDay != null && workDay.getEndWorkDay() <= 0) {
                        if (workDay.getEndWorkDay() == 0) {
                            intent = new Intent(getApplicationContext(), WorkShiftActivity.class);
                            intent.putExtra("showDialogGps", false);
                            intent.putExtra("service_id", service.getId());
                            intent.putExtra("confirm", false);
                            intent.putExtra("stageOrder", 0);
                            intent.putExtra("showDialog", "empty");
                            intent.putExtra("workday_id", workDay.getId());
                        }
                    } else {
                        intent = new Intent(getApplicationContext(), WorkActivity.class);
                        intent.putExtra("service_id", service.getId());
                        intent.putExtra("end_workshift", false);
                    }
                    PendingIntent rejectedPendingIntent = PendingIntent.getActivity(MainService.this, 91, intent, 0);
                    uriBuilder.setContentIntent(rejectedPendingIntent);
                    break;
                case "update_free_orders":
                    Log.d("PUSH_LISTENER", "main update_free_orders");
                    if (Sound.findByDesc("ringtone_free_order").isDefault()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/"
                                    + TaxiUtils.getRawResourceId(getApplicationContext(), "free_order", Locale.getDefault().getLanguage())), audioAttributes);
                            channelManager.createNotificationChannel(mChannel);
                            uriBuilder.setChannelId(updateChannelId);
                        } else {
                            uriBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/"
                                    + TaxiUtils.getRawResourceId(getApplicationContext(), "free_order", Locale.getDefault().getLanguage())));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel.setSound(Uri.parse(Sound.findByDesc("ringtone_free_order").getPath()), audioAttributes);
                            channelManager.createNotificationChannel(mChannel);
                            uriBuilder.setChannelId(updateChannelId);
                        } else {
                            uriBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_free_order").getPath()));
                        }
                    }
                    break;
                case "update_pre_orders":
                    Log.d("PUSH_LISTENER", "main update_pre_orders");
                    if (Sound.findByDesc("ringtone_preorder").isDefault()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/"
                                    + TaxiUtils.getRawResourceId(getApplicationContext(), "pre_order", Locale.getDefault().getLanguage())), audioAttributes);
                            channelManager.createNotificationChannel(mChannel);
                            uriBuilder.setChannelId(updateChannelId);
                        } else {
                            uriBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/"
                                    + TaxiUtils.getRawResourceId(getApplicationContext(), "pre_order", Locale.getDefault().getLanguage())));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel.setSound(Uri.parse(Sound.findByDesc("ringtone_preorder").getPath()), audioAttributes);
                            channelManager.createNotificationChannel(mChannel);
                            uriBuilder.setChannelId(updateChannelId);
                        } else {
                            uriBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_preorder").getPath()));
                        }
                    }
                    break;
                case "update":
                case "complete_order":
                    // These codes get no custom sound; a newly created channel 7 gets the system
                    // default notification sound, but an existing channel 7 keeps whatever sound
                    // it was created with.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        channelManager.createNotificationChannel(mChannel);
                        uriBuilder.setChannelId(updateChannelId);
                    }
                    break;
                default:
                    // Any other code, such as order_is_updated, uses the chord sound.
                    Log.d("PUSH_LISTENER", "main default");
                    if (Sound.findByDesc("ringtone_mirimba_chord").isDefault()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/"
                                    + TaxiUtils.getRawResourceId(getApplicationContext(), "marimba_chord", Locale.getDefault().getLanguage())), audioAttributes);
                            channelManager.createNotificationChannel(mChannel);
                            uriBuilder.setChannelId(updateChannelId);
                        } else {
                            uriBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/"
                                    + TaxiUtils.getRawResourceId(getApplicationContext(), "marimba_chord", Locale.getDefault().getLanguage())));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel.setSound(Uri.parse(Sound.findByDesc("ringtone_mirimba_chord").getPath()), audioAttributes);
                            channelManager.createNotificationChannel(mChannel);
                            uriBuilder.setChannelId(updateChannelId);
                        } else {
                            uriBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_mirimba_chord").getPath()));
                        }
                    }
                    break;
            }
        }
        // Same id every time, so a new order notification replaces the last one.
        notificationManager.notify(orderUpdateNotificationId, uriBuilder.build());
    }

    /**
     * Deletes every listed order with this id. If it is also the active order, StopTaximeterEvent
     * is posted first to stop the taximeter, then the current-order row and the order are removed
     * and taximeterState returns to 0 so new offers can open.
     */
    private void removeOrder(final String orderId) {
        // The socket calls back on its own thread; the order and taximeter are changed on the
        // main thread, as the timer tick does.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The re-posted call runs the same body again, now on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeOrder(orderId);
                }
            });
            return;
        }
        try {
            // Every new-status order of this driver with a matching id is deleted, so duplicate
            // rows are removed too.
            List<Order> orderList = Order.findByDriverAndStatus(driver, AppConstants.typeNew);
            for (Order newOrder : orderList) {
                if (newOrder.getOrderId().equals(orderId)) {
                    newOrder.delete();
                }
            }
            if (order != null) {
                if (order.getOrderId().equals(orderId)) {
                    // EventBus delivers this synchronously to onEvent(StopTaximeterEvent) in this
                    // class, so the taximeter stops before the rows are deleted.
                    EventBus.getDefault().post(new StopTaximeterEvent(""));
                    CurOrder.deleteByDriver(driver);
                    Order.deleteOrder(order);
                    order = null;
                    currentOrder = null;
                    taximeterState = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the current work day, falling back to the last one; a driver with neither makes getId
     * throw. Besides building the intent it stores driver, service and work day in App and in
     * preferences, so every call refreshes that shared state.
     */
    private Intent buildWorkShiftIntent() {
        WorkDay workDay = WorkDay.findCurrentByDriver(driver);
        if (workDay == null) {
            workDay = WorkDay.findLastByDriver(driver);
        }
        Intent intent = new Intent(getApplicationContext(), WorkShiftActivity.class);
        intent.putExtra("service_id", service.getId());
        intent.putExtra("confirm", false);
        intent.putExtra("stageOrder", 0);
        intent.putExtra("showDialog", "empty");
        intent.putExtra("workday_id", workDay.getId());
        intent.putExtra("showDialogGps", true);
        ((App) getApplication()).setDriver(driver);
        ((App) getApplication()).setService(service);
        ((App) getApplication()).setWorkDay(workDay);
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("workday_id", String.valueOf(workDay.getId()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns 2 when the location itself is flagged as mock (API 18 and later), 1 when an older
     * device has the allow-mock-locations setting on, otherwise 0. Callers test for 0 or above 0;
     * only LevelEvent receives the raw level.
     */
    private int checkMockLocation(Location loc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (loc.isFromMockProvider()) {
                return 2;
            } else {
                return 0;
            }
        } else {
            String mockLocation = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            if (mockLocation.equals("1"))
                return 1;
            else return 0;

        }
    }

    /**
     * Swaps the wake lock for a new one of the given level plus ON_AFTER_RELEASE, acquiring it
     * again only if the old one was held. It is not reference counted, so one release frees it
     * however many acquires came before; in this class it runs only from onCreate.
     */
    @SuppressLint("WakelockTimeout")
    public void resetWakeLock(Context context, int wakeLockStrategy) {
        boolean restore = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                restore = true;
                wakeLock.release();
            }
            wakeLock = null;
        }
        PowerManager powerM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerM.newWakeLock(wakeLockStrategy | PowerManager.ON_AFTER_RELEASE, MainService.class.getName());
        wakeLock.setReferenceCounted(false);
        if (restore)
            wakeLock.acquire();
    }

    /**
     * "favorite_lang" is an index into AppConstants.languageCodes. Entries longer than two characters
     * are split on "_" into language and country, and shorter ones are a bare language code.
     */
    public void applyLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        PrefsStore prefs = new PrefsStore(context);
        // Integer.valueOf throws on a non-numeric preference, and an index outside languageCodes
        // throws too; neither is caught. Example: "pt_BR" becomes Locale("pt", "BR"), and "de"
        // becomes Locale("de").
        if (AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))].length() > 2) {
            try {
                String[] parts = AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))].split("_");
                config.locale = new Locale(parts[0], parts[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            config.locale = new Locale(AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))]);
        }
        DisplayMetrics dm = new DisplayMetrics();
        // The new Resources object is built on the app's assets with this configuration, and
        // updateConfiguration applies the chosen locale to it.
        Resources res = new Resources(context.getAssets(), dm, config);
        res.updateConfiguration(config, dm);
    }

    /**
     * Pairs a location with the serverTime current when it arrived; the server send uses that
     * value as update_time.
     */
    private class TimedLocation {

        private Location location;
        private long time;

        public TimedLocation(Location location, long time) {
            this.location = location;
            this.time = time;
        }

        public Location getLocation() {
            return location;
        }

        public long getServerTime() {
            return time;
        }

    }
}
