/*
 * Turns each service history entry into one text row of key: value lines and shows the rows in a
 * ListView, with a placeholder row when there are none.
 */
package com.valtevex.appcore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtevex.shamanapp.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The car file's service history, each entry with the fields the dealer's data gives it.
 */
public class ServiceHistoryFragment extends MyFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.frag_list, container, false);
		ArrayList<String> rows = new ArrayList<String>();
		JSONArray history = new MyJSONData(getActivity(), MyJSONData.TYPE_CAR).fetchJSONArray("service_history");
		// A missing history array skips the loop entirely.
		for (int i = 0; history != null && i < history.length(); i++) {
			JSONObject entry = history.optJSONObject(i);
			StringBuilder row = new StringBuilder();
			// A non-object entry has no keys and adds an empty row, and fields follow the
			// JSONObject's own key order.
			for (Iterator<String> keys = (entry != null) ? entry.keys() : null; keys != null && keys.hasNext();) {
				String key = keys.next();
				// For example, the key next_due with the value 10000 becomes the line next due:
				// 10000.
				row.append(row.length() > 0 ? "\n" : "").append(key.replace('_', ' ')).append(": ")
						.append(entry.optString(key));
			}
			rows.add(row.toString());
		}
		if (rows.isEmpty())
			rows.add("No service history yet.");
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_text, rows));
		actionBarTitleView.setText("Service History");
		return list;
	}
}
