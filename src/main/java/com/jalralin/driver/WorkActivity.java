/*
 * Main driver screen, built around a navigation drawer that swaps fragments into the container.
 * onCreate takes the current service and driver from the App object, or else from ids stored in
 * preferences, and finishes the activity if either is still missing. It then applies the stored
 * theme, wires the toolbar and drawer, and connects a Google API client whose onConnected callback
 * asks Location Settings for high-accuracy location. A local broadcast receiver, registered in
 * onStart and unregistered in onStop, retitles the toolbar when the language action arrives.
 * Drawer positions 1 to 3 show the work, profile and chat fragments, position 4 opens
 * EntranceActivity, and onActivityResult saves a chosen printer address.
 */
package com.jalralin.driver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.TextView;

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
import com.jalralin.driver.events.ResponseEvent;
import com.jalralin.driver.fragments.NavigationDrawerFragment;
import com.jalralin.driver.fragments.WorkFragment;
import com.jalralin.driver.fragments.CarSelectDialog;
import com.jalralin.driver.fragments.PreShiftChatFragment;
import com.jalralin.driver.fragments.ProfileFragment;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.City;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class WorkActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Built on the application context; holds service_id, driver_id, theme and device_printer as
     * strings.
     */
    PrefsStore prefs;
    /**
     * Set in onCreate from App or from a stored id, and handed out by getDriver.
     */
    Driver driver;
    Service service;
    private NavigationDrawerFragment drawerFragment;
    private CharSequence title;
    Toolbar toolbar;
    int drawerPosition;
    private BroadcastReceiver authReceiver;
    private GoogleApiClient apiClient;
    private List<City> menuItems;
    /**
     * Filled in onCreate with the theme's text_main and text_subscribe attributes;
     * mainTextAttr.data supplies the printer text colour in onActivityResult.
     */
    private TypedValue mainTextAttr, subscribeAttr;
    DialogFragment mainFragment;
    /**
     * Only the chat fragment is stored here, so that position 4 can remove it before leaving.
     */
    Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(getApplicationContext());
        mainTextAttr = new TypedValue();
        subscribeAttr = new TypedValue();

        // получение службы и водителя из приложения, иначе - по ид из хранилища настроек
        service = ((App) getApplication()).getService();
        driver = ((App) getApplication()).getDriver();
        // Both objects are needed to go on. If the App object lacks either, both are reloaded by
        // the ids that an earlier create saved to preferences.
        if (service == null || driver == null) {
            // A non-numeric stored id makes Long.valueOf throw; the exception is caught, and the
            // null check below then ends the activity.
            try {
                service = Service.findById(Long.valueOf(prefs.getString("service_id")));
                driver = Driver.findById(Long.valueOf(prefs.getString("driver_id")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (service == null || driver == null) {
                // finish followed by return stops onCreate before any view or client setup,
                // because later steps dereference service and driver.
                finish();
                return;
            }
        }
        menuItems = new ArrayList<City>();
        // установка темы
        int themeId = Integer.valueOf(prefs.getString("theme")).intValue();
        // setTheme must come before setContentView so the layout inflates with the stored theme;
        // the preference holds a style resource id as a decimal string.
        setTheme(themeId);
        // Resolved after setTheme so the attributes come from the chosen theme, not the manifest
        // default.
        getTheme().resolveAttribute(R.attr.text_main, mainTextAttr, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, subscribeAttr, true);
        // установка макета
        setContentView(R.layout.activity_work);
        // сохранение ид-службы и ид-водителя в хранилище настроек
        prefs.putString("service_id", String.valueOf(service.getId()));
        // Saving both ids here lets the fallback above recover them on a later create.
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        // позиция выбранного пункта бокового меню
        drawerPosition = 0;
        // экземпл. фрагмента выезжающего меню
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // установка поля меню
        title = getString(R.string.text_menu_field_authrize1);
        // получение экземпл. панели инстр. макета
        toolbar = findViewById(R.id.toolbar);
        // установка панели инстр.
        setSupportActionBar(toolbar);
        // The action bar title stays empty; setupToolbar later writes the visible title onto the
        // toolbar itself.
        getSupportActionBar().setTitle("");
        // настройка фрагмента выезжающего меню
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // аргументы для фрагмента
        Bundle bundle = new Bundle();
        // The driver id travels as a long argument to the car-select dialog created below.
        bundle.putLong("driver_id", driver.getId());
        // установка фрагментов
        mainFragment = new CarSelectDialog();
        mainFragment.setArguments(bundle);
        // если активити запущена после завершения смены - показываем диалог
        try {
            // getExtras returns null when the activity was started without extras; the
            // NullPointerException that follows is caught, so the dialog shows only when
            // end_workshift is explicitly true.
            if (getIntent().getExtras().getBoolean("end_workshift")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_endworkday1));
                builder.setPositiveButton(getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // очистка нотификаций
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // проверяем включен ли ГПС модуль
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // Connecting is asynchronous; the GPS check goes on in onConnected, and onDestroy removes
        // both listeners and disconnects.
        apiClient.connect();
    }

    @Subscribe
    public void onEvent(ResponseEvent event) {
        if (event.getResponse().equals("OK")) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // ресивер обновляет заголовок панели инструментов
        authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The two leading spaces match the padding that setupToolbar puts before the
                // title.
                toolbar.setTitle("  " + getString(R.string.text_menu_field_authrize3));
                toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            }
        };
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(
                authReceiver, new IntentFilter(AppConstants.actionLang));
    }

    @Override
    protected void onStop() {
        super.onStop();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
    }

    @Override
    protected void onDestroy() {
        // apiClient is still null when onCreate ended early for a missing service or driver, hence
        // the check.
        if (apiClient != null) {
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    // метод вызывается при выборе элемента меню
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d("WORK_ACTIVITY", "onNavigationDrawerItemSelected # " + position);
        Fragment fragment;
        Bundle bundle = new Bundle();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // при выборе позиции меню обновляем заголовок меню
        updateTitle(position);
        if (drawerFragment != null) {
            drawerFragment.selectPosition(position);
        }
        // в зависимости от позиции убираем один фрагмент основной и создаем следующий
        switch (position) {
            case 1:
                // взятие активных ордеров
                drawerPosition = 0;
                fragment = new WorkFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                getLogger().info(getClass().getSimpleName() + " menuItem Work");
                break;
            case 2:
                // профиль водителя
                drawerPosition = 1;
                fragment = new ProfileFragment();
                bundle.putBoolean("autorize", false);
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                getLogger().info(getClass().getSimpleName() + " menuItem Profile");
                break;
            case 3:
                // чат с диспетчером
                drawerPosition = 2;
                // Kept in currentFragment so position 4 can remove it; the work and profile
                // fragments are not tracked.
                currentFragment = new PreShiftChatFragment();
                fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
                getLogger().info(getClass().getSimpleName() + " menuItem Chat");
                break;
            case 4:
                // выход из интерфейса
                drawerPosition = 3;
                // Removes only a chat fragment created earlier. A failure here is printed, and the
                // entrance activity still starts.
                try {
                    if (currentFragment != null) {
                        fragmentManager.beginTransaction().remove(currentFragment).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getLogger().info(getClass().getSimpleName() + " menuItem exit");
                // startActivity alone leaves this activity in the task beneath the entrance
                // screen.
                startActivity(new Intent(this, EntranceActivity.class));
                break;
        }
    }

    private void updateTitle(int position) {
        // Position 4 and any other value leave title unchanged, so exit keeps the previous
        // heading. Position 2 uses the same string that the broadcast receiver sets.
        switch (position) {
            case 1:
                title = getString(R.string.text_menu_field_authrize1);
                break;
            case 2:
                title = getString(R.string.text_menu_field_authrize3);
                break;
            case 3:
                title = getString(R.string.text_menu_field_dispchat);
                break;
        }
    }

    // установка заголовка панели инструментов
    public void setupToolbar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        // The title is written onto the toolbar directly with two leading spaces, while the action
        // bar's own title was set to empty in onCreate.
        toolbar.setTitle("  " + title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed it shows the current title and returns true without inflating a
        // menu. With the drawer open it falls back to the default and leaves the toolbar title as
        // it is.
        if (!drawerFragment.isDrawerOpen()) {
            setupToolbar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    public Driver getDriver() {
        return driver;
    }

    public Service getService() {
        return service;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then returns to the work item (position 1). On the
        // work item it does nothing, and because super.onBackPressed is never called, this method
        // never finishes the activity.
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer(R.id.navigation_drawer);
        } else {
            if (drawerFragment.getSelectedPosition() != 1) {
                onNavigationDrawerItemSelected(1);
            }
        }
    }

    // проверка на то включен ли GPS
    @Override
    public void onConnected(Bundle connectionHint) {
        // Builds a high-accuracy request with a 30 000 ms interval and a 5 000 ms fastest
        // interval, used only to ask Location Settings whether the device can satisfy it; no
        // location updates are requested here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(apiClient, builder.build());
        result.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleSettingsResult((LocationSettingsResult) result);
            }

            public void handleSettingsResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // Only RESOLUTION_REQUIRED is handled: it launches the system dialog to turn
                // location on, with request code 5. Other status codes fall through with no
                // action.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(WorkActivity.this, 5);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // результат выбора принтера:
        // устанавливаем данные о принтере и сохраняем в хранилище настроек
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                try {
                    prefs.putString("device_printer", data.getStringExtra("address"));
                    // findViewById returns null when the profile layout is not showing. The
                    // resulting exception is caught after the preference has already been saved,
                    // so the address persists either way.
                    TextView printer = this.findViewById(R.id.textview_profile_printer);
                    // Colours the text with the theme's main text colour: masking with 0xFFFFFF
                    // drops the alpha byte, so an opaque 0xFF212121 formats as #212121.
                    printer.setText(Html.fromHtml("<big>" +
                            "<font color='" + String.format("#%06X", (0xFFFFFF & mainTextAttr.data)) + "'>" +
                            getString(R.string.profile_printer) + "<br>" +
                            data.getStringExtra("address") + "</font></big>"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
