/*
 * Robolectric tests of the messages tab, the CEO and advisor chats, and the tooltips and offers
 * lists. Messages are stored through MessagesData.appendMessages and chat rows are inserted
 * straight through DatabaseHelper. Screens open either as a tab of ContentWithTabsActivity with an
 * init key or as a menu item in ContentOnlyFragActivity. The unread badge on the home screen's
 * butt_launch2 is read back to check counts. The advisor location picker is set before each test
 * and cleared after it.
 */
package com.valtevex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.shamanapp.R;

import db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesChatTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ContentOnlyFragActivity screen;
	/**
	 * Kept so a test can drive lifecycle steps, such as pause, on the opened screen.
	 */
	private ActivityController<? extends Activity> controller;

	@Before
	public void loggedIn() throws Exception {
		AppTestSupport.loggedIn(app, "9800000001", "mercedes");
		StaticConfig.LOCS_CHAT_ADVISOR = new String[] { "Worli", "Thane" };
	}

	@After
	public void reset() {
		StaticConfig.LOCS_CHAT_ADVISOR = new String[0];
	}

	private Fragment open(Class<? extends Activity> activity, Intent intent) {
		controller = Robolectric.buildActivity(activity, intent).setup();
		// The cast holds for both activities used here, since ContentWithTabsActivity is also a
		// ContentOnlyFragActivity.
		screen = (ContentOnlyFragActivity) controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * The tab is found by name; init goes in as tabFragInitKey, which the redirect constants use
	 * to open a chat inside the tab.
	 */
	private Fragment openTab(String tab, int init) {
		return open(ContentWithTabsActivity.class, new Intent(app, ContentWithTabsActivity.class).putExtra("tabIndex",
				StaticConfig.getTabPositionFromName(tab)).putExtra("tabFragInitKey", init));
	}

	private Fragment openMenuItem(String name) {
		return open(ContentOnlyFragActivity.class, new Intent(app, ContentOnlyFragActivity.class).putExtra(
				"fragmentLauncher", StaticConfig.getLauncherInfoFromName(name)));
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.list);
	}

	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/**
	 * Inserts a text chat row (type 0). In these tests 1 is the user, -1 the CEO and -2 the
	 * advisor; delivery flag 1 is a delivered row and -1 is shown as failed.
	 */
	private static void chatRow(int sender, int receiver, String msg, int delivery) {
		ContentValues cv = new ContentValues();
		cv.put("sender", sender);
		cv.put("receiver", receiver);
		cv.put("message", msg);
		cv.put("type", 0);
		cv.put("delivery_flag", delivery);
		new DatabaseHelper(RuntimeEnvironment.getApplication()).insert(cv);
	}

	/**
	 * Builds a fresh home screen on each call, so the badge reflects the current stored counts; a
	 * hidden badge reads as 0.
	 */
	private int badge() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView t = (TextView) home.findViewById(R.id.butt_launch2).findViewById(R.id.tview_notify);
		return (t.getVisibility() == View.VISIBLE) ? Integer.parseInt(t.getText().toString()) : 0;
	}

	@Test
	public void messagesTabShowsNewestFirstAndMarksRead() throws Exception {
		MessagesData.appendMessages(app, new JSONArray()
				.put(new JSONObject("{id:1,subject:'Old',text:'a',date:'Jun 01',img:'',read:false,cfa_type:0}"))
				.put(new JSONObject("{id:2,subject:'New',text:'b',date:'Jun 02',img:'p.png',read:false,cfa_type:1,cfa_details:'0229'}")));
		MyIO.writeStringToFile(app, "p.png", "not decoded here");
		chatRow(-1, 1, "Thanks", 1);
		// Three unread items: the two new messages plus the one CEO chat row.
		assertEquals(3, badge());
		openTab("messages", 0);
		assertEquals("Chat with the CEO (1 new)", ((TextView) screen.findViewById(R.id.chat_ceo_row)).getText().toString());
		View newest = row(0);
		assertEquals("New", ((TextView) newest.findViewById(R.id.msg_subject)).getText().toString());
		// Only the message with cfa_type 1 shows a call button, and that button dials its
		// cfa_details; the older message hides it.
		assertEquals(View.GONE, row(1).findViewById(R.id.msg_call).getVisibility());
		newest.findViewById(R.id.msg_call).performClick();
		assertEquals("tel:0229", shadowOf(screen).getNextStartedActivity().getDataString());
		// Opening the tab marked both messages read, leaving only the CEO chat row counted.
		assertEquals(1, badge());

		// Opening the CEO chat from its row marks that row read, which brings the badge to 0.
		screen.findViewById(R.id.chat_ceo_row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment chat = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(ChatAdvisorFragment.ROLE_CEO, ((ChatAdvisorFragment) chat).role);
		assertEquals(0, badge());
	}

	@Test
	public void liveQuoteOpensTheAdvisorChat() {
		Fragment chat = openTab("messages", MessagesListFragment.REDIRECT_TO_ADVISOR_CHAT);
		assertEquals(ChatAdvisorFragment.ROLE_ADVISOR, ((ChatAdvisorFragment) chat).role);
	}

	@Test
	public void advisorChatAsksTheCityOnceAndQueuesTextAndPhoto() throws Exception {
		chatRow(-2, 1, "Send a photo", 1);
		chatRow(1, -2, "Hello", -1);
		openTab("messages", MessagesListFragment.REDIRECT_TO_ADVISOR_CHAT);
		// The user's row with delivery flag -1 is labelled as failed.
		assertTrue(((TextView) row(1)).getText().toString().endsWith("failed"));
		// Opening the advisor chat marks the advisor's incoming row read.
		assertEquals(0, new DatabaseHelper(app).getUnreadCountForRole(-2));
		// With no advisor city stored, a city picker opens; item 1 of LOCS_CHAT_ADVISOR, "Thane",
		// is saved to own-data file 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Thane", new MyJSONData(app, 0).fetchData("own_advisor_chat_city_name"));

		// An empty input is refused with a toast; a typed message starts BackgroundService with
		// DELAY_EXPRESS as its new_delay.
		screen.findViewById(R.id.chat_send).performClick();
		assertEquals("Please type a message!", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.chat_input)).setText("Quote for a dent");
		screen.findViewById(R.id.chat_send).performClick();
		Intent start = shadowOf(screen).getNextStartedService();
		assertEquals(BackgroundService.DELAY_EXPRESS, start.getIntExtra("new_delay", 0));

		// An OK camera result queues a photo row of type 1, whose message is a file name inside
		// the album directory.
		screen.findViewById(R.id.chat_photo).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		// selectForSending returns the failed "Hello" row first, then the new text and the photo;
		// the text is addressed to -2 and carries the chosen city.
		ArrayList<ChatMessages> rows = new DatabaseHelper(app).selectForSending();
		assertEquals(3, rows.size());
		ChatMessages text = rows.get(1), photo = rows.get(2);
		assertEquals("Quote for a dent", text.getMessage());
		assertEquals(-2, text.getReceiverId());
		assertEquals("Thane", text.getCity());
		assertEquals(1, photo.getMessageType());
		assertTrue(new File(ChatAdvisorFragment.getAlbumDir(), photo.getMessage()).exists());

		// With the city now stored, reopening the advisor chat shows no picker.
		ShadowAlertDialog.reset();
		openTab("messages", MessagesListFragment.REDIRECT_TO_ADVISOR_CHAT);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ceoChatObservesWhileShownAndRefreshesOnUpdate() throws Exception {
		openMenuItem("ceo_chat");
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.chat_photo).getVisibility());
		chatRow(-1, 1, "We will call you", 1);
		// The chat-update broadcast makes the shown CEO chat reload, so the new row appears and is
		// marked read.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BackgroundService.INTENT_FILTER_CHAT_UPDATE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals(0, new DatabaseHelper(app).getUnreadCountForRole(-1));
		// While the CEO chat is resumed, BackgroundService's CHAT_ROLE_OBSERVER holds -1; pausing
		// sets it back to 0.
		assertEquals(-1, observer());
		controller.pause();
		assertEquals(0, observer());
	}

	private static int observer() throws Exception {
		// Read by reflection because the field is not accessible from here.
		java.lang.reflect.Field f = BackgroundService.class.getDeclaredField("CHAT_ROLE_OBSERVER");
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void tipsAndOffersListWhatIsStored() throws Exception {
		// Both lists are built from stored JSON files: a tooltip row shows subject, a blank line
		// and body, and an offer with an empty img hides its image.
		MyIO.writeStringToFile(app, "tooltips_data.txt", "{tooltips_list:[{subject:'Wipers',body:'Change yearly'}]}");
		openMenuItem("tooltips");
		assertEquals("Wipers\n\nChange yearly", ((TextView) row(0)).getText().toString());
		MyIO.writeStringToFile(app, "offers_data.txt", "{offers_list:[{title:'Free wash',text:'This week',img:''}]}");
		openTab("offers", 0);
		assertEquals("Free wash", ((TextView) row(0).findViewById(R.id.offer_title)).getText().toString());
		assertEquals(View.GONE, row(0).findViewById(R.id.offer_image).getVisibility());
	}
}
