/*
 * Hosts two swipeable tabs, the SOS button and the list of received signals, with a tab strip
 * bound to the pager. The driver comes from the host activity, which must be a WorkShiftActivity
 * for the cast to succeed. Its id is handed to each tab fragment as the "driver_id" argument.
 */
package com.jalralin.driver.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.List;

public class SosFragment extends Fragment{
	
	View rootView;
	PagerAdapter pagerAdapter;
	ViewPager viewPager;
	TabLayout tabLayout;
	Driver driver;
	/**
	 * Must match the number of titles in tabTitles and the cases in getItem.
	 */
	int tabCount = 2;
	List<String> tabTitles;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sos, container, false);
		
		driver = ((WorkShiftActivity) getActivity()).getDriver();
		
		tabTitles = new ArrayList<String>();
		tabTitles.add(getString(R.string.text_title_tabsos));
		tabTitles.add(getString(R.string.text_title_tabsoslist));

		viewPager = rootView.findViewById(R.id.sos_pager);
		// Uses the child fragment manager because the tab fragments are nested inside this
		// fragment.
		pagerAdapter = new SosPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		tabLayout = rootView.findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);
		
		// Every listed state maps to white, so tab text stays white whether the tab is selected or
		// not.
		ColorStateList colorState = new ColorStateList(new int[][] { new int[] { android.R.attr.state_enabled }, new int[] { -android.R.attr.state_checked }, new int[] { android.R.attr.state_pressed } }, new int[] { Color.WHITE, Color.WHITE, Color.WHITE });
		tabLayout.setTabTextColors(colorState);
		
		return rootView;
	}
	
	private class SosPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		
		public SosPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}
		
		@Override
		public int getCount() {
			return tabCount;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Bundle bundle = new Bundle();
			// Each tab looks the driver up again from this id rather than sharing the object.
			bundle.putLong("driver_id", driver.getId());
			
			switch (position) {
			case 0:
				fragment = new SosButtonFragment();
				break;
			case 1:
				fragment = new SosListFragment();
				break;
			}
			fragment.setArguments(bundle);
			return fragment;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles.get(position);
		}
	}
}
