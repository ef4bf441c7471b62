/*
 * Shows the driver's current work shift: the order count and total earnings for the shift, the
 * balance, the chosen parking and queue position, the driver status and a running shift timer. It
 * also offers controls to pause, resume or end the shift. Driver, service and work day come from
 * the host WorkShiftActivity when the view is built, and later updates arrive through EventBus
 * events, a push broadcast carrying the balance, and ApiClient callbacks for the parking queue.
 * The field state ("work" or "pause") decides what the pause button does, and it is changed by the
 * ON_BREAK status and by successful pause results, not by the button itself. Event subscription,
 * the receiver and the timer exist only between onStart and onStop.
 */
package com.jalralin.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.jalralin.driver.IncomeActivity;
import com.jalralin.driver.ParkingActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.ReportOrderListActivity;
import com.jalralin.driver.WorkActivity;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.events.DriverStatusChangeEvent;
import com.jalralin.driver.events.PauseEvent;
import com.jalralin.driver.events.ParkingEvent;
import com.jalralin.driver.events.ResponseEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.helper.RubleSpan;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.EndWorkListener;
import com.jalralin.driver.network.callbacks.SetResultListener;
import com.jalralin.driver.network.request.EndWorkRequest;
import com.jalralin.driver.network.request.SetWorkerStateRequest;
import com.jalralin.driver.service.MainService;
import com.jalralin.driver.util.ApiClient;
import com.jalralin.driver.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//WORK SHIFT
public class WorkDayFragment extends BaseFragment implements ApiClient.ResponseCallback{

    View rootView;
    Driver worker;
    Service service;
    /**
     * Work day of this shift; its start time drives the timer, and its id selects the orders that
     * are counted and listed.
     */
    WorkDay mWorkDay;
    PrefsStore settings;
    /**
     * Holds "work" or "pause"; it picks whether the pause button opens the reason dialog or sends
     * a resume, and which action sendPauseRequest sends.
     */
    String state;
    /**
     * Shown when pausing from the "work" state; it returns the reason to onActivityResult under
     * request code 1.
     */
    android.support.v4.app.DialogFragment mileageDialog;
    /**
     * Set when a resume request is sent and cleared in the PauseEvent handler, so extra taps while
     * paused send only one request.
     */
    public boolean actionInProgress;
    public boolean loading;
    public boolean closing;
    /**
     * Posts timerRunnable once a second between onStart and onStop.
     */
    private Handler handler;
    private Runnable timerRunnable;
    BroadcastReceiver balanceReceiver;
    /**
     * Sum of the final costs of the work day's orders, rebuilt from zero each time the view is
     * created.
     */
    double totalCost = 0;

    /**
     * Theme colours for the headings and the small value lines, resolved once in onCreate and used
     * in every label's HTML.
     */
    private TypedValue colorMainText;
    private TypedValue colorSubscribeText;

    /**
     * Both clients report to onResponse, which tells them apart by request name; only the result
     * of the queue fetch is processed.
     */
    ApiClient parkingsQueueRequests = new ApiClient(this,getActivity());
    ApiClient parkingQueueSetter = new ApiClient(this,getActivity());

    private WorkDayFragment mThis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorMainText = new TypedValue();
        colorSubscribeText = new TypedValue();
        // resolveAttribute puts the colour value into data; the labels later mask off its alpha
        // byte.
        getActivity().getTheme().resolveAttribute(R.attr.text_main, colorMainText, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, colorSubscribeText, true);

