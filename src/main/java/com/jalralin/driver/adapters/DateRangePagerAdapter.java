/*
 * Builds a four-tab pager in which each tab is an IncomeWeekTabFragment given a start and end date
 * from one flat dates list. Tab titles come from titles.
 */
package com.jalralin.driver.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.jalralin.driver.fragments.IncomeWeekTabFragment;

import java.util.List;

public class DateRangePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private final int pageCount = 4;
    private List<String> titles;
    private List<String> dates;

    public DateRangePagerAdapter(FragmentManager fm, List<String> titles, List<String> dates) {
        super(fm);
        this.titles = titles;
        this.dates = dates;
    }

    /**
     * Page n reads dates[2n+1] as its start and dates[2n] as its end, so page 0 uses entries 1 and
     * 0 and page 3 uses 7 and 6. dates therefore needs at least eight entries and titles at least
     * four.
     */
    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        Fragment fragment = new IncomeWeekTabFragment();
        if (position == 0) {
            bundle.putString("date_start", dates.get(1));
            bundle.putString("date_end", dates.get(0));
        } else  if (position == 1) {
            bundle.putString("date_start", dates.get(3));
            bundle.putString("date_end", dates.get(2));
        } else  if (position == 2) {
            bundle.putString("date_start", dates.get(5));
            bundle.putString("date_end", dates.get(4));
        } else  if (position == 3) {
            bundle.putString("date_start", dates.get(7));
            bundle.putString("date_end", dates.get(6));
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object != null && ((Fragment) object).getView() == view;
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged drops and recreates all
     * pages with fresh arguments.
     */
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

}
