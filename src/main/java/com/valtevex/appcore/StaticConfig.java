/*
 * Holds app-wide state as mutable statics that a brand switch rewrites. StaticMultiBrandConfig
 * fills the dealer strings, the launcher list and the two base URLs, and updateNetworkLinks then
 * derives every API_ URL from those bases. The menu items, tabs and locator options are fixed. The
 * hotline and location arrays start empty and are filled later from server replies. Lookups by
 * name ignore case and return -1 or null when nothing matches, so callers must check before
 * indexing.
 */
package com.valtevex.appcore;

import android.content.Context;

import com.valtevex.shamanapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's configuration: the dealer of the logged-in brand (set through StaticMultiBrandConfig),
 * the launchers, menu items and tabs, the server URLs, and the hotlines and locations that the
 * server sends.
 */
public class StaticConfig {

	/**
	 * These flags and dealer strings keep their empty or false values until a brand's details are
	 * set.
	 */
	public static boolean FEATURE_SOCIALMEDIA_LINKS_ENABLED = false;
	public static String DEALER_FULL_NAME = "";
	public static String DEALER_FIRST_NAME = "";
	public static String DEALER_MAP_SEARCH_NAME = "";
	public static String DEALER_FACEBOOK_PAGE = "";
	public static String DEALER_LINKEDIN_PAGE = "";
	public static String DEALER_APPLINKS_PAGE = "";

	/** Empty until a brand is set: the home screen then shows no launcher. */
	public static ArrayList<ConfigInfo.Launcher> LAUNCH_BUTTON_INFOLIST = new ArrayList<ConfigInfo.Launcher>();

	/**
	 * getLauncherInfoFromName finds these items by name only when no home-screen launcher has that
	 * name, and SlidingMenuRowAdapter draws them as menu rows.
	 */
	private static final ArrayList<ConfigInfo.Launcher> MENU_ITEMS = new ArrayList<ConfigInfo.Launcher>(Arrays.asList(
			new ConfigInfo.Launcher("Tips", "tooltips", R.drawable.burger_tooltips, false, 35, TooltipsListFragment.class),
			new ConfigInfo.Launcher("CEO Chat", "ceo_chat", R.drawable.you, false, 35, ChatAdvisorFragment.class,
					ChatAdvisorFragment.ROLE_CEO),
			new ConfigInfo.Launcher("Locate", "locate", R.drawable.locate, false, 42, -1),
			new ConfigInfo.Launcher("Facebook", "dealer_facebook_page", R.drawable.facebook, false, 0, -1),
			new ConfigInfo.Launcher("Share App", "share_app", R.drawable.share, false, 0, -1),
			new ConfigInfo.Launcher("Rate Us", "rate_us", R.drawable.rate, false, 0, -1)));

	/**
	 * The order of this list fixes each tab's index. getTabPositionFromName, the tab buttons and a
	 * launcher's associated tab id all depend on it, so reordering changes which tab each one
	 * opens.
	 */
	private static final ArrayList<ConfigInfo.Tab> TABS = new ArrayList<ConfigInfo.Tab>(Arrays.asList(
			new ConfigInfo.Tab("My Car", "mycar", R.drawable.mycar, MyCarBaseFragment.class),
			new ConfigInfo.Tab("Messages", "messages", R.drawable.messages, MessagesListFragment.class),
			new ConfigInfo.Tab("Service", "service", R.drawable.services, ServiceFragment.class),
			new ConfigInfo.Tab("Accident", "accident", R.drawable.accidenthelp, AccidentFragment.class),
			new ConfigInfo.Tab("Offers", "offers", R.drawable.offers, OffersListFragment.class)));

	/** The locate picker's options; the key is what MainActivity.onSendResult receives. */
	public static final Map<Integer, String> LOCATOR_OPTIONS = new HashMap<Integer, String>();
	static {
		// The keys run 1, 2, 3 with no gaps, which getLocatorList needs so it can place each label
		// at its key minus one.
		LOCATOR_OPTIONS.put(1, "Service Centre");
		LOCATOR_OPTIONS.put(2, "Petrol Pump");
		LOCATOR_OPTIONS.put(3, "Police Station");
	}

