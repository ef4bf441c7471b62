/*
 * Shows a driver's reports in four swipeable tabs, each a ReportTabFragment told which report to
 * build. onCreate applies the stored theme, builds the tab titles, loads the driver from the
 * "driver_id" extra and then attaches WorkDayPagerAdapter. That adapter reads both the titles and
 * the driver whenever the pager asks for a page. TabLayout takes its tabs and labels from the same
 * adapter. Like the other report screens, the activity finishes on CloseReportsEvent while it is
 * registered with the default EventBus.
 */
package com.jalralin.driver;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalralin.driver.events.CloseReportsEvent;
import com.jalralin.driver.fragments.ReportTabFragment;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReportWorkDayActivity extends BaseActivity {
    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    TabLayout tabLayout;
    Driver driver;
    List<String> tabTitles;
    /**
     * The adapter reports this as its page count. It must not exceed the four titles added in
     * onCreate or the four switch cases in getItem.
     */
    int pageCount = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsStore settings = new PrefsStore(this);
        setTheme(Integer.valueOf(settings.getString("theme")));
        setContentView(R.layout.activity_report_workday);
        EventBus.getDefault().register(this);
        // Setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.title_toolbar_reports));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Setup tabs titles
        tabTitles = new ArrayList<>();
        // Tabs titles
        tabTitles.add(getString(R.string.text_title_report_shift));
        // getPageTitle indexes these titles by page position, so their order must match the
        // number_page values set in getItem.
        tabTitles.add(getString(R.string.text_title_report_week));
        tabTitles.add(getString(R.string.text_title_report_month));
        tabTitles.add(getString(R.string.text_title_report_interval));
        // Get driver
        driver = Driver.findById(getIntent().getExtras().getLong("driver_id"));
        // Setup view pager
        viewPager = findViewById(R.id.report_pager);
        // driver is assigned just above, before the adapter can request pages that call
        // driver.getId().
        pagerAdapter = new WorkDayPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Setup tabs with view pager
        tabLayout = findViewById(R.id.sliding_tabs);
        // setupWithViewPager creates one tab per adapter page and labels each one with
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Setup tab selector, for tab title colors
        ColorStateList colorState = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_enabled },
                        new int[] { -android.R.attr.state_checked },
                        new int[] { android.R.attr.state_pressed }
                },
                new int[] { -1, -1, -1 }
        );
        // Each color -1 is opaque white as an ARGB int. A ColorStateList uses the first spec that
        // matches, and an enabled tab matches the first spec, so tab text stays white whether the
        // tab is selected or not.
        tabLayout.setTabTextColors(colorState);

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(CloseReportsEvent event) {finish();}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar up arrow acts as the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Class adapter for setup tabs with view pager
    private class WorkDayPagerAdapter extends FragmentPagerAdapter {
        // Constructor
        public WorkDayPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        // Get tab page
        @Override
        public Fragment getItem(int position) {
            // Each position gets a new ReportTabFragment that carries the driver id and a
            // number_page of position + 1; for example, position 2 (the third tab) gets
            // number_page 3. Positions stay within 0..3 only while pageCount is 4.
            Fragment fragment = null;
            // Prepare fragment arguments
            Bundle args = new Bundle();
            args.putLong("driver_id", driver.getId());
            // Setup tabs content
            switch (position) {
                case 0:
                    fragment = new ReportTabFragment();
                    args.putInt("number_page", 1);
                    break;
                case 1:
                    fragment = new ReportTabFragment();
                    args.putInt("number_page", 2);
                    break;
                case 2:
                    fragment = new ReportTabFragment();
                    args.putInt("number_page", 3);
                    break;
                case 3:
                    fragment = new ReportTabFragment();
                    args.putInt("number_page", 4);
                    break;
            }
            // FragmentPagerAdapter calls getItem only when it holds no fragment for that position;
            // after that, the fragment manager keeps the fragment along with these arguments.
            fragment.setArguments(args);
            return fragment;
        }
        // Get count pages
        @Override
        public int getCount() {
            return pageCount;
        }
        // Get tab title
        @Override
        public CharSequence getPageTitle(int position) {
            // This indexes tabTitles directly, so a position beyond the list throws
            // IndexOutOfBoundsException.
            return tabTitles.get(position);
        }
    }
}
