/*
 * Robolectric tests for the location pickers, the hotlines screen and its call log, the accident
 * tab's emergency contact and the pay-now page, each run against a fresh test server with a
 * logged-in user. The before hook resets the server and writes the login. The after hook empties
 * the static pickers and hotline lists in StaticConfig and HotlinesFragment, so one test's fetched
 * data cannot satisfy another test's waits. Screens are opened from launcher info looked up by
 * name. Offline behaviour is produced by clearing the shadow connectivity manager's active
 * network.
 */
package com.valtevex.appcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.shamanapp.R;

import db.DatabaseHelper;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotlinesLocationsTest {

	/**
	 * Shared application context, so the helpers and the code under test read and write the same
	 * storage.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activity from the latest open call; tests read views and started intents from it.
	 */
	private ContentOnlyFragActivity screen;

	@Before
	public void loggedIn() throws Exception {
		AppTestSupport.freshServer();
		AppTestSupport.loggedIn(app, "9800000001", "mercedes");
	}

	@After
	public void reset() {
		// The chained assignment gives all four location pickers one empty array, so waits such as
		// LOCS_CHAT_CEO.length > 0 only pass after a new fetch replaces it.
		StaticConfig.LOCS_SERVICE_STATIONS = StaticConfig.LOCS_CHAT_CEO = StaticConfig.LOCS_CHAT_ADVISOR = StaticConfig.LOCS_ENQUIRY = new String[0];
		// Empty lists rather than null, so the isEmpty waits in the next test stay well defined.
		StaticConfig.SERVICE_HOTLINE_SELECTOR = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
		HotlinesFragment.OTHER_HOTLINES = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
	}

	/** Takes the network away; gives back what was active. */
	private NetworkInfo offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the app sees itself as offline; the info returned lets a test
		// restore connectivity later, as callsMadeOfflineAreCountedAndResent does.
		shadowOf(cm).setActiveNetworkInfo(null);
		return online;
	}

	private Fragment open(String launcher) {
		ConfigInfo.Launcher l = StaticConfig.getLauncherInfoFromName(launcher);
		// Launchers whose launch type is 21 are opened as a tab of ContentWithTabsActivity by
		// their associated tab index; all others go to ContentOnlyFragActivity with the whole
		// launcher as an extra.
		boolean tab = l.getLaunchType() == 21;
		Class<? extends ContentOnlyFragActivity> activity = tab ? ContentWithTabsActivity.class : ContentOnlyFragActivity.class;
		Intent i = tab ? new Intent(app, activity).putExtra("tabIndex", l.getAssociatedTabID()) : new Intent(app, activity)
				.putExtra("fragmentLauncher", l);
		screen = Robolectric.buildActivity(activity, i).setup().get();
		// Idling the main looper runs pending fragment transactions, so content_frame holds the
		// launched fragment before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Scans every helper row and returns the log_count of the last row whose helper_hotline_id
	 * matches; -1 means no row exists for that hotline, which differs from 0 (row present, nothing
	 * pending).
	 */
	private int logCount(int hotlineId) {
		HotlinesDataSource ds = new HotlinesDataSource(app);
		Cursor c = ds.getDataFromHelper();
		int count = -1;
		while (c.moveToNext())
			if (c.getInt(c.getColumnIndex("helper_hotline_id")) == hotlineId)
				count = c.getInt(c.getColumnIndex("log_count"));
		ds.close();
		return count;
	}

	/**
	 * Inserts a stored location row straight into the local database with service flag 1 and the
	 * given change set, so a test can see whether a fetch replaced or kept stored rows.
	 */
	private static void location(String name, int changeSet) {
		ContentValues cv = new ContentValues();
		cv.put("loc_name", name);
		cv.put("loc_service", 1);
		cv.put("loc_change_set", changeSet);
		new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("locatios_db", null, cv);
	}

	@Test
	public void locationsFillEachPickerByItsFlag() throws Exception {
		// Change set 1 is not the server's (the next test shows 2 being kept), so the fetch
		// started by MainActivity replaces "Old"; the wait uses LOCS_CHAT_CEO because it stays
		// empty until that fetch fills it.
		location("Old", 1);
		Robolectric.buildActivity(MainActivity.class).setup();
		AppTestSupport.waitUntil(() -> StaticConfig.LOCS_CHAT_CEO.length > 0);
		// One fetch fills each picker only with the locations whose flag matches it, so the four
		// arrays differ.
		assertArrayEquals(new String[] { "Worli", "Thane" }, StaticConfig.LOCS_SERVICE_STATIONS);
		assertArrayEquals(new String[] { "Worli", "Pune" }, StaticConfig.LOCS_CHAT_CEO);
		assertArrayEquals(new String[] { "Worli", "Thane" }, StaticConfig.LOCS_CHAT_ADVISOR);
		assertArrayEquals(new String[] { "Worli", "Pune" }, StaticConfig.LOCS_ENQUIRY);

		// With the arrays cleared and no network, the new MainActivity must rebuild the
		// service-station picker from the rows the previous fetch stored.
		reset();
		offline();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertArrayEquals(new String[] { "Worli", "Thane" }, StaticConfig.LOCS_SERVICE_STATIONS);
	}

	@Test
	public void sameServerChangeSetKeepsStoredLocations() throws Exception {
		// Change set 2 matches the server's, so the fetch keeps the stored row and the picker
		// shows only "Kept" instead of the server's list.
		location("Kept", 2);
		ServiceLocations.fetchLocations(app);
		AppTestSupport.waitUntil(() -> StaticConfig.LOCS_SERVICE_STATIONS.length > 0);
		assertArrayEquals(new String[] { "Kept" }, StaticConfig.LOCS_SERVICE_STATIONS);
	}

	@Test
	public void hotlinesScreenDialsAndLogsCalls() throws Exception {
		// Fetching directly fills the static hotline selectors and OTHER_HOTLINES before the
		// screen is opened.
		new HotlinesFragment().fetchHotlinesFromServer(app);
		AppTestSupport.waitUntil(() -> !StaticConfig.SERVICE_HOTLINE_SELECTOR.isEmpty());
		assertEquals("02261234511", StaticConfig.INSURANCE_HOTLINE_SELECTOR.get(0).getNumber());
		assertEquals(2, HotlinesFragment.OTHER_HOTLINES.size());

		open("hotlines");
		ListView list = (ListView) screen.findViewById(R.id.list);
		// The adapter holds five rows built from the fetched hotlines; row 0 starts with its group
		// name followed by a newline.
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("Service\n"));
		// Clicking position 3 starts a tel: dial intent and reports a call for hotline id 5; once
		// the server has it, the local log count for that id is 0, so no call is left pending.
		list.performItemClick(null, 3, 3);
		assertEquals("tel:18002001234", shadowOf(screen).getNextStartedActivity().getDataString());
		AppTestSupport.waitUntil(() -> AppTestSupport.server.hotlineCalls("9800000001", "5") == 1);
		assertEquals(0, logCount(5));
	}

	@Test
	public void callsMadeOfflineAreCountedAndResent() throws Exception {
		new HotlinesFragment().fetchHotlinesFromServer(app);
		AppTestSupport.waitUntil(() -> !StaticConfig.SERVICE_HOTLINE_SELECTOR.isEmpty());
		open("hotlines");
		NetworkInfo online = offline();
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Both clicks happen offline and cannot be reported, so the helper row for hotline 1
		// counts 2 pending calls.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		assertEquals(2, logCount(1));
		Robolectric.buildActivity(MainActivity.class).setup(); // offline: nothing is resent
		assertEquals(2, logCount(1));

		// Restoring the saved network lets the next MainActivity start resend the pending calls;
		// the server then has both and the local count falls to 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
		Robolectric.buildActivity(MainActivity.class).setup();
		AppTestSupport.waitUntil(() -> logCount(1) == 0);
		assertEquals(2, AppTestSupport.server.hotlineCalls("9800000001", "1"));
	}

	@Test
	public void accidentTabKeepsAndDialsTheContact() {
		open("accident");
		assertEquals("No emergency contact set", ((TextView) screen.findViewById(R.id.emg_contact)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.emg_call).getVisibility());
		// Saving checks one field at a time: with no name the name toast shows, with a name but no
		// number the number toast shows, and only with both is the contact stored and shown as
		// "name: number".
		screen.findViewById(R.id.emg_save).performClick();
		assertEquals("Please enter the contact's name!", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.emg_name)).setText("Ravi");
		screen.findViewById(R.id.emg_save).performClick();
		assertEquals("Please enter the contact's number!", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.emg_number)).setText("9811111111");
		screen.findViewById(R.id.emg_save).performClick();
		assertEquals("Ravi: 9811111111", ((TextView) screen.findViewById(R.id.emg_contact)).getText().toString());
		// The call button, hidden while no contact is set, dials the saved number.
		screen.findViewById(R.id.emg_call).performClick();
		assertEquals("tel:9811111111", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void payNowShowsTheDealersPageForTheNumber() {
		// The pay_now fragment's root is a ViewGroup whose first child is the WebView; the URL it
		// loads carries the logged-in number as the phone query parameter.
		WebView page = (WebView) ((ViewGroup) open("pay_now").getView()).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("http://dashboard.example/northgatemotors/apis/v2/payment?phone=9800000001", url);
		// Fetching the same URL from the test server returns a page containing "Unpaid".
		assertTrue(RestClient.fetch(url, null).contains("Unpaid"));
	}
}