	public static final int[] MASCOT_IMAGES_LIST = { R.drawable.mascot1, R.drawable.mascot2 };

	// Filled from the server's hotlines (HotlinesFragment) and locations (ServiceLocations).
	public static ArrayList<ConfigInfo.Hotline.GroupEntity> SERVICE_HOTLINE_SELECTOR = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
	public static ArrayList<ConfigInfo.Hotline.GroupEntity> INSURANCE_HOTLINE_SELECTOR = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
	public static ArrayList<ConfigInfo.Hotline.GroupEntity> PUC_HOTLINE_SELECTOR = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
	/**
	 * These start as empty arrays rather than null, so their length can be read before the
	 * server's locations arrive.
	 */
	public static String[] LOCS_SERVICE_STATIONS = new String[0];
	public static String[] LOCS_CHAT_CEO = new String[0];
	public static String[] LOCS_CHAT_ADVISOR = new String[0];
	public static String[] LOCS_ENQUIRY = new String[0];
	public static String[] ENQUIRY_TYPE_LIST = new String[0];

	/**
	 * This value is private, and other code reads it only through getCMSPass.
	 */
	private static final String CMS_PASS = "cms_pass=appcore-cms-2014";

	/**
	 * Both bases start empty, so the static block below first builds every API_ URL as a bare path
	 * such as "fetch_cms_data". A brand switch must set both bases and then call
	 * updateNetworkLinks again.
	 */
	public static String API_CMS_DEALER_BASE = "";
	public static String API_CMS_DEALER_BASE_NEW = "";
	/**
	 * These URLs are derived. Setting one directly lasts only until the next updateNetworkLinks
	 * call overwrites it.
	 */
	public static String API_FETCH_CMS_DATA, API_MESSAGE_IMAGES_BASE, API_OFFER_IMAGES_BASE, API_DOWNLOAD_DOCUMENTS,
			API_FETCH_DEALER_DATA, API_PING_FIRST_RECORD, API_REPORT_PROBLEM, API_DATES_RECORD,
			API_POST_CHAT_MESSAGE, API_LOGIN_SEND_OTP, API_LOGIN_VERIFY_OTP, API_FETCH_LOCATIONS,
			API_FETCH_HOTLINES, API_HOTLINE_LOG, API_PAYMENT_PAGE;
	static {
		// This block runs after the two base fields above are initialised, because static
		// initialisers run in textual order. If it ran before them, the bases would still be null
		// and every URL would begin with "null".
		updateNetworkLinks();
	}

	/** Builds every API_ URL from the two base URLs of the current brand. */
	public static void updateNetworkLinks() {
		// No separator is added, so each base must end with "/". CMS data, images and documents
		// use the first base, and every URL from fetch_dealer_data on uses the second, so a brand
		// needs both set.
		API_FETCH_CMS_DATA = API_CMS_DEALER_BASE + "fetch_cms_data";
		API_MESSAGE_IMAGES_BASE = API_CMS_DEALER_BASE + "images/messages/";
		API_OFFER_IMAGES_BASE = API_CMS_DEALER_BASE + "images/offers/";
		API_DOWNLOAD_DOCUMENTS = API_CMS_DEALER_BASE + "documents/";
		API_FETCH_DEALER_DATA = API_CMS_DEALER_BASE_NEW + "fetch_dealer_data";
		API_PING_FIRST_RECORD = API_CMS_DEALER_BASE_NEW + "ping_first_record";
		API_REPORT_PROBLEM = API_CMS_DEALER_BASE_NEW + "report_problem";
		API_DATES_RECORD = API_CMS_DEALER_BASE_NEW + "dates_record";
		API_POST_CHAT_MESSAGE = API_CMS_DEALER_BASE_NEW + "post_chat_message";
		API_LOGIN_SEND_OTP = API_CMS_DEALER_BASE_NEW + "send_otp";
		API_LOGIN_VERIFY_OTP = API_CMS_DEALER_BASE_NEW + "verify_otp";
		API_FETCH_LOCATIONS = API_CMS_DEALER_BASE_NEW + "fetch_locations";
		API_FETCH_HOTLINES = API_CMS_DEALER_BASE_NEW + "fetch_hotlines";
		API_HOTLINE_LOG = API_CMS_DEALER_BASE_NEW + "hotline_log";
		API_PAYMENT_PAGE = API_CMS_DEALER_BASE_NEW + "payment";
	}

