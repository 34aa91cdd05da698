/*
 * Supplies the main pager's pages in this order: first screen, previous results, system info and,
 * only when PeldeVik.developerModeActivated is set, settings. getCount reads that static flag on
 * each call, so changing it alters the page count once the pager refreshes. Page titles come from
 * MasterFragment.getTitle for the same position, and the indexes there must match the switch in
 * getItem.
 */
package com.peldevik.ui;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.peldevik.PeldeVik;

public class SampleAdapter extends FragmentStatePagerAdapter {

	Context context = null;
	
	public SampleAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context=context;
	}

	public int getCount() {
		if(PeldeVik.developerModeActivated)
			return 4;
		return 3;
	}

	@Override
	public Fragment getItem(int index) {
		// Any index other than 0 to 3 returns null.
		System.out.println("getItem (sampleadapter) " + index);
		Fragment newFragment=null;
		
		switch (index) {

		case 0:
			newFragment=new FirstScreenFragment();
			break;
			
		case 1:
			newFragment=new PreviousResultsFragment();
			break;
						
		case 2:
			newFragment=new SystemInfoFragment();
			break;
			
		case 3:
			newFragment=new SettingsFragment();
			break;			
		}

		return newFragment;
	}
	
	@Override
	public int getItemPosition(Object object) {
		System.out.println("getItemPosition");
		// Whenever the pager rechecks positions, e.g. after notifyDataSetChanged, a
		// PreviousResultsFragment first refreshes its list. The fragment is then kept in place by
		// the superclass default, POSITION_UNCHANGED.
		if(object instanceof PreviousResultsFragment)
			((PreviousResultsFragment)object).updateList();
		return super.getItemPosition(object);
	}
		
	@Override
	public String getPageTitle(int position) {
		return MasterFragment.getTitle(context, position);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
	}

	@Override
	public Parcelable saveState() {
		return super.saveState();
	}

}
