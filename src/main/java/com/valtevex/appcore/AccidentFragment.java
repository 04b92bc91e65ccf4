/*
 * Shows and edits the emergency contact stored in the emergency JSON data. onCreateView wires the
 * views and fills them through populate, and onClick either dials the stored number or checks the
 * two text fields and saves them. populate reads the stored data again on every call, so after a
 * save the label and the call button match what was just written.
 */
package com.valtevex.appcore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevex.shamanapp.R;

/**
 * The accident tab: the emergency contact kept in the emergency data file, set here and dialled.
 */
public class AccidentFragment extends MyFragment implements View.OnClickListener {

	TextView contactView;
	EditText nameEdit, numberEdit;
	View callButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_accident, container, false);
		contactView = (TextView) v.findViewById(R.id.emg_contact);
		nameEdit = (EditText) v.findViewById(R.id.emg_name);
		numberEdit = (EditText) v.findViewById(R.id.emg_number);
		callButton = v.findViewById(R.id.emg_call);
		callButton.setOnClickListener(this);
		v.findViewById(R.id.emg_save).setOnClickListener(this);
		actionBarTitleView.setText("Accident");
		populate();
		return v;
	}

	/**
	 * An empty stored number means no contact is set: the label says so and the call button is set
	 * to GONE, so it cannot be tapped until a number is saved.
	 */
	private void populate() {
		MyJSONData emg = new MyJSONData(getActivity(), MyJSONData.TYPE_EMERGENCY);
		String number = emg.fetchData(MyJSONData.FIELD_EMERGENCY_CONTACT_NUMBER);
		contactView.setText(number.equals("") ? "No emergency contact set" : emg
				.fetchData(MyJSONData.FIELD_EMERGENCY_CONTACT_NAME) + ": " + number);
		callButton.setVisibility(number.equals("") ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.emg_call) {
			// The number is read again at tap time instead of taken from the label, so it is
			// always the one saved last; ACTION_DIAL opens the dialer with the number filled in
			// and does not place the call itself.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ new MyJSONData(getActivity(), MyJSONData.TYPE_EMERGENCY)
							.fetchData(MyJSONData.FIELD_EMERGENCY_CONTACT_NUMBER))));
			return;
		}
		// Any click that is not the call button is treated as the save button. Both fields are
		// trimmed, so input of only spaces counts as empty, and the name is checked before the
		// number.
		String name = nameEdit.getText().toString().trim(), number = numberEdit.getText().toString().trim();
		if (name.equals("")) {
			Toast.makeText(getActivity(), "Please enter the contact's name!", Toast.LENGTH_LONG).show();
		} else if (number.equals("")) {
			Toast.makeText(getActivity(), "Please enter the contact's number!", Toast.LENGTH_LONG).show();
		} else if (MyJSONData.changeEmergencyContact(getActivity(), name, number)) {
			populate();
		}
	}
}