	/** The query part that authorises the app with the dealer's CMS. */
	public static String getCMSPass() {
		return CMS_PASS;
	}

	/** Sets the dealer of the logged-in brand; without a login nothing changes. */
	public static void setDealerDetails(Context context) {
		// Reads the stored brand name from the own-data file and passes it to
		// StaticMultiBrandConfig, which rewrites the dealer fields, launchers and URLs.
		StaticMultiBrandConfig.updateStaticDetailsForBrand(new MyJSONData(context, MyJSONData.TYPE_OWN)
				.fetchData(MyJSONData.FIELD_OWN_BRAND_NAME));
	}

	public static String getDealerLocationMapLink() {
		// The search name is appended with no encoding, so it must already be in query form, for
		// example with words joined by '+'.
		return "geo:0,0?q=" + DEALER_MAP_SEARCH_NAME;
	}

	/** The locator labels in the order of their keys. */
	public static String[] getLocatorList() {
		// Key i+1 fills slot i, so keys 1, 2 and 3 give the labels in the order 1, 2, 3. If the
		// keys had a gap, a slot would hold null and the highest key would be left out.
		String[] list = new String[LOCATOR_OPTIONS.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = LOCATOR_OPTIONS.get(i + 1);
		return list;
	}

	public static int getLaunchersCount() {
		return LAUNCH_BUTTON_INFOLIST.size();
	}

	public static ConfigInfo.Launcher getLaunchInfoAtPosition(int position) {
		// Throws IndexOutOfBoundsException for a position past the end of the list. Before a brand
		// is set the list is empty, so every position throws.
		return LAUNCH_BUTTON_INFOLIST.get(position);
	}

	/** -1 when no launcher has the name. */
	public static int getLaunchButtonPositionFromName(String name) {
		// Returns the first match ignoring case, so "Live_Quote" finds "live_quote".
		for (int i = 0; i < LAUNCH_BUTTON_INFOLIST.size(); i++)
			if (LAUNCH_BUTTON_INFOLIST.get(i).getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/** Looks through the launchers, then the menu items; null when neither has the name. */
	public static ConfigInfo.Launcher getLauncherInfoFromName(String name) {
		// Launchers are searched before menu items, so a name that appears in both lists resolves
		// to the launcher.
		int pos = getLaunchButtonPositionFromName(name);
		if (pos != -1)
			return LAUNCH_BUTTON_INFOLIST.get(pos);
		for (ConfigInfo.Launcher item : MENU_ITEMS)
			if (item.getName().equalsIgnoreCase(name))
				return item;
		return null;
	}

	public static ArrayList<ConfigInfo.Launcher> getMenuItemsList() {
		// Returns the list itself, not a copy, so an item returned by getLauncherInfoFromName can
		// be found in it with indexOf.
		return MENU_ITEMS;
	}

	public static ConfigInfo.Launcher getMenuItemAtPosition(int position) {
		return MENU_ITEMS.get(position);
	}

	public static int getTabCount() {
		return TABS.size();
	}

	public static ConfigInfo.Tab getTabInfoAtPosition(int position) {
		return TABS.get(position);
	}

	/** -1 when no tab has the name. */
	public static int getTabPositionFromName(String name) {
		// Uses the same first-match, case-insensitive rule as the launcher lookup.
		for (int i = 0; i < TABS.size(); i++)
			if (TABS.get(i).getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}
}
