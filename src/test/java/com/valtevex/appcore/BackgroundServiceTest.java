/*
 * Robolectric tests that start BackgroundService against a freshly seeded DealerServer and check
 * what one update cycle leaves behind. They inspect the car and own-data files, messages, tips,
 * offers, chat rows, notifications and downloaded documents. Each test logs in with a phone number
 * whose seed data selects the case, starts the service, and waits until unused_image_cleanup reads
 * "done". Setup moves the default time zone so that it is noon locally, and teardown restores the
 * zone, destroys the service and clears the static chat observer.
 */
package com.valtevex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();
	private ServiceController<BackgroundService> service;

	@Before
	public void noonLocalTime() throws Exception {
		AppTestSupport.freshServer();
		// Reminders run between 10:00 and 19:00: a zone where it is now noon.
		int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	@After
	public void stop() {
		// service stays null in tests that never started it.
		if (service != null)
			service.destroy();
		TimeZone.setDefault(zone);
		// The chat observer is static in BackgroundService, so it is cleared here. Otherwise one
		// test's observer would keep suppressing notifications in later tests.
		BackgroundService.unsetChatRoleObserver();
	}

	private void startAndWaitForCycle() throws Exception {
		// new_delay is in milliseconds, here 5 × 60 × 1000 = 300000. The test does not wait for
		// this delay; it waits for the cleanup marker below.
		Intent start = new Intent(app, BackgroundService.class).putExtra("new_delay", 5 * 60 * 1000);
		// Flags 0 and start id 1 are passed here; rescheduleAndWait later sends start id 2 to the
		// same service.
		service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
		// unused_image_cleanup reading "done" marks the end of a cycle, so every other result of
		// the cycle is checked only after it.
		AppTestSupport.waitUntil(() -> own().fetchData("unused_image_cleanup").equals("done"));
	}

	private MyJSONData own() {
		return new MyJSONData(app, 0);
	}

	private static String inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// Dates use the same dd-MM-yyyy form the data files store, so they compare as plain
		// strings; inDays(0) is today.
		return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void firstCycleStoresCarCmsDataChatAndDocuments() throws Exception {
		AppTestSupport.loggedIn(app, "9800000001", "mercedes");
		startAndWaitForCycle();
		MyJSONData car = new MyJSONData(app, 1);
		assertEquals("Asha Rao", car.fetchData("owner"));
		// The seed gives a service date five days ahead of today.
		assertEquals(inDays(5), car.fetchData("next_service_date"));
		assertNotNull(shadowOf(notifications()).getNotification("MyCarData", 1));
		// The server logs requests by endpoint, and exactly one ping_first_record request means
		// the first car record was reported once.
		assertEquals(1, AppTestSupport.server.received("ping_first_record").size());

		assertEquals("14", own().fetchData("latest_version"));
		Messages[] msgs = MessagesData.getMessagesFromFile(app);
		assertEquals(2, msgs.length);
		assertEquals(2, MessagesData.countUnread(app));
		assertTrue(app.getFileStreamPath("monsoon_camp.png").exists());
		assertEquals(2, TooltipsListFragment.getTipsData(app).length);
		// changeset follows the tips and offers_changeset follows the offers. The empty-tips test
		// below shows this by keeping one value while the other advances.
		assertEquals("4", own().fetchData("changeset"));
		assertEquals(1, OffersListFragment.getOffersData(app).length);
		assertTrue(app.getFileStreamPath("offer_accessories.png").exists());
		assertEquals("3", own().fetchData("offers_changeset"));
		// Rows for roles -2 and -1 are summed, so the check does not depend on which role each
		// seeded message goes to.
		assertEquals(2, new DatabaseHelper(app).selectForRole(-2).size() + new DatabaseHelper(app).selectForRole(-1).size());
		assertNotNull(shadowOf(notifications()).getNotification("NewChatByAdvisor", 1));

		assertEquals("INS_9800000001_2014", car.fetchData("insurance_document_name"));
		for (String doc : new String[] { "INS_9800000001_2014", "PUC_9800000001_2014" }) {
			// Each document must arrive as a non-empty PDF, with a .jpg thumbnail of the same name
			// in the thumbs folder.
			assertTrue(new File(MyCarDocumentsFragment.getFilesDir(), doc + ".pdf").length() > 0);
			assertTrue(new File(MyCarDocumentsFragment.getFileThumbsDir(), doc + ".jpg").exists());
		}
	}

	@Test
	public void unknownNumberGetsDataNotFound() throws Exception {
		AppTestSupport.loggedIn(app, "9800000099", "honda");
		startAndWaitForCycle();
		// An unknown number leaves an error code in the own-data file and creates no car data file
		// 1.
		assertEquals("DATA_NOT_FOUND", own().fetchData("error"));
		assertFalse(MyJSONData.dataFileExists(app, 1));
	}

	@Test
	public void laterRecordMergesIntoVerifiedCarData() throws Exception {
		AppTestSupport.loggedIn(app, "9800000001", "mercedes");
		// The car data is pre-filled and marked verified, so the cycle has to merge into it rather
		// than replace it.
		MyJSONData.createMyData(app, new String[] { "owner", "model", "reg_num", "chassis_num", "data_verified",
				"next_service_date", "insurance_expiry", "service_history" }, new String[] { "Me", "", "MY-REG", "",
				"true", inDays(30), inDays(1), "" }, 1);
		startAndWaitForCycle();
		MyJSONData car = new MyJSONData(app, 1);
		// Fields set locally (owner, reg_num, next_service_date) keep their values, and blank
		// fields such as model are filled from the server. insurance_expiry moves from one day to
		// three days ahead, so the merge does not simply prefer one side for every field.
		assertEquals("Me", car.fetchData("owner"));
		assertEquals("C-Class C200", car.fetchData("model"));
		assertEquals("MY-REG", car.fetchData("reg_num"));
		assertEquals(inDays(30), car.fetchData("next_service_date"));
		assertEquals(inDays(3), car.fetchData("insurance_expiry"));
		assertEquals(2, car.fetchJSONArray("service_history").length());
		// last_api_check now ends in today's date and ":A", where the login helper had seeded a
		// ":P" value.
		assertEquals(inDays(0) + ":A", own().fetchData("last_api_check"));
	}

	@Test
	public void remindersFireOncePerDateWithinTheirWindow() throws Exception {
		AppTestSupport.loggedIn(app, "9800000003", "honda"); // the dealer has no dates for this car
		MyJSONData.createMyData(app, new String[] { "owner", "next_service_date", "insurance_expiry", "puc_expiry" },
				new String[] { "Meera", inDays(5), inDays(10), inDays(8) }, 1);
		// Hotlines are loaded first because the service reminder's call-to-action carries the
		// service hotline number.
		new HotlinesFragment().fetchHotlinesFromServer(app);
		AppTestSupport.waitUntil(() -> StaticConfig.SERVICE_HOTLINE_SELECTOR.size() == 1
				&& StaticConfig.SERVICE_HOTLINE_SELECTOR.get(0).getNumber().equals("02269876500"));
		startAndWaitForCycle();
		Messages[] msgs = MessagesData.getMessagesFromFile(app);
		assertEquals(1, msgs.length);
		// Reminder messages get negative ids: -11 for the service reminder here, and -12 for the
		// PUC reminder further down.
		assertEquals(-11, msgs[0].getId());
		assertEquals(1, msgs[0].getCfaType());
		assertEquals("02269876500", msgs[0].getCfaDetails());
		assertNotNull(shadowOf(notifications()).getNotification("ServiceDue", 1));
		// A PUC expiry eight days ahead raises no notice yet, while a service date five days ahead
		// does. Once the PUC expiry is moved to six days below, a PUC reminder appears.
		assertNull(shadowOf(notifications()).getNotification("PUCDue", 1));
		// alarm_service records the service date that has already been reminded, which the
		// once-per-date rule checks.
		assertEquals(inDays(5), own().fetchData("alarm_service"));

		// Clearing last_reminder_check lets the next cycle check reminders again on the same day.
		MyJSONData.editMyData(app, new String[] { "last_reminder_check" }, new String[] { "" }, 0);
		MyJSONData.editMyData(app, new String[] { "puc_expiry" }, new String[] { inDays(6) }, 1);
		rescheduleAndWait();
		msgs = MessagesData.getMessagesFromFile(app);
		assertEquals(2, msgs.length);
		assertEquals(-12, msgs[1].getId());
		assertTrue(msgs[1].getSubject().startsWith("Your Car PUC Certificate"));
	}

	/** A start with new_delay while the updater sleeps runs the next cycle at once. */
	private void rescheduleAndWait() throws Exception {
		// The marker is cleared first, so the wait below sees this cycle's "done" and not the
		// previous cycle's.
		MyJSONData.editMyData(app, new String[] { "unused_image_cleanup" }, new String[] { "" }, 0);
		service.withIntent(new Intent(app, BackgroundService.class).putExtra("new_delay", BackgroundService.DELAY_EXPRESS))
				.startCommand(0, 2);
		AppTestSupport.waitUntil(() -> own().fetchData("unused_image_cleanup").equals("done"));
	}

	@Test
	public void queuedChatIsSentAndMarkedByTheAnswer() throws Exception {
		AppTestSupport.loggedIn(app, "9800000003", "honda");
		DatabaseHelper db = new DatabaseHelper(app);
		// The second text is blank. It must stay unsent with delivery flag -1, while the real text
		// is marked 1.
		for (String text : new String[] { "Need a quote", " " }) {
			ContentValues row = new ContentValues();
			row.put("message", text);
			row.put("sender", 1);
			row.put("receiver", -2);
			row.put("type", 0);
			row.put("city_name", "Vashi");
			db.insert(row);
		}
		// The receiver is registered before the service starts, so no update broadcast can be
		// missed.
		ArrayList<Intent> refreshes = chatUpdates();
		startAndWaitForCycle();
		AppTestSupport.waitUntil(() -> refreshes.size() == 1);
		ArrayList<ChatMessages> rows = db.selectForRole(-2);
		assertEquals(1, rows.get(0).getDeliveryFlag());
		assertEquals(-1, rows.get(1).getDeliveryFlag());
		SQLiteDatabase handle = db.getReadableDatabase();
		assertTrue(db.getLargestServerMsgId() > 0);
		// The handle taken from getReadableDatabase must be closed once getLargestServerMsgId has
		// run.
		assertFalse(handle.isOpen());
		assertTrue(AppTestSupport.server.received("post_chat_message").toString().contains("Need a quote"));
	}

	private ArrayList<Intent> chatUpdates() {
		final ArrayList<Intent> updates = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter(BackgroundService.INTENT_FILTER_CHAT_UPDATE_ACTION));
		return updates;
	}

	@Test
	public void observedChatBroadcastsInsteadOfNotifying() throws Exception {
		AppTestSupport.loggedIn(app, "9800000001", "mercedes");
		// With role -2 observed, a new advisor chat is counted as unread and announced by
		// broadcast, but it raises no notification.
		BackgroundService.setChatRoleObserver(-2);
		ArrayList<Intent> updates = chatUpdates();
		startAndWaitForCycle();
		AppTestSupport.waitUntil(() -> updates.size() == 1);
		assertEquals(1, new DatabaseHelper(app).getUnreadCountForRole(-2));
		assertNull(shadowOf(notifications()).getNotification("NewChatByAdvisor", 1));
	}

	@Test
	public void cleanupDeletesUnusedImagesOnce() throws Exception {
		AppTestSupport.loggedIn(app, "9800000002", "volkswagen");
		// After the cycle, the .png file has been removed while the .txt file is still there.
		MyIO.writeStringToFile(app, "stale.png", "x");
		MyIO.writeStringToFile(app, "notes.txt", "x");
		startAndWaitForCycle();
		assertFalse(app.getFileStreamPath("stale.png").exists());
		assertTrue(app.getFileStreamPath("notes.txt").exists());
	}

	@Test
	public void emptyTooltipsListKeepsTheChangeset() throws Exception {
		AppTestSupport.loggedIn(app, "9800000003", "honda");
		// Both versions start at 0. An empty tips list leaves changeset at 0, while offers still
		// advance offers_changeset to 1.
		MyJSONData.editMyData(app, new String[] { "changeset", "offers_changeset" }, new String[] { "0", "0" }, 0);
		startAndWaitForCycle();
		assertEquals("0", own().fetchData("changeset"));
		assertEquals("1", own().fetchData("offers_changeset"));
	}
}
