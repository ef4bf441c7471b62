/*
 * Runs the driver's on-shift screen: it restores the service, driver and work day, picks the main
 * fragment from the current order stage, and reacts to EventBus events for location fixes, ping
 * results, satellite counts, driver status, order offers and endings, parking and profile sync.
 * Shared fields such as stageOrder, currentOrder, lastGpsTime, serverTime and prefs are written by
 * these handlers and read by fragments through the public getters. When receipt printing is
 * enabled it also loads the service logo, connects a Bluetooth printer on a worker thread through
 * run(), and writes receipts to it. Ending the shift stamps workDay, stops MainService and opens
 * WorkActivity.
 */
package com.jalralin.driver;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.jalralin.driver.events.ParkingEvent;
import com.jalralin.driver.events.UpdateOrderResultEvent;
import com.jalralin.driver.events.DriverStatusChangeEvent;
import com.jalralin.driver.events.SyncDataEvent;
import com.jalralin.driver.events.OrderActionEvent;
import com.jalralin.driver.events.StringHolder;
import com.jalralin.driver.events.SatelliteStatusEvent;
import com.jalralin.driver.events.BooleanEvent;
import com.jalralin.driver.events.ThemeChangedEvent;
import com.jalralin.driver.events.LocationFixEvent;
import com.jalralin.driver.events.OrderListItemEvent;
import com.jalralin.driver.events.ConnectionLostEvent;
import com.jalralin.driver.events.EnabledEvent;
import com.jalralin.driver.events.CarMileageEvent;
import com.jalralin.driver.events.ResponseEvent;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.CodeEvent;
import com.jalralin.driver.events.chat.ChatVisibilityEvent;
import com.jalralin.driver.fragments.NavigationDrawerWorkFragment;
import com.jalralin.driver.fragments.OrdersFragment;
import com.jalralin.driver.fragments.ProfileFragment;
import com.jalralin.driver.fragments.SosFragment;
import com.jalralin.driver.fragments.TaximeterFragment;
import com.jalralin.driver.fragments.WorkDayFragment;
import com.jalralin.driver.fragments.RejectionDialog;
import com.jalralin.driver.fragments.ChatPagerFragment;
import com.jalralin.driver.fragments.FinishOrderFragment;
import com.jalralin.driver.fragments.OrderListFragment;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Car;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.CarMileageListener;
import com.jalralin.driver.network.callbacks.EndWorkListener;
import com.jalralin.driver.network.callbacks.ParkingListListener;
import com.jalralin.driver.network.callbacks.WorkerProfileListener;
import com.jalralin.driver.network.request.EndWorkRequest;
import com.jalralin.driver.network.request.GetParkingsListRequest;
import com.jalralin.driver.network.request.GetWorkerProfileRequest;
import com.jalralin.driver.network.request.SetCarMileageRequest;
import com.jalralin.driver.service.MainService;
import com.jalralin.driver.util.ApiClient;
import com.jalralin.driver.util.PrinterCommands;
import com.jalralin.driver.util.TaxiUtils;
import com.jalralin.driver.util.ToastUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable is implemented so run() can serve as the body of the printer-connection thread started
 * in connectPrinter, and ResponseCallback so both ApiClient fields deliver their JSON results to
 * onResponse.
 */
