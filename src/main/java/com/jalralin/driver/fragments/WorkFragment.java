/*
 * Drives the screen where a driver picks a city, position, tariff and car for a service and then
 * starts a shift. Data loads as a chain: the city request, then positions for the chosen city,
 * then the profile for the chosen position, with the last step handled in the SyncDataEvent
 * handler. Each handler stores the chosen id in PrefsStore so that later loads reselect it. Picker
 * dialogs return their choice through onActivityResult. The start button runs a series of checks
 * and sends the start request, and the StartShiftEvent handler either opens the shift screen or
 * shows the reason.
 */
package com.jalralin.driver.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalralin.driver.App;
import com.jalralin.driver.IncomeActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.TariffActivity;
import com.jalralin.driver.WorkActivity;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.events.CitiesEvent;
import com.jalralin.driver.events.BalanceEvent;
import com.jalralin.driver.events.ReloadPositionsEvent;
import com.jalralin.driver.events.PositionsEvent;
import com.jalralin.driver.events.StartShiftEvent;
import com.jalralin.driver.events.SyncDataEvent;
import com.jalralin.driver.events.UpdateProfileEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.City;
import com.jalralin.driver.models.Car;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.DriverTariff;
import com.jalralin.driver.models.Position;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.CitiesListListener;
import com.jalralin.driver.network.callbacks.StartShiftListener;
import com.jalralin.driver.network.callbacks.WorkerBalanceListener;
import com.jalralin.driver.network.callbacks.WorkerPositionListener;
import com.jalralin.driver.network.callbacks.WorkerProfileListener;
import com.jalralin.driver.network.request.GetWorkerBalanceRequest;
import com.jalralin.driver.network.request.GetWorkerCitiesRequest;
import com.jalralin.driver.network.request.GetWorkerPositionsRequest;
import com.jalralin.driver.network.request.GetWorkerProfileRequest;
import com.jalralin.driver.network.request.StartWorkRequest;
import com.jalralin.driver.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe-to-refresh restarts the whole chain from the city request. The progress bar and the start
 * button swap places while a load or a start request is pending.
 */
