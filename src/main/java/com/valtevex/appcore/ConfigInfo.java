/*
 * Groups the immutable value classes of the configuration. Launcher is serialized into the
 * "fragmentLauncher" extra that ContentOnlyFragActivity reads, Tab is looked up by position
 * through StaticConfig by ContentWithTabsActivity, and Hotline.GroupEntity is built from
 * hotlines_list rows by HotlinesDataSource. None of them does more than store its values and
 * return them.
 */
package com.valtevex.appcore;

import java.io.Serializable;

/**
 * Value types of the app's configuration: the launchers and menu items, the tabs and the hotline
 * numbers.
 */
public class ConfigInfo {

	/**
	 * A home screen button or sliding menu item. The launch type tells MainActivity what it opens:
	 * 21 a tab of ContentWithTabsActivity, 35 a fragment in ContentOnlyFragActivity, 7 an
	 * activity, 42 the locate picker; any other type is handled by its name.
	 */
	public static class Launcher implements Serializable {
		/**
		 * Launcher travels as a Serializable intent extra; the fixed serialVersionUID keeps that
		 * form stable.
		 */
		private static final long serialVersionUID = 1L;

		private final String label, name;
		private final int drawableResID, launchType, associatedTabID, extraFragmentInitValue;
		private final boolean hasCounter;
		/**
		 * java.lang.Class is Serializable, so the fragment or activity class goes into the intent
		 * extra along with the rest.
		 */
		private final Class<?> associatedClass;

		/**
		 * Every public constructor funnels here. Those without a class pass null, those without a
		 * tab pass -1, and those without an init value pass 0.
		 */
		private Launcher(String label, String name, int drawableResID, boolean hasCounter, int launchType,
				int tabID, Class<?> associatedClass, int extraInit) {
			this.label = label;
			this.name = name;
			this.drawableResID = drawableResID;
			this.hasCounter = hasCounter;
			this.launchType = launchType;
			this.associatedTabID = tabID;
			this.associatedClass = associatedClass;
			this.extraFragmentInitValue = extraInit;
		}

		/**
		 * The tab constructors leave the class null, so getAssociatedFragment and
		 * getAssociatedActivity return null for these launchers.
		 */
		public Launcher(String label, String name, int drawableResID, boolean hasCounter, int launchType, int tabID,
				int extraInit) {
			this(label, name, drawableResID, hasCounter, launchType, tabID, null, extraInit);
		}

		public Launcher(String label, String name, int drawableResID, boolean hasCounter, int launchType, int tabID) {
			this(label, name, drawableResID, hasCounter, launchType, tabID, null, 0);
		}

		/** A fragment (type 35) or an activity (type 7) to open. */
		public Launcher(String label, String name, int drawableResID, boolean hasCounter, int launchType,
				Class<?> associatedClass) {
			this(label, name, drawableResID, hasCounter, launchType, -1, associatedClass, 0);
		}

		/** A fragment with the value its initExtraInt starts from. */
		public Launcher(String label, String name, int drawableResID, boolean hasCounter, int launchType,
				Class<?> associatedClass, int extraInit) {
			this(label, name, drawableResID, hasCounter, launchType, -1, associatedClass, extraInit);
		}

		public String getLabel() {
			return label;
		}

		public String getName() {
			return name;
		}

		public int getDrawableResID() {
			return drawableResID;
		}

		public boolean hasCounter() {
			return hasCounter;
		}

		public int getLaunchType() {
			return launchType;
		}

		public int getAssociatedTabID() {
			return associatedTabID;
		}

		public int getExtraFragmentInitValue() {
			return extraFragmentInitValue;
		}

		/**
		 * Both getters return the same field; which one is meant depends on the launch type, 35
		 * for a fragment and 7 for an activity.
		 */
		public Class<?> getAssociatedFragment() {
			return associatedClass;
		}

		public Class<?> getAssociatedActivity() {
			return associatedClass;
		}
	}

	/** A tab of ContentWithTabsActivity and the fragment it shows. */
	public static class Tab {
		private final String title, name;
		private final int drawableIconResourceID;
		private final Class<? extends MyFragment> fragmentClass;

		/**
		 * The fragment class is limited to MyFragment subclasses, since ContentWithTabsActivity
		 * instantiates it by name and passes it to MyFragment.withInitExtra.
		 */
		public Tab(String title, String name, int drawableIconResourceID, Class<? extends MyFragment> fragmentClass) {
			this.title = title;
			this.name = name;
			this.drawableIconResourceID = drawableIconResourceID;
			this.fragmentClass = fragmentClass;
		}

		public String getTitle() {
			return title;
		}

		public String getName() {
			return name;
		}

		public int getDrawableIconResourceID() {
			return drawableIconResourceID;
		}

		public Class<? extends MyFragment> getFragmentClass() {
			return fragmentClass;
		}
	}

	/**
	 * Hotline holds no state of its own; it only nests GroupEntity.
	 */
	public static class Hotline {
		/** One number of a hotline department. */
		public static class GroupEntity {
			private final String departmentName, label, number;
			private final int hotlineId;

			/**
			 * hotlineId is the server's id; the log request and the hotline_helper count both key
			 * on it.
			 */
			public GroupEntity(String departmentName, String label, String number, int hotlineId) {
				this.departmentName = departmentName;
				this.label = label;
				this.number = number;
				this.hotlineId = hotlineId;
			}

			public String getDepartmentName() {
				return departmentName;
			}

			public String getLabel() {
				return label;
			}

			public String getNumber() {
				return number;
			}

			public int getHotlineId() {
				return hotlineId;
			}
		}
	}
}
