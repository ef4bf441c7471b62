/*
 * Shows the driver's dispatcher chat during a shift and exchanges all data through the default
 * EventBus instead of owning a chat client. onViewCreated registers for events and asks for the
 * last "worker" messages when the list is empty. It also posts a DriverHolder with the driver,
 * which is posted again after each send and each received message or batch. Subscribers move their
 * work to the UI thread and share one LinkedList with ChatAdapter: live messages are appended, and
 * titled history batches are prepended. onDestroyView unregisters, so events arrive only while a
 * view exists.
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
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.adapters.ChatAdapter;
import com.jalralin.driver.events.ChatHistoryRequestEvent;
import com.jalralin.driver.events.ChatMessageEvent;
import com.jalralin.driver.events.ChatSendEvent;
import com.jalralin.driver.events.DriverHolder;
import com.jalralin.driver.events.RowsEvent;
import com.jalralin.driver.events.TitledDriverEvent;
import com.jalralin.driver.events.TitledRowsEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.DriverIdentity;
import com.jalralin.driver.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Fragment for chat with dispatcher on shift. Messages are exchanged through EventBus.
 */
public class ShiftChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private RecyclerView messagesView;
    private EditText messageInput;
    private Activity activity;
    /**
     * Built in onAttach over the messages list, so it exists before onViewCreated attaches it to
     * the RecyclerView.
     */
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private Driver driver;
    /**
     * This list belongs to the fragment instance, not to the view. It keeps its messages when the
     * pager destroys and recreates the view, which lets onViewCreated skip the initial request.
     */
    private LinkedList<DriverIdentity> messages = new LinkedList<DriverIdentity>();
    private int receivedBatches = 0;
    private boolean historyLoaded = false;
    private String youLabel;
    private String chatKey;
    /**
     * The history cursor. It is set to the current time once and later replaced by the first row's
     * timestamp of each incoming batch.
     */
    private long lastTimestamp;


    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        adapter = new ChatAdapter(activity, messages);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The host has to be a WorkShiftActivity, or the cast throws.
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        chatKey = driver.getName();
        // The cursor is set only while it is still zero, so recreating the view keeps the cursor
        // reached through earlier history loads.
        if (lastTimestamp == 0)
            lastTimestamp = new Date().getTime();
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
    public void onDestroyView() {
        // Unregisters before the view is gone, matching the register call in onViewCreated.
        // Without it, the next register would throw, because EventBus rejects a subscriber that is
        // already registered.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        youLabel = getString(R.string.you);

        PrefsStore settings = new PrefsStore(getActivity());
        // Setting visibility LinearLayout with driver chat
        if (settings.getString("show_chat_with_dispatcher_on_shift").equals("0")) {
            v.findViewById(R.id.ll_driverchat).setVisibility(View.GONE);
        }
        refreshLayout = v.findViewById(R.id.swipe_refresh_chat);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.parseColor(AppConstants.getOrangeColorHex(getActivity().getApplicationContext())));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        messagesView = v.findViewById(R.id.messages);
        messagesView.setLayoutManager(layoutManager);
        messagesView.setAdapter(adapter);
        messageInput = v.findViewById(R.id.message_input);
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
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
                // Pull-to-refresh works only while the first item is fully visible.
                refreshLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        // Registers only after the views and the adapter are set up, because every subscriber
        // touches them.
        EventBus.getDefault().register(this);
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        // Asks for the last "worker" messages only when none are kept from an earlier view, which
        // avoids loading the same batch twice.
        if (messages.size() == 0) {
            EventBus.getDefault().post(new TitledDriverEvent("worker", driver));
        }
        EventBus.getDefault().post(new DriverHolder(driver));
    }


    private void addMessage(String name, String message, int type) {
        // Type 3 marks the driver's own messages and 0 marks others. The message text is stored
        // through withCity.
        messages.add(new DriverIdentity.Builder(type)
                .withName(name)
                .withCity(message)
                .build());
        adapter.notifyItemInserted(messages.size() - 1);
        scrollToLatest();
    }


    private void sendMessage() {
        // Nothing is sent before onActivityCreated has set the driver's name. A blank trimmed body
        // only refocuses the input field.
        if (chatKey != null) {
            String body = messageInput.getText().toString().trim();
            if (TextUtils.isEmpty(body)) {
                messageInput.requestFocus();
            } else {
                messageInput.setText("");
                addMessage(new SimpleDateFormat("dd.MM HH:mm").format(new Date()) + " " + getString(R.string.you), body, 3);
                // The message is shown locally first and then posted as a ChatSendEvent for
                // "worker", together with the driver.
                EventBus.getDefault().post(new ChatSendEvent("worker", body, driver));
                EventBus.getDefault().post(new DriverHolder(driver));
            }
        }
    }


    private void scrollToLatest() {
        messagesView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onRefresh() {
        // An empty list repeats the initial last-messages request. Otherwise history relative to
        // lastTimestamp is requested. Both are posted as events.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            refreshLayout.setRefreshing(true);
            if (messages.size() == 0) {
                EventBus.getDefault().post(new TitledDriverEvent("worker", driver));
            } else {
                EventBus.getDefault().post(new ChatHistoryRequestEvent("worker", lastTimestamp, driver));
            }
        } else {
            // Without a network the spinner stops at once and a toast is shown.
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(getActivity(), getString(R.string.text_internet_access));
        }
    }


    /**
     * Runs on Ui Thread
     * Triggered on new chat message
     *
     * @param event with new message
     */
    @Subscribe
    public void onEvent(final ChatMessageEvent event) {
        // @Subscribe without a thread mode is delivered on the posting thread, so the UI work is
        // moved to the main thread here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getReceiverType().equals("worker")) {
                    // Only "worker" messages are shown. For example, sender "Op", time "12:00" and
                    // role "Adm" give the label "Op 12:00 (Adm)".
                    String key = "" + event.getSenderName() + " " + event.getSenderTime() + " (" + event.getSenderRole() + ")";
                    addMessage(key, event.getMessage(), 0);
                    EventBus.getDefault().post(new DriverHolder(driver));
                }

            }
        });
    }

    /**
     * Runs on Ui Thread
     * Triggered on new chat message
     *
     * @param event with last messages
     */
    @Subscribe
    public void onEvent(final RowsEvent event) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getRows().size() > 0) {
                    // The cursor takes the first row's timestamp, and the rows are appended at the
                    // end in the order delivered.
                    lastTimestamp = Long.valueOf(event.getRows().get(0).get("timestamp"));
                    for (HashMap<String, String> row : event.getRows()) {
                        addMessage(row.get("user"), row.get("message"), 0);
                    }
                    EventBus.getDefault().post(new DriverHolder(driver));
                }
            }
        });
    }


    /**
     * Runs on Ui Thread
     * Triggered on new chat message
     *
     * @param event with new message
     */
    @Subscribe
    public void onEvent(final TitledRowsEvent event) {
        receivedBatches++;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Batches that are empty or titled for another chat are ignored, but they still
                // reach the spinner reset below.
                if (event.getRows().size() > 0 && event.getTitle().equals("worker")) {
                    // The timestamp is read before the in-place reversal, from the row that ends
                    // up at the top of the list.
                    lastTimestamp = Long.valueOf(event.getRows().get(0).get("timestamp"));
                    // Reversing and then calling addFirst keeps the batch's order ahead of the
                    // existing items. Rows [a, b, c] end up as [a, b, c, old items].
                    Collections.reverse(event.getRows());
                    for (HashMap<String, String> row : event.getRows()) {
                        if (row.get("receiver_type").equals("worker")) {
                            try {
                                // A sender_id equal to the driver's callsign marks the driver's
                                // own row, labelled with the sender time and youLabel.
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
                                // A row whose build throws IllegalStateException is skipped, and
                                // the rest of the batch still loads.
                                e.printStackTrace();
                            }
                        }
                    }

                    // Positions before all existing items changed, so the whole list is rebound.
                    // Only the first loaded batch scrolls to the bottom.
                    adapter.notifyDataSetChanged();
                    if (!historyLoaded) {
                        scrollToLatest();
                        historyLoaded = true;
                    }
                }
                // Stops the spinner started by onRefresh whatever the batch contained.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
