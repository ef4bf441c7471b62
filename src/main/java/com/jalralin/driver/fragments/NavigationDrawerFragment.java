package com.jalralin.driver.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalralin.driver.R;

/**
 * The side menu of WorkActivity, the screen before the shift: Work, Profile, Dispatcher chat and
 * Exit. Items are numbered from 1, and a tap hands the number to the activity's
 * onNavigationDrawerItemSelected; a new screen starts on item 1. The activity wires the menu to
 * its DrawerLayout and toolbar with setUp.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView menuList;
    private View containerView;
    private int selectedPosition = 1;
    private String[] titles;

    /** The titles of the items, item 1 first. */
    protected int[] getItemTitles() {
        return new int[]{R.string.text_menu_field_authrize1, R.string.text_menu_field_authrize3,
                R.string.text_menu_field_dispchat, R.string.activities_MainActivity_exit_title};
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A restored screen gets its fragments back from the fragment manager; a new one opens item 1.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        } else {
            selectItem(selectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        titles = new String[getItemTitles().length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(getItemTitles()[i]);
        }
        menuList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, titles));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                selectItem(index + 1);
            }
        });
        menuList.setItemChecked(selectedPosition - 1, true);
        return menuList;
    }

    /** Joins the menu to the screen's drawer and to the navigation button of its action bar. */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        containerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                    onMenuOpened();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /** Called each time the driver opens the menu. */
    protected void onMenuOpened() {
    }

    /** Shows another title on the item (numbered from 1). */
    protected void setItemTitle(int position, String title) {
        titles[position - 1] = title;
        ((ArrayAdapter<?>) menuList.getAdapter()).notifyDataSetChanged();
    }

    /** Marks the item, closes the menu and opens the item's screen. */
    public void selectItem(int position) {
        selectPosition(position);
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(containerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /** Marks the item as the one shown, without opening it. */
    public void selectPosition(int position) {
        selectedPosition = position;
        if (menuList != null) {
            menuList.setItemChecked(position - 1, true);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(containerView);
    }

    public void closeDrawer(int fragmentId) {
        drawerLayout.closeDrawer(getActivity().findViewById(fragmentId));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
