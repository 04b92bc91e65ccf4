/*
 * Builds the parameter maps of analytics hits. view makes a screen view hit with "&t" set to
 * appview and "&cd" set to the screen name; event makes an event hit with category, action and an
 * optional label. The constants are built once when the class loads, while the get methods build a
 * fresh map on each call. The keys are Measurement Protocol parameter names.
 */
package com.valtevex.appcore;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics hits the app sends: screen views and events, as maps of the tracker's fields.
 */
public class GATrackerMaps {

	/**
	 * The constants are shared HashMaps, so a caller must not add to one or every later use of
	 * that hit would carry the change.
	 */
	public static final Map<String, String> VIEW_HOME = view("Home");
	public static final Map<String, String> VIEW_MYCAR = view("My Car");
	public static final Map<String, String> VIEW_MYCAR_REPORT = view("My Car - Report Problem");
	public static final Map<String, String> VIEW_MYCAR_SEARCHING = view("My Car - Searching");

	public static final Map<String, String> EVENT_HOME_BURGER_BUTTON = event("Home", "Burger Button", null);
	public static final Map<String, String> EVENT_HOME_UPDATE_APP = event("Home", "App Update", "Update");
	public static final Map<String, String> EVENT_HOME_UPDATE_NOT_NOW = event("Home", "App Update", "Not Now");
	public static final Map<String, String> EVENT_HOME_LOCATE_SERVICE = event("Home", "Locate", "Service Centre");
	public static final Map<String, String> EVENT_HOME_LOCATE_FUEL = event("Home", "Locate", "Petrol Pump");
	public static final Map<String, String> EVENT_HOME_LOCATE_POLICE = event("Home", "Locate", "Police Station");

	public static final Map<String, String> EVENT_REPORT_PROBLEM_SUBMIT = event("My Car", "Report Problem", "Submit");
	public static final Map<String, String> EVENT_EDIT_DATA = event("My Car", "Edit Data", null);
	public static final Map<String, String> EVENT_EDIT_DATA_SUBMIT = event("My Car", "Edit Data", "Submit");
	public static final Map<String, String> EVENT_CAR_CLICK_PIC = event("My Car", "Car Photo", "Click");
	public static final Map<String, String> EVENT_CAR_SET_PIC = event("My Car", "Car Photo", "Set");
	public static final Map<String, String> EVENT_CAR_VIEW_HISTORY = event("My Car", "Service History", null);
	public static final Map<String, String> EVENT_CAR_NEXT_SERVICE = event("My Car", "Next Service", null);
	public static final Map<String, String> EVENT_CAR_INSURANCE_VIEW_DOC = event("My Car", "View Document", "Insurance");
	public static final Map<String, String> EVENT_CAR_PUC_VIEW_DOC = event("My Car", "View Document", "PUC");
	public static final Map<String, String> EVENT_CAR_SET_DATE_INSURANCE = event("My Car", "Set Date", "Insurance");
	public static final Map<String, String> EVENT_CAR_SET_DATE_PUC = event("My Car", "Set Date", "PUC");

	private static Map<String, String> view(String screenName) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("&t", "appview");
		m.put("&cd", screenName);
		return m;
	}

	/**
	 * A null label leaves out the "&el" key entirely; for example EVENT_HOME_BURGER_BUTTON holds
	 * only "&t", "&ec" and "&ea".
	 */
	private static Map<String, String> event(String category, String action, String label) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("&t", "event");
		m.put("&ec", category);
		m.put("&ea", action);
		if (label != null)
			m.put("&el", label);
		return m;
	}

	/**
	 * For example, a menu item labelled "Hotlines" gives category "Sliding Menu", action "Launch"
	 * and label "Hotlines"; a home screen button gives category "Home" instead.
	 */
	public static Map<String, String> getLaunchButtonEvent(ConfigInfo.Launcher launcher, boolean isMenuItem) {
		return event(isMenuItem ? "Sliding Menu" : "Home", "Launch", launcher.getLabel());
	}

	public static Map<String, String> getNotificationViewEvent(String label) {
		return event("Notification", "View", label);
	}

	/**
	 * The count is added after event builds the map, as a decimal string under "&ev"; a count of 3
	 * is stored as "3".
	 */
	public static Map<String, String> getBackgroundNotifyEvent(String label, long count) {
		Map<String, String> m = event("Background", "Notify", label);
		m.put("&ev", "" + count);
		return m;
	}

	public static Map<String, String> getBackgroundAPIEvent(String label) {
		return event("Background", "API", label);
	}

	public static Map<String, String> getBackgroundReminderEvent(String label) {
		return event("Background", "Reminder", label);
	}
}
