/*
 * Shows and edits the car's next service date and service centre, both read from the car data file
 * by populate. The date picker and the service-centre list picker return through onSendResult. It
 * writes the value into the car file, sends the own and car data to the server, and redraws. The
 * hotline button appears only when StaticConfig lists a hotline.
 */
package com.valtevex.appcore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevex.shamanapp.R;

/**
 * The service tab: the next service date and the service centre, kept in the car file and sent to
 * the dealer, and a call to the service hotline.
 */
public class ServiceFragment extends MyFragment implements View.OnClickListener,
		MyPickerDialogFrag.onSendResultListener {

	public static final int REQUEST_CODE_SERVICE_SET_DATE = 29;
	public static final int REQUEST_CODE_SERVICE_CENTRE = 31;

	TextView dateView, centreView;
	View callButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_service, container, false);
		dateView = (TextView) v.findViewById(R.id.service_date);
		centreView = (TextView) v.findViewById(R.id.service_centre);
		callButton = v.findViewById(R.id.service_call);
		callButton.setOnClickListener(this);
		v.findViewById(R.id.service_set_date).setOnClickListener(this);
		v.findViewById(R.id.service_choose_centre).setOnClickListener(this);
		actionBarTitleView.setText("Service");
		populate();
		return v;
	}

	private void populate() {
		MyJSONData car = new MyJSONData(getActivity(), MyJSONData.TYPE_CAR);
		String date = car.fetchData("next_service_date");
		// An empty stored date shows Not set, and any other value goes through
		// MyJSONData.formatFileDateToDisplay.
		dateView.setText(date.equals("") ? "Not set" : MyJSONData.formatFileDateToDisplay(date));
		String centre = car.fetchData("service_provider");
		centreView.setText(centre.equals("") ? "Not chosen" : centre);
		// Hiding the button for an empty hotline list keeps get(0) in onClick from running on that
		// list.
		callButton.setVisibility(StaticConfig.SERVICE_HOTLINE_SELECTOR.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_set_date:
			showPicker(MyPickerDialogFrag.TYPE_DATE_PICKER, REQUEST_CODE_SERVICE_SET_DATE);
			break;
		case R.id.service_choose_centre:
			showPicker(MyPickerDialogFrag.TYPE_SERVICE_LIST_PICKER, REQUEST_CODE_SERVICE_CENTRE);
			break;
		case R.id.service_call:
			// Dials only the first hotline, and ACTION_DIAL opens the dialer without placing the
			// call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ StaticConfig.SERVICE_HOTLINE_SELECTOR.get(0).getNumber())));
			break;
		}
	}

	@Override
	public void onSendResult(String value, int requestCode) {
		// Any request code other than the date code is taken as the centre choice.
		String key = (requestCode == REQUEST_CODE_SERVICE_SET_DATE) ? "next_service_date" : "service_provider";
		// A false result from editMyData is treated as no car data yet, which is what the toast
		// tells the user.
		if (MyJSONData.editMyData(getActivity(), new String[] { key }, new String[] { value }, MyJSONData.TYPE_CAR)) {
			// Both files are read again after the edit, so the server receives the new value.
			MyCarBaseFragment.pingInsuPUCUpdateToServer(new MyJSONData(getActivity(), MyJSONData.TYPE_OWN), new MyJSONData(getActivity(), MyJSONData.TYPE_CAR));
			populate();
		} else {
			Toast.makeText(getActivity(), "Please add your car details in My Car first!", Toast.LENGTH_LONG).show();
		}
	}
}