        mThis = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_workday, container, false);

        Log.d("WORK_SHIFT_ACTIVITY", "WorkDayFragment onCreateView");

        // Every new view starts in the "work" state; an ON_BREAK status event or a successful
        // pause result moves it to "pause".
        state = "work";
        actionInProgress = false;
        loading = false;
        closing = false;

        // These casts assume the host is WorkShiftActivity; any other host throws
        // ClassCastException here.
        worker = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
        mWorkDay = ((WorkShiftActivity) getActivity()).getWorkDay();

        settings = new PrefsStore(getActivity().getApplicationContext());

        // The pause-reason dialog gets the driver id and targets this fragment with request code
        // 1, which onActivityResult matches.
        Bundle args = new Bundle();
        args.putLong("driver_id",worker.getId());
        mileageDialog = new PauseReasonDialogFragment();
        mileageDialog.setArguments(args);
        mileageDialog.setTargetFragment(this, 1);


        // The orders of the current work day feed both the count label and the cost label.
        List<Order> workdayOrders = Order.findByWorkDay(mWorkDay);
        // Reset before summing. The label below shows a big heading in the main colour over a
        // small value in the subscribe colour; 0xFFFFFF & data strips the alpha, so 0xFF212121
        // formats as #212121.
        totalCost = 0;

        ((TextView)rootView.findViewById(R.id.textview_workday_countorder)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>"+getString(R.string.text_workdayfragment_countorder)+"</font></big><br /><small><font color='" + String.format("#%06X", (0xFFFFFF & colorSubscribeText.data)) + "'>" + String.valueOf(workdayOrders.size()) + "</font></small>"));


        // The sum feeds the cost label rounded to two decimals: 123.456 becomes round(12345.6) =
        // 12346, which gives 123.46.
        for (Order workdayOrder : workdayOrders) {

            try {

                // Costs are strings; a cost that fails to parse is logged and left out of the sum,
                // and the rest of the screen still builds.
                totalCost += Double.valueOf(workdayOrder.getFinalOrderCost());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        ((TextView)rootView.findViewById(R.id.textview_workday_cost)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>"+getString(R.string.text_workdayfragment_cost)+"</font></big><br /><small><font color='" + String.format("#%06X", (0xFFFFFF & colorSubscribeText.data)) + "'>" + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0), String.valueOf(Math.round(totalCost * 100) / 100.0)) + "</font></small>"));

        // Looks up the parking id saved in preferences; when no parking matches, the label falls
        // back to the unknown-parking text.
        Parking p = Parking.findByColumn("parkingID", settings.getString("parking"));

        try {
            ((TextView)rootView.findViewById(R.id.textview_workday_parking)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>"+getString(R.string.text_workdayfragment_parking)+"</font></big><br /><small><font color='" + String.format("#%06X", (0xFFFFFF & colorSubscribeText.data)) + "'>" + ((p != null) ? p.getParkingName() : getString(R.string.text_workdayfragment_parking_unknow)) + "</font></small>"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) rootView.findViewById(R.id.textview_workday_parking)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the parking picker for this service; onResume re-reads the stored parking
                // when this fragment returns to the front.
                Intent request = new Intent(getActivity().getApplicationContext(), ParkingActivity.class);
                request.putExtra("service_id", service.getId());
                startActivity(request);
            }
        });


        Button bPauseWork = rootView.findViewById(R.id.button_workday_pause);
        bPauseWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both branches need the network; a tap while offline only shows a toast.
                if (NetworkUtils.isOnline(getActivity())) {

                    // While working, a tap first asks for a pause reason; the request itself is
                    // sent from onActivityResult.
                    if (state.equals("work")) {

                        // The isAdded check keeps a double tap from adding the same dialog
                        // fragment twice.
                        if (!mileageDialog.isAdded()){
                            mileageDialog.show(getActivity().getSupportFragmentManager(), "dialogFragment");
                        }

                    } else if (state.equals("pause")) {

                        // While paused, the tap resumes work with an empty comment;
                        // actionInProgress drops further taps until a PauseEvent arrives.
                        if (actionInProgress) {
                            return;
                        } else {

                            sendPauseRequest("");
                            actionInProgress = true;
                        }
                    }
                }else {

                    ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
                }
            }
        });

        Button bEndWork = rootView.findViewById(R.id.button_workday_end);
        bEndWork.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (NetworkUtils.isOnline(getActivity())) {

                    // Mileage is asked for only when both preferences are set ("1" and "true");
                    // otherwise the shift ends with car_mileage "0" after a plain confirmation.
                    if (settings.getString("control_own_car_mileage").equals("1")&&settings.getString("car_company").equals("true")){


                        LayoutInflater layoutInflaterAndroid = getActivity().getLayoutInflater();
                        final View dialogView = layoutInflaterAndroid.inflate(R.layout.fragment_dialog_edittext_mileage, null);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(getString(R.string.dialog_endworkday));
                        alertDialogBuilder.setView(dialogView);


                        alertDialogBuilder.setNegativeButton(getString(R.string.activities_MainActivity_permission_dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                        // A listener is supplied so the positive button is created; its click
                        // handling is replaced after show().
                        alertDialogBuilder.setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //логика будет далее
                            }

                        });

                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        // Setting the button's own OnClickListener after show() keeps the dialog
                        // open on empty input, because the builder's listener would dismiss it on
                        // every click.
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String value = ((EditText) dialogView.findViewById(R.id.et_mileage)).getText().toString();



                                // Blank or whitespace-only mileage shows a required-field error
                                // instead of sending; a non-blank value is sent untrimmed.
                                if (value.trim().length() > 0) {
                                    Map<String, String> query = new LinkedHashMap<String, String>();

                                    query.put("car_mileage", value);
                                    query.put("tenant_login", service.getUri());
                                    query.put("worker_login", worker.getCallsign());

                                    // Runs on the SpiceManager started in BaseFragment.onStart,
                                    // and the response goes to EndWorkListener; the dialog closes
                                    // only after the request is queued.
                                    getSpiceManager().execute(new EndWorkRequest(getActivity(), query, worker.getSecretCode()), new EndWorkListener());

                                    alertDialog.dismiss();

                                } else {

                                    ((EditText) dialogView.findViewById(R.id.et_mileage)).setError(getString(R.string.edittext_valid_required));
                                }
                            }

                        });
                    }else{



                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.dialog_endworkday));
                        builder.setPositiveButton(getString(R.string.button_confirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                Map<String, String> query = new LinkedHashMap<String, String>();

                                // No mileage is collected in this branch, so zero is sent.
                                query.put("car_mileage", "0");
                                query.put("tenant_login", service.getUri());
                                query.put("worker_login", worker.getCallsign());

                                getSpiceManager().execute(new EndWorkRequest(getActivity(), query, worker.getSecretCode()), new EndWorkListener());
                            }
                        });
                        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();




                    }




                }else {

                    ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
                }
            }
        });


        // The count label and the cost label both open the order report for this work day.
        rootView.findViewById(R.id.textview_workday_countorder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openOrderList();
            }
        });

        rootView.findViewById(R.id.textview_workday_cost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openOrderList();
            }
        });

        rootView.findViewById(R.id.textview_workday_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the balance opens top-up only when refill by bank card is allowed.
                if (settings.getString("allow_refill_balance_by_bank_card").equals("1")) {

                    Intent request = new Intent(getActivity().getApplicationContext(), IncomeActivity.class);
                    startActivity(request);

                }
            }
        });




        // The queue label is hidden when the preference is "0" (INVISIBLE keeps its layout space)
        // and visible otherwise; onResponse fills in the position.
        if(settings.getString("is_view_queue").equals("0")){

            rootView.findViewById(R.id.textview_workday_queue).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.textview_workday_queue).setVisibility(View.VISIBLE);
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("WORK_SHIFT_ACTIVITY", "WorkDayFragment onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();

        ((WorkShiftActivity) getActivity()).parkingRequested = false;

        // Runs on every resume after the host's parkingRequested flag is cleared; with a stored
        // parking id, the label and the queue are refreshed from preferences.
        if (settings.getString("parking").length() > 0) {

            Parking p = Parking.findByColumn("parkingID", settings.getString("parking"));

            try {
                ((TextView) rootView.findViewById(R.id.textview_workday_parking)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>" + getString(R.string.text_workdayfragment_parking) + "</font></big><br /><small><font color='" + String.format("#%06X", (0xFFFFFF & colorSubscribeText.data)) + "'>" + p.getParkingName() + "</font></small>"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateParkingQueue(p);

        }

    }

    /**
     * Sends two separate calls for the given parking: a POST to set_parking_queue, then a GET of
     * the queues whose result onResponse turns into the driver's position. A null parking sends an
     * empty parking_id in both calls. Any exception while building or sending is logged and
     * swallowed.
     */
    public void updateParkingQueue(Parking p){
        //запрос статуса в очереди ранк по для парковки

        try {


            RequestParams params = new RequestParams();
            params.add("worker_login", worker.getCallsign());
            params.add("parking_id", p != null ? String.valueOf(p.getParkingId()) : "");
            params.add("tenant_login", service.getUri());


            parkingQueueSetter.postForm("set_parking_queue", params, worker.getSecretCode());



            RequestParams params2 = new RequestParams();
            // Unlike the POST, the queue fetch also carries the driver's city id.
            params2.add("worker_city_id", worker.getCityId());
            params2.add("worker_login", worker.getCallsign());
            params2.add("parking_id", p != null ? String.valueOf(p.getParkingId()) : "");
            params2.add("tenant_login", service.getUri());





            parkingsQueueRequests.get("get_parkings_orders_queues", params2, worker.getSecretCode());



        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * The report screen filters by this work day's id.
     */
    private void openOrderList() {

        Intent request = new Intent(getActivity(), ReportOrderListActivity.class);
        request.putExtra("workday_id", mWorkDay.getId());
        startActivity(request);
    }

    /**
     * Sends "pause" while working and "work" while paused, with the reason URL-encoded. The local
     * state is not changed here; it flips only in the PauseEvent handler.
     */
    private void sendPauseRequest(String pausereason) {

        if (NetworkUtils.isOnline(getActivity())) {

            Map<String, String> query = new LinkedHashMap<>();

            if (state.equals("work")) {

                query.put("action", "pause");
            } else if (state.equals("pause")) {

                query.put("action", "work");
            }

            try {

                // URLEncoder writes spaces as +, so each + is turned into %20: "coffee break"
                // becomes "coffee%20break".
                query.put("comment", URLEncoder.encode(pausereason, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            query.put("tenant_login", service.getUri());
            query.put("worker_login", worker.getCallsign());

            // The response goes to SetResultListener, while the state toggle happens only in
            // onEvent(PauseEvent).
            getSpiceManager().execute(new SetWorkerStateRequest(getActivity(), query, worker.getSecretCode()), new SetResultListener());

        } else {

            ToastUtils.show(getActivity(), getString(R.string.text_internet_access));
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the code given to the pause-reason dialog through setTargetFragment;
        // its "title_pause" extra becomes the pause comment.
        if (requestCode == 1) {

            String pause_comment = data.getStringExtra("title_pause");
            sendPauseRequest(pause_comment);
        }
    }

    @Override
    public void onStart() {
        // Calling super first starts the SpiceManager in BaseFragment before anything here runs.
        super.onStart();

        // Each registration made in this method is undone in onStop.
        EventBus.getDefault().register(this);

        ((TextView) rootView.findViewById(R.id.textview_workday_balance)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>" + getString(R.string.text_profile_balance) + "</font></big><br /><small><font color='" + AppConstants.getGreenColorHex(getActivity().getApplicationContext()) + "'>" + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), getView(), service.getBalance()) + "</font></small>"));

        // A new handler and runnable are made on each start; the runnable reschedules itself every
        // second until onStop removes it.
        handler = new Handler();

        timerRunnable = new Runnable() {
            @Override
            public void run() {

                String hour;
                String minutes;
                String sec;
                Long date = Calendar.getInstance().getTime().getTime();
                // Elapsed milliseconds since the shift started, split into hh:mm:ss. Past 24 whole
                // hours the hour wraps: 90061000 ms is 25 h 1 min 1 s and is shown as 01:01:01.
                Long diff = date - mWorkDay.getStartWorkDay();

                if (diff / (60 * 60 * 1000) > 24) {

                    hour = String.valueOf((diff / (60 * 60 * 1000)) % 24);
                    hour = (hour.length() > 1) ? hour : "0" + hour;

                } else {

                    hour = String.valueOf(diff / (60 * 60 * 1000));
                    hour = (hour.length() > 1) ? hour : "0" + hour;
                }

                // Minutes and seconds come from the remainder within the current hour, and single
                // digits get a leading zero.
                minutes = String.valueOf(diff % (60 * 60 * 1000) / (60 * 1000));
                minutes = (minutes.length() > 1) ? minutes : "0" + minutes;
                sec = String.valueOf(diff % (60 * 60 * 1000) % (60 * 1000) / 1000);
                sec = (sec.length() > 1) ? sec : "0" + sec;

                ((TextView) rootView.findViewById(R.id.textview_workday_time)).setText(hour + ":" + minutes + ":" + sec);

                handler.postDelayed(timerRunnable, 1000);
            }
        };

        // The first tick runs at once, so the label is filled without a one-second delay.
        handler.post(timerRunnable);

        // Balance pushes carry the new amount in the "PUSH" extra; on any error it is logged and
        // the label keeps its old text.
        balanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                try {

                    ((TextView) rootView.findViewById(R.id.textview_workday_balance)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>" + getString(R.string.text_profile_balance) + "</font></big><br /><small><font color='" + AppConstants.getGreenColorHex(getActivity().getApplicationContext()) + "'>" + RubleSpan.formatPriceWithCurrency(getActivity().getApplicationContext(), ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0), intent.getStringExtra("PUSH")) + "</font></small>"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // This registration is paired with unregisterReceiver in onStop, so each start has exactly
        // one receiver.
        IntentFilter filter = new IntentFilter(AppConstants.actionPush);
        getActivity().registerReceiver(balanceReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Teardown mirrors onStart: events, the receiver and the timer all stop while the fragment
        // is stopped.
        EventBus.getDefault().unregister(this);

        getActivity().unregisterReceiver(balanceReceiver);

        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Maps the server status to a label; ON_BREAK also moves the local state to "pause" so the
     * button resumes work. Unknown statuses leave the label unchanged, and no status here moves
     * the state back to "work".
     */
    @Subscribe
    public void onEvent(DriverStatusChangeEvent event) {

        try {
            switch (event.getStatus()) {

                case "FREE":

                    ((TextView) rootView.findViewById(R.id.textview_workday_status)).setText(getString(R.string.status_free));
                    break;

                case "ON_ORDER":

                    ((TextView) rootView.findViewById(R.id.textview_workday_status)).setText(getString(R.string.status_on_order));
                    break;

                case "ON_BREAK":

                    ((TextView) rootView.findViewById(R.id.textview_workday_status)).setText(getString(R.string.status_on_break));

                    if (!state.equals("pause")) {

                        state = "pause";

                        try {

                            Button b = rootView.findViewById(R.id.button_workday_pause);
                            b.setText(getString(R.string.text_button_pauseworknext));

                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                        }
                    }
                    break;

                case "OFFER_ORDER":

                    ((TextView) rootView.findViewById(R.id.textview_workday_status)).setText(getString(R.string.status_offer_order));
                    break;

                case "BLOCKED":

                    ((TextView) rootView.findViewById(R.id.textview_workday_status)).setText(getString(R.string.status_blocked));
                    break;

                case "SHIFT_IS_CLOSED":

                    ((TextView) rootView.findViewById(R.id.textview_workday_status)).setText(getString(R.string.status_shift_closed));
                    break;

                default:break;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Handles the outcome of ending the shift. On "OK" the work day gets its end time and is
     * saved, MainService is stopped, in_shift is cleared and WorkActivity replaces this screen.
     * INVALID_CAR_MILEAGE shows a mileage error, and any other text is shown as is.
     */
    @Subscribe
    public void onEvent(ResponseEvent event) {

        if (event.getResponse().equals("OK")) {

            mWorkDay.setEndWorkDay(Calendar.getInstance().getTime().getTime());
            mWorkDay.save();

            // Each step has its own NullPointerException guard, so a failure to stop the service
            // does not skip the preference update and the navigation.
            try {

				getActivity().stopService(new Intent(getActivity().getApplicationContext(), MainService.class));

            } catch (NullPointerException e) {

                e.printStackTrace();
            }

            try {

                settings.putString("in_shift", "0");

                Intent request = new Intent(getActivity().getApplicationContext(), WorkActivity.class);
                request.putExtra("service_id", service.getId());
                startActivity(request);
                // Finishing the host removes the shift screen so that WorkActivity is shown in its
                // place.
                getActivity().finish();

            } catch (NullPointerException e) {

                e.printStackTrace();
            }

        } else if (event.getResponse().equals("INVALID_CAR_MILEAGE")) {

            ToastUtils.show(getActivity().getApplicationContext(), getString(R.string.error_mileage));

        } else {

            ToastUtils.show(getActivity().getApplicationContext(), event.getResponse());
        }
    }

    /**
     * A non-null parking updates the label and refreshes its queue; null shows the unknown-parking
     * text and leaves the queue label as it is.
     */
    @Subscribe
    public void onEvent(ParkingEvent event) {

        try {
            if (event.getParking() != null) {
                ((TextView) rootView.findViewById(R.id.textview_workday_parking)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>" + getString(R.string.text_workdayfragment_parking) + "</font></big><br /><small><font color='" + String.format("#%06X", (0xFFFFFF & colorSubscribeText.data)) + "'>" + event.getParking().getParkingName() + "</font></small>"));

                Log.d("SHOW_QUEUE", "NetworkParkingsListEvent");
                updateParkingQueue(event.getParking());

            } else {
                ((TextView) rootView.findViewById(R.id.textview_workday_parking)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>" + getString(R.string.text_workdayfragment_parking) + "</font></big><br /><small><font color='" + String.format("#%06X", (0xFFFFFF & colorSubscribeText.data)) + "'>"+getString(R.string.text_workdayfragment_parking_unknow)+"</font></small>"));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(PauseEvent event) {

        try {
            // Only a successful result with code 1 toggles the state and the button text.
            // actionInProgress is still cleared in finally for any result, so the button works
            // again.
            if (event.getResult().equals("OK") && event.getCode() == 1) {

                if (state.equals("work")) {

                    state = "pause";

                    try {

                        ((Button) rootView.findViewById(R.id.button_workday_pause)).setText(getString(R.string.text_button_pauseworknext));

                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                    }

                } else if (state.equals("pause")) {

                    state = "work";

                    try {

                        ((Button) rootView.findViewById(R.id.button_workday_pause)).setText(getString(R.string.text_button_pausework));

                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                    }
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();

        } finally {

            actionInProgress = false;
        }

    }

    /**
     * Handles results for both ApiClient fields; a null body or any other request name is ignored.
     */
    @Override
    public void onResponse(JSONObject data, String requestName) {

        if(data==null){
            return;
        }

        if (requestName.equals("get_parkings_orders_queues")) {
            try {

                // Reads only the first result object; the position is the callsign's index in
                // parkings_queue plus one, so index 2 shows as 3. It is shown only when
                // is_view_queue is "1", and with no match the label keeps its previous text.
                if(data.getString("info").equals("OK")){

                        JSONArray result = data.getJSONArray("result");
                        JSONObject object = result.getJSONObject(0);
                            JSONArray parking_queue = object.getJSONArray("parkings_queue");


                            for (int i = 0; i < parking_queue.length(); i++) {

                                if(parking_queue.getString(i).equals(worker.getCallsign()) && settings.getString("is_view_queue").equals("1")){
                                    rootView.findViewById(R.id.textview_workday_queue).setVisibility(View.VISIBLE);

                                    ((TextView)rootView.findViewById(R.id.textview_workday_queue)).setText(Html.fromHtml("<big><font color='" + String.format("#%06X", (0xFFFFFF & colorMainText.data)) + "'>"+getString(R.string.text_workdayfragment_queue)+"</font></big><br /><small><font color='" + String.format("#%06X", (0xFFFFFF & colorSubscribeText.data)) + "'>" + String.valueOf(i+1) + "</font></small>"));
                                    break;
                                }
                            }






                   }}catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
