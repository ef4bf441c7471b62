package com.jalralin.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalralin.driver.R;

/**
 * The side menu of WorkShiftActivity, the screen of the shift: the current stage (Work), Orders,
 * Profile, Chat and SOS, numbered from 1 as in NavigationDrawerFragment, whose workings it shares.
 * The Chat item shows how many of the dispatcher's messages are unread, as MainService counts them.
 */
public class NavigationDrawerWorkFragment extends NavigationDrawerFragment {

    @Override
    protected int[] getItemTitles() {
        return new int[]{R.string.text_menu_field_authrize1, R.string.text_menu_field_authrize2,
                R.string.text_menu_field_authrize3, R.string.text_menu_field_chat, R.string.text_menu_field_authrize4};
    }

    public void setCurrentPosition(int position) {
        selectPosition(position);
    }

    public int getCurrentPosition() {
        return getSelectedPosition();
    }

    private final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int count = intent.getIntExtra("count", 0);
            setItemTitle(4, getString(R.string.text_menu_field_chat) + (count > 0 ? " (" + count + ")" : ""));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(unreadReceiver, new IntentFilter("com.jalralin.driverchat.message.unreadedcount"));
        onMenuOpened();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(unreadReceiver);
        super.onStop();
    }

    /** Asks MainService for the count, which it broadcasts back. */
    @Override
    protected void onMenuOpened() {
        getActivity().sendBroadcast(new Intent("com.jalralin.driverchat.message.unreaded"));
    }
}
