package com.valtevex.appcore;

import android.content.Context;

import org.json.JSONArray;

/**
 * The offers that BackgroundService stores in offers_data.txt under offers_list.
 */
public class OffersListFragment extends MyFragment {

	public static final String OFFERS_FILE = "offers_data.txt";

	public static Offers[] getOffersData(Context context) {
		JSONArray list = MyIO.fileToJSONArray(context, OFFERS_FILE, "offers_list");
		Offers[] offers = new Offers[list.length()];
		for (int i = 0; i < offers.length; i++)
			offers[i] = new Offers(list.optJSONObject(i));
		return offers;
	}
}
