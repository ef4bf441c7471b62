package com.jalralin.driver.fragments;

import com.jalralin.driver.R;

/**
 * The side menu of WorkShiftActivity, the screen of the shift: the current stage (Work), Orders,
 * Profile, Chat and SOS, numbered from 1 as in NavigationDrawerFragment, whose workings it shares.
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
}
