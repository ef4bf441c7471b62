/*
 * Shows two chat tabs in a ViewPager linked to a TabLayout, for the driver and service held by the
 * host WorkShiftActivity. onCreate reads those two objects, and the adapter's getItem later copies
 * their ids into each page's arguments. onCreateView fills the title list before it attaches the
 * adapter, because getPageTitle reads titles by position. Position 0 opens ShiftChatFragment and
 * position 1 opens ChatFragment.
 */
package com.jalralin.driver.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import java.util.ArrayList;
import java.util.List;

public class ChatPagerFragment extends Fragment {
    View rootView;
    private ViewPager viewPager;
    TabLayout tabLayout;
    private List<String> tabTitles;
    private Driver driver;
    private Service service;
    /**
     * getCount returns this fixed page count. It has to match the two titles added in onCreateView
     * and the two cases in getItem, since the pager asks for every position below it.
     */
    private int tabCount = 2;
    private PagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host has to be a WorkShiftActivity, or this cast throws. Driver and service are read
        // once here and reused for every page the adapter creates.
        driver = ((WorkShiftActivity) getActivity()).getDriver();
        service = ((WorkShiftActivity) getActivity()).getService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_taximeter, container, false);
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.text_title_chat_driver));
        tabTitles.add(getString(R.string.text_title_chat_city));

        viewPager = rootView.findViewById(R.id.taximeter_pager);
        // The child fragment manager makes the page fragments belong to this fragment, so they
        // live and are restored inside it rather than in the activity.
        pagerAdapter = new ChatPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = rootView.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // All three listed states map to the same color value -1, so tab text keeps one color
        // whether it is enabled, unchecked or pressed.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_pressed}
                },
                new int[]{
                        -1, -1, -1
                }
        );
        tabLayout.setTabTextColors(colorStateList);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so each
     * page gets its arguments once, when it is first created.
     */
    private class ChatPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public ChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            // Both ids are read when a page is created, so driver and service from onCreate have
            // to be non-null by the time the pager first builds a page.
            args.putLong("driver_id", driver.getId());
            args.putLong("service_id", service.getId());

            switch (position) {
                case 0:
                    fragment = new ShiftChatFragment();
                    break;
                case 1:
                    fragment = new ChatFragment();
                    break;
                default:
                    break;
            }
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }


    }

}
