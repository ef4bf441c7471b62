/*
 * Runs the driver's dispatcher chat before a shift through a DriverChatClient that the fragment
 * owns. onActivityCreated creates and connects the client and asks for the last "worker" messages.
 * The client answers through listener callbacks, and each one moves its work onto the UI thread
 * with runOnUiThread before it touches the list or views. All calls share one LinkedList with the
 * ChatAdapter: sent and live messages are added at the end, and history batches are inserted at
 * the front. lastTimestamp is the cursor that pull-to-refresh passes when it asks for history. The
 * client is disconnected in onDestroyView.
 */
package com.jalralin.driver.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.WorkActivity;
import com.jalralin.driver.adapters.ChatAdapter;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.DriverIdentity;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.util.DriverChatClient;
import com.jalralin.driver.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment for chat with dispatcher before the shift starts. Messages go through {@link DriverChatClient}.
 */
public class PreShiftChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        DriverChatClient.DriverChatListener {

    /**
     * Created in onAttach over the messages list. Code changes that list in place and then
     * notifies this adapter.
     */
    private RecyclerView.Adapter adapter;
    private Service service;
    /**
     * Set to the driver's name in onActivityCreated. sendMessage does nothing while it is null.
     */
    private String chatKey;
    /**
     * Cached in onViewCreated and used as the sender label for history rows that this driver sent.
     */
    private String youLabel;

    /**
     * Created and connected in onActivityCreated and disconnected in onDestroyView. Every request
     * and read mark goes through it.
     */
    private DriverChatClient chatManager;

    // User interface

    private RecyclerView messagesView;
    private EditText messageInput;
    private SwipeRefreshLayout refreshLayout;
    private Activity activity;

    /**
     * The list that ChatAdapter renders. It is only changed inside UI-thread code, and each change
     * is followed by an adapter notification.
     */
    private LinkedList<DriverIdentity> messages = new LinkedList<DriverIdentity>();
    private Driver driver;
    /**
     * Becomes true after the first non-empty worker batch has been shown. Only that first batch
     * scrolls the list to the bottom.
     */
    private boolean historyLoaded = false;
    /**
     * Starts at the current time and is replaced by the first row's timestamp of each unread or
     * last-messages batch. onRefresh sends it with history requests.
     */
    private long lastTimestamp;


    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The adapter is built before any view exists so that onViewCreated can attach it, and
        // callbacks can notify it without a null check.
        adapter = new ChatAdapter(activity, messages);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The host has to be a WorkActivity, or these casts throw.
        driver = ((WorkActivity) getActivity()).getDriver();
        service = ((WorkActivity) getActivity()).getService();
        chatKey = driver.getName();
        lastTimestamp = new Date().getTime();

        chatManager = new DriverChatClient(getActivity(), this, driver, service);
        // The client connects first, and then the last "worker" messages are requested. That reply
        // arrives through onLastMessages.
        chatManager.connect();

        chatManager.requestLastMessages("worker");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        youLabel = getString(R.string.you);

