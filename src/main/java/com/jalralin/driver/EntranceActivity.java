/*
 * Shows the locally saved driver accounts, one per service, and lets the user add one, remove one,
 * or pick one to go on to a work screen or an open shift. onCreate applies the stored theme,
 * builds the list from Service records and connects a Google API client that may prompt the user
 * to change location settings; it also asks for storage access, which file logging needs, and for
 * the overlay permission. Tapping a row resets session preferences, fills in missing defaults and
 * seeds sounds. It then compares the service's WorkDay with the driver's current WorkDay to choose
 * between startWorkShift, after the location permission, and WorkActivity, optionally after a
 * password. Removal goes over EventBus: a ServiceDeleteEvent triggers a network clear request, and
 * its outcome comes back as a ClearDriverEvent, delivered only between onStart and onStop.
 */
package com.jalralin.driver;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.melnykov.fab.FloatingActionButton;
import com.jalralin.driver.adapters.ServiceAdapter;
import com.jalralin.driver.events.ClearDriverEvent;
import com.jalralin.driver.events.ServiceDeleteEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.ClearDriverListener;
import com.jalralin.driver.network.request.ClearWorkerInfoRequest;
import com.jalralin.driver.service.MainService;
import com.jalralin.driver.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the click listener for the floating button, the item listener for the service list,
 * and the connection callback target for the Google API client built in onCreate.
 */
