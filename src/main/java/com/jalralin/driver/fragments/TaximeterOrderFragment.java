/*
 * Shows the taximeter's order tab for the current order and lets the driver view, reorder, add,
 * remove and send route points, see the tariff, call the client and propose a new cost. The route
 * comes from the saved order's address JSON: parseAddresses fills the views for pickup point A and
 * builds two index-aligned lists, addressNames for the drag-sort list and addresses holding a
 * RoutePoint for each stop. Edits change both lists together, and confirming sends them to the
 * server under a fresh requestId. EventBus results then either save the new route into CurOrder
 * and Order or restore the list from the saved address. Setup relies on onCreate, onCreateView and
 * onActivityCreated running in that order, since later steps use the settings store, views and
 * order fields set by earlier ones.
 */
package com.jalralin.driver.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.mobeta.android.dslv.DragSortListView;
import com.jalralin.driver.ConfirmationCodeActivity;
import com.jalralin.driver.EditAddressesSecondActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.events.AddressSelectedEvent;
import com.jalralin.driver.events.UpdateOrderResultEvent;
import com.jalralin.driver.events.RequestResultEvent;
import com.jalralin.driver.events.CodeEvent;
import com.jalralin.driver.events.CounterEvent;
import com.jalralin.driver.events.IntValueEvent;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.OrderRouteChangedEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.UpdateOrderCostListener;
import com.jalralin.driver.network.callbacks.UpdateOrderListener;
import com.jalralin.driver.network.request.UpdateOrderCostRequest;
import com.jalralin.driver.network.request.UpdateOrderRequest;
import com.jalralin.driver.util.ApiClient;
import com.jalralin.driver.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaximeterOrderFragment extends BaseFragment implements View.OnClickListener, ApiClient.ResponseCallback {
    View view;
    CurOrder curOrder;
    Driver driver;
    Service service;
    WorkDay workDay;
    Order order;
    ProgressBar progressBar;
    /**
     * Reused buffer for formatting one address at a time; parseAddresses clears it with
     * setLength(0) before each point, so its contents only hold the point that was built last.
     */
    StringBuilder addressBuilder;
    /**
     * Tariff answer shown by the tariff dialog. onResponse fills it from a successful
     * get_client_tariff answer; if it is still null on the first tariff click, an equivalent
     * object is built from the order's stored tariff data and kept here.
     */
    JSONObject tariffJson;
    TariffDialog tariffDialog;
    /**
     * Last address JSON that parseAddresses read successfully; its loop over the letters B to Z
     * looks up each stop in this object.
     */
    JSONObject addressesJson;
    boolean hasPhone = false;

    /**
     * Shared builder for the popup that shows a tapped row's full text; its message is replaced on
     * every tap before a new dialog is created from it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private android.support.v7.app.AlertDialog.Builder dialogBuilder;
    private Button fabButton;
    private Button confirmAddressButton;
    private Button updateCostButton;
    private Button checkCodeButton;
    private LinearLayout shortPhoneBlock;
    ImageButton phoneButton;
    private LinearLayout sourceContainer;
    /**
     * Id of the latest update request sent from this fragment. RequestResultEvent answers carrying
     * any other id are not applied to the route. It stays empty until the first request.
     */
    private String requestId = "";
    private DragSortListView addressList;
    private ArrayAdapter<String> adapter;
    /**
     * Display strings for the stops after A, index-aligned with addresses. The adapter is built
     * over this list itself, so changes show after notifyDataSetChanged or after a new adapter is
     * set.
     */
    private List<String> addressNames;
    /**
     * RoutePoint data for the same stops, in the same order as addressNames. parseAddresses clears
     * and refills it, and every edit must change both lists at the same index.
     */
    private List<RoutePoint> addresses;
    /**
     * Keys for the stops after pickup point A, in route order. Parsing reads them in this order
     * and saving writes stop i under addressLetters[i], so three stops become B, C and D; the
     * array has 25 letters, which bounds the number of stops that can be saved.
     */
    private String[] addressLetters = {"B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private PrefsStore settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from here until onDestroy unregisters it, so every @Subscribe method
        // below is active in between, including before onCreateView and onActivityCreated have
        // run.
        EventBus.getDefault().register(this);
        // Store for the string flags, compared with "1" or "0" below, that decide row layout,
        // editing, cost change and address visibility; created here so it exists before
        // onCreateView reads it.
        settings = new PrefsStore(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Applies a pushed order update only when its order_id equals the shown order's id: the route
     * list is rebuilt from the new address JSON and the comment view is shown or hidden. Any
     * parsing or view error is caught and printed, leaving the remaining steps undone.
     */
    @SuppressWarnings("ConstantConditions")
    @Subscribe
    public void onEvent(JsonEvent event) {
        try {
            if (order.getOrderId().equals(event.getData().getJSONObject("result").getJSONObject("order_data").getString("order_id"))) {
                // parseAddresses also refills the addresses field, so names and RoutePoints stay
                // aligned after the update.
                addressNames = parseAddresses(event.getData().getJSONObject("result").getJSONObject("order_data").getString("address"));

                // With confirmation codes required, rows use the code layout and the stored
                // confirm_codes value is reset to an empty string for the new route.
                if (settings.getString("require_point_confirmation_code").equals("1")) {
                    adapter = new ArrayAdapter<>(getActivity(),
                            R.layout.list_item_handle_right_code,
                            R.id.text, addressNames);
                    settings.putString("confirm_codes", "");

                } else
                    adapter = new ArrayAdapter<>(getActivity(),
                            R.layout.list_item_handle_right,
                            R.id.text, addressNames);

                addressList.setAdapter(adapter);
                fitListHeight(addressList);

                // The comment shows only when the key is present, not JSON null and non-empty;
                // otherwise the view is hidden so a previous comment does not stay on screen.
                if (!event.getData().getJSONObject("result").getJSONObject("order_data").isNull("comment") && event.getData().getJSONObject("result").getJSONObject("order_data").getString("comment").length() > 0) {
                    view.findViewById(R.id.textview_taximeterorder_comment).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.textview_taximeterorder_comment)).setText(event.getData().getJSONObject("result").getJSONObject("order_data").getString("comment"));
                } else
                    view.findViewById(R.id.textview_taximeterorder_comment).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a stop chosen elsewhere to the end of the route. Only label, lat, lon and cityid
     * come from the event; the other parts are empty strings, so toJson later writes the label as
     * the street.
     */
    @Subscribe
    public void onEvent(AddressSelectedEvent event) {
        // The new name and its RoutePoint are appended together, so both lists stay index-aligned.
        addressNames.add(event.getData().get("label"));

        RoutePoint address = new RoutePoint();
        address.setLat(event.getData().get("lat"));
        address.setLon(event.getData().get("lon"));
        address.setCity("");
        address.setCityId(event.getData().get("cityid"));
        address.setStreet("");
        address.setHouse("");
        address.setHousing("");
        address.setPorch("");
        address.setApt("");
        address.setLabel(event.getData().get("label"));
        addresses.add(address);

        // A new adapter is set instead of notifying the old one, and fitListHeight then grows the
        // list by the extra row.
        if (settings.getString("require_point_confirmation_code").equals("1")) {
            adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.list_item_handle_right_code,
                    R.id.text, addressNames);
        } else {
            adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.list_item_handle_right,
                    R.id.text, addressNames);
        }
        addressList.setAdapter(adapter);
        fitListHeight(addressList);
        // The destination block becomes visible when the show_worker_address flag is "1" or the
        // order's stage is above zero.
        if (settings.getString("show_worker_address").equals("1") || order.getStage() > 0)
            view.findViewById(R.id.linearlayout_taximeterorder_to).setVisibility(View.VISIBLE);
    }

    /**
     * Uses the event's integer value as a threshold for showing the masked short phone and the
     * destination block. View work is posted to the UI thread, and any exception there, such as
     * from a null short phone, is swallowed.
     */
    @Subscribe
    public void onEvent(final IntValueEvent event) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The short phone is shown with a mask prefix, so "1234" becomes "
                    // ******1234"; a short phone of "0" or an event value of zero or below hides
                    // the block.
                    if (!order.getShortPhone().equals("0") && event.getValue() > 0) {
                        ((TextView) view.findViewById(R.id.tv_short_pnumber_value)).setText(String.format(" ******%s", order.getShortPhone()));
                    } else {
                        shortPhoneBlock.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }
        });

        // This check uses the event value where the other handlers use order.getStage().
        if (settings.getString("show_worker_address").equals("1") || event.getValue() > 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.findViewById(R.id.linearlayout_taximeterorder_to).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Any answer other than info "OK" with code 1 discards local edits: the list is refilled from
     * the address saved in curOrder and resized, the confirm button returns when editing is
     * allowed, and the progress bar hides. A successful answer changes nothing here.
     */
    @Subscribe
    public void onEvent(UpdateOrderResultEvent event) {
        if (!(event.getInfo().equals("OK") && event.getCode() == 1)) {
            // Clearing and refilling the same list keeps the adapter bound to it, so
            // notifyDataSetChanged is enough; parseAddresses rebuilds addresses at the same time
            // so the two lists match again.
            addressNames.clear();
            addressNames.addAll(parseAddresses(curOrder.getAddress()));
            adapter.notifyDataSetChanged();
            fitListHeight(addressList);
            if (settings.getString("allow_edit_order").equals("1"))
                confirmAddressButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the event's label as a toast unless the label is "OK" and the count is 1.
     */
    @Subscribe
    public void onEvent(CounterEvent event) {
        if (!(event.getLabel().equals("OK") && event.getCount() == 1)) {
            ToastUtils.showToast(getActivity(), event.getLabel());
        }
    }

    /**
     * Finishes an address update. A successful answer with the current requestId writes the edited
     * route and new cost into both stored orders; a failed answer with that id restores the list
     * from curOrder. For every event, matching or not, the confirm button returns when editing is
     * allowed and the progress bar hides.
     */
    @Subscribe
    public void onEvent(RequestResultEvent event) {
        if (event.getInfo().equals("OK") && event.getRequestId().equals(requestId) && event.getResult() != null) {
            try {
                JSONObject result = event.getResult();
                // Point A is copied unchanged from the saved address, since the list only edits
                // the stops after it.
                JSONObject address = new JSONObject(curOrder.getAddress());
                JSONObject newAddress = new JSONObject();
                newAddress.put("A", address.getJSONObject("A"));
                int i = 0;

                // Stops are written under B, C, D and so on in current list order, so a dragged
                // order becomes the saved order; after dropping the first of three stops last, its
                // RoutePoint is saved under D.
                for (RoutePoint a : addresses) {
                    newAddress.put(addressLetters[i], a.toJson());
                    i++;
                }
                // With both the gps and gps_server flags set to "1", the fix flag is forced to 1
                // and the server's is_fix value is not read.
                if (settings.getString("gps").equals("1") && settings.getString("gps_server").equals("1"))
                    order.setFix(1);
                else
                    order.setFix(result.getInt("is_fix"));
                // Costs arrive as strings and are parsed with Double.valueOf; a non-numeric value
                // throws NumberFormatException, which the JSONException catch below does not
                // handle.
                order.setCostOrder(Double.valueOf(result.getString("summary_cost")));
                order.setDopCost(Double.valueOf(result.getString("additionals_cost")));
                curOrder.setAddress(newAddress.toString());
                order.setAddress(newAddress.toString());
                // Both models are saved so the new route persists, and OrderRouteChangedEvent then
                // tells other subscribers that the route changed.
                curOrder.save();
                order.save();
                EventBus.getDefault().post(new OrderRouteChangedEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.getRequestId().equals(requestId)) {
            // Same requestId but no usable success: local edits are dropped by reloading from the
            // saved address, on the UI thread because views change.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addressNames.clear();
                    addressNames.addAll(parseAddresses(curOrder.getAddress()));
                    adapter.notifyDataSetChanged();
                    fitListHeight(addressList);
                }
            });
        }
        getActivity().runOnUiThread(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                try {
                    if (settings.getString("allow_edit_order").equals("1"))
                        confirmAddressButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Inflates the layout and wires the buttons, list listeners and pickup phone dialer. It fills
     * no order data; onActivityCreated does that once the hosting activity's order is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_taximeter_tab_order, container, false);
        tariffDialog = new TariffDialog();
        addressBuilder = new StringBuilder();
        fabButton = view.findViewById(R.id.fab);
        fabButton.setOnClickListener(this);
        confirmAddressButton = view.findViewById(R.id.btn_confirm_editaddress);
        updateCostButton = view.findViewById(R.id.btn_updatecost);
        checkCodeButton = view.findViewById(R.id.btn_check_code);
        confirmAddressButton.setOnClickListener(this);
        updateCostButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.pbHeaderProgress);
        sourceContainer = view.findViewById(R.id.linearlayout_taximeterorder_second_source);
        shortPhoneBlock = view.findViewById(R.id.ll_shortpnumber);
        addressList = view.findViewById(R.id.list);
        // These field listeners are passed first; remove and drop listeners are set on the list
        // again below with anonymous ones that also update addresses.
        addressList.setDropListener(dropListener);
        addressList.setRemoveListener(removeListener);
        addressList.setDragScrollProfile(scrollProfile);
        view.findViewById(R.id.textview_orderborder_tariff).setOnClickListener(this);
        // One builder serves the row popup for every tap; its positive button only cancels the
        // dialog.
        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        dialogBuilder.setPositiveButton(getString(R.string.text_button_order_offer_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (settings.getString("require_point_confirmation_code").equals("1"))
            checkCodeButton.setVisibility(View.VISIBLE);
        else
            checkCodeButton.setVisibility(View.GONE);

        // Removing a row drops the same index from both lists, then binds a fresh adapter and
        // shrinks the list height. The removal stays local until the route is confirmed.
        addressList.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                addressNames.remove(which);
                addresses.remove(which);

                if (settings.getString("require_point_confirmation_code").equals("1")) {
                    adapter = new ArrayAdapter<>(getActivity(),
                            R.layout.list_item_handle_right_code,
                            R.id.text, addressNames);
                } else {
                    adapter = new ArrayAdapter<>(getActivity(),
                            R.layout.list_item_handle_right,
                            R.id.text, addressNames);
                }
                addressList.setAdapter(adapter);
                fitListHeight(addressList);
            }
        });

        addressList.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                // The dragged entry is moved from its old position to the new one. Dropping item
                // 0 at position 2 turns [a, b, c] into [b, c, a]. Both lists are moved alike so
                // that index i in addressNames still matches index i in addresses.
                addressNames.add(to, addressNames.remove(from));
                addresses.add(to, addresses.remove(from));

                if (settings.getString("require_point_confirmation_code").equals("1")) {
                    adapter = new ArrayAdapter<>(getActivity(),
                            R.layout.list_item_handle_right_code,
                            R.id.text, addressNames);
                } else {
                    adapter = new ArrayAdapter<>(getActivity(),
                            R.layout.list_item_handle_right,
                            R.id.text, addressNames);
                }
                // fitListHeight is not called here, since a move keeps the row count and so the
                // list height.
                addressList.setAdapter(adapter);
            }
        });

        phoneButton = view.findViewById(R.id.imagebutton_taximeterorder_phone);
        //hide fab button if its disallowed
        if (settings.getString("allow_edit_order").equals("0")) {
            fabButton.setVisibility(View.GONE);
            confirmAddressButton.setVisibility(View.GONE);
            addressList.setEnabled(false);
        }
        if (settings.getString("allow_edit_cost_order").equals("0"))
            updateCostButton.setVisibility(View.GONE);

        // Tapping a row shows that row's text in a popup, read from the row's own TextView rather
        // than from addressNames.
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogBuilder.setMessage(((TextView) view.findViewById(R.id.text)).getText());
                dialogBuilder.create().show();
            }
        });
        checkCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ConfirmationCodeActivity.class));
            }
        });
        // The pickup phone block dials the number shown in point_a_phone with a "tel:+" prefix,
        // only when the SIM state is READY; any other state shows a toast instead. ACTION_DIAL
        // opens the dialer without placing the call.
        view.findViewById(R.id.ll_phone_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TelephonyManager telMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                int sim_state = telMgr.getSimState();
                switch (sim_state) {
                    case TelephonyManager.SIM_STATE_READY:
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:+" + ((TextView) view.findViewById(R.id.point_a_phone)).getText()));
                        startActivity(intent);
                        break;
                    default:
                        ToastUtils.showToast(getActivity(), getString(R.string.text_order_sim_not_exist));
                        break;
                }
            }
        });
        return view;
    }

    /**
     * Sets the list's height to the sum of every row's measured height plus 50 plus the dividers,
     * so the whole route shows at once. Three 60-pixel rows with 2-pixel dividers give 180 + 50 +
     * 2 × 2 = 234; with no rows the divider term is negative, giving 50 minus one divider height.
     */
    private void fitListHeight(DragSortListView listView) {
        // The adapter is read from the list itself, so callers must set the new adapter before
        // calling this.
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {

            View listItem = adapter.getView(i, null, listView);
            // UNSPECIFIED in both directions lets each row report its natural height.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + 50
                + (listView.getDividerHeight() * (adapter
                .getCount() - 1));

        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Loads driver, service, work day and order from the hosting WorkShiftActivity, which the
     * casts require, then finds the stored current order for that driver. Without one it posts
     * CodeEvent(1) and sets up nothing else; with one it fills the route list, start time, short
     * phone, comment, client phone and name, extra options and tariff label.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
        workDay = ((WorkShiftActivity) getActivity()).getWorkDay();
        order = ((WorkShiftActivity) getActivity()).getCurrentOrder();
        curOrder = CurOrder.findByDriver(driver);
        if (curOrder == null) {
            EventBus.getDefault().post(new CodeEvent(1));
        } else {
            // addresses must exist before parseAddresses runs, because that method clears and
            // refills it.
            addresses = new ArrayList<>();
            addressNames = parseAddresses(curOrder.getAddress());

            if (settings.getString("require_point_confirmation_code").equals("1")) {
                adapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_handle_right_code, R.id.text, addressNames);
            } else {
                adapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_handle_right, R.id.text, addressNames);
            }

            addressList.setAdapter(adapter);

            fitListHeight(addressList);

            ((TextView) view.findViewById(R.id.tv_start_order)).setText(order.getOrderTime());

            // Same visibility rule as for the destination block; an exception, such as from a null
            // short phone, also hides the short phone block.
            if (settings.getString("show_worker_address").equals("1") || order.getStage() > 0) {
                try {
                    if (!order.getShortPhone().equals("0")) {
                        ((TextView) view.findViewById(R.id.tv_short_pnumber_value)).setText(String.format(" ******%s", order.getShortPhone()));
                    } else {
                        shortPhoneBlock.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    shortPhoneBlock.setVisibility(View.GONE);
                }
            }
            if (order.getComment() != null && order.getComment().length() > 0) {
                view.findViewById(R.id.textview_taximeterorder_comment).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.textview_taximeterorder_comment)).setText(order.getComment());
            }
            try {
                // The call button gets a listener only when a client phone is present; otherwise
                // it keeps its place in the layout but is invisible. hasPhone records that the
                // listener was set.
                if (order.getClientPhone() != null && order.getClientPhone().length() > 0) {
                    phoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (order.getClientPhone() != null) {
                                TelephonyManager telMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                int sim_state = telMgr.getSimState();
                                switch (sim_state) {
                                    case TelephonyManager.SIM_STATE_READY:
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:+" + order.getClientPhone()));
                                        startActivity(intent);
                                        break;
                                    default:
                                        ToastUtils.showToast(getActivity(), getString(R.string.text_order_sim_not_exist));
                                        break;
                                }
                            }
                        }
                    });
                    hasPhone = true;
                } else phoneButton.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A missing or empty client name shows a placeholder text in red instead.
                if (order.getClientName() != null && order.getClientName().length() > 0) {
                    ((TextView) view.findViewById(R.id.textview_taximeterorder_phone)).setText(order.getClientName());
                } else {
                    ((TextView) view.findViewById(R.id.textview_taximeterorder_phone)).setTextColor(getResources().getColor(R.color.red));
                    ((TextView) view.findViewById(R.id.textview_taximeterorder_phone)).setText(getString(R.string.text_taximeter_order_name_unknow));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Options are laid out two per row: the first of each pair inflates a row and
                // fills option1, the second fills option2 and queues the row, and a last unpaired
                // option queues its half-filled row. With three options, t=0 starts row 1, t=1
                // completes it, and t=2 starts row 2 and, being last, queues it, giving two rows.
                if (order.getDopOption() != null) {
                    JSONArray dops = new JSONArray(order.getDopOption());
                    LinearLayout options = view.findViewById(R.id.linearlayout_taximeterorder_options);

                    int i = 1;
                    List<View> list = new ArrayList<>();
                    // This local view shadows the fragment's view field inside the loop and holds
                    // the row being filled.
                    View view = null;
                    for (int t = 0; t < dops.length(); t++) {
                        JSONObject option = dops.getJSONObject(t);
                        if (i ==1){
                            view = getActivity().getLayoutInflater().inflate(R.layout.detail_orderoffer_option, null, false);
                            ((TextView) view.findViewById(R.id.textview_orderoffer_option1)).setText(option.getString("name"));
                            if(t==dops.length()-1)list.add(view);
                        }
                        switch (i){

                            case 2:
                                ((TextView) view.findViewById(R.id.textview_orderoffer_option2)).setText(option.getString("name"));
                                list.add(view);
                                i = 0;
                        }
                        i++;
                    }
                    for(View v : list){
                        // Rows are added only after the loop, so a JSON error partway through
                        // leaves the option area empty.
                        options.addView(v);
                    }

                }
            } catch (JSONException | NullPointerException e) {

            }

            ((TextView) view.findViewById(R.id.textview_orderborder_tariff)).setText(String.format("%s %s", order.getTariffLabel(), order.isDay() ? getString(R.string.text_day) : getString(R.string.text_night)));
        }
    }

    /**
     * Moves the dragged string through the adapter by removing it and inserting it at the target
     * index, which changes the adapter's backing list; addresses is not touched here.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            String item = adapter.getItem(from);

            adapter.notifyDataSetChanged();

            adapter.remove(item);
            adapter.insert(item, to);
        }
    };

    /**
     * Removes the row's string through the adapter only; addresses is not touched here.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            adapter.remove(adapter.getItem(which));
        }
    };

    /**
     * Scroll speed while dragging near an edge: up to dragTheta 0.8 it grows as 10 × dragTheta, so
     * 0.5 gives 5; above 0.8 it becomes the row count divided by 0.001, so 4 rows give 4000.
     */
    private DragSortListView.DragScrollProfile scrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float dragTheta, long dragDuration) {
            if (dragTheta > 0.8f) {
                return adapter.getCount() / 0.001f;
            } else {
                return (10.0f * dragTheta);
            }
        }
    };

    /**
     * Acts only on a get_client_tariff answer with info "OK": it shows the tariff label with day
     * or night text, keeps the answer in tariffJson for the tariff dialog and sets this fragment
     * as the label's click listener. Other request names or failures leave the screen unchanged,
     * and exceptions are sent to Crashlytics.
     */
    @Override
    public void onResponse(JSONObject result, String requestName) {
        boolean isClientTariffRequest = requestName.equals("get_client_tariff");
        try {
            if (isClientTariffRequest && result.getString("info").equals("OK")) {
                ((TextView) view.findViewById(R.id.textview_orderborder_tariff)).setText(
                        String.format("%s %s",
                                result.getJSONObject("result").getJSONObject("tariffInfo").getString("tariffLabel"),
                                order.isDay() ? getString(R.string.text_day) : getString(R.string.text_night))
                );
                tariffJson = result;
                view.findViewById(R.id.textview_orderborder_tariff).setOnClickListener(this);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Dispatches on the clicked view's tag string, so every view given this listener needs a tag;
     * a tag matching no case does nothing.
     */
    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();
        switch (tag) {
            case "tariff":
                try {
                    // Without a server tariff answer, an equivalent answer is built from the
                    // order's stored tariff data. It uses the same "info", "code" and "result"
                    // keys, with "result" holding an array of one object that carries "tariffInfo".
                    if (tariffJson == null) {
                        // The stored tariff data must hold tariffInfo with tariffDataCity,
                        // tariffDataTrack, isDay and tariffType; a missing key throws, the catch
                        // below prints it and no dialog opens.
                        JSONObject tariffInfo = new JSONObject(curOrder.getTariffData());
                        JSONObject tariff = tariffInfo.getJSONObject("tariffInfo").getJSONObject("tariffDataCity"),
                                tariff2 = tariffInfo.getJSONObject("tariffInfo").getJSONObject("tariffDataTrack");


                        tariffJson = new JSONObject();
                        tariffJson.put("info", "OK");
                        tariffJson.put("code", 0);
                        tariffJson.put("result", new JSONArray()
                                .put(new JSONObject()
                                        .put("tariffInfo", new JSONObject()
                                                .put("isDay", tariffInfo.getJSONObject("tariffInfo").getInt("isDay"))
                                                .put("tariffLabel", order.getTariffLabel())
                                                .put("tariffType", tariffInfo.getJSONObject("tariffInfo").getString("tariffType"))
                                                .put("tariffDataCity", tariff)
                                                .put("tariffDataTrack", tariff2))));
                    }
                    // The dialog's content comes from TariffDialog.createView with whichever
                    // tariffJson is present, from the server or built above.
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setView(tariffDialog.createView(getActivity(), tariffJson))
                            .setPositiveButton(getString(R.string.button_exit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "fab":
                // The add button only starts EditAddressesSecondActivity; nothing in this fragment
                // changes at this point.
                startActivity(new Intent(getActivity(), EditAddressesSecondActivity.class));
                break;
            case "button_confirm":
                Map<String, String> params = new LinkedHashMap<>();
                try {
                    // The address JSON is URL-encoded as UTF-8, and because URLEncoder writes
                    // spaces as "+", those are turned into "%20", so "Main St" becomes
                    // "Main%20St". A literal plus is already encoded as "%2B", so only spaces are
                    // affected.
                    params.put("address", URLEncoder.encode(buildAddressJson(addressNames).toString(), "UTF-8").replace("+", "%20"));
                    Log.d("UPDATE_ADDRESS", buildAddressJson(addressNames).toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The order id comes from curOrder, the tenant from the service URI and the login
                // from the driver's callsign; the driver's secret code is passed to the request
                // separately.
                params.put("order_id", curOrder.getOrderId());
                params.put("tenant_login", service.getUri());
                params.put("worker_login", driver.getCallsign());
                // A fresh id is stored before the request goes out, so the
                // RequestResultEvent handler only accepts the answer to this request. Any
                // earlier request still in flight is then ignored.
                requestId = UUID.randomUUID().toString();
                getSpiceManager().execute(new UpdateOrderRequest(getActivity(), params, driver.getSecretCode(), requestId),
                        new UpdateOrderListener());
                // The confirm button stays hidden and the progress bar shown until an
                // RequestResultEvent or UpdateOrderResultEvent arrives.
                confirmAddressButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case "button_updatecost":
                // Shows a dialog for a new order cost. The positive button's listener is replaced
                // after show(), so tapping it with blank input keeps the dialog open and shows an
                // error, while a non-blank value is sent as predv_price and the dialog closes.
                final View editView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_edittext_ordercost, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.new_ordercost));
                builder.setView(editView);
                builder.setNegativeButton(getString(R.string.activities_MainActivity_permission_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                final android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s = ((EditText) editView.findViewById(R.id.et_ordercost)).getText().toString();
                        if (s.trim().length() > 0) {
                            Map<String, String> params = new LinkedHashMap<>();
                            params.put("order_id", curOrder.getOrderId());
                            // The typed text is sent as entered; trim is used only for the blank
                            // check.
                            params.put("predv_price", s);
                            params.put("tenant_login", service.getUri());
                            params.put("worker_login", driver.getCallsign());
                            UUID uuid = UUID.randomUUID();
                            // This shares requestId with the address update, so starting a cost
                            // change makes the result handler ignore an address answer that is
                            // still pending.
                            requestId = uuid.toString();
                            getSpiceManager().execute(new UpdateOrderCostRequest(getActivity(), params, driver.getSecretCode(), requestId), new UpdateOrderCostListener());
                            dialog.dismiss();
                        } else {
                            ((EditText) editView.findViewById(R.id.et_ordercost)).setError(getString(R.string.edittext_valid_required));
                        }
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Parse address json and append rows in layout
     */
    private List<String> parseAddresses(String address) {
        // Counts the stops found after A; zero hides the "to" label at the end.
        int addresses = 0;
        // The addresses field is cleared first, so callers must replace addressNames with the
        // returned list, or refill it from it, to keep both lists aligned.
        this.addresses.clear();
        List<String> addressNames = new ArrayList<>();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        try {
            addressesJson = new JSONObject(address);
            addressBuilder.setLength(0);
            // Point A fills the pickup text view, not the list: city, street, then house, housing,
            // porch and apartment parts, each added only when non-empty. A missing required key in
            // A skips the rest of A, but the stops after it are still parsed.
            if (addressesJson.getJSONObject("A").getString("city").length() > 0 && !addressesJson.getJSONObject("A").isNull("city"))
                addressBuilder.append(addressesJson.getJSONObject("A").getString("city") + ", ");
            addressBuilder.append(addressesJson.getJSONObject("A").getString("street"));
            if (addressesJson.getJSONObject("A").getString("house").length() > 0 && !addressesJson.getJSONObject("A").isNull("house"))
                addressBuilder.append(", " + getString(R.string.text_house) + " " + addressesJson.getJSONObject("A").getString("house"));
            if (addressesJson.getJSONObject("A").getString("housing").length() > 0 && !addressesJson.getJSONObject("A").isNull("housing"))
                addressBuilder.append(", " + getString(R.string.text_housing) + " " + addressesJson.getJSONObject("A").getString("housing"));
            if (addressesJson.getJSONObject("A").getString("porch").length() > 0 && !addressesJson.getJSONObject("A").isNull("porch"))
                addressBuilder.append(", " + getString(R.string.text_porch) + " " + addressesJson.getJSONObject("A").getString("porch"));
            // A missing apt key is caught on its own, so the A text keeps the parts already added.
            try {
                if (addressesJson.getJSONObject("A").getString("apt").length() > 0 && !addressesJson.getJSONObject("A").isNull("apt"))
                    addressBuilder.append(", " + getString(R.string.text_apt) + " " + addressesJson.getJSONObject("A").getString("apt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TextView) view.findViewById(R.id.textview_taximeterorder_point_a)).setText(addressBuilder.toString());

            // Comment and phone for A are shown only when confirmation codes are required.
            if (settings.getString("require_point_confirmation_code").equals("1")) {
                try {
                    if (addressesJson.getJSONObject("A").getString("comment").length() > 0 && !addressesJson.getJSONObject("A").isNull("comment")) {
                        view.findViewById(R.id.point_a_comment).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.point_a_comment)).setText(addressesJson.getJSONObject("A").getString("comment"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (addressesJson.getJSONObject("A").getString("phone").length() > 0 && !addressesJson.getJSONObject("A").isNull("phone")) {
                        view.findViewById(R.id.ll_phone_block).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.point_a_phone)).setText(addressesJson.getJSONObject("A").getString("phone"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sourceContainer.removeAllViews();

        // Each letter B to Z is tried in turn; a letter absent from the JSON throws JSONException
        // and the empty catch skips it. Gaps are therefore allowed, so keys B and D give two
        // stops.
        for (String s : addressLetters) {
            try {
                addressesJson.getJSONObject(s);
                addressBuilder.setLength(0);
                RoutePoint dependency = new RoutePoint();
                // For stops the city check comes first and the street follows after a comma, so
                // city "X" with street "Y" gives "X, Y"; without a city only the street is used.
                if (!addressesJson.getJSONObject(s).isNull("city") && addressesJson.getJSONObject(s).getString("city").length() > 0) {
                    addressBuilder.append(addressesJson.getJSONObject(s).getString("city"));
                    addressBuilder.append(", " + addressesJson.getJSONObject(s).getString("street"));
                } else
                    addressBuilder.append(addressesJson.getJSONObject(s).getString("street"));

                if (addressesJson.getJSONObject(s).getString("house").length() > 0 && !addressesJson.getJSONObject(s).isNull("house"))
                    addressBuilder.append(", " + getString(R.string.text_house) + " " + addressesJson.getJSONObject(s).getString("house"));
                if (addressesJson.getJSONObject(s).getString("housing").length() > 0 && !addressesJson.getJSONObject(s).isNull("housing"))
                    addressBuilder.append(", " + getString(R.string.text_housing) + " " + addressesJson.getJSONObject(s).getString("housing"));
                if (addressesJson.getJSONObject(s).getString("porch").length() > 0 && !addressesJson.getJSONObject(s).isNull("porch"))
                    addressBuilder.append(", " + getString(R.string.text_porch) + " " + addressesJson.getJSONObject(s).getString("porch"));
                try {
                    if (addressesJson.getJSONObject(s).getString("apt").length() > 0 && !addressesJson.getJSONObject(s).isNull("apt"))
                        addressBuilder.append(", " + getString(R.string.text_apt) + " " + addressesJson.getJSONObject(s).getString("apt"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each stop also gets a row in sourceContainer, which was emptied above so
                // repeated parsing does not duplicate rows.
                View sourceLayer = inflater.inflate(R.layout.detail_orderoffer_source, null, false);
                ((TextView) sourceLayer.findViewById(R.id.textview_orderoffer_source)).setText(addressBuilder.toString());
                sourceContainer.addView(sourceLayer);
                if (settings.getString("show_worker_address").equals("1") || order.getStage() > 0)
                    view.findViewById(R.id.linearlayout_taximeterorder_to).setVisibility(View.VISIBLE);
                if (settings.getString("require_point_confirmation_code").equals("1")) {
                    try {
                        if (addressesJson.getJSONObject(s).getString("comment").length() > 0 && !addressesJson.getJSONObject(s).isNull("comment")) {
                            sourceLayer.findViewById(R.id.point_a_comment).setVisibility(View.VISIBLE);
                            ((TextView) sourceLayer.findViewById(R.id.point_a_comment)).setText(addressesJson.getJSONObject(s).getString("comment"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (addressesJson.getJSONObject(s).getString("phone").length() > 0 && !addressesJson.getJSONObject(s).isNull("phone")) {
                            sourceLayer.findViewById(R.id.ll_phone_block).setVisibility(View.VISIBLE);
                            ((TextView) sourceLayer.findViewById(R.id.point_a_phone)).setText(addressesJson.getJSONObject(s).getString("phone"));
                        }

                        // The dial listener is attached whether or not the stop has a phone, and
                        // dials whatever point_a_phone holds in this stop's row.
                        sourceLayer.findViewById(R.id.ll_phone_block).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                TelephonyManager telMgr = (TelephonyManager)
                                        getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                int sim_state = telMgr.getSimState();

                                switch (sim_state) {
                                    case TelephonyManager.SIM_STATE_READY:
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:+" + ((TextView) sourceLayer.findViewById(R.id.point_a_phone)).getText()));
                                        startActivity(intent);
                                        break;
                                    default:
                                        ToastUtils.showToast(getActivity(), getString(R.string.text_order_sim_not_exist));
                                        break;
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The display string and the RoutePoint are added in the same iteration, keeping
                // index i of both lists on the same stop. The RoutePoint's label equals this
                // string, which buildAddressJson relies on to match them.
                addressNames.add(addressBuilder.toString());

                dependency.setLat(addressesJson.getJSONObject(s).getString("lat"));
                dependency.setLon(addressesJson.getJSONObject(s).getString("lon"));
                dependency.setCity(addressesJson.getJSONObject(s).getString("city"));
                // city_id and apt use optString, so their absence gives an empty string instead of
                // skipping the stop; the other keys read with getString are required.
                dependency.setCityId(addressesJson.getJSONObject(s).optString("city_id"));
                dependency.setStreet(addressesJson.getJSONObject(s).getString("street"));
                dependency.setHouse(addressesJson.getJSONObject(s).getString("house"));
                dependency.setHousing(addressesJson.getJSONObject(s).getString("housing"));
                dependency.setPorch(addressesJson.getJSONObject(s).getString("porch"));
                dependency.setApt(addressesJson.getJSONObject(s).optString("apt"));
                dependency.setLabel(addressBuilder.toString());

                this.addresses.add(dependency);

                addresses++;
            } catch (JSONException e) {
            }
        }
        // Zero means no letter from B to Z was found, so the "to" label is hidden but keeps its
        // space.
        if (addresses == 0)
            view.findViewById(R.id.tv_to).setVisibility(View.INVISIBLE);
        return addressNames;
    }

    /**
     * Builds the request body {"address": [...]} with one entry per name, in list order. Each name
     * is matched to the first RoutePoint whose label is equal. With duplicate labels, every copy
     * gets the first match's data. A name with no match still adds an empty object, so the array
     * length always equals the number of names.
     */
    private JSONObject buildAddressJson(List<String> addresses) {
        JSONObject j = new JSONObject();
        JSONArray addressesJson = new JSONArray();

        try {
            for (String s : addresses) {
                JSONObject data = new JSONObject();
                for (RoutePoint address2 : this.addresses) {
                    if (address2.getLabel().equals(s)) {

                        try {
                            // Only city_id, the label as street and the coordinates carry data;
                            // the other address parts are sent empty.
                            data.put("city_id", address2.getCityId());
                            data.put("city", "");
                            data.put("street", address2.getLabel());
                            data.put("house", "");
                            data.put("housing", "");
                            data.put("porch", "");
                            data.put("lat", address2.getLat());
                            data.put("lon", address2.getLon());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                addressesJson.put(data);
            }

            j.put("address", addressesJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    /**
     * One stop's address parts and coordinates as strings, with label holding the display text
     * built for the list. toJson gives the stored-address form used when the route is saved.
     */
    private class RoutePoint {
        private String label;
        private String city;
        private String cityId;
        private String street;
        private String lat;
        private String lon;
        private String house;
        private String housing;
        private String porch;
        private String apt;

        public RoutePoint() {
        }

        /**
         * Writes the stored-address keys with empty parking fields. When street is empty the label
         * is written as street instead, which covers stops added from AddressSelectedEvent.
         */
        public JSONObject toJson() {
            JSONObject data = new JSONObject();
            try {
                data.put("city_id", getCityId());
                data.put("city", getCity());
                data.put("parking", "");
                data.put("apt", getApt());
                data.put("parking_id", "");
                data.put("lat", getLat());
                data.put("lon", getLon());
                data.put("street", getStreet());

                if (getStreet().length() == 0)
                    data.put("street", getLabel());
                else
                    data.put("street", getStreet());
                data.put("house", getHouse());
                data.put("housing", getHousing());
                data.put("porch", getPorch());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCityId() {
            return cityId;
        }

        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public String getStreet() {
            return street;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLon() {
            return lon;
        }

        public void setLon(String lon) {
            this.lon = lon;
        }

        public String getHouse() {
            return house;
        }

        public void setHouse(String house) {
            this.house = house;
        }

        public String getHousing() {
            return housing;
        }

        public void setHousing(String housing) {
            this.housing = housing;
        }

        public String getPorch() {
            return porch;
        }

        public void setPorch(String porch) {
            this.porch = porch;
        }

        public String getApt() {
            return apt;
        }

        public void setApt(String apt) {
            this.apt = apt;
        }
    }
}
