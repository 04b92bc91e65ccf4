/*
 * Moves hotline data from the server to the screen. fetchHotlinesFromServer requests the list,
 * stores it through HotlinesDataSource, then reloads the static selectors in StaticConfig and
 * OTHER_HOTLINES from the database. The screen reloads those lists, shows them in the order
 * service, insurance, PUC, others, and on a tap dials the number and calls sendToServer in mode 1.
 * Calls that could not be logged are counted in hotline_helper, and a later mode 0 resend lowers
 * the count once the server accepts it. The static lists are shared by every instance and replaced
 * on each update.
 */
package com.valtevex.appcore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.shamanapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The dealer's hotlines: fetched from the server into hotlines_list, the service, insurance and
 * PUC selectors the reminders read, and the Hotlines screen, where a tap dials the number and logs
 * the call with the server. A call that cannot be logged is counted in hotline_helper and sent
 * again later (MainActivity.checkforHotlineLogSync).
 */
public class HotlinesFragment extends MyFragment implements AdapterView.OnItemClickListener {

	/** The departments other than service, insurance and PUC. */
	public static ArrayList<ConfigInfo.Hotline.GroupEntity> OTHER_HOTLINES = new ArrayList<ConfigInfo.Hotline.GroupEntity>();

	/**
	 * The order is fixed: index 0 picks the service selector, 1 insurance and 2 PUC, and the whole
	 * array is excluded to build OTHER_HOTLINES.
	 */
	private static final String[] SELECTOR_DEPARTMENTS = { "Service", "Insurance", "PUC" };

	/**
	 * Holds the adapter's rows in display order, so onItemClick maps a tapped position straight to
	 * its hotline.
	 */
	private final ArrayList<ConfigInfo.Hotline.GroupEntity> shown = new ArrayList<ConfigInfo.Hotline.GroupEntity>();

	public void fetchHotlinesFromServer(final Context context) {
		// A single try; the selectors reload from the database whatever the outcome, so without a
		// new list they still show what was stored before.
		new AsyncInvokeURLTask(new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String result) {
				// Without an answer the stored hotlines stay.
				JSONObject answer = RestClient.toJSON(result);
				if (answer.has("hotlines")) {
					HotlinesDataSource ds = new HotlinesDataSource(context);
					// A missing "changeset" gives 0 from optInt, which is then compared with the
					// stored change sets like any other value.
					ds.storeHotlines(answer.optInt("changeset"), answer.optJSONArray("hotlines"));
					ds.close();
				}
				update9Hotlines(context);
				updateOtherHotlines(context);
			}
		}, 1).execute(StaticConfig.API_FETCH_HOTLINES);
	}

	/**
	 * Runs one query per department, so each selector is a separate list holding only that
	 * department's numbers.
	 */
	public void update9Hotlines(Context context) {
		HotlinesDataSource ds = new HotlinesDataSource(context);
		StaticConfig.SERVICE_HOTLINE_SELECTOR = ds.getHotlines(false, SELECTOR_DEPARTMENTS[0]);
		StaticConfig.INSURANCE_HOTLINE_SELECTOR = ds.getHotlines(false, SELECTOR_DEPARTMENTS[1]);
		StaticConfig.PUC_HOTLINE_SELECTOR = ds.getHotlines(false, SELECTOR_DEPARTMENTS[2]);
		ds.close();
	}

	public void updateOtherHotlines(Context context) {
		HotlinesDataSource ds = new HotlinesDataSource(context);
		OTHER_HOTLINES = ds.getHotlines(true, SELECTOR_DEPARTMENTS);
		ds.close();
	}

	/**
	 * Logs a call to each hotline with the server. mode 1 is a new call: one that cannot be logged
	 * (offline or refused) is counted for later. mode 0 resends a counted call: its count falls when
	 * the server takes it.
	 */
	public void sendToServer(final int mode, ArrayList<ConfigInfo.Hotline.GroupEntity> numbers, final Context context) {
		for (final ConfigInfo.Hotline.GroupEntity hotline : numbers) {
			// Connectivity is checked per hotline before any request. Offline in mode 1 the call
			// is counted for later; offline in mode 0 the count stays as it is for the next sync.
			if (!Utils.isNetworkConnected(context)) {
				if (mode == 1)
					changeLogCount(context, hotline, 1);
				continue;
			}
			try {
				new AsyncInvokeURLTask(new AsyncInvokeURLTask.OnPostExecuteListener() {

					@Override
					public void onPostExecute(String result) {
						// Only an answer whose "success" is true counts as logged; a missing
						// field, false or no answer all count as not logged. Outcomes: mode 1
						// logged changes nothing, mode 1 not logged adds 1, mode 0 logged
						// subtracts 1, mode 0 not logged changes nothing.
						boolean logged = RestClient.toJSON(result).optBoolean("success");
						if (logged && mode == 0)
							changeLogCount(context, hotline, -1);
						else if (!logged && mode == 1)
							changeLogCount(context, hotline, 1);
					}
				}, 1).execute(StaticConfig.API_HOTLINE_LOG + "?phone="
						+ URLEncoder.encode(new MyJSONData(context, MyJSONData.TYPE_OWN).fetchData("own_num"), "UTF-8") + "&hotline_id="
						+ hotline.getHotlineId());
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * Opens and closes its own data source on each change, so it works from the async callbacks
	 * with only a context.
	 */
	private static void changeLogCount(Context context, ConfigInfo.Hotline.GroupEntity hotline, int delta) {
		HotlinesDataSource ds = new HotlinesDataSource(context);
		ds.changeLogCount(hotline.getHotlineId(), delta);
		ds.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The lists are reloaded from the database each time the view is created, so the screen
		// shows the latest stored hotlines.
		ListView list = (ListView) inflater.inflate(R.layout.frag_list, container, false);
		update9Hotlines(getActivity());
		updateOtherHotlines(getActivity());
		shown.clear();
		shown.addAll(StaticConfig.SERVICE_HOTLINE_SELECTOR);
		shown.addAll(StaticConfig.INSURANCE_HOTLINE_SELECTOR);
		shown.addAll(StaticConfig.PUC_HOTLINE_SELECTOR);
		shown.addAll(OTHER_HOTLINES);
		list.setAdapter(new ArrayAdapter<ConfigInfo.Hotline.GroupEntity>(getActivity(), R.layout.row_text, shown) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				ConfigInfo.Hotline.GroupEntity h = getItem(position);
				row.setText(h.getDepartmentName() + "\n" + h.getLabel() + ": " + h.getNumber());
				return row;
			}
		});
		list.setOnItemClickListener(this);
		actionBarTitleView.setText("Hotlines");
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes shown, the same list the adapter holds, so the row tapped and the
		// hotline dialled always match.
		ConfigInfo.Hotline.GroupEntity h = shown.get(position);
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + h.getNumber())));
		ArrayList<ConfigInfo.Hotline.GroupEntity> call = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
		call.add(h);
		// The later callbacks use the application context, which stays valid after this screen's
		// activity is gone.
		sendToServer(1, call, getActivity().getApplicationContext());
	}
}
