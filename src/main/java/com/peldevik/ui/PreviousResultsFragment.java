/*
 * List fragment that shows the subfolder names of the results directory, newest first, by parsing
 * each name as a timestamp. A tap opens the Results activity for that folder. runs backs both the
 * adapter and the click handler, so a tapped position indexes the same name that is shown.
 */
package com.peldevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldevik.PeldeVik;
import com.peldevik.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Results tab: the runs in the results folder, newest first. Tapping one opens its results.
 */
public class PreviousResultsFragment extends ListFragment {

	private final List<String> runs = new ArrayList<String>();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(getString(R.string.no_results));
		updateList();
	}

	/**
	 * Reads the results folder again. Run folders are named by WorkloadController's timestamp
	 * format, which orders them by date.
	 */
	public void updateList() {
		// Cleared first so that calling updateList again rebuilds the list instead of adding
		// duplicates.
		runs.clear();
		File[] folders = new File(getResultsDir()).listFiles();
		// listFiles returns null when the directory is missing or cannot be read; the list then
		// stays empty and shows the no-results text.
		if (folders != null) {
			for (File folder : folders) {
				if (folder.isDirectory())
					runs.add(folder.getName());
			}
		}
		// Locale.US keeps month abbreviations in English whatever the phone's language, so the
		// same folder names parse on every device.
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMMMdd_HHmmss", Locale.US);
		Collections.sort(runs, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// Arguments are swapped, b before a, to give a descending, newest-first order.
				return runDate(df, b).compareTo(runDate(df, a));
			}
		});
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, runs));
	}

	private static Date runDate(SimpleDateFormat df, String name) {
		try {
			return df.parse(name);
		} catch (ParseException e) {
			// Names that do not parse sort as the epoch, so they fall to the end of the list.
			return new Date(0);
		}
	}

	private static String getResultsDir() {
		return PeldeVik.getPeldeVikRootDir() + "results/";
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(getActivity(), Results.class);
		i.putExtra("RESULT_FOLDER_PATH", getResultsDir() + runs.get(position) + "/");
		startActivity(i);
	}
}
