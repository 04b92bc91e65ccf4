/*
 * Robolectric tests of the home screen and the screens it opens. Each test logs in through
 * AppTestSupport and then builds MainActivity. They check the per-brand launchers, the tip box and
 * social links, the sliding menu toggle and its items, and the update prompt shown once per
 * version. They also check the intents started by launchers, menu items and notification extras,
 * the state kept across activity recreation, and StaticConfig's lookups and brand URL switch.
 */
package com.valtevex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.shamanapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private MainActivity home(String brand, Intent intent) throws Exception {
		// Login runs before the activity is built, so creating it already sees the brand's
		// launchers and dealer data.
		AppTestSupport.loggedIn(RuntimeEnvironment.getApplication(), "9800000001", brand);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call to launch consumes one
	 * started intent.
	 */
	private Intent launch(MainActivity home, int buttonId) {
		home.findViewById(buttonId).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void homeScreenOfEachBrand() throws Exception {
		for (String brand : new String[] { "mercedes", "volkswagen", "honda" }) {
			MainActivity home = home(brand, null);
			// Each launcher button is a container, and its label is the inner launch_button_view.
			TextView first = (TextView) home.findViewById(R.id.butt_launch1).findViewById(R.id.launch_button_view);
			TextView last = (TextView) home.findViewById(R.id.butt_launch9).findViewById(R.id.launch_button_view);
			assertEquals("My Car", first.getText().toString());
			assertEquals("Hotlines", last.getText().toString());
			// Index 1 of getCompoundDrawables is the top drawable, so this checks that the icon
			// sits above the label.
			assertNotNull(first.getCompoundDrawables()[1]);
			assertEquals("Tip of the Day", ((TextView) home.findViewById(R.id.tip_box_title_text)).getText().toString());
			assertTrue(((TextView) home.findViewById(R.id.tip_box_detail_text)).getText().length() > 0);
			// Social links are visible for only one of the three brands and hidden for the others.
			assertEquals(brand.equals("mercedes") ? View.VISIBLE : View.GONE,
					home.findViewById(R.id.social_mediaLL).getVisibility());
		}
	}

	@Test
	public void burgerTogglesTheSlidingMenu() throws Exception {
		MainActivity home = home("honda", null);
		ListView menu = (ListView) home.getSlidingMenu().findViewById(R.id.list);
		// The adapter holds one row per menu item, and the menu starts hidden.
		assertEquals(StaticConfig.getMenuItemsList().size(), menu.getAdapter().getCount());
		assertEquals(View.GONE, home.getSlidingMenu().getVisibility());
		home.getSupportActionBar().getCustomView().findViewById(R.id.burgerButton).performClick();
		// isShown is true only when every parent is visible as well, so this checks that the whole
		// menu opened.
		assertTrue(menu.isShown());
		home.getSupportActionBar().getCustomView().findViewById(R.id.burgerButton).performClick();
		assertEquals(View.GONE, home.getSlidingMenu().getVisibility());
	}

	@Test
	public void updatePromptShowsOncePerVersion() throws Exception {
		AppTestSupport.loggedIn(RuntimeEnvironment.getApplication(), "9800000001", "mercedes");
		// A latest_version of 99 is treated as newer than the installed app, which triggers the
		// prompt.
		MyJSONData.editMyData(RuntimeEnvironment.getApplication(), new String[] { "latest_version" },
				new String[] { "99" }, 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New App Version Available", shadowOf(prompt).getTitle().toString());
		// Dismissing with the negative button stores the version as already reminded, so the next
		// start shows no prompt.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("99", new MyJSONData(RuntimeEnvironment.getApplication(), 0).fetchData("app_update_reminded_for"));
		// reset clears the last dialog, so a null below means the second start showed no dialog at
		// all.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void launchersOpenTheirScreens() throws Exception {
		MainActivity home = home("mercedes", null);
		Intent tab = launch(home, R.id.butt_launch7); // Live Quote
		assertEquals(ContentWithTabsActivity.class.getName(), tab.getComponent().getClassName());
		// The launcher opens the tab screen at the messages tab's index and passes init key 333
		// for that tab's fragment.
		assertEquals(StaticConfig.getTabPositionFromName("messages"), tab.getIntExtra("tabIndex", -1));
		assertEquals(333, tab.getIntExtra("tabFragInitKey", 0));
		// Building the tab activity from the intent of the first launcher must place
		// MyCarBaseFragment in the content frame.
		ContentWithTabsActivity tabs = Robolectric.buildActivity(ContentWithTabsActivity.class,
				launch(home, R.id.butt_launch1)).setup().get();
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyCarBaseFragment);

		Intent only = launch(home, R.id.butt_launch9); // Hotlines
		ContentOnlyFragActivity screen = Robolectric.buildActivity(ContentOnlyFragActivity.class, only).setup().get();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HotlinesFragment);
	}

	@Test
	public void recreatedScreenKeepsItsFragmentTitleAndTab() throws Exception {
		MainActivity home = home("mercedes", null);
		ActivityController<ContentWithTabsActivity> tabs = Robolectric.buildActivity(ContentWithTabsActivity.class,
				launch(home, R.id.butt_launch1)).setup(); // My Car
		int[] tabIds = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 };
		int service = StaticConfig.getTabPositionFromName("service");
		// The tab button at the service tab's index is clicked and the activity is then recreated.
		// The fragment, title and tab selection must all survive, each present only once.
		tabs.get().findViewById(tabIds[service]).performClick();
		ContentWithTabsActivity screen = tabs.recreate().get();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ServiceFragment);
		// One child in each frame means recreation did not stack a second fragment or tab bar on
		// top of the restored one.
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.content_frame)).getChildCount());
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.tabbar_frame)).getChildCount());
		assertEquals("Service", ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title))
				.getText().toString());
		assertTrue(screen.findViewById(tabIds[service]).isSelected());
	}

	@Test
	public void menuItemsOpenTheirScreensAndIntents() throws Exception {
		MainActivity home = home("mercedes", null);
		ListView menu = (ListView) home.getSlidingMenu().findViewById(R.id.list);
		// Menu positions come from indexOf on the list itself, so these tests follow any
		// reordering of the menu items.
		int locate = StaticConfig.getMenuItemsList().indexOf(StaticConfig.getLauncherInfoFromName("locate"));
		menu.performItemClick(null, locate, locate);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 of the locator dialog opens a geo: URI built from the dealer's map search name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent map = shadowOf(home).getNextStartedActivity();
		assertEquals("geo:0,0?q=Northgate+Motors+Mercedes+Mumbai", map.getDataString());

		String[][] expected = { { "ceo_chat", ContentOnlyFragActivity.class.getName() },
				{ "dealer_facebook_page", "https://www.facebook.com/northgatemotors" },
				{ "share_app", Intent.ACTION_SEND }, { "rate_us", "market://details?id=com.valtevex.shamanapp" } };
		for (String[] e : expected) {
			int pos = StaticConfig.getMenuItemsList().indexOf(StaticConfig.getLauncherInfoFromName(e[0]));
			menu.performItemClick(null, pos, pos);
			Intent i = shadowOf(home).getNextStartedActivity();
			// Each started intent is reduced to one string: the component's class name if there is
			// one, otherwise the data URI, otherwise the action.
			String got = (i.getComponent() != null) ? i.getComponent().getClassName()
					: (i.getData() != null) ? i.getDataString() : i.getAction();
			assertEquals(e[0], e[1], got);
		}
	}

	@Test
	public void notificationsRedirectToTheirScreens() throws Exception {
		// Covers every type value from the first constant to the last inclusive, so these
		// constants must be in ascending order.
		for (int type = MainActivity.EXTRA_NEW_MESSAGE_NOTIFICATION; type <= MainActivity.EXTRA_NEW_CEO_CHAT_NOTIFICATION; type++) {
			Intent opened = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
					.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, type);
			MainActivity home = home("volkswagen", opened);
			Intent next = shadowOf(home).getNextStartedActivity();
			// Opening the app from a notification also starts BackgroundService.
			assertEquals(BackgroundService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
			assertNotNull("notification " + type, next);
			// The type extra reads 0 afterwards, so handling the same intent again finds no
			// redirect to repeat.
			assertTrue(home.getIntent().getIntExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, 0) == 0);
		}
	}

	@Test
	public void brandSwitchChangesUrlsAndLaunchers() {
		// Brand names match regardless of case. An unknown brand leaves the previous brand's URLs
		// in place, while a known brand replaces them.
		StaticMultiBrandConfig.updateStaticDetailsForBrand("Honda");
		assertEquals("http://dashboard.example/northgatehonda/apis/v2/fetch_dealer_data", StaticConfig.API_FETCH_DEALER_DATA);
		assertEquals(R.drawable.mycar_honda_press, StaticConfig.getLaunchInfoAtPosition(0).getDrawableResID());
		StaticMultiBrandConfig.updateStaticDetailsForBrand("nobody");
		assertEquals("http://www.cms.example/cms/northgatehonda/fetch_cms_data", StaticConfig.API_FETCH_CMS_DATA);
		StaticMultiBrandConfig.updateStaticDetailsForBrand("mercedes");
		assertEquals("http://www.cms.example/cms/northgatemotors/fetch_cms_data", StaticConfig.API_FETCH_CMS_DATA);
	}

	@Test
	public void launcherAndTabLookups() {
		StaticMultiBrandConfig.updateStaticDetailsForBrand("mercedes");
		// This lookup covers launchers only, so tooltips gives -1 here, while
		// getLauncherInfoFromName still finds it among the menu items.
		assertEquals(6, StaticConfig.getLaunchButtonPositionFromName("live_quote"));
		assertEquals(-1, StaticConfig.getLaunchButtonPositionFromName("tooltips"));
		assertEquals(35, StaticConfig.getLauncherInfoFromName("tooltips").getLaunchType());
		assertEquals(null, StaticConfig.getLauncherInfoFromName("nothing"));
		// A launcher's associated tab id must equal that tab's current position in the tab list.
		assertEquals(StaticConfig.getTabPositionFromName("mycar"),
				StaticConfig.getLauncherInfoFromName("go_paperless").getAssociatedTabID());
		assertEquals(-1, StaticConfig.getTabPositionFromName("nothing"));
		// Locator keys start at 1, so the label for key 1 lands in slot 0.
		assertEquals("Service Centre", StaticConfig.getLocatorList()[0]);
	}
}
