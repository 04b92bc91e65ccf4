package com.valtevex.appcore;

import android.content.Context;

import java.util.ArrayList;

/**
 * The dealer's hotlines: fetched from the server into hotlines_list, the selectors the reminders
 * read, the Hotlines screen and the call log.
 */
public class HotlinesFragment extends MyFragment {

	public void fetchHotlinesFromServer(Context context) {
	}

	public void update9Hotlines(Context context) {
	}

	public void updateOtherHotlines(Context context) {
	}

	public void sendToServer(int mode, ArrayList<ConfigInfo.Hotline.GroupEntity> numbers, Context context) {
	}
}
