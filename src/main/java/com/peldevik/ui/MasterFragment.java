package com.peldevik.ui;

import android.content.Context;

import com.peldevik.R;

/**
 * Tab titles of the main screen's pages.
 */
public class MasterFragment {

	private static final int[] TITLES = { R.string.tab_1, R.string.tab_2, R.string.tab_3, R.string.tab_4 };

	public static String getTitle(Context context, int position) {
		return context.getString(TITLES[position]);
	}
}
