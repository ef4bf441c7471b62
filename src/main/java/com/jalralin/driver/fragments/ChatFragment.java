/*
 * Shows the shared city chat for a driver on shift and sends new messages, exchanging everything
 * with other components over the default EventBus. Messages live in one LinkedList that the
 * ChatAdapter created in onAttach displays: live and sent messages go to its end, history rows go
 * to its front. The fragment registers with the bus in onViewCreated and unregisters in
 * onDestroyView, and when the list is empty it posts a TitledDriverEvent asking for the chat,
 * while its TitledRowsEvent handler loads rows into the list. Pulling down at the top asks for
 * more history keyed by lastTimestamp. All handlers act only on the channel name "main_city_chat".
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

public class ChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private int eventCount = 0;
    /**
     * Shared with the adapter by reference, so every change here must be followed by a notify call
     * on adapter.
     */
    private LinkedList<DriverIdentity> messages = new LinkedList<>();

    private RecyclerView messagesView;
    private EditText messageInput;
    private String youLabel;
    private Activity activity;
    private RecyclerView.Adapter adapter;

    private Driver driver;
    private SwipeRefreshLayout refreshLayout;
    private boolean scrolledToBottom = false;
    private String chatKey;
    /**
     * Timestamp sent with history requests; set to the current time once, then replaced by the
     * first row's timestamp of each history batch.
     */
    private long lastTimestamp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The adapter is built before any view exists, so messages keeps its contents when the
        // view is recreated.
        adapter = new ChatAdapter(activity, messages);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        // chatKey only gates sendMessage: with a null driver name, nothing can be sent.
        chatKey = driver.getName();
        // Set only while still 0, so a reused fragment instance keeps the timestamp already
        // reached in history.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        youLabel = getString(R.string.you);
        // A stored value of "0" hides the driver chat block; any other value leaves it shown.
        if (new PrefsStore(getActivity()).getString("show_general_chat_on_shift").equals("0")) {
            view.findViewById(R.id.ll_driverchat).setVisibility(View.GONE);
        }
        refreshLayout = view.findViewById(R.id.swipe_refresh_chat);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.parseColor(AppConstants.getOrangeColorHex(getActivity().getApplicationContext())));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        messagesView = view.findViewById(R.id.messages);
        messagesView.setLayoutManager(layoutManager);
        messagesView.setAdapter(adapter);
        messageInput = view.findViewById(R.id.message_input);
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Both the custom send action and IME_NULL (Enter on a hardware keyboard) send;
                // returning false for other actions leaves them to default handling.
                if (actionId == R.id.send || actionId == EditorInfo.IME_NULL) {
                    sendMessage();
                    return true;
                }

                return false;
            }
        });

        ImageButton sendButton = view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                // Pull-to-refresh, which loads history, is enabled only while the first item is
                // fully visible, that is, while the list is at its top.
                refreshLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        // Registration comes before the post below so the fragment is already subscribed to any
        // event sent in response.
        EventBus.getDefault().register(this);
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        // Only an empty list triggers the initial load; a recreated view over a filled list just
        // shows the existing messages.
        if (messages.size() == 0)
            EventBus.getDefault().post(new TitledDriverEvent("main_city_chat", driver));
    }


    /**
     * The builder's name field holds the sender label and its city field the message text;
     * sourceId is 3 for the driver's own messages and 0 for others.
     */
    private void addMessage(String sender, String what, int sourceId) {
        messages.add(
                new DriverIdentity.Builder(sourceId)
                        .withName(sender)
                        .withCity(what)
                        .build()
        );
        adapter.notifyItemInserted(messages.size() - 1);
        scrollToLatest();
    }

    private void sendMessage() {
        if (chatKey != null) {
            String input = messageInput.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                messageInput.requestFocus();
                return;
            }
            messageInput.setText("");
            // The message is echoed locally at once, labelled with the current time as day.month
            // hour:minute followed by the "you" string, before the send event is posted.
            addMessage(new SimpleDateFormat("dd.MM HH:mm").format(new Date()) + " " + getString(R.string.you), input, 3);
            EventBus.getDefault().post(new ChatSendEvent("main_city_chat", input, driver));
        }
    }

    /**
     * The last position holds the newest message, since new messages are appended at the end.
     */
    private void scrollToLatest() {
        messagesView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onRefresh() {
        // Without network the spinner is stopped and a toast shown; nothing is requested.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            refreshLayout.setRefreshing(true);
            // An empty list repeats the initial load; otherwise history is requested with
            // lastTimestamp.
            if (messages.size() == 0) {
                EventBus.getDefault().post(new TitledDriverEvent("main_city_chat", driver));
            } else {
                EventBus.getDefault().post(new ChatHistoryRequestEvent("main_city_chat", lastTimestamp, driver));
            }
        } else {
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(getActivity(), getString(R.string.text_internet_access));
        }
    }

    @Subscribe
    public void onEvent(final ChatMessageEvent event) {
        // EventBus delivers on the posting thread by default, so list and adapter changes are
        // moved onto the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getReceiverType().equals("main_city_chat")) {
                    String who = event.getSenderTime() + " " + event.getSenderName() + " (" + event.getSenderRole() + ")";
                    addMessage(who, event.getMessage(), 0);
                    EventBus.getDefault().post(new DriverHolder(driver));
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final TitledRowsEvent event) {
        eventCount++;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getRows().size() > 0 && event.getTitle().equals("main_city_chat")) {
                    // lastTimestamp is read from the first row before the reversal, so the next
                    // history request uses that row's timestamp.
                    lastTimestamp = Long.valueOf(event.getRows().get(0).get("timestamp"));
                    // Reversing and then calling addFirst for each row puts the batch at the front
                    // in its received order: rows r0, r1, r2 become r2, r1, r0, and prepending
                    // each leaves r0, r1, r2 ahead of the earlier messages. The reversal changes
                    // the event's own list.
                    Collections.reverse(event.getRows());
                    for (HashMap<String, String> row : event.getRows()) {
                        if (row.get("receiver_type").equals("main_city_chat")) {
                            // Rows whose sender_id equals this driver's callsign get the "you"
                            // label and sourceId 3, others the row's user field and sourceId 0; an
                            // IllegalStateException skips just that row and the rest of the batch
                            // is still added.
                            try {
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
                                e.printStackTrace();
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Only the first batch that adds rows scrolls to the newest message; later
                    // history batches keep the current scroll position.
                    if (!scrolledToBottom) {
                        scrollToLatest();
                        scrolledToBottom = true;
                    }
                }
                // The spinner stops after every rows event, including ones for other titles or
                // with no rows.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