public class WorkShiftActivity extends BaseActivity implements
        NavigationDrawerWorkFragment.NavigationDrawerCallbacks,
        ApiClient.ResponseCallback,
        Runnable{
    /**
     * Zero-based counterpart of the drawer item last selected: position 1 stores 0, position 5
     * stores 4.
     */
    int drawerPosition;
    Toolbar toolbar;
    /**
     * currentOrder is the Order that curOrder points to by order id; handleOrderEnded clears both
     * together, and onActivityResult reloads both after an accepted offer.
     */
    Order currentOrder;
    CurOrder curOrder;
    Service service;
    Driver driver;
    WorkDay workDay;
    Bundle fragmentArgs;
    RequestParams requestParams;
    /**
     * Each field holds the last fragment built for one drawer item: workFragment for item 1,
     * freeOrdersFragment an OrderListFragment, ordersFragment a ProfileFragment, chatFragment a
     * ChatPagerFragment and preOrdersFragment a SosFragment. onResponse reads the queue text view
     * out of workFragment's view.
     */
    Fragment workFragment,
            ordersFragment,
            freeOrdersFragment,
            preOrdersFragment,
            chatFragment;
    ProgressDialog progressDialog;
    PrefsStore prefs;
    /**
     * Both clients report to onResponse with this activity as the callback.
     */
    ApiClient queueLoader = new ApiClient(this, this);
    /**
     * Used for the set_parking_queue post, while queueLoader issues the queue query; onResponse
     * tells the two apart by the event string, not by the client.
     */
    ApiClient parkingRequester = new ApiClient(this, this);
    ImageView gpsIcon;
    TextView providerText,
            satellitesText;
    View indicatorView;
    LatLng lastLocation;
    /**
     * 0 means no active order, 1 an order in progress (taximeter shown), 2 an order at stage 3
     * being finished. It selects the fragment for drawer item 1 and gates offers, the GPS dialog
     * and shift closing.
     */
    int stageOrder;
    /**
     * parkingRequested limits the parking list request to one per activity instance. btnActive,
     * millis and uuidPay survive recreation through onSaveInstanceState and the bundle read in
     * onCreate.
     */
    public boolean parkingRequested,
            isReady,
            btnActive;
    public long millis;
    public String uuidPay;
    BluetoothAdapter bluetoothAdapter;
    private Bitmap logoBitmap;
    BluetoothDevice printerDevice;
    BroadcastReceiver gpsReceiver,
            titleReceiver;
    private BroadcastReceiver btStateReceiver;
    AlertDialog alertDialog;
    private NavigationDrawerWorkFragment drawerFragment;
    private CharSequence titleText;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private int orderStatus;
    private TypedValue textMainValue,
            textSubscribeValue,
            bgMainValue;
    /**
     * lastGpsTime holds the time of the latest fix and currentTime is refreshed on each
     * EnabledEvent; the provider label turns red when they differ by more than 60000 ms. Example:
     * lastGpsTime 100000 and currentTime 170000 give 70000, so the label is red. serverTime comes
     * from DriverStatusChangeEvent and is handed to OrderOfferActivity.
     */
    private long lastGpsTime,
            currentTime,
            serverTime;
    private String provider,
            lastLifecycle;
    /**
     * canShowOffer lets only one OrderOfferActivity be launched at a time: launching clears it and
     * onResume sets it again. offerTimeout is 300000 ms, five minutes.
     */
    private boolean canShowOffer = true;
    private long offerTimeout = 300000;
    private MediaPlayer ringtonePlayer;
    /**
     * Set to 1 when an order ends while the activity is stopped, so onStart can show the rejection
     * dialog once the activity is visible again, then reset it to 0.
     */
    private int rejectedPending;
    private double lat,
            lon;
    private BluetoothSocket printerSocket;
    private SimpleDateFormat dateFormat;

    // Serial Port Profile UUID
    private UUID sppUuid = UUID.fromString(
            "00001101-0000-1000-8000-00805F9B34FB");

    // consecutive failed pings
    private int failedPings = 0;
    /**
     * Created on the main thread during construction, so messages sent from the printer thread in
     * run() are handled on the main thread, where the toast can be shown.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), "DeviceConnected", Toast.LENGTH_LONG).show();
            Log.d("DEVICE", "DeviceConnected");
        }
    };

    /**
     * Steps run in a fixed order: restore saved flags, register on EventBus, take the shared
     * objects from App, prepare the ringtone and printer, fall back to stored ids, work out the
     * order stage, then apply the theme before setContentView so the layout and resolved
     * attributes use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        // A fresh start enables the button and clears the payment values; a recreation restores
        // them under the keys written in onSaveInstanceState, which must stay identical.
        if (savedInstanceState == null) {
            btnActive = true;
            millis = 0;
            uuidPay = "";
        } else {
            btnActive = savedInstanceState.getBoolean("isBtnActive");
            millis = savedInstanceState.getLong("millis");
            uuidPay = savedInstanceState.getString("uuidPay");
        }

        // Registration comes before any early finish() below, so the unregister in onDestroy
        // always has a matching registration; ChatVisibilityEvent(false) here is reversed by
        // ChatVisibilityEvent(true) in onDestroy.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new ChatVisibilityEvent(false));

        workDay = ((App) getApplication()).getWorkDay();
        driver = ((App) getApplication()).getDriver();
        service = ((App) getApplication()).getService();

        // A default ringtone_rejected sound plays the bundled raw resource named "rejected" for
        // the device language; otherwise the stored file path is used. Any exception, including a
        // missing Sound record, falls back to the bundled resource. The player is only prepared
        // here and is started in handleOrderEnded.
        try {
            if (Sound.findByDesc("ringtone_rejected").isDefault()) {
                ringtonePlayer = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "rejected", Locale.getDefault().getLanguage())));
            } else {
                ringtonePlayer = MediaPlayer.create(this, Uri.parse(Sound.findByDesc("ringtone_rejected").getPath()));
            }
        } catch (Exception ex) {
            ringtonePlayer = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "rejected", Locale.getDefault().getLanguage())));
            ex.printStackTrace();
        }

        // MediaPlayer.create returns null when creation fails, so setLooping is guarded to keep
        // onCreate running in that case.
        try {
            ringtonePlayer.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Coordinates stay 0 until the first LocationFixEvent, so getLatitude and getLongitude
        // return 0, 0 before any fix.
        lat = 0;
        lon = 0;
        rejectedPending = 0;
        lastLifecycle = "onCreate";

        // print_check "1" turns printing on; onDestroy tests the same preference before closing
        // the socket and unregistering btStateReceiver, so the receiver is only registered and
        // unregistered under this condition.
        if (prefs.getString("print_check").equals("1")) {
            // load the logo for printed receipts
            loadLogo(service);

            //  connect the printer and follow Bluetooth on / off changes
            dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            connectPrinter(bluetoothAdapter);
            // Follows adapter state changes: turning Bluetooth off closes the printer socket,
            // turning it on runs connectPrinter again so the printer is reattached. Intermediate
            // states, and -1 when the extra is missing, are ignored.
            btStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Toast.makeText(getApplicationContext(), getString(R.string.device_off), Toast.LENGTH_LONG).show();
                            try {
                                if (printerSocket != null) {
                                    printerSocket.close();
                                }
                            } catch (Exception e) {
                                Log.e("Tag", "Exe ", e);
                            }
                            break;

                        case BluetoothAdapter.STATE_ON:
                            Toast.makeText(getApplicationContext(), getString(R.string.device_on), Toast.LENGTH_LONG).show();
                            connectPrinter(bluetoothAdapter);
                            break;
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(btStateReceiver, filter);

        }
        // restore from preferences when the application state is missing
        if (service == null || driver == null || workDay == null) {
            // Long.valueOf throws on an empty or missing id, which is caught here; any object
            // still null afterwards ends the activity through the check below.
            try {
                service = Service.findById(Long.valueOf(prefs.getString("service_id")));
                driver = Driver.findById(Long.valueOf(prefs.getString("driver_id")));
                workDay = WorkDay.findById(Long.valueOf(prefs.getString("workday_id")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (service == null || driver == null || workDay == null) {
                finish();
                // Returning right after finish() keeps the rest of onCreate from dereferencing a
                // null service, driver or work day.
                return;
            }
        }

        getLogger().info(getClass().getSimpleName() + " onCreate ");
        Log.d("WORK_SHIFT_ACTIVITY", "onCreate");
        try {
            // With a stored current order, stage 3 maps to stageOrder 2 and every other stage to
            // 1; with none, stageOrder keeps its default of 0. Any exception during the lookup
            // also leaves stageOrder at 0.
            curOrder = CurOrder.findByDriver(driver);
            if (curOrder != null) {
                currentOrder = Order.findByOrderId(curOrder.getOrderId());
                Log.d("ORDER_STATUS", "activity update cur " + currentOrder.getOrderId());
                if (curOrder.getStage() == 3) {
                    stageOrder = 2;
                } else {
                    stageOrder = 1;
                }
            }
        } catch (Exception e) {
            stageOrder = 0;
            e.printStackTrace();
        }
        Log.d("WORK_SHIFT_ACTIVITY", "stageOrder: " + stageOrder);

        // The theme resource id is stored as a string and parsed here; it has to be applied before
        // setContentView and the resolveAttribute calls that read colours from it.
        setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_workshift);
        // These resolved colours are turned into HTML font colours in onActivityResult and
        // onResponse.
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        bgMainValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);
        getTheme().resolveAttribute(R.attr.bg_main, bgMainValue, true);
        // Keeping screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Together with FLAG_TURN_SCREEN_ON this lets the shift screen wake the display and appear
        // over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        parkingRequested = false;
        isReady = false;
        currentTime = new Date().getTime();
        lastGpsTime = 0;
        serverTime = 0;
        drawerPosition = 0;
        // Starts as "network" until a fix or a GPS broadcast reports its own provider; getProvider
        // exposes this value.
        provider = "network";
        drawerFragment = (NavigationDrawerWorkFragment) getSupportFragmentManager().findFragmentById(
                R.id.navigation_drawer);
        // The starting title matches drawer item 1, the same text setTitleForMenu chooses for
        // position 1.
        titleText = getString(R.string.text_menu_field_authrize1);

        toolbar = findViewById(R.id.toolbar_gps);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        gpsIcon = findViewById(R.id.imageview_toolbar_gps);
        providerText = findViewById(R.id.textview_toolbar_provider);
        satellitesText = findViewById(R.id.textview_count_sat);
        indicatorView = findViewById(R.id.view_indicator);

        // Drawer selections come back to this activity through onNavigationDrawerItemSelected, the
        // NavigationDrawerCallbacks method it implements.
        drawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Showing gps progress dialog in work day
        try {
            // The satellite search dialog appears only at stage 0 or 1 and only when the launching
            // intent asks for it; while an order is being finished it is skipped.
            if (stageOrder < 2) {
                if (getIntent().getBooleanExtra("showDialogGps", false)) {
                    showGpsDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Storing these ids lets a later recreation without application state rebuild service and
        // driver through the fallback at the top of onCreate.
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("driver_id", String.valueOf(driver.getId()));

        // Show the rejected message when requested by the intent
        try {
            // Missing extras or a missing showDialog key throw here and are caught, so the toast
            // appears only for an explicit "rejected" value.
            if (getIntent().getExtras().getString("showDialog").equals("rejected")) {
                ToastUtils.show(this, getString(R.string.text_rejected_dialog));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the profile request for the stored position; its result is handled by
        // WorkerProfileListener with this activity.
        loadPositionInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("millis", millis);
        outState.putBoolean("isBtnActive", btnActive);
        outState.putString("uuidPay", uuidPay);
        super.onSaveInstanceState(outState);
    }

    /**
     * The negative button restarts MainService and opens a new dialog with the same buttons. At
     * stage 0 a positive button ends the shift with car_mileage "0". The dialog cannot be
     * cancelled, so it closes only through a button, a GPS broadcast or a LocationFixEvent.
     */
    private void showGpsDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.search_sattelite_start));
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.text_reload_pingservice),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            stopService(new Intent(getApplicationContext(), MainService.class));
                            startMainService();
                            dialog.dismiss();
                            showGpsDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        if (stageOrder == 0) {
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close_workshift),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Map<String, String> params = new LinkedHashMap<>();
                                params.put("car_mileage", "0");
                                params.put("tenant_login", service.getUri());
                                params.put("worker_login", driver.getCallsign());

                                getSpiceManager().execute(new EndWorkRequest(getApplicationContext(), params, driver.getToken()), new EndWorkListener());
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles push extras on every resume: both known push values open drawer item 2. It then
     * re-sends the stored parking to the server and re-enables offers, which were blocked while
     * OrderOfferActivity was in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WORK_SHIFT_ACTIVITY", "onResume");
        try {
            if (getIntent().getExtras().getString("showDialog").equals("push")) {
                String str = getIntent().getExtras().getString("push");
                switch (str) {
                    case "update_free_orders":
                        drawerFragment.selectItem(2);
                        break;
                    case "update_pre_orders":
                        drawerFragment.selectItem(2);
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        prefs = new PrefsStore(WorkShiftActivity.this);
        // The "parking" preference holds the id written by the ParkingEvent handler; an empty
        // string means no parking, and no queue request is sent.
        if (prefs.getString("parking").length() > 0) {
            setParkingQueue(Parking.findByColumn("parkingID", prefs.getString("parking")));
        }
        canShowOffer = true;
    }

    /**
     * Positions 1 to 5 each replace the container fragment; any other position only updates the
     * title and drawer position. Item 1 follows stageOrder: 0 shows WorkDayFragment, 1
     * TaximeterFragment, 2 FinishOrderFragment, and any other stage leaves the container as it is.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d("WORK_SHIFT_ACTIVITY", "onNavigationDrawerItemSelected # " + position + " # " + stageOrder);
        fragmentArgs = new Bundle();

        // This local manager shadows the field of the same name, which only onNewIntent uses.
        FragmentManager fragmentManager = getSupportFragmentManager();

        setTitleForMenu(position);
        if (drawerFragment != null) {
            drawerFragment.setCurrentPosition(position);
        }
        switch (position) {
            case 1:
                drawerPosition = 0;
                if (stageOrder == 1) {
                    workFragment = new TaximeterFragment();
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.container, workFragment)
                            .commit();
                } else if (stageOrder == 0) {
                    workFragment = new WorkDayFragment();
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.container, workFragment)
                            .commit();
                } else if (stageOrder == 2) {
                    workFragment = new FinishOrderFragment();
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.container, workFragment)
                            .commit();
                }
                break;
            case 2:
                drawerPosition = 1;
                freeOrdersFragment = new OrderListFragment();
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, freeOrdersFragment)
                        .commit();
                break;
            case 3:
                drawerPosition = 2;
                ordersFragment = new ProfileFragment();
                // Only the profile fragment receives arguments; fragmentArgs is rebuilt on each
                // call, so no values carry over between selections.
                fragmentArgs.putBoolean("autorize", true);
                ordersFragment.setArguments(fragmentArgs);
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, ordersFragment)
                        .commit();
                break;
            case 4:
                drawerPosition = 3;
                chatFragment = new ChatPagerFragment();
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, chatFragment)
                        .commit();
                break;
            case 5:
                drawerPosition = 4;
                preOrdersFragment = new SosFragment();
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, preOrdersFragment)
                        .commit();
                break;
        }
    }


    /**
     * From Android O on, a service started from the background must go through
     * startForegroundService; both branches pass driver_id as an extra.
     */
    public void startMainService() {
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent.putExtra("driver_id", driver.getId()));
        } else {
            startService(intent.putExtra("driver_id", driver.getId()));
        }
    }

    /**
     * Only stores titleText; the toolbar shows it on the next updateToolbarTitle call. Unknown
     * positions keep the previous title.
     */
    private void setTitleForMenu(int title) {
        switch (title) {
            case 1:
                titleText = getString(R.string.text_menu_field_authrize1);
                break;
            case 2:
                titleText = getString(R.string.text_menu_field_authrize2);
                break;
            case 3:
                titleText = getString(R.string.text_menu_field_authrize3);
                break;
            case 4:
                titleText = getString(R.string.text_menu_field_chat);
                break;
            case 5:
                titleText = getString(R.string.text_menu_field_authrize4);
                break;
        }
    }

    public void updateToolbarTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        // The two leading spaces pad the title away from the navigation icon.
        toolbar.setTitle("  " + titleText);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    }

    /**
     * With the drawer closed the title is refreshed and true is returned without inflating any
     * items; with the drawer open the default handling applies.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown;
        if (!drawerFragment.isDrawerOpen()) {
            updateToolbarTitle();
            shown = true;
        } else {
            shown = super.onCreateOptionsMenu(menu);
        }
        return shown;
    }

    /**
     * The receivers are created here and unregistered in onStop, so GPS status and title updates
     * only touch the UI while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        getLogger().info(getClass().getSimpleName() + " onStart ");
        Log.d("WORK_SHIFT_ACTIVITY", "onStart");

        lastLifecycle = "onStart";
        //  Show the rejection dialog postponed while stopped
        if (rejectedPending == 1) {
            rejectedPending = 0;
            new RejectionDialog().show(getSupportFragmentManager(), "dialogFragment_rejected");
        }
        //  BroadcastReceiver for update gps status
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (intent.getExtras().getFloat(AppConstants.keyAccuracyGps) <= AppConstants.ACCURACY_HIGH) {
                        gpsIcon.setImageResource(R.drawable.gps_hight_level);
                    } else if (intent.getExtras().getFloat(AppConstants.keyAccuracyGps) <= AppConstants.ACCURACY_MEDIUM) {
                        gpsIcon.setImageResource(R.drawable.gps_midle_level);
                    } else {
                        gpsIcon.setImageResource(R.drawable.gps_low_level);
                    }
                    if (intent.getExtras().getString("provider").equals("network")) {
                        providerText.setText(" nw ");
                    } else {
                        providerText.setText(" gps ");
                    }
                    // The staleness test runs before lastGpsTime is updated, so the colour
                    // reflects how old the previous fix was when currentTime was last refreshed.
                    if (currentTime - lastGpsTime > 60000) {
                        providerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                    } else {
                        providerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                    }
                    lastGpsTime = intent.getExtras().getLong("lifetime");
                    provider = intent.getExtras().getString("provider");
                } catch (Exception e) {
                    e.printStackTrace();
                    gpsIcon.setImageResource(R.drawable.gps_zero_level);
                }
            }
        };
        registerReceiver(gpsReceiver, new IntentFilter(AppConstants.actionOrder));

        //Update Toolbar title
        titleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    toolbar.setTitle("  " + getString(R.string.text_menu_field_authrize3));
                    toolbar.setTitleTextColor(getResources().getColor(R.color.white));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(titleReceiver, new IntentFilter(AppConstants.ACTION_UPDATE_TITLE));

        // Posts false on every start; onStop posts true only while an order is in progress (stage
        // 1).
        EventBus.getDefault().post(new BooleanEvent(false));


    }

    /**
     * An "OK" response ends the shift: it stamps the end time, stops MainService, marks in_shift
     * "0" and opens WorkActivity. Unlike finishShift it adds no end_workshift extra. Any other
     * response is ignored.
     */
    @Subscribe
    public void onEvent(ResponseEvent event) {
        if (event.getResponse().equals("OK")) {
            workDay.setEndWorkDay(Calendar.getInstance().getTime().getTime());
            workDay.save();

            try {
                stopService(new Intent(getApplicationContext(), MainService.class));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                prefs.putString("in_shift", "0");
                Intent intent = new Intent(getApplicationContext(), WorkActivity.class);
                intent.putExtra("service_id", service.getId());
                startActivity(intent);
                finish();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onEvent(ThemeChangedEvent event) {
        // Reads the theme id again from a fresh PrefsStore so a change made elsewhere is picked
        // up.
        prefs = new PrefsStore(this);
        setTheme(Integer.valueOf(prefs.getString("theme")));
    }

    /**
     * Closes the satellite dialog on the first fix, then stores the coordinates for the getters
     * and updates the accuracy icon and provider label with the same thresholds as gpsReceiver.
     */
    @Subscribe
    public void onEvent(LocationFixEvent event) {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //  Update indicator and GPS status
        try {
            lon = event.getLongitude();
            lat = event.getLatitude();
            if (event.getAccuracy() <= AppConstants.ACCURACY_HIGH) {
                gpsIcon.setImageResource(R.drawable.gps_hight_level);
            } else if (event.getAccuracy() <= AppConstants.ACCURACY_MEDIUM) {
                gpsIcon.setImageResource(R.drawable.gps_midle_level);
            } else {
                gpsIcon.setImageResource(R.drawable.gps_low_level);
            }
            if (event.getProvider().equals("network")) {
                providerText.setText(" nw ");
            } else {
                providerText.setText(" gps ");
            }
            // As in gpsReceiver, the colour is decided before lastGpsTime takes the new fix time.
            if (currentTime - lastGpsTime > 60000) {
                providerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
            } else {
                providerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
            }
            lastGpsTime = event.getFixTime();
            provider = event.getProvider();
        } catch (Exception e) {
            e.printStackTrace();
            gpsIcon.setImageResource(R.drawable.gps_zero_level);
        }

    }

    /**
     * Records serverTime for later offers, warns on every event while GPS is off, requests the
     * parking list once, and reacts to two statuses: SHIFT_IS_CLOSED at stage 0 closes the shift,
     * and REQUIRED_INSPECTION_CAR opens the car inspection screen and stops MainService.
     */
    @Subscribe
    public void onEvent(DriverStatusChangeEvent event) {
        try {
            serverTime = event.getServerTime();
            prefs = new PrefsStore(WorkShiftActivity.this);
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                ToastUtils.show(getApplicationContext(), getString(R.string.gps_disabled));
            }
            //  Request the parking list once when no parking is set and a position is known
            if ((prefs.getString("parking").length() == 0) && !parkingRequested && prefs.getString("lat").length() > 0) {
                lastLocation = new LatLng(
                        Double.valueOf(prefs.getString("lat")),
                        Double.valueOf(prefs.getString("lon"))
                );
                Map<String, String> params = new LinkedHashMap<>();
                params.put("tenant_login", service.getUri());
                params.put("worker_city_id", driver.getCityId());
                params.put("worker_login", driver.getCallsign());

                getSpiceManager().execute(new GetParkingsListRequest(getApplicationContext(), params, driver.getToken()), new ParkingListListener(service, lastLocation));

                parkingRequested = true;
            }

            if (event.getStatus().equals("SHIFT_IS_CLOSED") && stageOrder == 0) {
                // Mileage is asked for only when control_own_car_mileage is "1" and car_company is
                // "true"; otherwise the shift closes at once.
                if (prefs.getString("control_own_car_mileage").equals("1") && prefs.getString("car_company").equals("true")) {
                    // Repeated status events do not stack dialogs: a new one is built only when
                    // none exists or the previous one is no longer showing.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        final View view = getLayoutInflater().inflate(R.layout.fragment_dialog_edittext_mileage, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setView(view);
                        builder.setTitle(getString(R.string.dialog_endworkday1));
                        // The empty listener only makes the button appear; getButton returns it
                        // only after show(), so the real handler is attached below.
                        builder.setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog = builder.create();
                        alertDialog.show();

                        // own click handler keeps the dialog open on invalid input
                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view1) {
                                String mileage = ((EditText) view.findViewById(R.id.et_mileage)).getText().toString();
                                // Whitespace-only input is rejected, but the value is sent as
                                // typed, without trimming. The dialog closes before the server
                                // answers; a rejected value leaves it closed until the next
                                // SHIFT_IS_CLOSED event opens it again.
                                if (mileage.trim().length() > 0) {
                                    Map<String, String> params = new LinkedHashMap<>();
                                    params.put("car_mileage", mileage);
                                    params.put("shift_id", workDay.getShiftId());
                                    params.put("tenant_login", service.getUri());
                                    params.put("worker_login", driver.getCallsign());
                                    getSpiceManager().execute(new SetCarMileageRequest(getApplicationContext(), params, driver.getToken()), new CarMileageListener());
                                    alertDialog.dismiss();
                                } else {
                                    ((EditText) view.findViewById(R.id.et_mileage)).setError(getString(R.string.edittext_valid_required));
                                }
                            }
                        });
                    }
                } else {
                    finishShift();
                }
            }
            if (event.getStatus().equals("REQUIRED_INSPECTION_CAR")) {
                Log.d(this.getClass().getSimpleName(), "STATUS: REQUIRED_INSPECTION_CAR");
                // The inspection screen is opened and MainService stopped; the shift itself is not
                // marked as ended here.
                startActivity(new Intent(getApplicationContext(), CarInspectionActivity.class));
                stopService(new Intent(getApplicationContext(), MainService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "OK" closes the shift. "INVALID_CAR_MILEAGE" shows the mileage hint followed by the server
     * message; any other status is shown to the driver as is.
     */
    @Subscribe
    public void onEvent(CarMileageEvent event) {
        if (event.getStatus().equals("OK")) {
            finishShift();
        } else if (event.getStatus().equals("INVALID_CAR_MILEAGE")) {
            ToastUtils.show(getApplicationContext(), getString(R.string.text_hint_mileage) + " " + event.getMessage());
        } else {
            ToastUtils.show(getApplicationContext(), event.getStatus());
        }
    }

    /**
     * A successful ping turns the indicator green and resets failedPings; a failure turns it red
     * and adds one. Example: nine failures, then a tenth, posts ConnectionLostEvent; a success in
     * between restarts the count.
     */
    @Subscribe
    public void onEvent(final EnabledEvent event) {
        if (event.getEnabled()) {
            indicatorView.setBackgroundResource(R.drawable.custom_view_circle_green);
            failedPings = 0;
        } else {
            indicatorView.setBackgroundResource(R.drawable.custom_view_circle_red);
            failedPings += 1;
        }
        // The test is for exactly 10, so ConnectionLostEvent is posted once per run of failures. Later
        // failures (11, 12, …) do not post again until a success resets the count to 0.
        if (failedPings == 10) {
            //  device is not connected
            EventBus.getDefault().post(new ConnectionLostEvent());
        }
        // In this class this handler refreshes currentTime, so the staleness check in the location
        // handlers uses the time of the last ping result.
        currentTime = new Date().getTime();
        if (currentTime - lastGpsTime > 60000) {
            try {
                providerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onEvent(SatelliteStatusEvent event) {
        // Shows used/total satellites, e.g. "5/12", and repeats the count in the search dialog
        // while it is open.
        satellitesText.setText(event.getUsedCount() + "/" + event.getTotalCount());
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage(String.format(getString(R.string.search_sattelite),
                            " " + event.getUsedCount() + "/" + event.getTotalCount()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(UpdateOrderResultEvent event) {
    }

    /**
     * Request 132 is an accepted offer: the result carries the new stageOrder and order id, both
     * order objects are reloaded and drawer item 1 is shown for that stage. Request 1234 stores
     * the chosen printer address and shows it in the profile view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //  result for order accept
                case 132:
                    stageOrder = data.getExtras().getInt("stageOrder");

                    currentOrder = Order.findByOrderId(data.getExtras().getString("order_id"));
                    curOrder = CurOrder.findByDriver(driver);
                    onNavigationDrawerItemSelected(1);
                    break;
                case 1234:
                    //  Update printer
                    try {
                        // 0xFFFFFF & data drops the alpha byte of the resolved colour, e.g.
                        // 0xFF212121 becomes "#212121", which HTML font tags accept.
                        prefs.putString("device_printer", data.getStringExtra("address"));
                        ((TextView) findViewById(R.id.textview_profile_printer)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", 0xFFFFFF & textMainValue.data) + "'>" + getString(R.string.profile_printer) + "<br>" + data.getStringExtra("address") + "</font></big>"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * A push intent with intent_type first selects drawer item 2, then replaces the container.
     * Pre-order updates open the list with page 2 and free-order updates with page 1. Null extras
     * throw and are caught, and an unknown type only selects item 2.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("WORK_SHIFT_ACTIVITY", "onNewIntent");
        fragmentManager = getSupportFragmentManager();
        Bundle mArguments = new Bundle();
        fragmentTransaction = fragmentManager.beginTransaction();
        try {
            if (intent.getExtras().containsKey("intent_type")) {
                Log.d("WORK_SHIFT_ACTIVITY", "Intent Type: " + intent.getExtras().getString("intent_type"));
                drawerFragment.selectItem(2);
                switch (intent.getExtras().getString("intent_type")) {
                    case "order_is_rejected":
                        OrdersFragment ordersFragment = new OrdersFragment();
                        fragmentTransaction.replace(R.id.container, ordersFragment);
                        // commitAllowingStateLoss lets this replacement go through even when the
                        // activity state has already been saved, accepting that the change may be
                        // lost on restore.
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                    case "update_pre_orders":
                    case "remove_from_reserved_pre_order":
                        OrderListFragment orderListFragment = new OrderListFragment();
                        fragmentTransaction.replace(R.id.container, orderListFragment);
                        mArguments.putInt("page", 2);
                        orderListFragment.setArguments(mArguments);
                        fragmentTransaction.commit();
                        break;
                    case "update_free_orders":
                    case "order_is_updated":
                        OrderListFragment orderListFragment1 = new OrderListFragment();
                        fragmentTransaction.replace(R.id.container, orderListFragment1);
                        mArguments.putInt("page", 1);
                        orderListFragment1.setArguments(mArguments);
                        fragmentTransaction.commit();
                        break;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an added free order at stage 0, while no other offer is up, opens OrderOfferActivity
     * with free_order 1; any looping rejection ringtone is paused first. Pre-orders and other
     * types are ignored.
     */
    @Subscribe
    public void onEvent(OrderListItemEvent event) {
        switch (event.getType()) {
            case "order":
                if (stageOrder == 0 && canShowOffer && event.getAction().equals("add")) {
                    Log.d("MEDIA_PLAYER", "pause 1");
                    ringtonePlayer.pause();
                    getLogger().info(getClass().getSimpleName() + " order_new " + event.getOrderId());
                    canShowOffer = false;
                    Intent intent = new Intent(this, OrderOfferActivity.class);
                    intent.putExtra("order_id", event.getOrderId());
                    intent.putExtra("service_id", service.getId());
                    intent.putExtra("workday_id", workDay.getId());
                    intent.putExtra("free_order", 1);
                    intent.putExtra("type_order", "free");
                    intent.putExtra("time", new Date().getTime());
                    intent.putExtra("source", "activity");
                    intent.putExtra("server_time", (getServerTime()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type_source", 0);
                    intent.putExtra("delete", false);
                    intent.putExtra("code_cancel", AppConstants.FREE_ORDER_CANCEL_CODE);
                    intent.putExtra("music", true);
                    startActivityForResult(intent, 132);
                }
                break;
            case "preorder":
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEvent(OrderActionEvent event) {
        // With max_volume "1" every order command first raises the music stream to its maximum,
        // which is the stream the offer and ringtone sound uses.
        if (prefs.getString("max_volume").equals("1")) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }
        switch (event.getCommand()) {
            //  callback if worker has new order
            case "order_new":
                // Same launch as for free orders, but with free_order 0, the offer cancel code and
                // offer_sec, the offer's time limit from the event. The result returns through
                // request 132 in onActivityResult.
                if (stageOrder == 0 && canShowOffer) {
                    Log.d("MEDIA_PLAYER", "pause 2");
                    ringtonePlayer.pause();
                    getLogger().info(getClass().getSimpleName() + " order_new " + event.getOrderId());
                    canShowOffer = false;
                    Intent intent = new Intent(this, OrderOfferActivity.class);
                    intent.putExtra("order_id", event.getOrderId());
                    intent.putExtra("service_id", service.getId());
                    intent.putExtra("workday_id", workDay.getId());
                    intent.putExtra("free_order", 0);
                    intent.putExtra("type_order", "free");
                    intent.putExtra("time", new Date().getTime());
                    intent.putExtra("source", "activity");
                    intent.putExtra("server_time", (getServerTime()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type_source", 0);
                    intent.putExtra("delete", false);
                    intent.putExtra("code_cancel", AppConstants.OFFER_CANCEL_CODE);
                    intent.putExtra("offer_sec", event.getOfferSec());
                    intent.putExtra("music", true);
                    startActivityForResult(intent, 132);
                }
                break;
            //  callback if order is rejected
            case "order_is_rejected":
                getLogger().info(getClass().getSimpleName() + " order_is_rejected " + event.getOrderId());
                // Rejection, removal from the order and completion all go through
                // handleOrderEnded, which acts only when the id matches the current order;
                // order_is_updated is only logged.
                handleOrderEnded(event.getOrderId(), "order_is_rejected");
                break;
            case "reject_worker_from_order":
                getLogger().info(getClass().getSimpleName() + " reject_worker_from_order " + event.getOrderId());
                handleOrderEnded(event.getOrderId(), "reject_worker_from_order");
                break;
            case "order_is_updated":
                getLogger().info(getClass().getSimpleName() + "  PushOrderEvent order_is_updated");
                break;
            case "complete_order":
                handleOrderEnded(event.getOrderId(), "complete_order");
                break;
        }
    }

    /**
     * Acts only while an order is active and the pushed order_data belongs to the current order.
     * status_group "car_at_place" sets orderStatus 1 and "executing" sets 2; other groups keep the
     * previous status.
     */
    @Subscribe
    public void onEvent(JsonEvent event) {
        try {
            if ((stageOrder > 0) && currentOrder.getOrderId().equals(event.getData().getJSONObject("result").getJSONObject("order_data").getString("order_id"))) {
                getLogger().info(getClass().getSimpleName() + " getOrderForId " + event.getData());
                try {
                    if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("status").getString("status_group").equals("car_at_place")) {
                        orderStatus = 1;
                        setOrderStatus(orderStatus);
                    } else if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONObject("status").getString("status_group").equals("executing")) {
                        orderStatus = 2;
                        setOrderStatus(orderStatus);
                    }
                    TextView textView;
                    LinearLayout layoutOption = findViewById(R.id.linearlayout_taximeterorder_options);
                    try {
                        // When the key is absent getJSONArray throws instead of returning null, so
                        // the catch below leaves the current option rows as they were.
                        if (event.getData().getJSONObject("result").getJSONObject("order_data").getJSONArray("options") != null) {
                            JSONArray orderOptions = event.getData().getJSONObject("result").getJSONObject("order_data").getJSONArray("options");
                            layoutOption.removeAllViews();
                            // two options share one row view
                            List<View> listOption = new ArrayList<>();
                            View options = null;
                            int n = 1;
                            JSONObject status;
                            for (int i = 0; i < orderOptions.length(); i++) {
                                status = orderOptions.getJSONObject(i);
                                switch (n) {
                                    case 1:
                                        options = getLayoutInflater().inflate(R.layout.detail_orderoffer_option, null, false);
                                        textView = (TextView) options
                                                .findViewById(R.id.textview_orderoffer_option1);
                                        textView.setText(status.getString("name"));
                                        n++;
                                        if (i == orderOptions.length() - 1) {
                                            listOption.add(options);
                                        }
                                        break;
                                    case 2:
                                        textView = (TextView) options
                                                .findViewById(R.id.textview_orderoffer_option2);
                                        textView.setText(status.getString("name"));
                                        n = 1;
                                        listOption.add(options);
                                        break;
                                }
                            }
                            for (View option : listOption) {
                                layoutOption.addView(option);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (JSONException | NullPointerException | NumberFormatException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the drawer position given by the code and pauses the looping rejection ringtone.
     */
    @Subscribe
    public void onEvent(CodeEvent event) {
        onNavigationDrawerItemSelected(event.getCode());
        Log.d("MEDIA_PLAYER", "pause 3 changeFragmentOrderEvent");
        ringtonePlayer.pause();
    }

    /**
     * Undoes the receiver registrations made in onStart; lastLifecycle "onStop" tells
     * handleOrderEnded to postpone its dialog until the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        getLogger().info(getClass().getSimpleName() + " onStop ");
        lastLifecycle = "onStop";
        unregisterReceiver(gpsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(titleReceiver);
        if (stageOrder == 1) {
            EventBus.getDefault().post(new BooleanEvent(true));
        }
    }

    @Override
    protected void onDestroy() {
        getLogger().info(getClass().getSimpleName() + " onDestroy ");
        // Uses the same print_check test as onCreate so the socket and btStateReceiver are cleaned
        // up only when they were set up.
        if (prefs.getString("print_check").equals("1")) {
            //Close printer socket
            try {
                if (printerSocket != null) {
                    printerSocket.close();
                }
            } catch (Exception e) {
                Log.e("Tag", "Exe ", e);
            }
            //Unregister BtStateReceiver
            unregisterReceiver(btStateReceiver);
        }
        EventBus.getDefault().post(new ChatVisibilityEvent(true));
        EventBus.getDefault().unregister(this);

        Log.d("MEDIA_PLAYER", "stop");
        // Stopping and releasing the player here frees it with the activity; handleOrderEnded may
        // have replaced the instance, and this releases whichever one is current.
        ringtonePlayer.stop();
        ringtonePlayer.release();

        super.onDestroy();
    }

    /**
     * Used when the mileage is accepted or when the shift closes without mileage control;
     * end_workshift true tells WorkActivity the shift ended normally.
     */
    private void finishShift() {
        prefs.putString("in_shift", "0");
        workDay.setEndWorkDay(Calendar.getInstance().getTime().getTime());
        workDay.save();
        stopService(new Intent(getApplicationContext(), MainService.class));
        Intent intent = new Intent(getApplicationContext(), WorkActivity.class);
        intent.putExtra("service_id", service.getId());
        intent.putExtra("end_workshift", true);
        startActivity(intent);
        finish();
    }

    /**
     * Ignores ids other than the current order. Rejections rebuild the ringtone player and loop it
     * until a new offer, a CodeEvent or onDestroy pauses or stops it; completion stays silent. The
     * order state then drops to stage 0 and the dialog receives eventCode as its type.
     */
    private void handleOrderEnded(String orderId, String eventCode) {
        try {
            if (currentOrder != null && currentOrder.getOrderId().equals(orderId)) {

                Log.d("MEDIA_PLAYER", "start " + eventCode);
                // After stop() a MediaPlayer must be prepared again before it can start, so the
                // old player is released and a fresh, already prepared one is created with the
                // same sound rules as in onCreate.
                if (!eventCode.equals("complete_order")) {
                    if (ringtonePlayer != null) {
                        ringtonePlayer.stop();
                        ringtonePlayer.release();
                    }
                    try {
                        if (Sound.findByDesc("ringtone_rejected").isDefault()) {
                            ringtonePlayer = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "rejected", Locale.getDefault().getLanguage())));
                        } else {
                            ringtonePlayer = MediaPlayer.create(this, Uri.parse(Sound.findByDesc("ringtone_rejected").getPath()));
                        }
                    } catch (Exception ex) {
                        ringtonePlayer = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "rejected", Locale.getDefault().getLanguage())));
                        ex.printStackTrace();
                    }
                    ringtonePlayer.setLooping(true);
                    ringtonePlayer.start();
                }
                currentOrder = null;
                curOrder = null;
                stageOrder = 0;
                // If the activity is stopped, the dialog is also queued for onStart via
                // rejectedPending.
                if (lastLifecycle.equals("onStop")) {
                    rejectedPending = 1;
                }
                RejectionDialog rejectionDialog = new RejectionDialog();
                Bundle rejectionDialogArgs = new Bundle();
                rejectionDialogArgs.putString("type", eventCode);
                rejectionDialog.setArguments(rejectionDialogArgs);
                rejectionDialog.show(getSupportFragmentManager(), "dialogFragment_rejected");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the chosen parking to set_parking_queue, then asks for that parking's queue; a null
     * parking sends an empty parking_id. Only the queue answer is handled in onResponse.
     */
    public void setParkingQueue(Parking parking) {
        try {
            requestParams = new RequestParams();
            requestParams.add("worker_login", driver.getCallsign());
            requestParams.add("parking_id", parking != null ? String.valueOf(parking.getParkingId()) : "");
            requestParams.add("tenant_login", service.getUri());
            parkingRequester.postForm("set_parking_queue", requestParams, driver.getToken());

            requestParams = new RequestParams();
            requestParams.add("worker_city_id", driver.getCityId());
            requestParams.add("worker_login", driver.getCallsign());
            requestParams.add("parking_id", parking != null ? String.valueOf(parking.getParkingId()) : "");
            requestParams.add("tenant_login", service.getUri());
            queueLoader.get("get_parkings_orders_queues", requestParams, driver.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setCurrentOrder(Order order) {
        this.currentOrder = order;
    }

    public void setCurOrder(CurOrder order) {
        this.curOrder = order;
    }

    /**
     * Returns 0 until the first DriverStatusChangeEvent supplies a server time.
     */
    public long getServerTime() {
        return this.serverTime;
    }

    public Driver getDriver() {
        return driver;
    }

    public String getProvider() {
        return provider;
    }

    public Service getService() {
        return service;
    }

    public WorkDay getWorkDay() {
        return workDay;
    }

    public Order getCurrentOrder() {
        return currentOrder;
    }

    public CurOrder getCurOrder() {
        return curOrder;
    }

    public int getStageOrder() {
        return stageOrder;
    }

    public void setStageOrder(int stageOrder) {
        this.stageOrder = stageOrder;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    /**
     * JsonEvent sets 1 for a car at the place and 2 for an executing order.
     */
    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }


    /**
     * super is never called, so back never leaves the shift screen: it closes an open drawer,
     * otherwise returns to drawer item 1 unless that item is already shown.
     */
    @Override
    public void onBackPressed() {
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer(R.id.navigation_drawer);
        } else {
            if (drawerFragment.getCurrentPosition() != 1) {
                onNavigationDrawerItemSelected(1);
            }
        }
    }


    /**
     * Stores the parking id, or clears it for a null parking; onResume and the
     * DriverStatusChangeEvent handler read this value.
     */
    @Subscribe
    public void onEvent(ParkingEvent event) {
        try {
            if (event.getParking() != null) {
                getLogger().info(getClass().getSimpleName() + " current_parking " +
                        event.getParking().getParkingName());
                prefs.putString("parking", "" + event.getParking().getParkingId());
            } else {
                prefs.putString("parking", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For an "OK" queue answer, the driver's one-based place is shown in the work fragment.
     * Example: a queue ["12","7","45"] and callsign "45" shows 3. If workFragment is not the work
     * day view, the lookup throws and is caught.
     */
    @Override
    public void onResponse(JSONObject json, String event) {
        if (json != null) {
            if (event.equals("get_parkings_orders_queues")) {
                try {
                    if (json.getString("info").equals("OK")) {
                        JSONArray workersInQueue = json.getJSONArray("result").getJSONObject(0).getJSONArray("parkings_queue");
                        for (int i = 0; i < workersInQueue.length(); i++) {
                            if (workersInQueue.getString(i).equals(driver.getCallsign())) {
                                ((TextView) workFragment.getView().findViewById(R.id.textview_workday_queue))
                                        .setText(
                                                Html.fromHtml(
                                                        "<big><font color='" + String.format("#%06X", 0xFFFFFF & textMainValue.data) + "'>" +
                                                                getString(R.string.text_workdayfragment_queue) + "</font></big>" +
                                                                "<br /><small><font color='" + String.format("#%06X", 0xFFFFFF & textSubscribeValue.data) + "'>" +
                                                                String.valueOf(i + 1) + "</font>" +
                                                                "</small>"));
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the driver working on another device
     *
     * @param event
     */
    @Subscribe
    public void onEvent(StringHolder event) {
        // Ends the shift like the ResponseEvent handler but passes end_workshift false and leaves
        // in_shift unchanged; the toast adds the event text after the other-device message.
        workDay.setEndWorkDay(Calendar.getInstance().getTime().getTime());
        workDay.save();

        stopService(new Intent(getApplicationContext(), MainService.class));
        Intent intent = new Intent(getApplicationContext(), WorkActivity.class);
        intent.putExtra("service_id", service.getId());
        intent.putExtra("end_workshift", false);

        startActivity(intent);
        ToastUtils.show(
                getApplicationContext(),
                getString(R.string.other_device) + "\n" + event.getText());

        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 430:
                // Only the first permission in the request is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMainService();
                } else {
                    ToastUtils.show(this, getString(R.string.activities_MainActivity_permission_rejected));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows a toast, the same message onCreate shows for the "rejected" extra.
     */
    public void showRejectedDialog() {
        ToastUtils.show(this, getString(R.string.text_rejected_dialog));
    }

    /**
     * Prints only over a connected socket, writing on a new thread so blocking output stays off
     * the main thread. Output order is left alignment, the logo scaled to 180x180, a line feed,
     * the text lines in code page cp866, and three line feeds to advance the paper.
     */
    public void printReceipt(String sum, String maxDt, String id) {
        if (printerSocket != null) {
            if (printerSocket.isConnected()) {
                Thread td = new Thread() {
                    @Override
                    public void run() {
                        try {
                            OutputStream os = printerSocket.getOutputStream();
                            os.write(PrinterCommands.ALIGN_LEFT);
                            try {
                                if (logoBitmap != null)
                                    os.write(TaxiUtils.decodeBitmap(Bitmap.createScaledBitmap(logoBitmap, 180, 180, false)));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("PrintTools", "the file isn't exists");
                            }

                            os.write(PrinterCommands.LINE_FEED);
                            StringBuilder builder = new StringBuilder();
                            builder.append(service.getServiceName() + "\n");
                            builder.append("ИНН: 000000000" + "\n");
                            builder.append("Заказ: " + id + "\n");
                            builder.append(dateFormat.format(new Date()) + "\n");
                            try {
                                // When the stored car cannot be found, the car line is skipped and
                                // the rest of the receipt still prints.
                                builder.append(Car.findByField("carId", prefs.getString("car_id")).getDescription() + "\n");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            builder.append("Сумма: " + sum + " " + maxDt + "\n");
                            builder.append("Спасибо за заказ!");

                            os.write(builder.toString().getBytes("cp866"));
                            os.write(PrinterCommands.LINE_FEED);
                            os.write(PrinterCommands.LINE_FEED);
                            os.write(PrinterCommands.LINE_FEED);

                        } catch (Exception e) {
                            Log.e("Main", "Exe ", e);
                        }
                    }
                };
                td.start();
            }
        }
    }

    /**
     * Four cases: no adapter, adapter on with a stored printer address (connect on a background
     * thread), no stored address, or Bluetooth off; each except the second only shows a toast.
     */
    private void connectPrinter(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) {
            ToastUtils.show(this, getString(R.string.profile_bluetooth_empty));
        } else {
            if (bluetoothAdapter.isEnabled() && prefs.getString("device_printer").length() > 0) {
                printerDevice = bluetoothAdapter.getRemoteDevice(prefs.getString("device_printer"));
                // connect to the printer in the background
                new Thread(this).start();
            } else if (prefs.getString("device_printer").length() == 0) {
                ToastUtils.show(this, getString(R.string.profile_printer_empty));
            } else {
                ToastUtils.show(this, getString(R.string.profile_bluetooth_off));
            }
        }
    }

    /**
     * Runs on the thread started by connectPrinter because connect() blocks. Discovery is
     * cancelled first since an ongoing scan slows a connection. On failure the socket is closed
     * but stays assigned, so printReceipt relies on isConnected() to skip it.
     */
    @Override
    public void run() {
        try {
            printerSocket = printerDevice.createRfcommSocketToServiceRecord(sppUuid);
            bluetoothAdapter.cancelDiscovery();
            printerSocket.connect();
            handler.sendEmptyMessage(0);

        } catch (IOException eConnectException) {
            Log.d("DEVICE", "CouldNotConnectToSocket", eConnectException);
            closeSocket(printerSocket);
        }
    }

    /**
     * Tolerates a null socket, which happens when createRfcommSocketToServiceRecord itself throws
     * before assignment.
     */
    private void closeSocket(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
            Log.d("DEVICE", "SocketClosed");
        } catch (IOException ex) {
            Log.d("DEVICE", "CouldNotCloseSocket");
        }
    }

    /**
     * Sends the stored position and city ids with the driver's login; any exception, e.g. a null
     * service, is caught so onCreate finishes normally.
     */
    private void loadPositionInfo() {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("position_id", prefs.getString("position_id"));
            params.put("tenant_login", service.getUri());
            params.put("worker_city_id", prefs.getString("drivercity_id"));
            params.put("worker_login", driver.getCallsign());

            getSpiceManager().execute(new GetWorkerProfileRequest(this, params, driver.getToken()), new WorkerProfileListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the driver data on sync
     *
     * @param event
     */
    @Subscribe
    public void onEvent(SyncDataEvent event) {
        // Copies the synced profile fields into the current driver and persists them, so the
        // fallback lookup by driver_id finds the updated record.
        driver.setProfileData(event.getDriver());
        driver.save();
    }

    /**
     * Fetches the service logo through Fresco's pipeline for printed receipts. The callback runs
     * on the delivering thread through CallerThreadExecutor and copies the bitmap, because the
     * pipeline's bitmap may be recycled once the callback returns. The data source is closed after
     * success or failure.
     */
    private void loadLogo(Service service) {
        try {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(service.getLogo())).setProgressiveRenderingEnabled(true).build();
            final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    if (dataSource.isFinished()) {
                        if (bitmap != null) {
                            logoBitmap = Bitmap.createBitmap(bitmap);
                            dataSource.close();
                        }
                    }
                }

                @Override
                public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    if (dataSource != null) {
                        dataSource.close();
                    }
                }
            }, CallerThreadExecutor.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
