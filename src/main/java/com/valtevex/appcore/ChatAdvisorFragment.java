/*
 * Shows one chat thread, whose role is chosen from initExtraInt in onCreateView. onResume tells
 * BackgroundService which role is on screen, registers the local receiver that reruns refresh when
 * the service broadcasts a chat update, and opens the city picker when no city is stored yet;
 * onPause undoes both registrations. Text and photos both go through queue, which inserts a row
 * and starts the service with the express delay. For a photo, onClick creates the file and stores
 * its path in the own data before starting the camera, and onActivityResult reads that path back
 * to queue or delete the file.
 */
package com.valtevex.appcore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevex.shamanapp.R;

import db.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The chat with the service advisor (role -2, the default) or the CEO (role -1, initExtraInt -1).
 * Messages are queued in the chat table and BackgroundService sends them; the advisor chat also
 * takes a photo for a live quote. The first time, the user picks the city the chat goes to.
 */
public class ChatAdvisorFragment extends MyFragment implements View.OnClickListener,
		MyPickerDialogFrag.onSendResultListener {

	public static final int ROLE_CEO = -1;
	public static final int ROLE_ADVISOR = -2;
	public static final int REQUEST_CODE_CITY = 41;
	public static final int REQUEST_CODE_LIVE_QUOTE_PIC = 0x0026;

	int role;
	ListView list;
	EditText input;
	DatabaseHelper db;

	/**
	 * Registered only between onResume and onPause, so refreshes happen only while the screen is
	 * in the foreground.
	 */
	private final BroadcastReceiver refresher = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/** Where live quote photos are kept; queued photo rows name a file in it. */
	public static File getAlbumDir() {
		// Creates the folder on first use; File.createTempFile in onClick needs the directory to
		// exist.
		File ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"/Accessbox/LiveQuote");
		if (!ret.exists())
			ret.mkdirs();
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any initExtraInt other than -1, including the default 0, gives the advisor role.
		role = (initExtraInt == ROLE_CEO) ? ROLE_CEO : ROLE_ADVISOR;
		db = new DatabaseHelper(getActivity());
		View v = inflater.inflate(R.layout.frag_chat, container, false);
		list = (ListView) v.findViewById(R.id.list);
		input = (EditText) v.findViewById(R.id.chat_input);
		v.findViewById(R.id.chat_send).setOnClickListener(this);
		View photo = v.findViewById(R.id.chat_photo);
		photo.setOnClickListener(this);
		// Only the advisor chat offers the photo button, so the camera path is reached only with
		// role -2.
		photo.setVisibility(role == ROLE_ADVISOR ? View.VISIBLE : View.GONE);
		return v;
	}

	/**
	 * Each role keeps its own chosen city in the own data, so picking a city for one chat leaves
	 * the other chat's city empty.
	 */
	private String cityField() {
		return (role == ROLE_CEO) ? MyJSONData.FIELD_OWN_CEO_CHAT_CITY_NAME
				: MyJSONData.FIELD_OWN_ADVISOR_CHAT_CITY_NAME;
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBarTitleView.setText(role == ROLE_CEO ? "CEO Chat" : "Live Quote");
		BackgroundService.setChatRoleObserver(role);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refresher,
				new IntentFilter(BackgroundService.INTENT_FILTER_CHAT_UPDATE_ACTION));
		refresh();
		// The picker opens only when this role has no stored city, the role has at least one city
		// configured, and no fragment tagged "picker" plus the request code ("picker41") is
		// already in the fragment manager, which keeps a second resume from stacking another
		// picker.
		String[] cities = (role == ROLE_CEO) ? StaticConfig.LOCS_CHAT_CEO : StaticConfig.LOCS_CHAT_ADVISOR;
		if (new MyJSONData(getActivity(), MyJSONData.TYPE_OWN).fetchData(cityField()).equals("") && cities.length > 0
				&& getFragmentManager().findFragmentByTag("picker" + REQUEST_CODE_CITY) == null)
			showPicker(role == ROLE_CEO ? MyPickerDialogFrag.TYPE_CHAT_CEO_CITY_LIST_PICKER
					: MyPickerDialogFrag.TYPE_CHAT_ADVISOR_CITY_LIST_PICKER, REQUEST_CODE_CITY);
	}

	@Override
	public void onPause() {
		super.onPause();
		BackgroundService.unsetChatRoleObserver();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refresher);
	}

	@Override
	public void onSendResult(String value, int requestCode) {
		MyJSONData.editMyData(getActivity(), new String[] { cityField() }, new String[] { value }, MyJSONData.TYPE_OWN);
	}

	/** Shows the thread and marks what the other side sent as read. */
	void refresh() {
		// Every refresh builds a new adapter over the role's rows and then marks them read, so
		// messages that arrive while the screen is open are marked read as soon as they are shown.
		List<ChatMessages> rows = db.selectForRole(role);
		db.markAllReadForRole(role);
		list.setAdapter(new ArrayAdapter<ChatMessages>(getActivity(), R.layout.row_text, rows) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				ChatMessages m = getItem(position);
				// Sender id 1 is the user; those rows are right-aligned and end with the delivery
				// state. Flag 1 shows "sent", -1 shows "failed", any other value shows "sending";
				// for example a text "Hi" with flag -1 reads "Hi", then on the next line its
				// timestamp and "  failed".
				boolean mine = m.getSenderId() == 1;
				String state = (m.getDeliveryFlag() == 1) ? "sent" : (m.getDeliveryFlag() == -1) ? "failed" : "sending";
				row.setText((m.getMessageType() == 1 ? "[Photo] " : "") + m.getMessage() + "\n" + m.getTimestamp()
						.replace('\n', ' ') + (mine ? "  " + state : ""));
				row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
				return row;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chat_send) {
			String text = input.getText().toString().trim();
			if (text.equals("")) {
				Toast.makeText(getActivity(), "Please type a message!", Toast.LENGTH_LONG).show();
			} else {
				queue(0, text);
				input.setText("");
			}
		} else {
			// The file name starts with "LiveQuote_", the current time in yyyyMMdd_HHmmss form and
			// an underscore, after which createTempFile adds its own unique part and ".jpg". The
			// path is saved to the own data before the camera starts, because the camera result
			// carries no file name and the fragment's fields may not survive while the camera
			// runs.
			try {
				File f = File.createTempFile("LiveQuote_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
						+ "_", ".jpg", getAlbumDir());
				MyJSONData.editMyData(getActivity(), new String[] { MyJSONData.FIELD_QUOTE_PHOTO_ATTEMPT_PATH },
						new String[] { f.getAbsolutePath() }, MyJSONData.TYPE_OWN);
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				// Started on the activity, so the result arrives at
				// ContentOnlyFragActivity.onActivityResult, which forwards it to the fragment in
				// the content frame.
				getActivity().startActivityForResult(i, REQUEST_CODE_LIVE_QUOTE_PIC);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(), "Sorry! Camera not available.", Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Toast.makeText(getActivity(), "Problem creating image location!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/** The host activity hands the camera's result on: a photo taken is queued, any other is deleted. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity forwards every result, so codes other than the live quote photo are ignored
		// here.
		if (requestCode != REQUEST_CODE_LIVE_QUOTE_PIC)
			return;
		File photo = new File(new MyJSONData(getActivity(), MyJSONData.TYPE_OWN).fetchData(MyJSONData.FIELD_QUOTE_PHOTO_ATTEMPT_PATH));
		// Only the file name is queued, with type 1 marking it as a photo. On a cancelled capture
		// the empty file that createTempFile made is deleted.
		if (resultCode == Activity.RESULT_OK)
			queue(1, photo.getName());
		else
			photo.delete();
	}

	/** Stores the message for BackgroundService and has it send at once. */
	private void queue(int type, String message) {
		// Sender 1 is the user and the receiver is the role (-1 or -2); the city is the one stored
		// for this role, or an empty string if none was picked. The row is inserted and the list
		// refreshed before the service starts, so the new message shows at once.
		ContentValues row = new ContentValues();
		row.put(DatabaseHelper.COL_CHAT_MSG, message);
		row.put(DatabaseHelper.COL_CHAT_SENDER, 1);
		row.put(DatabaseHelper.COL_CHAT_RECEIVER, role);
		row.put(DatabaseHelper.COL_CHAT_TYPE, type);
		row.put(DatabaseHelper.COL_CHAT_CITY, new MyJSONData(getActivity(), MyJSONData.TYPE_OWN).fetchData(cityField()));
		row.put(DatabaseHelper.COL_CHAT_TIMESTAMP, DatabaseHelper.getCurrentTime());
		db.insert(row);
		refresh();
		getActivity().startService(new Intent(getActivity(), BackgroundService.class).putExtra(
				BackgroundService.INTENT_EXTRA_NEW_DELAY_KEY, BackgroundService.DELAY_EXPRESS));
	}
}
