/*
 * Hosts the driver's order lists as swipeable pages under a tab bar: own, free and reserve orders,
 * plus border orders when the stored preference allow_worker_to_create_order equals "1". onCreate
 * fixes the tab count at 3 or 4, and both the pager adapter and the custom tab views read it. Each
 * tab gets a custom view whose badge starts hidden; while the fragment is started it is registered
 * on EventBus, and free-order and map-row events show or hide the counts on tabs 1 and 2. The
 * selected tab comes from the "page" argument and, after recreation, from the saved "current_tab"
 * value.
 */
package com.jalralin.driver.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.events.FreeOrdersEvent;
import com.jalralin.driver.events.MapListEvent;
import com.jalralin.driver.helper.PrefsStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends android.support.v4.app.Fragment {
    private TabLayout tabLayout;
    private ViewPager pager;
    /**
     * Passed to the adapter as its start page; this class never changes it from 0.
     */
    private int startPosition = 0;
    /**
     * Holds the tab read from saved state so the posted Runnable can apply it later.
     */
    private int currentTab = 0;
    /**
     * Either 3 or 4, fixed in onCreate; used as the page count and to decide whether the fourth
     * tab is built.
     */
    private int tabCount;
    private View rootView;
    /**
     * Always holds four titles, indexed in the same order as the pager positions.
     */
    private List<String> tabTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsStore prefsStore = new PrefsStore(getActivity().getApplicationContext());
        // Any stored value other than "1" gives three tabs, hiding the border page.
        Boolean to_create = prefsStore.getString("allow_worker_to_create_order").equals("1");
        if (to_create){
            tabCount = 4;
        } else {
            tabCount = 3;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_orderlist, container, false);

        //create pager with tabs
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.text_menu_field_authrize5));
        tabTitles.add(getString(R.string.text_title_orderfragment_free));
        tabTitles.add(getString(R.string.text_title_orderfragment_reserve));
        tabTitles.add(getString(R.string.text_title_orderfragment_border));

        pager = rootView.findViewById(R.id.orderlist_pager);
        setupViewPager(pager);
        // A limit of 3 keeps up to three pages on each side alive, so with four tabs (positions 0
        // to 3) every page stays created once visited.
        pager.setOffscreenPageLimit(3);

        tabLayout = rootView.findViewById(R.id.sliding_tabs);
        // This builds one tab per adapter page, so it must run before setupTabViews, which fetches
        // tabs by index.
        tabLayout.setupWithViewPager(pager);
        setupTabViews();
        Bundle setupArguments = getArguments();
        // The "page" argument picks the opening tab, defaulting to 0.
        if (setupArguments != null) {
            int tab = setupArguments.getInt("page", 0);
            Log.d(this.getClass().getSimpleName(), "onCreateView. Setuping page #" + tab);
            pager.setCurrentItem(tab);
        }
        // Saved state overrides the argument; the Runnable is posted so the selection is applied
        // after the pager has been laid out.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("current_tab");
            pager.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(currentTab);
                    Log.d("Orientation stage. ", "SavedInstanceState not null. Setuping tab #" + currentTab);
                }
            });
        }

        // Every listed state maps to white, so tab text stays white whether or not a tab is
        // selected or pressed.
        ColorStateList csl = new ColorStateList(
                new int[][] {

                        // Enabled state
                        new int[] {android.R.attr.state_enabled},

                        // Unchecked state
                        new int[] {-android.R.attr.state_checked},

                        // Pressed
                        new int[] {android.R.attr.state_pressed}
                },
                new int[] {
                        Color.WHITE,
                        Color.WHITE,
                        Color.WHITE,
                }
        );
        tabLayout.setTabTextColors(csl);
        return rootView;
    }

    /**
     * Replaces each tab's default view with a custom layout that shows the title plus a count
     * badge, which starts hidden until an event arrives.
     */
    private void setupTabViews() {
        //custom tab for "OwnOrders"
        LinearLayout tabOne = (LinearLayout)LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.item_custom_tab_view, null);
        TextView tabOneText = tabOne.findViewById(R.id.tab);
        tabOneText.setText(tabTitles.get(0));
        tabOne.findViewById(R.id.rl_indicator).setVisibility(View.GONE);
        tabLayout.getTabAt(0).setCustomView(tabOne); //set custom tab for MyOrders to first position

        LinearLayout tabTwo = (LinearLayout)LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.item_custom_tab_view, null);
        TextView tabTwoText = tabTwo.findViewById(R.id.tab);
        tabTwoText.setText(tabTitles.get(1));
        View indicatorTwo = tabTwo.findViewById(R.id.rl_indicator);
        indicatorTwo.setVisibility(View.GONE);
        tabLayout.getTabAt(1).setCustomView(tabTwo); //set custom tab to second position

        LinearLayout tabThree = (LinearLayout)LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.item_custom_tab_view, null);
        TextView tabThreeText = tabThree.findViewById(R.id.tab);
        tabThreeText.setText(tabTitles.get(2));
        View indicator= tabThree.findViewById(R.id.rl_indicator);
        indicator.setVisibility(View.GONE);
        tabLayout.getTabAt(2).setCustomView(tabThree); //set custom tab to third position

        // The fourth tab exists only when tabCount is 4; otherwise getTabAt(3) would find no tab.
        if (tabCount == 4) {
            LinearLayout tabFour = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.item_custom_tab_view, null);
            View indicatorFour = tabFour.findViewById(R.id.rl_indicator);
            indicatorFour.setVisibility(View.GONE);
            TextView tabFourText = tabFour.findViewById(R.id.tab);
            tabFourText.setText(tabTitles.get(3));
            tabLayout.getTabAt(3).setCustomView(tabFour); //set custom tab to fourth position
        }
    }

    /**
     * Registers one title per page; titles end up in the adapter's list in the order added, which
     * getPageTitle indexes by position.
     */
    private void setupViewPager(ViewPager viewPager) {
        //adapter receives one fragment per tab
        OrderPagerAdapter adapter = new OrderPagerAdapter(getChildFragmentManager(), startPosition);
        viewPager.setAdapter(adapter);
        adapter.addFragment(new OrdersFragment(), tabTitles.get(0));
        adapter.addFragment(new FreeOrdersFragment(), tabTitles.get(1));
        adapter.addFragment(new ReserveOrdersFragment(), tabTitles.get(2));
        if (tabCount == 4) {
            adapter.addFragment(new OrderBorderFragment(), tabTitles.get(3));
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if (pager != null) {
            // Stores the visible page under "current_tab", which onCreateView reads back on
            // recreation.
            outState.putInt("current_tab", pager.getCurrentItem());
        }
    }

    /**
     * Shows the number of free orders on tab 1's badge, e.g. a list of 5 orders sets the text to
     * "5" and makes the badge visible, while an empty list hides it. Any exception is printed and
     * swallowed, leaving the badge as it was.
     */
    @Subscribe
    public void onEvent(FreeOrdersEvent event){
        try {
            if(event.getOrders().size() > 0) {
                TextView label = (TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tv_indicator);
                label.setText("" + event.getOrders().size());
                tabLayout.getTabAt(1).getCustomView().findViewById(R.id.rl_indicator).setVisibility(View.VISIBLE);
            } else {
                tabLayout.getTabAt(1).getCustomView().findViewById(R.id.rl_indicator).setVisibility(View.GONE);
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }
    /**
     * Same badge logic as the free-orders handler, but for tab 2 and counting the event's rows.
     */
    @Subscribe
    public void onEvent(MapListEvent event){
        try {
            if (event.getRows().size() >0) {
                TextView label = (TextView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tv_indicator);
                label.setText(""+event.getRows().size());
                tabLayout.getTabAt(2).getCustomView().findViewById(R.id.rl_indicator).setVisibility(View.VISIBLE);
            } else {
                tabLayout.getTabAt(2).getCustomView().findViewById(R.id.rl_indicator).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Pager Adapter
    class OrderPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        /**
         * Page titles in the order addFragment was called, read by getPageTitle.
         */
        private final List<String> titles = new ArrayList<>();
        int startPage;

        public OrderPagerAdapter(FragmentManager fm, int page) {
            super(fm);
            this.startPage = page;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int pos) {
            Fragment fr = null;
            Bundle bundle = new Bundle();
            switch(pos){
                case 0:
                    fr = new OrdersFragment();
                    bundle.putString("type", "own");
                    break;
                case 1:
                     fr = new FreeOrdersFragment();
                    bundle.putString("type", "free");
                    break;
                case 2:
                        fr = new ReserveOrdersFragment();
                    bundle.putString("type", "reserve");
                    break;
                case 3:
                    fr = new OrderBorderFragment();
                    bundle.putString("type", "border");
                    break;
            }
            fr.setArguments(bundle);
            return fr;
        }

        @Override
        public int getCount() {
            // With 3 tabs the pager only asks for positions 0 to 2, so the border case is never
            // reached.
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getItemPosition(Object item) {
            // Reports every page as changed, so after notifyDataSetChanged the pager re-creates
            // its pages rather than keeping the current ones.
            return POSITION_NONE;
        }
    }
    @Override
    public void onStart () {
        super.onStart();
        // Events are only delivered between onStart and onStop, so badges are not updated while
        // the fragment is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop () {
        super.onStop();
        // Must pair with the register call in onStart, because EventBus rejects a second
        // registration of the same subscriber.
        EventBus.getDefault().unregister(this);
    }
}
