/*
 * Shows the driver's income as tabs, one for each of the current week and the three weeks before
 * it. fillWeekLabels works out the tab titles and an ISO date list holding each week's end date
 * and start date, newest week first. Both lists go to a pager adapter built on the child fragment
 * manager, and the tab strip is bound to the pager. The two resolved text colours are stored but
 * are not used after they are resolved.
 */
package com.jalralin.driver.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalralin.driver.R;
import com.jalralin.driver.adapters.DateRangePagerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class IncomeWeekFragment extends BaseFragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<String> dayLabels, isoDates;
    private View view;
    private TypedValue mainTextValue, subscribeTextValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_incomeweek, container, false);

        mainTextValue = new TypedValue();
        subscribeTextValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, subscribeTextValue, true);

        viewPager = view.findViewById(R.id.incomepager);
        tabLayout = view.findViewById(R.id.income_tabs);

        fillWeekLabels();
        // fillWeekLabels must run first, because the adapter takes the two lists it fills.
        DateRangePagerAdapter dateRangePagerAdapter = new DateRangePagerAdapter(getChildFragmentManager(), getDayLabels(), getIsoDates());

        viewPager.setAdapter(dateRangePagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    // Builds labels for the current week and the three weeks before it (weeks start on Monday);
    // isoDates holds each week's end date followed by its start date.
    public void fillWeekLabels() {
        dayLabels = new ArrayList<>();
        isoDates = new ArrayList<>();
        // All three formats use the device locale, so month abbreviations in the labels follow the
        // system language.
        final SimpleDateFormat shortDateFormat = new SimpleDateFormat("d", Locale.getDefault());
        final SimpleDateFormat monthDateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
        final SimpleDateFormat shortDateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        // With Monday as the first day of the week, this moves to Monday of the current week, and
        // on a Sunday it goes back six days.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        int firstMonth = calendar.get(Calendar.MONTH);
        String secondLabel, firstLabel;

        // The calendar now sits on Sunday. Its date goes first into isoDates as the week's end,
        // and it also becomes the right half of the label.
        calendar.add(Calendar.DATE, 6);
        int lastMonth = calendar.get(Calendar.MONTH);
        isoDates.add(shortDateFormat2.format(calendar.getTime()));
        secondLabel = monthDateFormat.format(calendar.getTime());
        // Moves back to Monday of the same week, so the start date can be formatted and added
        // after the end date.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // When the week crosses a month boundary, both ends show the month, as in "29 MMM-4 MMM".
        // Otherwise only the day is shown on the left, as in "5-11 MMM".
        if (firstMonth != lastMonth){
            firstLabel = monthDateFormat.format(calendar.getTime()).concat("-" + secondLabel);
        } else {
            firstLabel = shortDateFormat.format(calendar.getTime()).concat("-" + secondLabel);
        }
        dayLabels.add(firstLabel);
        isoDates.add(shortDateFormat2.format(calendar.getTime()));
        // Each pass steps one day back to the previous week's Sunday and then six more days back
        // to its Monday. That gives four labels and eight ISO dates in total.
        for (int i = 0; i < 3; i++) {
            calendar.add(Calendar.DATE, -1);
            secondLabel = monthDateFormat.format(calendar.getTime());
            isoDates.add(shortDateFormat2.format(calendar.getTime()));
            // In this loop, firstMonth holds the Sunday's month and lastMonth holds the Monday's
            // month; the check only tests whether they differ.
            firstMonth = calendar.get(Calendar.MONTH);
            calendar.add(Calendar.DATE, -6);
            lastMonth = calendar.get(Calendar.MONTH);
            if (firstMonth != lastMonth){
                firstLabel = monthDateFormat.format(calendar.getTime()).concat("-" + secondLabel);
            } else {
                firstLabel = shortDateFormat.format(calendar.getTime()).concat("-" + secondLabel);
            }
            isoDates.add(shortDateFormat2.format(calendar.getTime()));
            dayLabels.add(firstLabel);
        }
    }

    /**
     * Returns null until fillWeekLabels has run.
     */
    public List<String> getDayLabels(){
        return dayLabels;
    }

    public List<String> getIsoDates(){
        return isoDates;
    }
}
