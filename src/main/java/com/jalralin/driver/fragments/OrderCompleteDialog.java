/*
 * Shows a non-cancelable order-complete dialog whose OK button fetches the driver's own orders and
 * then routes the driver by them. The driver, service and work day come from the host
 * WorkShiftActivity, and the request runs through its SpiceManager. The fragment is subscribed to
 * EventBus from onCreateView until onDestroyView; an OwnOrdersEvent with code "OK" opens
 * OrderOfferActivity for a single order, switches the activity to drawer item 2 for several, or
 * just closes the dialog, and a TextHolder event closes it at any time. The host must be a
 * WorkShiftActivity.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jalralin.driver.OrderOfferActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.events.OwnOrdersEvent;
import com.jalralin.driver.events.TextHolder;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.OwnOrderItem;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.OwnOrdersListener;
import com.jalralin.driver.network.request.GetOwnOrdersRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderCompleteDialog extends android.support.v4.app.DialogFragment {

    private View dialogView;
    private TypedValue textMainValue;
    private TypedValue textSubscribeValue;
    private ProgressBar progressBar;
    private Button okButton;
    private android.support.v7.app.AlertDialog dialog;
    private Service service;
    private Driver driver;
    private WorkDay workDay;
    private List<OwnOrderItem> orders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here pairs with the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
        workDay = ((WorkShiftActivity) getActivity()).getWorkDay();
        orders = new ArrayList<>();

        // dialogView is inflated in onCreateDialog, which must already have run when this
        // executes; the spinner is tinted with the green button color.
        progressBar = dialogView.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green_btn), PorterDuff.Mode.SRC_IN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_change, null);
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();

        getActivity().getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);
        // Back presses and outside taps do not close the dialog; it ends only through the dismiss
        // calls in the event handlers.
        setCancelable(false);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_order_complete)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int b) {
                        // the button's own click listener below replaces this one
                    }
                })
                .setView(dialogView)
                .create();

        dialog = builder.create();
        // Shown here so the positive button exists; getButton returns it only once the dialog has
        // been shown.
        dialog.show();

        okButton = dialog.getButton(dialog.BUTTON_POSITIVE);
        // This listener does not dismiss the dialog, so it stays open with the spinner until one
        // of the events closes it.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the button hidden, a second request cannot be started while one is pending.
                progressBar.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.INVISIBLE);
                sendWorkerRequest();
            }
        });

        return dialog;
    }

    private void sendWorkerRequest() {
        Map<String, String> params = new LinkedHashMap<>();
        // tenant_login is the service's uri and worker_login the driver's callsign; the driver's
        // secret code goes to the request separately.
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());
        ((WorkShiftActivity) getActivity()).getSpiceManager().execute(new GetOwnOrdersRequest(getActivity(), params, driver.getSecretCode()), new OwnOrdersListener(getContext()));
    }

    @Subscribe
    public void onEvent(TextHolder textHolder) {
        // Any TextHolder event closes the dialog, whatever its content.
        dismiss();
    }

    @Subscribe
    public void onEvent(OwnOrdersEvent event) {
        // Only code "OK" is handled; any other code leaves the dialog open with the spinner
        // showing and the button hidden.
        switch (event.getCode()) {
            case "OK":
                try {
                    // orders is rebuilt from the assigned orders, then the assigned pre-orders, of
                    // the reply.
                    orders.clear();
                    if (event.getAssignedOrders().size() > 0) {
                        orders.addAll(event.getAssignedOrders());
                    }
                    if (event.getAssignedPreOrders().size() > 0) {
                        orders.addAll(event.getAssignedPreOrders());
                    }
                    // With exactly one order, getListType gives the order kind and
                    // getOrderId the order id. A kind other than the two cases starts
                    // nothing. With no orders, only the dialog closes.
                    if (orders.size() == 1) {
                        switch (orders.get(0).getListType()) {
                            case "assignedOrders":
                                Intent defaultIntent = new Intent(getActivity().getApplicationContext(), OrderOfferActivity.class);
                                defaultIntent.putExtra("order_id", orders.get(0).getOrderId());
                                defaultIntent.putExtra("service_id", service.getId());
                                defaultIntent.putExtra("workday_id", workDay.getId());
                                // The assigned-order offer uses free_order 2, passes the list type
                                // as type_order and refuses with STATUS_ASSIGNED_REFUSED; the
                                // pre-order branch differs only in these three extras.
                                defaultIntent.putExtra("free_order", 2);
                                defaultIntent.putExtra("type_order", orders.get(0).getListType());
                                defaultIntent.putExtra("source", "activity");
                                defaultIntent.putExtra("time", new Date().getTime());
                                defaultIntent.putExtra("server_time", ((WorkShiftActivity) getActivity()).getServerTime());
                                defaultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // type_source is 0 when the activity's order stage is 0, otherwise
                                // 3.
                                if (((WorkShiftActivity) getActivity()).getStageOrder() == 0) {
                                    defaultIntent.putExtra("type_source", 0);
                                } else {
                                    defaultIntent.putExtra("type_source", 3);
                                }
                                defaultIntent.putExtra("delete", orders.get(0).isDenyRefuse());
                                defaultIntent.putExtra("code_cancel", AppConstants.STATUS_ASSIGNED_REFUSED);
                                defaultIntent.putExtra("music", false);
                                // Started from the activity with request code 132, so the result
                                // goes to WorkShiftActivity rather than to this dialog.
                                getActivity().startActivityForResult(defaultIntent, 132);
                                break;
                            case "assignedPreOrders":
                                Intent intent = new Intent(getActivity().getApplicationContext(), OrderOfferActivity.class);
                                intent.putExtra("order_id", orders.get(0).getOrderId());
                                intent.putExtra("service_id", service.getId());
                                intent.putExtra("workday_id", workDay.getId());
                                intent.putExtra("free_order", 3);
                                // Pre-orders carry the fixed type "reserve_br" instead of the list
                                // type.
                                intent.putExtra("type_order", "reserve_br");
                                intent.putExtra("source", "activity");
                                intent.putExtra("time", new Date().getTime());
                                intent.putExtra("server_time", ((WorkShiftActivity) getActivity()).getServerTime());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                if (((WorkShiftActivity) getActivity()).getStageOrder() == 0) {
                                    intent.putExtra("type_source", 0);
                                } else {
                                    intent.putExtra("type_source", 3);
                                }
                                intent.putExtra("delete", orders.get(0).isDenyRefuse());
                                intent.putExtra("code_cancel", AppConstants.STATUS_PRE_ORDER_REFUSED);
                                intent.putExtra("music", false);
                                getActivity().startActivityForResult(intent, 132);
                                break;
                        }
                    } else if (orders.size() > 1) {
                        ((WorkShiftActivity) getActivity()).onNavigationDrawerItemSelected(2);
                    }
                    // An exception above skips this dismiss; the catch below closes the dialog
                    // instead.
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
                break;
        }
    }
}
