/*
 * Supplies a fixed array of fragments to a view pager. The page count is the array length, each
 * position returns the same fragment instance from the array, and tab titles come from each
 * fragment's own name.
 */
package com.evvofen.android.app.object;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evvofen.android.app.fragments.BaseFragment;

public class SideFragmentPagerAdapter extends FragmentPagerAdapter {

	public SideFragmentPagerAdapter(FragmentManager fragmentManager, BaseFragment[] fragments) {
		super(fragmentManager);
		mFragmentsList = fragments;
	}

	BaseFragment[] mFragmentsList;

	@Override
	public Fragment getItem(int position) {
		return mFragmentsList[position];
	}

	@Override
	public int getCount() {
		return mFragmentsList.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		BaseFragment frg = mFragmentsList[position];
		String name = frg.getFragmentName();
		// toUpperCase with no argument uses the device's default locale, so the tab title follows
		// that locale's casing rules.
		return name.toUpperCase();
	}
}