public class EntranceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    FloatingActionButton fab;
    LinearLayout additionNotice;
    ListView serviceList;
    ServiceAdapter serviceAdapter;

    PrefsStore settings;
    List<Service> services;
    /**
     * One map per loaded Service, under the keys "driver" and "service", in the order findAll
     * returned them; ServiceAdapter renders these, and the positions carried in delete events
     * index into this list.
     */
    List<Map<String, Model>> serviceItems;

    /**
     * Color data resolved from the current theme's text attributes, passed to every ServiceAdapter
     * this class creates.
     */
    TypedValue textMainValue, textSubscribeValue;

    LocationRequest locationRequest;
    GoogleApiClient googleApiClient;
    PendingResult<LocationSettingsResult> settingsResult;


    /**
     * Set in onItemClick and read later by startWorkShift and the password dialog, so these
     * callbacks depend on a row having been tapped first.
     */
    private Service selectedService;
    private Driver selectedDriver;
    private WorkDay serviceWorkDay;
    WorkDay activeWorkDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the theme and layout are set; it may start logging at once or show a dialog
        // whose answer arrives in onRequestPermissionsResult with code 431.
        checkStoragePermission();

        settings = new PrefsStore(getApplicationContext());
        // The theme is stored as the decimal string of a style resource id; an empty value, or one
        // that makes Integer.valueOf throw, falls back to the light theme and writes that id back
        // so the next start reads a valid number.
        try {
            if (settings.getString("theme").length() > 0) {
                setTheme(Integer.valueOf(settings.getString("theme")));
            } else {
                setTheme(R.style.AppThemeLight);
                settings.putString("theme", String.valueOf(R.style.AppThemeLight));
            }
        } catch (Exception e) {
            setTheme(R.style.AppThemeLight);
            settings.putString("theme", String.valueOf(R.style.AppThemeLight));
        }


        // The theme has to be applied before this call, because the layout is inflated with the
        // current theme.
        setContentView(R.layout.activity_entrance);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        additionNotice = findViewById(R.id.addition_notice);
        TextView entranceNotice = findViewById(R.id.textview_entrance_notice);
        entranceNotice.setText("Если у вас нет аккаунта, зарегистрируйтесь водителем");

        Button btnentrance = findViewById(R.id.button_entrance_begindriver);
        btnentrance.setText("Стать водителем");
        btnentrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-up page in an external browser rather than inside the app.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.driverapp.example"));
                startActivity(browserIntent);
            }
        });

        services = new ArrayList<>();
        serviceItems = new ArrayList<>();
        // If findAll throws, services keeps the empty list made above and the list view is never
        // set up; if an entry fails partway, serviceItems keeps the maps built so far.
        try {
            services = com.jalralin.driver.models.Service.findAll();
            for (Service service : services) {
                Map<String, Model> serviceItem = new HashMap<>();
                serviceItem.put("driver", service.getDriver());
                serviceItem.put("service", service);
                serviceItems.add(serviceItem);
            }
        } catch (StackOverflowError | NullPointerException e) {
            e.printStackTrace();
        }

        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        // Passing true resolves references, so the data field holds the final color value rather
        // than a reference to another attribute.
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);

        // The adapter and list view are only created when at least one service exists; otherwise
        // serviceList and serviceAdapter stay null and the empty-state text stays visible.
        if (services.size() > 0) {
            findViewById(R.id.textview_entrance_infoswipe).setVisibility(View.VISIBLE);
            findViewById(R.id.textview_entrance_info).setVisibility(View.GONE);

            serviceAdapter = new ServiceAdapter(getApplicationContext(), serviceItems, textMainValue.data, textSubscribeValue.data);
            serviceList = findViewById(R.id.listview_service);
            serviceList.setDivider(null);
            serviceList.setDividerHeight(0);
            serviceList.setAdapter(serviceAdapter);
            serviceList.setOnItemClickListener(this);
        }

        // Connection results arrive asynchronously in onConnected or onConnectionFailed; the
        // client is disconnected in onDestroy.
        googleApiClient = new GoogleApiClient.Builder(EntranceActivity.this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        googleApiClient.connect();


        // Drawing over other apps only became a user-granted setting at API 23, so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestOverlayPermission();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 243 is the request code used by requestOverlayPermission; no other result code is
        // checked here.
        if (requestCode == 243) {
            if (!Settings.canDrawOverlays(this)) {
            }
        }
    }

    /**
     * Sends the user to the system page for this package when overlay drawing is not yet allowed;
     * the user's choice comes back through onActivityResult with code 243.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 243);
        }
    }

    /**
     * Sets up log4j to write to DriverApp/logs/log4j.txt on external storage, so it is called only
     * once write access is known to be granted or is not a runtime permission. The root logger
     * logs at DEBUG and org.apache at ERROR only. The 1048576-byte limit is 1024 × 1024, so 1 MiB
     * per file, and immediate flush writes each entry at once. Any failure is only printed.
     */
    private void initLogging() {
        try {
            de.mindpipe.android.logging.log4j.LogConfigurator logConfigurator = new de.mindpipe.android.logging.log4j.LogConfigurator();
            logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + "DriverApp" + File.separator + "logs" + File.separator + "log4j.txt");
            logConfigurator.setRootLevel(Level.DEBUG);
            logConfigurator.setLevel("org.apache", Level.ERROR);
            // Each entry holds the date, the level padded to five characters, the last two
            // segments of the logger name, the line number and the message.
            logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
            logConfigurator.setMaxFileSize(1048576L);
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the clear request from the stored records, with the service URI as tenant_login and
     * the driver callsign as worker_login, and authenticates it with the driver's secret code. The
     * listener keeps the service id and row position, so the ClearDriverEvent it produces can
     * locate both.
     */
    @Subscribe
    public void onEvent(ServiceDeleteEvent event) {
        Service service = com.jalralin.driver.models.Service.findById(event.getServiceId());
        Driver driver = service.getDriver();
        // LinkedHashMap keeps the parameters in insertion order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());

        getSpiceManager().execute(
                new ClearWorkerInfoRequest(getApplicationContext(), params, driver.getSecretCode()),
                new ClearDriverListener(event.getServiceId(), event.getPosition())
        );
    }

    /**
     * On "OK" the driver record is deleted locally and its row removed; any other status text is
     * shown to the user as is.
     */
    @Subscribe
    public void onEvent(ClearDriverEvent event) {
        switch (event.getStatus()) {
            case "OK":
                Driver driver = com.jalralin.driver.models.Service.findById(event.getServiceId()).getDriver();
                driver.delete();
                // remove(int) works by index, so the position must still match the row's current
                // index in serviceItems; the services list is left unchanged.
                serviceItems.remove(event.getPosition());
                // A fresh adapter is built over the shortened list and set on the view, instead of
                // notifying the old one.
                serviceAdapter = new ServiceAdapter(getApplicationContext(), serviceItems, textMainValue.data, textSubscribeValue.data);
                serviceList.setAdapter(serviceAdapter);
                // When the last account is removed, the empty-state text returns; the swipe hint
                // becomes INVISIBLE, so it still takes up its space, whereas onCreate hides it
                // with GONE.
                if (serviceItems.size() == 0) {
                    findViewById(R.id.textview_entrance_info).setVisibility(View.VISIBLE);
                    findViewById(R.id.textview_entrance_infoswipe).setVisibility(View.INVISIBLE);
                }
                break;
            default:
                ToastUtils.showToast(getApplicationContext(), event.getStatus());
                break;
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, so events posted while the activity is stopped
        // are not delivered here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Only the floating button uses this listener; service_id 0L tells the registration screen
     * that no existing service is selected.
     */
    @Override
    public void onClick(View view) {
        Intent intentRegistrationOtherActivity = new Intent(getApplicationContext(), RegistrationOtherActivity.class);
        intentRegistrationOtherActivity.putExtra("service_id", 0L);
        startActivity(intentRegistrationOtherActivity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Reset session values and fill in missing defaults
        settings.putString("car_id", "");
        settings.putString("drivertariff_id", "");
        settings.putString("city_id", "");
        settings.putString("driver_id", "");
        settings.putString("parking", "");
        // Unlike the defaults below, the navigation choice is overwritten to the Google option on
        // every selection.
        settings.putString("navigation", getString(R.string.dialog_nav_google));
        settings.putString("step_1", "0");
        settings.putString("step_2", "0");
        settings.putString("step_3", "0");
        settings.putString("step_4", "0");
        settings.putString("fake_gps", "0");
        settings.putString("require_point_confirmation_code", "0");
        settings.putString("confirmation_order_id", "");
        settings.putString("confirm_codes", "");

        // Each key below is written only when its stored value is empty, so a user's earlier
        // choice survives; for example, push_sound stays "0" if it was set to "0", and only an
        // empty value becomes "1".
        if (settings.getString("favorite_map").length() == 0) {
            settings.putString("favorite_map", AppConstants.codeAccepted);
        }
        if (settings.getString("push_balance").length() == 0) {
            settings.putString("push_balance", "1");
        }
        if (settings.getString("push_preorder").length() == 0) {
            settings.putString("push_preorder", "1");
        }
        if (settings.getString("push_sos").length() == 0) {
            settings.putString("push_sos", "1");
        }
        if (settings.getString("push_sound").length() == 0) {
            settings.putString("push_sound", "1");
        }
        if (settings.getString("max_volume").length() == 0) {
            settings.putString("max_volume", "1");
        }
        if (settings.getString("confirm_taking_order").length() == 0) {
            settings.putString("confirm_taking_order", "1");
        }
        if (settings.getString("push_chat_sound").length() == 0) {
            settings.putString("push_chat_sound", "1");
        }
        if (settings.getString("favorite_lang").length() == 0) {
            settings.putString("favorite_lang", AppConstants.codeOffline);
        }
        if (settings.getString("far_navi").length() == 0) {
            settings.putString("far_navi", "0");
        }
        if (settings.getString("push_sound_freeorder").length() == 0) {
            settings.putString("push_sound_freeorder", "1");
        }
        if (settings.getString("push_sound_preorder").length() == 0) {
            settings.putString("push_sound_preorder", "1");
        }
        if (settings.getString("push_show_freeorder").length() == 0) {
            settings.putString("push_show_freeorder", "1");
        }
        if (settings.getString("push_show_preorder").length() == 0) {
            settings.putString("push_show_preorder", "1");
        }
        if (settings.getString("in_shift").length() == 0) {
            settings.putString("in_shift", "0");
        }
        if (settings.getString("gps").length() == 0) {
            settings.putString("gps", "0");
        }
        if (settings.getString("gps_server").length() == 0) {
            settings.putString("gps_server", "0");
        }
        if (settings.getString("allow_cancel_order").length() == 0) {
            settings.putString("allow_cancel_order", "0");
        }
        if (settings.getString("allow_cancel_order_after_time").length() == 0) {
            settings.putString("allow_cancel_order_after_time", "20");
        }

        if (settings.getString("show_chat_with_dispatcher_before_start_shift").length() == 0) {
            settings.putString("show_chat_with_dispatcher_before_start_shift", "1");
        }

        if (settings.getString("show_chat_with_dispatcher_on_shift").length() == 0) {
            settings.putString("show_chat_with_dispatcher_on_shift", "1");
        }

        if (settings.getString("show_general_chat_on_shift").length() == 0) {
            settings.putString("show_general_chat_on_shift", "1");
        }

        if (settings.getString("deny_fakegps").length() == 0) {
            settings.putString("deny_fakegps", "0");
        }

        if (settings.getString("allow_worker_to_create_order").length() == 0) {
            settings.putString("allow_worker_to_create_order", "1");
        }

        if (settings.getString("deny_setting_arrival_status_early").length() == 0) {
            settings.putString("deny_setting_arrival_status_early", "0");
        }

        if (settings.getString("min_distance_to_set_arrival_status").length() == 0) {
            settings.putString("min_distance_to_set_arrival_status", "500");
        }

        if (settings.getString("start_time_by_order").length() == 0) {
            settings.putString("start_time_by_order", "30");
        }

        if (settings.getString("require_password_every_time_log_in_application").length() == 0) {
            settings.putString("require_password_every_time_log_in_application", "0");
        }

        if (settings.getString("print_check").length() == 0) {
            settings.putString("print_check", "0");
        }

        if (settings.getString("control_own_car_mileage").length() == 0) {
            settings.putString("control_own_car_mileage", "0");
        }

        if (settings.getString("show_driver_privacy_policy").length() == 0) {
            settings.putString("show_driver_privacy_policy", "0");
        }

        if (settings.getString("is_view_queue").length() == 0) {
            settings.putString("is_view_queue", "1");
        }

        if (settings.getString("allow_reserve_urgent_orders").length() == 0) {
            settings.putString("allow_reserve_urgent_orders", "1");
        }

        if (settings.getString("allow_edit_cost_order").length() == 0) {
            settings.putString("allow_edit_cost_order", "1");
        }

        // Seeds the sound table only when it has no rows, so the nine records are created once;
        // each points to a raw resource of this package through an android.resource URI.
        if (com.jalralin.driver.models.Sound.findAll().size() == 0) {
            Sound sound = new Sound("ringtone_pop", "Pop", "android.resource://" + getPackageName() + "/2131230748", true, true);
            sound.save();
            sound = new Sound("ringtone_cute_bells", "Cute bells", "android.resource://" + getPackageName() + "/2131230740", true, true);
            sound.save();
            sound = new Sound("ringtone_free_order", "Free order", "android.resource://" + getPackageName() + "/2131230741", true, true);
            sound.save();
            sound = new Sound("ringtone_mirimba_chord", "Mirimba chord", "android.resource://" + getPackageName() + "/2131230744", true, false);
            sound.save();
            sound = new Sound("ringtone_own", "Own", "android.resource://" + getPackageName() + "/2131230745", true, true);
            sound.save();
            sound = new Sound("ringtone_preorder", "Preorder", "android.resource://" + getPackageName() + "/2131230749", true, true);
            sound.save();
            sound = new Sound("ringtone_rejected", "Rejected", "android.resource://" + getPackageName() + "/2131230752", true, true);
            sound.save();
            sound = new Sound("ringtone_remind_preorder", "Remind preorder", "android.resource://" + getPackageName() + "/2131230755", true, true);
            sound.save();
            sound = new Sound("ringtone_sos", "Sos", "android.resource://" + getPackageName() + "/2131230758", true, true);
            sound.save();
        }

        // The adapter stores the service id as a tag on this TextView; its string form is parsed
        // into a Long here and again below.
        TextView father = view.findViewById(R.id.textview_detail_list_service);

        selectedService = com.jalralin.driver.models.Service.findById(Long.valueOf(father.getTag(R.id.tag_service_id).toString()));
        selectedDriver = selectedService.getDriver();

        // serviceWorkDay is the WorkDay stored under this service id, and activeWorkDay is the
        // driver's current one; the branches below compare the two.
        serviceWorkDay = WorkDay.findByColumn("serviceID", father.getTag(R.id.tag_service_id).toString());
        activeWorkDay = WorkDay.findCurrentByDriver(selectedDriver);
        // If both exist and have the same id, the open shift belongs to this service and leads to
        // startWorkShift through the location check. If both exist but differ, the shift belongs
        // elsewhere and only a toast appears.
        if (activeWorkDay != null && serviceWorkDay != null) {
            if (serviceWorkDay.getId().equals(activeWorkDay.getId())) {
                requestLocationPermission();
            } else {
                ToastUtils.showToast(this, getString(R.string.text_shiftwork));
            }
        } else {
            // The work screen opens only when the driver has no current WorkDay and this service
            // has none or has ended it (end value not 0). For example, no current WorkDay but a
            // service WorkDay with end 0 ends in the toast, and so does a current WorkDay with no
            // service WorkDay.
            if (activeWorkDay == null && (serviceWorkDay == null || serviceWorkDay.getEndWorkDay() != 0)) {

                // The password is asked for only when the stored flag is exactly "1"; defaults
                // above set it to "0" when empty.
                if (settings.getString("require_password_every_time_log_in_application").equals("1")) {
                    showPasswordDialog(Long.valueOf(father.getTag(R.id.tag_service_id).toString()));
                } else {
                    // The driver and service are shared through the App object and preferences
                    // before the switch, and finish() removes this screen from the back stack.
                    Intent intentDriverActivity = new Intent(getApplicationContext(), WorkActivity.class);
                    intentDriverActivity.putExtra("service_id", Long.valueOf(father.getTag(R.id.tag_service_id).toString()));
                    intentDriverActivity.putExtra("end_workshift", false);
                    ((App) getApplication()).setDriver(selectedDriver);
                    ((App) getApplication()).setService(selectedService);
                    settings.putString("driver_id", String.valueOf(selectedDriver.getId()));
                    settings.putString("service_id", String.valueOf(selectedService.getId()));
                    startActivity(intentDriverActivity);
                    finish();
                }
            } else {
                ToastUtils.showToast(this, getString(R.string.text_shiftwork));
            }
        }
    }

    /**
     * Confirming sends a HOME intent, which moves the app to the background instead of finishing
     * this activity; cancelling just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder exitAlert = new AlertDialog.Builder(this);
        exitAlert.setTitle(getString(R.string.activities_MainActivity_exit_title));
        exitAlert.setMessage(getString(R.string.activities_MainActivity_exit_question));
        exitAlert.setPositiveButton(getString(R.string.activities_MainActivity_exit_answer_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        exitAlert.setNegativeButton(getString(R.string.activities_MainActivity_exit_answer_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        exitAlert.show();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // This request, high accuracy every 30 s with 5 s at the fastest, is used only to check
        // whether the device's location settings can meet it; no updates are requested here.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Marks location as required for this check, so the resolution dialog is shown without an
        // option to never ask again.
        builder.setAlwaysShow(true);
        settingsResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        settingsResult.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleSettingsResult((LocationSettingsResult) result);
            }

            public void handleSettingsResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                // Only RESOLUTION_REQUIRED gets an action: the system dialog is started with code
                // 199. onActivityResult does not check 199, and a failure to send the intent is
                // swallowed.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(EntranceActivity.this, 199);
                        } catch (IntentSender.SendIntentException e) {

                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Compares the typed text with the password of the driver loaded again from the database by
     * serviceId. On a match, the fields set in onItemClick go to the App and preferences before
     * the work screen opens; on a mismatch a toast appears. The dialog is dismissed in both cases.
     */
    private void showPasswordDialog(long serviceId) {
        View view = getLayoutInflater().inflate(R.layout.fragment_dialog_edittext, null);
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setView(view);
        confirmDialog.setNegativeButton(getString(R.string.activities_MainActivity_permission_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pass = ((EditText) view.findViewById(R.id.et_password)).getText().toString();
                Service service1 = Service.findById(serviceId);
                if (pass.equals(service1.getDriver().getPassword())) {
                    Intent intentDriverActivity = new Intent(getApplicationContext(), WorkActivity.class);
                    intentDriverActivity.putExtra("service_id", serviceId);
                    intentDriverActivity.putExtra("end_workshift", false);
                    ((App) getApplication()).setDriver(selectedDriver);
                    ((App) getApplication()).setService(selectedService);
                    settings.putString("driver_id", String.valueOf(selectedDriver.getId()));
                    settings.putString("service_id", String.valueOf(selectedService.getId()));
                    startActivity(intentDriverActivity);
                    finish();
                } else {
                    ToastUtils.showToast(getApplicationContext(), getString(R.string.password_fail));
                }
                dialog.dismiss();

            }
        }).create().show();
    }

    /**
     * Needs selectedService, selectedDriver and serviceWorkDay to be set; it is reached from
     * requestLocationPermission or from a granted result with code 430, both only after
     * onItemClick found matching work days. It passes the shift context to WorkShiftActivity, the
     * App object and preferences, then closes this screen.
     */
    private void startWorkShift() {
        Intent intentWorkShiftActivity = new Intent(getApplicationContext(), WorkShiftActivity.class);
        intentWorkShiftActivity.putExtra("service_id", selectedService.getId());
        intentWorkShiftActivity.putExtra("confirm", false);
        intentWorkShiftActivity.putExtra("stageOrder", 0);
        intentWorkShiftActivity.putExtra("showDialog", "empty");
        intentWorkShiftActivity.putExtra("workday_id", serviceWorkDay.getId());
        intentWorkShiftActivity.putExtra("showDialogGps", true);
        ((App) getApplication()).setDriver(selectedDriver);
        ((App) getApplication()).setService(selectedService);
        ((App) getApplication()).setWorkDay(serviceWorkDay);

        Intent mainServiceInent = new Intent(getApplicationContext(), MainService.class);
        // The service is stopped first, so it restarts with the current driver id as an extra;
        // from Android O it must be started as a foreground service, because background starts are
        // restricted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopService(mainServiceInent);
            startForegroundService(mainServiceInent.putExtra("driver_id", selectedDriver.getId()));
        } else {
            stopService(mainServiceInent);
            startService(mainServiceInent.putExtra("driver_id", selectedDriver.getId()));
        }

        settings.putString("driver_id", String.valueOf(selectedDriver.getId()));
        settings.putString("service_id", String.valueOf(selectedService.getId()));
        // Unlike the WorkActivity path, this one also stores workday_id.
        settings.putString("workday_id", String.valueOf(serviceWorkDay.getId()));

        startActivity(intentWorkShiftActivity);
        finish();
    }

    /**
     * With fine location already granted it goes straight to startWorkShift; otherwise it requests
     * the permission with code 430, either directly or after an explanatory dialog, and
     * onRequestPermissionsResult carries on from there.
     */
    private void requestLocationPermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showConfirmDialog(getString(R.string.activities_MainActivity_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(EntranceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 430);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 430);
            }
        } else {
            startWorkShift();
        }

    }

    /**
     * The caller's listener is attached to the negative button, which carries the OK label; the
     * positive button carries the cancel label and has no listener, so it only closes the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setMessage(message);
        confirmDialog.setNegativeButton(getString(R.string.activities_MainActivity_permission_dialog_ok), okListener);
        confirmDialog.setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_cancel), null);
        confirmDialog.create().show();
    }

    /**
     * Code 431 is the storage request, and a grant starts file logging; code 430 is the location
     * request, and a grant starts the shift. An empty grantResults array, as when a request is
     * interrupted, counts as a denial. Code 433 is consumed without any action, and any other code
     * goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 431:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLogging();
                } else {
                    ToastUtils.showToast(this, getString(R.string.activities_MainActivity_permission_rejected_file));
                }
                break;
            case 430:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startWorkShift();
                } else {
                    ToastUtils.showToast(this, getString(R.string.activities_MainActivity_permission_rejected));
                }
                break;
            case 433:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void checkStoragePermission() {
        // Runtime permissions only exist from API 23; on older versions write access comes with
        // installation, so logging starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initLogging();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.activities_MainActivity_permission_request_file), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(EntranceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 431);
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 431);
                }
            }
        } else {
            initLogging();
        }
    }
}
