/*
 * Loads the stored tips and shows each one as a list row, with subject and body separated by a
 * blank line. getTipsData is static, so other code can read the tips without creating this
 * fragment. When the stored list is absent or empty, a single built-in tip takes its place.
 */
package com.valtevex.appcore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtevex.shamanapp.R;

import org.json.JSONArray;

/**
 * The tips that BackgroundService stores in tooltips_data.txt under tooltips_list.
 */
public class TooltipsListFragment extends MyFragment {

	public static final String TOOLTIPS_FILE = "tooltips_data.txt";

	/** Never empty: without stored tips a built-in one stands in. */
	public static Tooltips[] getTipsData(Context context) {
		// Every entry must be a JSON object, because optJSONObject gives null for anything else
		// and the Tooltips constructor reads fields from what it receives.
		JSONArray list = MyIO.fileToJSONArray(context, TOOLTIPS_FILE, "tooltips_list");
		if (list.length() == 0)
			return new Tooltips[] { new Tooltips("Check your tyres",
					"Check the tyre pressure once a month and before long trips; the right pressure saves fuel.") };
		Tooltips[] tips = new Tooltips[list.length()];
		for (int i = 0; i < tips.length; i++)
			tips[i] = new Tooltips(list.optJSONObject(i));
		return tips;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.frag_list, container, false);
		Tooltips[] tips = getTipsData(getActivity());
		String[] rows = new String[tips.length];
		for (int i = 0; i < tips.length; i++)
			rows[i] = tips[i].getSubject() + "\n\n" + tips[i].getBody();
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_text, rows));
		// actionBarTitleView comes from the superclass and must already exist when onCreateView
		// runs.
		actionBarTitleView.setText("Tips");
		return list;
	}
}