        PrefsStore settings = new PrefsStore(getActivity());
        // Setting visibility LinearLayout with driver chat
        if (settings.getString("show_chat_with_dispatcher_before_start_shift").equals("0")) {
            v.findViewById(R.id.ll_driverchat).setVisibility(View.GONE);
        }
        refreshLayout = v.findViewById(R.id.swipe_refresh_chat);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.parseColor(
                AppConstants.getOrangeColorHex(getActivity().getApplicationContext())));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        messagesView = v.findViewById(R.id.messages);
        messagesView.setLayoutManager(layoutManager);
        messagesView.setAdapter(adapter);
        messageInput = v.findViewById(R.id.message_input);
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Sends on the layout's custom send action or on IME_NULL, which is what a
                // hardware Enter key produces. Returning true consumes the event so the field does
                // not also handle it.
                if (actionId == R.id.send || actionId == EditorInfo.IME_NULL) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        ((ImageButton) v.findViewById(R.id.send_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        messagesView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh works only when the first item is fully visible. Elsewhere in
                // the list a downward swipe scrolls instead of requesting history.
                refreshLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the connect made in onActivityCreated, so the client lives no longer than the
        // view.
        chatManager.disconnect();
    }

    /**
     * Add message to chat list.
     *
     * @param name    string representation of sender name
     * @param message string representation of message
     */
    private void addMessage(String name, String message, int type) {
        // The name becomes the sender line, the message text is stored through withCity, and the
        // type selects the row style: 3 for the driver's own messages, 0 for everyone else's.
        messages.add(new DriverIdentity.Builder(type)
                .withName(name)
                .withCity(message)
                .build());
        // Notifies only the appended position. For example, after the list grows to 5 items,
        // position 4 is inserted.
        adapter.notifyItemInserted(messages.size() - 1);
        scrollToLatest();
    }

    /**
     * Send the message at texting.
     */
    private void sendMessage() {
        // Nothing is sent until onActivityCreated has set the driver's name.
        if (chatKey != null) {
            String body = messageInput.getText().toString().trim();
            // A blank or whitespace-only body is not sent. Focus returns to the input field
            // instead.
            if (TextUtils.isEmpty(body)) {
                messageInput.requestFocus();
            } else {
                // Clean the field
                messageInput.setText("");
                // Making message as mine
                addMessage(new SimpleDateFormat("dd.MM HH:mm").format(new Date()) +
                                " " + getString(R.string.you),
                        body, 3);
                // Send message through the chat client
                chatManager.sendMessage("worker", body);
            }
        }
    }


    /**
     * Scrolls to last message.
     */
    private void scrollToLatest() {
        // Scrolls to the last adapter position, where sent and live messages are added.
        messagesView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onRefresh() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            refreshLayout.setRefreshing(true);
            // An empty list asks for the last messages again. Otherwise it asks for history
            // relative to the stored cursor.
            if (messages.size() == 0) {
                chatManager.requestLastMessages("worker");
            } else {
                chatManager.requestHistoryMessages("worker", lastTimestamp);
            }
        } else {
            // Without a network the spinner is stopped right away and a toast explains why.
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(getActivity(), getString(R.string.text_internet_access));
        }
    }

    /**
     * Runs on Ui Thread
     * Triggered on new chat message
     *
     * @param sender       Sender name
     * @param senderTime   Time of send message
     * @param senderRole   Sender role
     * @param message      message string
     * @param receiverType Receiver type
     * @param newMsg       not used here
     */
    @Override
    public void onChatMessage(final String sender, final String senderTime, final String senderRole, final String message, final String receiverType, final boolean newMsg) {
        // Uses the activity saved in onAttach to run list and view changes on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only messages addressed to "worker" are shown. Each one also raises a toast and
                // marks the chat as read.
                if (receiverType.equals("worker")) {
                    // For example, time "12:00", sender "Op" and role "Adm" give "12:00 Op (Adm)".
                    String key = "" + senderTime + " " + sender + " (" + senderRole + ")";
                    addMessage(key, message, 0);
                    ToastUtils.showToast(getContext(), message);
                    chatManager.markMessagesRead();
                }

            }
        });
    }

    /**
     * Runs on Ui Thread
     * Triggered when driver received unread messages on connect.
     *
     * @param rows List of unread messages.
     */
    @Override
    public void onUnreadMessages(final List<HashMap<String, String>> rows) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rows.size() > 0) {
                    // The cursor takes the first row's timestamp, and the rows are then appended
                    // at the end in the order delivered.
                    lastTimestamp = Long.valueOf(rows.get(0).get("timestamp"));
                    for (HashMap<String, String> row : rows) {
                        addMessage(row.get("user"), row.get("message"), 0);
                    }
                    chatManager.markMessagesRead();
                } else {
                    // With no unread rows, the code falls back to loading the last messages so the
                    // chat is not left empty.
                    chatManager.requestLastMessages("worker");
                }
            }
        });
    }

    /**
     * Runs on Ui Thread
     * Triggered when driver received last messages on refresh.
     *
     * @param messagesOwner Receiver type of the batch; only "worker" batches are shown.
     * @param rows          List of last messages.
     */
    @Override
    public void onLastMessages(final String messagesOwner, final List<HashMap<String, String>> rows) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Batches that are empty or for another owner change nothing, but they still fall
                // through to stop the spinner below.
                if (rows.size() > 0 && messagesOwner.equals("worker")) {
                    // The timestamp is taken before the reversal, from the row that ends up at the
                    // top of the list.
                    lastTimestamp = Long.valueOf(rows.get(0).get("timestamp"));
                    // Reversing and then calling addFirst keeps the delivered order in front of
                    // the existing items. Rows [a, b, c] become [c, b, a], and the addFirst calls
                    // give [a, b, c, old items].
                    Collections.reverse(rows);
                    for (HashMap<String, String> row : rows) {
                        if (row.get("receiver_type").equals("worker")) {
                            try {
                                // A row whose sender_id equals the driver's callsign is shown as
                                // the driver's own message, with the sender time plus youLabel.
                                // Any other row uses its "user" field.
                                if (row.get("sender_id").equals(driver.getCallsign())) {
                                    messages.addFirst(
                                            new DriverIdentity.Builder(3)
                                                    .withName(row.get("sender_time") + " " + youLabel)
                                                    .withCity(row.get("message"))
                                                    .build()
                                    );
                                } else {
                                    messages.addFirst(
                                            new DriverIdentity.Builder(0)
                                                    .withName(row.get("user"))
                                                    .withCity(row.get("message"))
                                                    .build()
                                    );
                                }
                            } catch (IllegalStateException e) {
                                // If building a row throws IllegalStateException, that row is
                                // skipped and the rest of the batch continues.
                                e.printStackTrace();
                            }
                        }
                    }

                    // A full refresh is needed because an unknown number of rows went in at the
                    // front and moved every existing position.
                    adapter.notifyDataSetChanged();
                    // Only the first loaded batch scrolls to the newest message. Later history
                    // batches leave the scroll position where it is.
                    if (!historyLoaded) {
                        scrollToLatest();
                        historyLoaded = true;
                    }
                }
                // Clears the spinner started by onRefresh whatever the batch held.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * This fragment only shows chat, so the order, device and photo-control callbacks of the
     * listener have empty bodies here.
     */
    @Override
    public void onOfferOrder(String orderId, String callsign, String tenantLogin, Integer offerSec, String uuid) {

    }

    @Override
    public void onPreorderConfirmed(String orderId, String callsign, String tenantLogin, Integer confirmSec, String uuid) {

    }

    @Override
    public void onOfferOnCompletion(int orderId, String callsign, String tenantLogin, int offerSec, String uuid) {

    }

    @Override
    public void onResponse(String uuid, String info, int setResult, JSONObject costData) {

    }

    @Override
    public void onOrderRejected(String orderId, String callsign, String tenantLogin, String uuid) {

    }

    @Override
    public void onWorkerRejectedFromOrder(String orderId, String callsign, String tenantLogin, String uuid) {

    }

    @Override
    public void onOrderCompleted(String orderId, String callsign, String tenantLogin, String uuid) {

    }

    @Override
    public void onOrderUpdated(String orderId, String callsign, String tenantLogin, String uuid) {

    }

    @Override
    public void onDeviceInfoChanged(String newDeviceInfo) {

    }

    @Override
    public void onOrderListItemAdded(String type, String orderId, String uuid) {

    }

    @Override
    public void onOrderListItemRemoved(String type, String orderId, String uuid) {

    }

    @Override
    public void onPhotoControlRequested(String uuid) {

    }

}
