/*
 * Sets up three swipeable taximeter tabs, for the meter, the current order and the navigator, with
 * a tab strip bound to the pager and all tab text in white.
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

import java.util.ArrayList;
import java.util.List;

public class TaximeterFragment extends Fragment{
	
	View rootView;
	PagerAdapter pagerAdapter;
	TabLayout tabLayout;
	/**
	 * Must agree with the three titles added in onCreateView and the three cases in getItem.
	 */
	int tabCount = 3;
	List<String> tabTitles;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_taximeter, container, false);

		tabTitles = new ArrayList<String>();
		tabTitles.add(getString(R.string.text_title_taximeter_taxi));
		tabTitles.add(getString(R.string.text_title_taximeter_order));
		tabTitles.add(getString(R.string.text_title_taximeter_navigator));
		
		ViewPager viewPager = rootView.findViewById(R.id.taximeter_pager);
		// The child fragment manager owns the tab fragments, since they live inside this fragment.
		pagerAdapter = new TaximeterPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		tabLayout = rootView.findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);
		
		// Each of the three states maps to white, so the selected tab is not set apart by color.
		ColorStateList colorState = new ColorStateList(new int[][] { new int[] { android.R.attr.state_enabled }, new int[] { -android.R.attr.state_checked }, new int[] { android.R.attr.state_pressed } }, new int[] { Color.WHITE, Color.WHITE, Color.WHITE });
		tabLayout.setTabTextColors(colorState);
		
		return rootView;
	}

	private class TaximeterPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		
		public TaximeterPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}
		
		@Override
		public int getCount() {
			return tabCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Tab fragments are created without arguments, and their position order matches
			// tabTitles.
			Fragment fragment = null;

			switch (position) {
			case 0:
				fragment = new TaximeterTabFragment();
				break;
			case 1:
				fragment = new TaximeterOrderFragment();
				break;
			case 2:
				fragment = new NavigatorTabFragment();
				break;
			}
			return fragment;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The title list is filled before the adapter is attached, so it is ready when the tab
			// strip asks for titles.
			return tabTitles.get(position);
		}
	}	
}
