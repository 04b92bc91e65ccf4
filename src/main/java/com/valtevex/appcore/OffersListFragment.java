/*
 * Lists the offers in a plain ListView. getOffersData is static, so other code can read the stored
 * offers without this screen. onCreateView reads them only once, so offers stored while the screen
 * is open appear only when the view is created again.
 */
package com.valtevex.appcore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.shamanapp.R;

import org.json.JSONArray;

/**
 * The offers tab: the offers that BackgroundService stores in offers_data.txt under offers_list,
 * with their images from the app's private files.
 */
public class OffersListFragment extends MyFragment {

	public static final String OFFERS_FILE = "offers_data.txt";

	public static Offers[] getOffersData(Context context) {
		// A missing or unparsable file gives an empty list and so an empty screen.
		JSONArray list = MyIO.fileToJSONArray(context, OFFERS_FILE, "offers_list");
		Offers[] offers = new Offers[list.length()];
		for (int i = 0; i < offers.length; i++)
			offers[i] = new Offers(list.optJSONObject(i));
		return offers;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.frag_list, container, false);
		list.setAdapter(new ArrayAdapter<Offers>(getActivity(), R.layout.row_offer, getOffersData(getActivity())) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Title, text and image are set on every call, so a recycled row shows only the
				// current offer.
				View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(
						R.layout.row_offer, parent, false);
				Offers offer = getItem(position);
				((TextView) row.findViewById(R.id.offer_title)).setText(offer.getTitle());
				((TextView) row.findViewById(R.id.offer_text)).setText(offer.getText());
				// The image name is used as stored, without trimming, and a name with no such file
				// hides the image.
				showImage((ImageView) row.findViewById(R.id.offer_image), getContext().getFileStreamPath(offer.getImage()));
				return row;
			}
		});
		actionBarTitleView.setText("Offers");
		return list;
	}
}
