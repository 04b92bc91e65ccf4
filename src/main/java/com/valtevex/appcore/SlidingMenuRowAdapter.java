/*
 * Renders each ConfigInfo.Launcher in the list as one sliding-menu row. getView reuses a recycled
 * row or inflates a new one from the row layout, then puts the launcher's label and icon on it.
 */
package com.valtevex.appcore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the sliding menu: each item's icon and label.
 */
public class SlidingMenuRowAdapter extends ArrayAdapter<ConfigInfo.Launcher> {

	private final int rowLayout;

	public SlidingMenuRowAdapter(Context context, int rowLayout, List<ConfigInfo.Launcher> items) {
		super(context, rowLayout, items);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a TextView because of this cast. A non-null convertView is
		// reused, so scrolling does not inflate new rows.
		TextView row = (TextView) ((convertView != null) ? convertView
				: LayoutInflater.from(getContext()).inflate(rowLayout, parent, false));
		ConfigInfo.Launcher item = getItem(position);
		row.setText(item.getLabel());
		// The icon is placed on the left at its own size; the three zeros leave the top, right and
		// bottom empty.
		row.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableResID(), 0, 0, 0);
		return row;
	}
}
