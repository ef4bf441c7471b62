/*
 * These Robolectric tests cover the shift screen's chats: a driver is signed in through
 * ShiftSteps, the shift is started, the side menu row at position 3 is tapped, and each tab's page
 * is found among the child fragments of whatever fragment fills R.id.container. Messages come in
 * through Chat.fromDispatcher. The app's replies are checked by polling the tenant's "chat" array,
 * so every check waits with host.runUntil instead of asserting at once. Each test gets its own
 * host, and the host is closed after the test.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.fragments.ChatFragment;
import com.jalralin.driver.fragments.ShiftChatFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.AppHost;
import replacement.Chat;
import replacement.Replacement;

/**
 * The chats on shift: WorkShiftActivity's side menu item 4, whose two tabs talk through
 * MainService's socket, on a shift started from the pre-shift screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftChatTest {

    /**
     * A fresh Replacement for each test. Its state holds the tenant and driver records that the
     * setup writes and the assertions read back.
     */
    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    /**
     * Read once in setup and then polled by length and index. The checks therefore count on new
     * entries landing in this same array. In the first test the seeded messages sit at 0 to 2, so
     * the driver's first reply is entry 3.
     */
    private JSONArray chat;

    @Before
    public void onShift() throws Exception {
        host = ShiftSteps.signedIn(server);
        // The tenant's order list is left empty, as ShiftSteps also leaves it, so there are no
        // orders to offer during the chat steps.
        server.state.tenant("jalralin").put("orders", new JSONArray());
        chat = server.state.tenant("jalralin").getJSONArray("chat");
    }

    @After
    public void quit() {
        // Shuts this test's host down so nothing carries over to the next test.
        host.close();
    }

    /** Starts the shift, opens menu item 4 and returns the tab's chat fragment. */
    private Fragment openChat(Class<? extends Fragment> tab) {
        Activity shift = ShiftSteps.startShift(host);
        // Waits up to 30 s for the replacement's dispatch to know client "101" of tenant
        // "jalralin". Only then is the tab opened, so messages sent afterwards have a client to
        // reach.
        assertTrue(host.runUntil(() -> server.dispatch.client("jalralin", "101") != null, 30000));
        return open(shift, tab);
    }

    private Fragment open(Activity shift, Class<? extends Fragment> tab) {
        ListView menu = shift.findViewById(R.id.navigation_drawer);
        // The row view is built through the adapter rather than taken from the laid-out list, so
        // the click works even while the drawer is closed.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        // Lets the fragment transaction from the menu click run before the pager is looked up.
        host.step();
        return tab(shift, tab);
    }

    /** The page of that tab in the shown ChatPagerFragment. */
    private static Fragment tab(Activity shift, Class<? extends Fragment> tab) {
        Fragment chats = ((FragmentActivity) shift).getSupportFragmentManager().findFragmentById(R.id.container);
        // The tab pages are children of the pager fragment, not of the activity, so they are
        // searched in its child fragment manager.
        for (Fragment page : chats.getChildFragmentManager().getFragments()) {
            if (tab.isInstance(page)) return page;
        }
        // Thrown as an AssertionError so a missing tab fails the test with the tab's name.
        throw new AssertionError("no " + tab.getSimpleName());
    }

    private static RecyclerView messages(Fragment page) {
        // getView is only non-null once the page has created its view, which the step after the
        // menu click allows for.
        return page.getView().findViewById(R.id.messages);
    }

    private static String text(RecyclerView messages, int position) {
        messages.measure(0, 0);
        // A RecyclerView only binds holders for rows it has laid out, so it is measured and laid
        // out on a tall 320 by 4000 area first. Without this, findViewHolderForAdapterPosition
        // would return null.
        messages.layout(0, 0, 320, 4000);
        return ((TextView) messages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message)).getText().toString();
    }

    private void send(Fragment page, String text) {
        ((EditText) page.getView().findViewById(R.id.message_input)).setText(text);
        // The send button is expected to take the text from message_input, so the text is set
        // first.
        page.getView().findViewById(R.id.send_button).performClick();
    }

    @Test
    public void theMenuCountsTheUnreadAndBothTabsShowReadAndAnswer() throws Exception {
        // The returned record is kept so that its "readed" flag can be polled once the tab is
        // shown.
        JSONObject unread = Chat.fromDispatcher(server, "jalralin", "worker", "101", "Come to the office at six");
        // Addressed to main_city_chat 1, so it shows on the city tab, not the driver's own tab.
        Chat.fromDispatcher(server, "jalralin", "main_city_chat", "1", "Central Street is closed");
        Activity shift = ShiftSteps.startShift(host);
        ListView menu = shift.findViewById(R.id.navigation_drawer);
        String item = host.app.getString(R.string.text_menu_field_chat);
        // Waits for the chat menu label to carry the count suffix, here " (1)".
        assertTrue(host.runUntil(() -> (item + " (1)").equals(menu.getAdapter().getItem(3)), 30000));
        Fragment page = open(shift, ShiftChatFragment.class);
        RecyclerView messages = messages(page);
        // Opening the tab must both list the message and set "readed" on the server's record.
        assertTrue(host.runUntil(() -> messages.getAdapter().getItemCount() == 1 && unread.optBoolean("readed"), 20000));
        assertEquals("Come to the office at six", text(messages, 0));
        ((DrawerLayout) shift.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // After reading, the label goes back to the bare item text without the count.
        assertTrue(host.runUntil(() -> item.equals(menu.getAdapter().getItem(3)), 20000));

        Chat.fromDispatcher(server, "jalralin", "worker", "101", "Bring the papers");
        assertTrue(host.runUntil(() -> messages.getAdapter().getItemCount() == 2, 20000));
        assertEquals("Bring the papers", text(messages, 1));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 6 must carry the new text and open WorkShiftActivity
        // when tapped.
        Notification notice = shadowOf(notifications).getNotification(6);
        assertEquals("Bring the papers", shadowOf(notice).getContentText());
        assertEquals(WorkShiftActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        send(page, "Will do");
        // Three seeded messages plus this reply make four entries, so the reply is at index 3.
        assertTrue(host.runUntil(() -> chat.length() == 4, 20000));
        assertEquals("101", chat.getJSONObject(3).getString("sender_id"));
        assertEquals("worker", chat.getJSONObject(3).getString("receiver_type"));
        assertEquals("Will do", chat.getJSONObject(3).getString("message"));

        // the city's chat, the other tab, is addressed to the driver's city
        Fragment city = tab(shift, ChatFragment.class);
        RecyclerView cityMessages = messages(city);
        assertTrue(host.runUntil(() -> cityMessages.getAdapter().getItemCount() == 1, 20000));
        assertEquals("Central Street is closed", text(cityMessages, 0));
        send(city, "Thanks");
        assertTrue(host.runUntil(() -> chat.length() == 5, 20000));
        // The city reply makes five entries. It is addressed to main_city_chat with the id "1"
        // used when seeding the city message.
        assertEquals("main_city_chat", chat.getJSONObject(4).getString("receiver_type"));
        assertEquals("1", chat.getJSONObject(4).getString("receiver_id"));
        assertEquals("Thanks", chat.getJSONObject(4).getString("message"));
    }

    @Test
    public void pullingWithoutANetworkOnlySaysSo() throws Exception {
        Chat.fromDispatcher(server, "jalralin", "worker", "101", "m1");
        Fragment page = openChat(ShiftChatFragment.class);
        RecyclerView messages = messages(page);
        assertTrue(host.runUntil(() -> messages.getAdapter().getItemCount() == 1, 20000));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the phone look offline for the refresh below.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ((ShiftChatFragment) page).onRefresh();
        // The condition is never true, so this only lets 1 s of work run before checking.
        host.runUntil(() -> false, 1000);
        assertEquals(host.app.getString(R.string.text_internet_access), ShadowToast.getTextOfLatestToast());
        // The one message already shown is kept: a refresh without a network only shows a toast.
        assertEquals(1, messages.getAdapter().getItemCount());
    }
}