public class WorkFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Cars from the last profile sync. The car picker opens only when this list holds two or more
     * entries. It is emptied when the position needs no car or the reply has none.
     */
    private List <Car> cars = new ArrayList <>();
    /**
     * Lets the anonymous click listeners pass this fragment as the target of the picker dialogs.
     */
    private WorkFragment self = this;
    /**
     * Taken from the hosting WorkActivity. Its profile fields are overwritten and saved on each
     * sync.
     */
    public Driver driver;
    Service service;
    View rootView;
    PrefsStore prefs;
    /**
     * Starts as an empty list, so the position click handler can test its size before any reply
     * arrives.
     */
    private List <Position> positions;
    /**
     * Null until the first positions reply. Start, sync and loadPositionData all read it, so they
     * depend on that reply having come first.
     */
    private Position position;
    private Car car;
    private List <DriverTariff> tariffs = new ArrayList <>();
    private DriverTariff tariff;
    SwipeRefreshLayout refreshLayout;
    private List <City> cities = new ArrayList <>();
    private City city;
    /**
     * Rebuilt before each city or balance request rather than reused between them.
     */
    private Map <String, String> requestParams;
    /**
     * Created anew in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver balanceReceiver;
    /**
     * Resolved from the theme in onCreateView. The low 24 bits of each value become the hex
     * colours of every two-line HTML label.
     */
    private TypedValue mainTextColor;
    private TypedValue subtitleColor;
    private Button startWorkButton;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.fragment_work, container, false);
        prefs = new PrefsStore(getActivity().getApplicationContext());
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_work);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.parseColor(AppConstants.getOrangeColorHex(getActivity().getApplicationContext())));
        startWorkButton = rootView.findViewById(R.id.button_work_beginwork);
        progressBar = rootView.findViewById(R.id.pbHeaderProgress);
        mainTextColor = new TypedValue();
        subtitleColor = new TypedValue();
        // These must be resolved before any label is built, because each label reads its colour
        // data from these values.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, subtitleColor, true);

        // Объект гаража
        service = ((WorkActivity)getActivity()).getService();
        // The cast ties this fragment to WorkActivity; hosted in any other activity, it throws
        // ClassCastException.
        driver = ((WorkActivity)getActivity()).getDriver();
        positions = new ArrayList <>();

        SimpleDraweeView serviceLogo = rootView.findViewById(R.id.imageview_workfragment);
        serviceLogo.setImageURI(Uri.parse(service.getLogo()));

        ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(getString(R.string.download_data));
        ((TextView) rootView.findViewById(R.id.textview_work_tariff)).setText("");
        ((TextView) rootView.findViewById(R.id.textview_work_nameservice)).setText(android.text.Html.fromHtml("<big><font color='" + String.format("#%06X", 0xFFFFFF & mainTextColor.data) + "'>" + service.getServiceName() + "</font></big>" + "<br>" + "<small><font color='" + String.format("#%06X", 0xFFFFFF & subtitleColor.data) + "'>" + service.getComment() + "</font></small>"));
        // The balance stays hidden until a profile sync has sent the balance request.
        rootView.findViewById(R.id.textview_work_balance).setVisibility(View.INVISIBLE);

        ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(getString(R.string.download_data));

        // Being offline only shows a toast; the city request in onViewCreated is still sent.
        if(!NetworkUtils.isConnected(getActivity()))
            ToastUtils.showToast(getActivity(), getString(R.string.text_internet_access));

        // The button stays hidden until a handler in the load chain calls showStartButton.
        showProgress();

        rootView.findViewById(R.id.textview_work_auto).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // The picker opens only with two or more cars. Request code 23 routes the chosen
                // car back to onActivityResult.
                if (cars != null && cars.size() > 1){
                    DialogFragment dialog = new CarSelectDialog();
                    dialog.setTargetFragment(self, 23);
                    dialog.show(getFragmentManager(), "dialogFragment_car");

                }
            }
        });

        rootView.findViewById(R.id.textview_work_tariff).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // The tariffs page opens only once some car id is stored in prefs.
                if (!prefs.getString("car_id").isEmpty()){
                    Intent intent = new Intent(getActivity().getApplicationContext(), TariffActivity.class);
                    intent.putExtra("driver_id", driver.getId());
                    intent.putExtra("service_id", service.getId());
                    startActivity(intent);
                }
            }
        });

        rootView.findViewById(R.id.textview_work_city).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // Same rule as for cars: two or more cities are needed. The list is passed as a
                // parcelable copy, and code 20 routes the answer back.
                if (cities != null && cities.size() > 1){

                    DialogFragment dialog = new CityDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("cities", new ArrayList <>(cities));
                    dialog.setTargetFragment(self, 20);
                    dialog.setArguments(bundle);
                    dialog.show(getFragmentManager(), "dialogFragment_city");
                }
            }
        });

        rootView.findViewById(R.id.textview_work_balance).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(getActivity().getApplicationContext(), IncomeActivity.class);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.textview_work_position).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // Needs two or more positions. Code 21 sends the chosen position id back.
                if (positions.size() > 1){
                    DialogFragment dialog = new WorkPositionDialog();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("positions", new ArrayList <>(positions));
                    dialog.setTargetFragment(self, 21);
                    dialog.setArguments(bundle);
                    dialog.show(getFragmentManager(), "dialogFragment_positions");
                }
            }
        });

        startWorkButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // Checks run in this order: network, GPS, car and tariff prefs, then location
                // permission inside startWorkFlow. Each failing check shows its own toast.
                if (NetworkUtils.isConnected(getActivity())){
                    LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                    // Start continues only when the GPS location provider is enabled.
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || "GPS".equals("NETWORK")){

                        try {
                            // Prefs are reopened from the activity context before the car and
                            // tariff ids are read.
                            prefs = new PrefsStore(getActivity());
                            boolean isAuto = prefs.getString("car_id").length() > 0;
                            // A stored car id is required only for positions that need a car,
                            // while a stored tariff id is always required. For example, a position
                            // without a car plus a stored tariff goes on. A position with a car
                            // and an empty car_id shows startwork_fail.
                            if (!position.hasCar() || isAuto){

                                if (prefs.getString("drivertariff_id").length() > 0){
                                    getLogger().info(getClass().getSimpleName() + " onClick startWork");
                                    startWorkFlow();
                                } else ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.startwork_fail));

                            } else ToastUtils.showToast(getActivity().getApplicationContext(), getString(R.string.startwork_fail));

                        } catch (Exception e){
                            // Any exception in these checks, for example when no position has been
                            // loaded yet, ends in the bad-tariff toast instead of a crash.
                            ToastUtils.showToast(getActivity(), getString(R.string.text_workdayfragment_status_badtariff));
                            e.printStackTrace();
                        }
                    } else ToastUtils.showToast(getActivity(), getString(R.string.gps_disabled));

                } else ToastUtils.showToast(getActivity(), getString(R.string.text_internet_access));
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. The request code tells which dialog answered, and each dialog
        // returns its chosen id as a string extra.
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 20:
                    // Matches the returned id against the loaded cities. A match is stored and
                    // shown, and then positions are reloaded for that city. An id with no match
                    // changes nothing.
                    for (City city : cities){
                        if (data.getStringExtra("city_id").equals(city.getCityId())){
                            this.city = city;

                            prefs.putString("city_id", data.getStringExtra("city_id"));

                            showCity(this.city.getName());
                            loadCityData(this.city.getCityId());
                            break;
                        }
                    }

                    break;
                case 21:
                    // Picking a position reloads the profile, and with it the tariffs and cars,
                    // for that position.
                    for (Position position : positions){
                        if (data.getStringExtra("position_id").equals(position.getPositionId())){
                            this.position = position;

                            prefs.putString("position_id", data.getStringExtra("position_id"));

                            showPosition(this.position.getName());
                            loadPositionData();
                            break;
                        }
                    }

                    break;
                case 23:
                    // A car pick only stores and shows the car. car_company keeps the dialog's
                    // string, which startWorkFlow later compares with "true" to decide on the
                    // mileage prompt.
                    for (Car car : cars){
                        if (data.getStringExtra("car_id").equals(car.getCarId())){
                            this.car = car;

                            prefs.putString("car_id", data.getStringExtra("car_id"));
                            prefs.putString("car_company", data.getStringExtra("car_company"));

                            showCar(this.car.getDescription());
                            break;
                        }
                    }

                    break;

            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so service and driver are already set when the first request is
        // built.
        requestParams = new LinkedHashMap <>();
        requestParams.put("tenant_login", service.getUri());
        requestParams.put("worker_login", driver.getCallsign());

        // Starts the load chain; the reply comes back as a CitiesEvent.
        getSpiceManager().execute(new GetWorkerCitiesRequest(getActivity(), requestParams, driver.getSecretCode()), new CitiesListListener());

    }

    /*
    Обработка события cities
     */

    @Subscribe
    public void onEvent(CitiesEvent je){

        // Only the name "OK" counts as success. Any other name shows the empty-city text and
        // brings back the button.
        switch (je.getName()){
            case "OK":
                prefs = new PrefsStore(getActivity());

                // With a stored city id, the loop stops at the match. Each entry before the match
                // sets city to the event's selected city or, if that is null, to the entry itself.
                // Example: stored id "7" with cities "3" and "7" gives "7". With no match, the
                // selected city or the last entry remains.
                if(prefs.getString("city_id").length()>0) {
                    for (City data : je.getCities()) {
                        if(prefs.getString("city_id").equals(data.getCityId())) {
                            city = data;
                            break;
                        } else if (je.getSelectedCity() != null) {
                            city = je.getSelectedCity();
                        }else{
                            city = data;
                        }
                    }
                }else{
                    // Without a stored id, the server's selected city is used, or else the first
                    // city in the list.
                    city = je.getSelectedCity();
                    if (city == null && je.getCities().size() > 0) city = je.getCities().get(0);
                    ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(getString(R.string.empty_city));
                }
                cities = je.getCities();
                // With no city, the chain stops here, the spinner is stopped and the button is
                // shown.
                if (city == null) {
                    refreshLayout.setRefreshing(false);
                    showStartButton();
                    break;
                }
                // Storing the id makes the next load reselect this city.
                prefs.putString("city_id",city.getCityId());
                showCity(city.getName());
                // This is the next step of the chain: the positions for this city.
                loadCityData(city.getCityId());
                break;
            default:

                ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(getString(R.string.empty_city));

                refreshLayout.setRefreshing(false);
                showStartButton();
                break;
        }
    }

    /*
    Обработка события positions
     */
    @Subscribe
    public void onEvent(PositionsEvent se){

        switch (se.getName()){
            case "OK":
                prefs = new PrefsStore(getActivity());
                positions = se.getPositions();
                // Cleared so that a position from an earlier city is not kept.
                position = null;

                // The list is walked from its end and stops at the stored position id. With no
                // match, the loop ends on the first element of the original order. Example: for A,
                // B, C with stored B it picks B; with an unknown id it picks A.
                Collections.reverse(positions);
                Iterator itr = positions.iterator();
                while (itr.hasNext()){

                    this.position = (Position)itr.next();
                    if (prefs.getString("position_id").equals(this.position.getPositionId()))
                        break;
                }
                // The list is reversed back so the position dialog receives it in reply order.
                Collections.reverse(positions);

                // A non-empty list guarantees position was set by the loop above. loadPositionData
                // then requests the profile.
                if (positions.size()>0) {
                    prefs.putString("position_id", position.getPositionId());
                    loadPositionData();
                    showPosition(position.getName());
                } else {
                    ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(getString(R.string.empty_worker));
                    refreshLayout.setRefreshing(false);
                    showStartButton();
                }
                break;
            default:

                ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(getString(R.string.empty_worker));
                refreshLayout.setRefreshing(false);
                showStartButton();
                break;
        }
    }

    /*
    Обработка события profile
     */
    @Subscribe
    public void onEvent(SyncDataEvent de){
        prefs = new PrefsStore(getActivity());

        // The balance request reads city, so this handler relies on the city step having chosen
        // one.
        requestParams = new LinkedHashMap <>();
        requestParams.put("tenant_login", service.getUri());
        requestParams.put("worker_city_id", city.getCityId());
        requestParams.put("worker_login", driver.getCallsign());

        getSpiceManager().execute(new GetWorkerBalanceRequest(getActivity(), requestParams, driver.getSecretCode()), new WorkerBalanceListener());

        // The balance label becomes visible once its request is sent. Its text arrives in the
        // BalanceEvent handler.
        rootView.findViewById(R.id.textview_work_balance).setVisibility(View.VISIBLE);

        // Данные водителя

        driver.setCityId(de.getDriver().getCityId());
        // Only these profile fields are copied into the stored driver. The driver is then saved
        // and shared through App.
        driver.setExp(de.getDriver().getExp());
        driver.setName(de.getDriver().getName());
        driver.setPhone(de.getDriver().getPhone());
        driver.setEmail(de.getDriver().getEmail());
        driver.setPhoto(de.getDriver().getPhoto());
        driver.setPromoCode(de.getDriver().getPromoCode());
        driver.save();
        ((App)getActivity().getApplication()).setDriver(driver);

        // The driver's stored tariffs and cars are deleted, then refilled from the reply below, so
        // the local tables reflect the last sync.
        DriverTariff.deleteByDriver(driver);
        Car.deleteByDriver(driver);

        // With no tariffs, the car label shows the empty-tariff text, and no tariff or car is
        // stored or shown.
        if (de.getTariffs().size() == 0){
            ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(getString(R.string.empty_tariff));
        }else {
            // The first tariff is the default, and a tariff whose id equals the stored one
            // replaces it. Example: if the stored id matches the second tariff, that one is
            // chosen. If the stored id is gone, the first is chosen and its id is written back.
            tariff = de.getTariffs().get(0);
            tariffs = de.getTariffs();

            for (DriverTariff driverTariff : de.getTariffs()){
                driverTariff.setDriver(driver);
                driverTariff.save();
                if(prefs.getString("drivertariff_id").equals(driverTariff.getTariffId())) {
                    this.tariff = driverTariff;
                }
            }

            prefs.putString("drivertariff_id", tariff.getTariffId());
            showTariff(tariff.getTariffName());

            // Cars are used only when the position needs a car and the reply has at least one. The
            // same rule applies: the first car by default, and a car with the stored id wins.
            if (position.hasCar() && de.getCars().size() > 0){
                this.car = de.getCars().get(0);
                cars = de.getCars();

                for (Car car : de.getCars()){
                    car.setDriver(driver);
                    car.save();
                    if(prefs.getString("car_id").equals(car.getCarId())) {
                        this.car = car;
                    }
                }

                // Here car is the field set above, because the loop variable is out of scope.
                prefs.putString("car_id", car.getCarId());
                // Stored as "true" or "false" through string concatenation.
                prefs.putString("car_company", car.isCompanyCar()+"");
                showCar(car.getDescription());

            } else {
                // Otherwise the car list is cleared, so the car picker will not open.
                cars = new ArrayList <>();
                ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(getString(R.string.download_empty_car));
            }
        }

        prefs = new PrefsStore(getActivity().getApplicationContext());
        // A sync ends the load chain, so the button returns and any refresh spinner stops.
        showStartButton();

        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);

    }

    /**
     * Builds a two-line label: a big caption in the main colour above the value in the subtitle
     * colour. Example: a theme colour of 0xFF212121 masked with 0xFFFFFF gives "#212121".
     */
    private void showCity(String city){
        ((TextView) rootView.findViewById(R.id.textview_work_city)).setText(android.text.Html.fromHtml("<big><font color='" + String.format("#%06X", 0xFFFFFF & mainTextColor.data) + "'>" + getString(R.string.dialog_address_city) + "</font></big>" + "<br>" + "<small><font color='" + String.format("#%06X", 0xFFFFFF & subtitleColor.data) + "'>" + city + "</font></small>"));
    }

    private void showPosition(String position){
        ((TextView) rootView.findViewById(R.id.textview_work_position)).setText(android.text.Html.fromHtml("<big><font color='" + String.format("#%06X", 0xFFFFFF & mainTextColor.data) + "'>" + getString(R.string.text_prof) + "</font></big>" + "<br>" + "<small><font color='" + String.format("#%06X", 0xFFFFFF & subtitleColor.data) + "'>" + position + "</font></small>"));
    }

    private void showTariff(String tariff){
        ((TextView) rootView.findViewById(R.id.textview_work_tariff)).setText(android.text.Html.fromHtml("<big><font color='" + String.format("#%06X", 0xFFFFFF & mainTextColor.data) + "'>" + getString(R.string.text_workactivity_tariff) + "</font></big>" + "<br>" + "<small><font color='" + String.format("#%06X", 0xFFFFFF & subtitleColor.data) + "'>" + tariff + "</font></small>"));
    }

    private void showCar(String car){
        ((TextView) rootView.findViewById(R.id.textview_work_auto)).setText(android.text.Html.fromHtml("<big><font color='" + String.format("#%06X", 0xFFFFFF & mainTextColor.data) + "'>" + getString(R.string.text_workactivity_auto) + "</font></big>" + "<br>" + "<small><font color='" + String.format("#%06X", 0xFFFFFF & subtitleColor.data) + "'>" + car + "</font></small>"));
    }

    /**
     * Uses its own parameter map and passes the city id to the listener as well.
     */
    private void loadCityData(String city_id){

        Map <String, String> requestParamsNew = new LinkedHashMap <>();
        requestParamsNew.put("tenant_login", service.getUri());
        requestParamsNew.put("worker_city_id", city_id);
        requestParamsNew.put("worker_login", driver.getCallsign());

        getSpiceManager().execute(new GetWorkerPositionsRequest(getActivity(), requestParamsNew, driver.getSecretCode()), new WorkerPositionListener(city_id));
    }

    /**
     * Requires both position and city to be set. Their ids are stored in prefs and sent with the
     * profile request.
     */
    private void loadPositionData(){
        prefs.putString("position_id", position.getPositionId());
        prefs.putString("drivercity_id", city.getCityId());

        Map <String, String> requestParamsProfile = new LinkedHashMap <>();
        requestParamsProfile.put("position_id", position.getPositionId());
        requestParamsProfile.put("tenant_login", service.getUri());
        requestParamsProfile.put("worker_city_id", city.getCityId());
        requestParamsProfile.put("worker_login", driver.getCallsign());
        getSpiceManager().execute(new GetWorkerProfileRequest(getActivity(), requestParamsProfile, driver.getSecretCode()), new WorkerProfileListener(getActivity()));

    }

    /**
     * Reruns only the profile step for the current position, without reloading cities or
     * positions.
     */
    @Subscribe
    public void onEvent(ReloadPositionsEvent event){
        loadPositionData();
    }

    @Subscribe
    public void onEvent(BalanceEvent be){
        // The balance and currency are saved on the service and shared through App. The currency
        // is also kept in prefs for other screens.
        service.setBalance(be.getBalance());
        service.setCurrency(be.getCurrency());
        service.save();
        ((App) getActivity().getApplication()).setService(service);

        prefs.putString("currency",service.getCurrency());

        // The formatting needs the activity's content root view. Any failure while building the
        // label is only logged.
        try{
            ((TextView) rootView.findViewById(R.id.textview_work_balance)).setText(android.text.Html.fromHtml("<big><font color='" + String.format("#%06X", 0xFFFFFF & mainTextColor.data) + "'>" + getString(R.string.text_workactivity_balance) + "</font></big>" + "<br>" + "<small><font color='" + String.format("#%06X", 0xFFFFFF & subtitleColor.data) + "'>" + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0), be.getBalance()) + "</font></small>"));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Subscribe
    public void onEvent(StartShiftEvent ee){
        try{
            // "OK" and already-on-shift both enter the shift with the returned shift id. Every
            // other status shows a message and brings back the start button.
            switch (ee.getStatus()){
                case "OK":
                    startShift(ee.getShiftId());
                    break;
                case "WORKER_ALLREADY_ON_SHIFT":
                    startShift(ee.getShiftId());
                    break;
                case "CAR_IS_BUSY":
                    ToastUtils.showToast(getActivity(), getString(R.string.text_workdayfragment_status));
                    showStartButton();
                    break;
                case "BAD_TARIFF":
                    ToastUtils.showToast(getActivity(), getString(R.string.text_workdayfragment_status_badtariff));
                    showStartButton();
                    break;
                case "BAD_BALANCE":
                    ToastUtils.showToast(getActivity(), getString(R.string.text_workdayfragment_status_badbalance));
                    showStartButton();
                    break;
                case "OLD_APP_VERSION":

                    // An old app version shows a dialog instead of a toast.
                    OldVersionDialog fragment = new OldVersionDialog();
                    fragment.show(getFragmentManager(), "dialogFragment_oldVersion");
                    showStartButton();
                    break;

                case "WORKER_BLOCKED":
                    ToastUtils.showToast(getActivity(), getString(R.string.error_driver_blocked));
                    showStartButton();
                    break;
                case "WORKER_LIMIT":
                    ToastUtils.showToast(getActivity(), getString(R.string.startwork_driverlimit));
                    showStartButton();
                    break;

                case "CITY_BLOCKED":
                    ToastUtils.showToast(getActivity(), getString(R.string.startwork_cityblocked));
                    showStartButton();
                    break;

                case "INVALID_CAR_MILEAGE":
                    ToastUtils.showToast(getActivity(), getString(R.string.error_mileage));
                    showStartButton();
                    break;
                default:
                    // An unrecognised status is shown to the user as its raw text.
                    ToastUtils.showToast(getActivity(), ee.getStatus());
                    showStartButton();
                    break;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Subscribe
    public void onEvent(UpdateProfileEvent ue){

        switch (ue.getName()){
            case "update_profile":
                break;
            default:
                break;
        }
    }
    /**
     * Swaps the progress bar for the button. Any exception is only logged.
     */
    private void showStartButton(){
        try{
            progressBar.setVisibility(View.GONE);
            startWorkButton.setVisibility(View.VISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The reverse of showStartButton: it hides the button while a request is pending.
     */
    private void showProgress(){
        try{
            startWorkButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onStart(){
        super.onStart();

        // Registering here and unregistering in onStop means events posted while the fragment is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this);

        // A balance push carries the amount in the "PUSH" extra. It is drawn with the same
        // two-line label as the BalanceEvent handler, and errors are only logged.
        balanceReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent){

                try
                {
                    ((TextView) rootView.findViewById(R.id.textview_work_balance)).setText(android.text.Html.fromHtml("<big><font color='" + String.format("#%06X", 0xFFFFFF & mainTextColor.data) + "'>" + getString(R.string.text_workactivity_balance) + "</font></big><br><small><font color='" + String.format("#%06X", 0xFFFFFF & subtitleColor.data) + "'> " + RubleSpan.formatPriceWithCurrency(getActivity(), getView(), intent.getStringExtra("PUSH")) + "</font></small>"));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        // Listens for the app's push action for as long as the fragment is started.
        IntentFilter balanceIntentFilter = new IntentFilter(AppConstants.actionPush);
        getActivity().registerReceiver(balanceReceiver, balanceIntentFilter);
    }

    @Override
    public void onStop(){

        // Pairs with onStart. The receiver must be registered here, since unregistering an unknown
        // receiver throws.
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(balanceReceiver);

        super.onStop();
    }

    @Override
    public void onRefresh(){

        // Offline, the spinner is stopped at once and a toast is shown. Nothing is requested.
        if (NetworkUtils.isConnected(getActivity())){
            refreshLayout.setRefreshing(true);

            requestParams = new LinkedHashMap <>();
            requestParams.put("tenant_login", service.getUri());
            requestParams.put("worker_login", driver.getCallsign());

            // This is the same city request as in onViewCreated, so the whole chain runs again
            // down to the sync.
            getSpiceManager().execute(new GetWorkerCitiesRequest(getActivity(), requestParams, driver.getSecretCode()), new CitiesListListener());

        } else{
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(getActivity(), getString(R.string.text_internet_access));
        }
    }
    private void startShift(String shiftId)
    {
        // The shift screen is told which service to use and is given the dialog flags below.
        Intent intent = new Intent(getActivity().getApplicationContext(), WorkShiftActivity.class);
        intent.putExtra("service_id", service.getId());
        intent.putExtra("showDialogGps", true);
        intent.putExtra("confirm", false).putExtra("stageOrder", 0).putExtra("showDialog", "empty");

        // A new WorkDay records the driver, the service, the start time in epoch milliseconds and
        // the server's shift id. It is saved first so that its id exists for the intent and the
        // prefs.
        WorkDay wd = new WorkDay();
        wd.setDriver(driver);
        wd.setService(service);
        wd.setStartWorkDay(Calendar.getInstance().getTime().getTime());
        wd.setShiftId(shiftId);
        wd.save();

        ((App)getActivity().getApplication()).setWorkDay(wd);
        intent.putExtra("workday_id", wd.getId());

        // Any running MainService is stopped, then started again with the driver id. From Android
        // O it is started as a foreground service.
        Intent iService = new Intent(getActivity().getApplicationContext(), com.jalralin.driver.service.MainService.class);

        // Запуск службы
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            getActivity().stopService(iService);
            getActivity().startForegroundService(iService.putExtra("driver_id", driver.getId()));
        } else {
            getActivity().stopService(iService);
            getActivity().startService(iService.putExtra("driver_id", driver.getId()));
        }

        // These prefs record the active shift, with in_shift set to "1".
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("workday_id", String.valueOf(wd.getId()));
        prefs.putString("in_shift", "1");

        startActivity(intent);
        // The current screen is finished, so going back does not return to it.
        getActivity().finish();
    }

    private void startWork(String mileage){
        try
        {
            // Looks up the stored tariff and car ids in the local tables filled by the sync. Any
            // exception here shows the bad-tariff toast, and the request is not sent.
            Log.d("DRIVER_TARIFF", "startWork: " + this.prefs.getString("drivertariff_id"));
            String driver_tariff_id = DriverTariff.findByField("tariffId", this.prefs.getString("drivertariff_id")).getTariffId();
            String carId = "";
            // The car id is sent empty for positions that need no car.
            if (position.hasCar())
                carId = Car.findByField("carId", this.prefs.getString("car_id")).getCarId();

            // The progress bar replaces the button until the StartShiftEvent handler reacts.
            showProgress();

            Map <String, String> rparams = new LinkedHashMap <>();

            // The app version is sent as a fixed value.
            rparams.put("app_version", String.valueOf(111));
            rparams.put("car_mileage", mileage);
            rparams.put("device_token", driver.getToken());
            rparams.put("tenant_login", service.getUri());
            rparams.put("worker_car_id", carId);
            // The city sent is the driver's synced city id, not the city picked on this screen.
            rparams.put("worker_city_id", driver.getCityId());
            rparams.put("worker_login", driver.getCallsign());
            rparams.put("worker_tariff_id", driver_tariff_id);

            getSpiceManager().execute(new StartWorkRequest(getActivity(), rparams, driver.getSecretCode()), new StartShiftListener());

        }catch (Exception e){
            ToastUtils.showToast(getContext(), getString(R.string.text_workdayfragment_status_badtariff));
            e.printStackTrace();
        }
    }

    /**
     * Checks the location permission first. If it is not granted and no rationale is due, an
     * explanation dialog comes before the system prompt; otherwise the prompt appears at once.
     * Request code 430 brings the answer to onRequestPermissionsResult.
     */
    public void startWorkFlow(){
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
                    showPermissionDialog(getString(R.string.activities_MainActivity_permission_request), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 430);
                        }
                    });
                } else requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 430);
            } else {
                // With permission granted, the mileage prompt appears only when mileage control is
                // "1" and the car is a company car. Otherwise mileage "0" is sent.
                if (prefs.getString("control_own_car_mileage").equals("1") && prefs.getString("car_company").equals("true"))
                    showMileageDialog();
                else startWork("0");
            }
    }


    /**
     * The cancel button has no listener and only closes the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_ok), listener).setNegativeButton(getString(R.string.activities_MainActivity_permission_dialog_cancel), null).create().show();
    }

    /**
     * The button labelled with the cancel string only dismisses. The button labelled with the OK
     * string reads the mileage and starts work with it.
     */
    private void showMileageDialog(){
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_edittext_mileage, null);

        new AlertDialog.Builder(getActivity()).setView(dialogView).setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.activities_MainActivity_permission_dialog_ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                String mileage = ((EditText) dialogView.findViewById(R.id.et_mileage)).getText().toString();
                // Blank or whitespace-only input shows a required-field toast and starts nothing.
                // Example: "  " is rejected, while "12500" is sent as is.
                if (mileage.trim().length() > 0){
                    startWork(mileage);
                    dialog.dismiss();
                } else ToastUtils.showToast(getActivity(), getString(R.string.edittext_valid_required));
            }
        }).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode){
            case 430:
                // Applies the same mileage rule as startWorkFlow once the permission is granted. A
                // denied or empty result only shows a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (prefs.getString("control_own_car_mileage").equals("1") && prefs.getString("car_company").equals("true"))
                        showMileageDialog();
                    else startWork("0");

                } else ToastUtils.showToast(getActivity(), getString(R.string.activities_MainActivity_permission_rejected));
                break;
            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
