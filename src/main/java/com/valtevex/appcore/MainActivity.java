package com.valtevex.appcore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.valtevex.shamanapp.R;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import db.DatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Home screen with a grid of up to nine launcher buttons, a tip of the day and a right-hand
 * sliding menu built from StaticConfig. onResume also decides whether to send the user to login or
 * to follow a notification.
 */
public class MainActivity extends SlidingFragmentActivity implements
		View.OnClickListener, MyPickFromActDialogFrag.onSendResultListener {

	private static final String TAG = "MainActivity";
	/**
	 * Intent extra naming which notification opened the app. When it is absent the value is 0,
	 * which redirects nowhere and shows the home screen.
	 */
	public static final String EXTRA_NOTIFICATION_TYPE_KEY = "notification_type";
	public static final int EXTRA_NEW_MESSAGE_NOTIFICATION = 11;
	public static final int EXTRA_MYCAR_RECEIVE_NOTIFICATION = 12;
	public static final int EXTRA_NEW_TOOLTIPS_NOTIFICATION = 13;
	public static final int EXTRA_NEW_OFFERS_NOTIFICATION = 14;
	public static final int EXTRA_SERVICE_REMINDER_NOTIFICATION = 15;
	public static final int EXTRA_INSURANCE_REMINDER_NOTIFICATION = 16;
	public static final int EXTRA_PUC_REMINDER_NOTIFICATION = 17;
	public static final int EXTRA_NEW_ADVISOR_CHAT_NOTIFICATION = 18;
	public static final int EXTRA_NEW_CEO_CHAT_NOTIFICATION = 19;

	Tracker tracker;
	TextView tipBoxTitle, tipBoxSubtitle, tipBoxContent;
	List<RelativeLayout> launcherButtons = new ArrayList<RelativeLayout>();
	List<Integer> _launcherButtonIds = new ArrayList<Integer>() {

		private static final long serialVersionUID = 1L;

		{
			add(R.id.butt_launch1);
			add(R.id.butt_launch2);
			add(R.id.butt_launch3);
			add(R.id.butt_launch4);
			add(R.id.butt_launch5);
			add(R.id.butt_launch6);
			add(R.id.butt_launch7);
			add(R.id.butt_launch8);
			add(R.id.butt_launch9);
		}
	};
	ActionBar actionBar;
	RelativeLayout view;
	ImageView burgerButt, logoButt;
	ListView menuList;
	ImageView fb, linkdn;
	LinearLayout socialMediaLL;
	int tipOnDisplayIndex;
	Tooltips[] tips;
	AlertDialog editProfileDialog;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = EasyTracker.getInstance(this);

		StaticConfig.setDealerDetails(this);
		actionBar = this.getSupportActionBar();
		view = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.actionbar_home, null);

		BitmapDrawable background = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.header_gradient);
		// Repeating horizontally spreads the gradient across the whole width of the custom action
		// bar.
		background.setTileModeX(Shader.TileMode.REPEAT);

		// setBackground exists only from API 16, so older devices need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(background);
		else
			view.setBackground(background);

		actionBar.setCustomView(view);
		burgerButt = (ImageView) view.findViewById(R.id.burgerButton);
		burgerButt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tracker.send(GATrackerMaps.EVENT_HOME_BURGER_BUTTON);
				toggle();
			}
		});
		logoButt = (ImageView) view.findViewById(R.id.logo);
		logoButt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!"".trim().equalsIgnoreCase("")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("".trim()));
					startActivity(browserIntent);
				}

			}
		});

		setContentView(R.layout.activity_main);

		int ctr = 0;
		// A button's index in _launcherButtonIds is its launcher position in StaticConfig, and
		// onClick maps clicks back through the same index. Reordering the ids list therefore
		// changes which launcher each button opens.
		for (int x : _launcherButtonIds) {
			RelativeLayout tRelLay = (RelativeLayout) findViewById(
					R.id.layout_launcher_buttons).findViewById(x);
			launcherButtons.add(tRelLay);
			if (ctr < StaticConfig.getLaunchersCount()) {
				TextView b = (TextView) tRelLay
						.findViewById(R.id.launch_button_view);
				ConfigInfo.Launcher lInfo = StaticConfig
						.getLaunchInfoAtPosition(ctr);
				b.setText(lInfo.getLabel());
				b.setCompoundDrawablesWithIntrinsicBounds(0,
						lInfo.getDrawableResID(), 0, 0);
				
				if (lInfo.hasCounter())
					tRelLay.findViewById(R.id.tview_notify).setVisibility(
							View.VISIBLE);
				else
					tRelLay.findViewById(R.id.tview_notify).setVisibility(
							View.GONE);
				tRelLay.setVisibility(View.VISIBLE);
			} else
				tRelLay.setVisibility(View.INVISIBLE);

			ctr++;
		}

		for (RelativeLayout relLay : launcherButtons) {
			relLay.setOnClickListener(this);
		}
		tipBoxTitle = (TextView) findViewById(R.id.tip_box_title_text);
		tipBoxSubtitle = (TextView) findViewById(R.id.tip_box_subtitle_text);
		tipBoxContent = (TextView) findViewById(R.id.tip_box_detail_text);
		socialMediaLL = (LinearLayout) findViewById(R.id.social_mediaLL);
		fb = (ImageView) findViewById(R.id.fb);
		linkdn = (ImageView) findViewById(R.id.link);

		if (StaticConfig.FEATURE_SOCIALMEDIA_LINKS_ENABLED) {
			socialMediaLL.setVisibility(View.VISIBLE);
		} else {
			socialMediaLL.setVisibility(View.GONE);
		}
		fb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!StaticConfig.DEALER_FACEBOOK_PAGE.equalsIgnoreCase("")) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(StaticConfig.DEALER_FACEBOOK_PAGE));
					startActivity(i);
				}

			}
		});

		linkdn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!StaticConfig.DEALER_LINKEDIN_PAGE.equalsIgnoreCase("")) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(StaticConfig.DEALER_LINKEDIN_PAGE));
					startActivity(i);
				}

			}
		});

		RelativeLayout slidMenuLayout = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.sliding_menu, null);
		setBehindContentView(slidMenuLayout);

		// nextInt throws IllegalArgumentException when MASCOT_IMAGES_LIST is empty, and the catch
		// then shows a transparent image instead.
		try {
			((ImageView) slidMenuLayout.findViewById(R.id.menulist_mascot))
					.setImageResource(StaticConfig.MASCOT_IMAGES_LIST[new Random()
							.nextInt(StaticConfig.MASCOT_IMAGES_LIST.length)]);
		} catch (IllegalArgumentException e) {
			((ImageView) slidMenuLayout.findViewById(R.id.menulist_mascot))
					.setImageResource(android.R.color.transparent);
		}
		menuList = (ListView) slidMenuLayout.findViewById(R.id.list);
		ArrayList<ConfigInfo.Launcher> menuItems = StaticConfig.getMenuItemsList();
		menuList.setAdapter(new SlidingMenuRowAdapter(this,
				R.layout.row_sliding_menu, menuItems));

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The click position must match the order of getMenuItemsList, which the adapter
				// was built from.
				handleLauncherClick(StaticConfig.getMenuItemAtPosition(position),
						true);

			}
		});

		SlidingMenu slMenu = getSlidingMenu();
		slMenu.setMode(SlidingMenu.RIGHT);
		slMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slMenu.setSlidingEnabled(true);
		int screenWidth = 0;
		// Display.getSize needs API 13; earlier versions only offer getWidth.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		else {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			screenWidth = size.x;
		}

		// The menu opens to 80% of the screen width, e.g. a 720 px wide screen gives a 576 px
		// menu.
		slMenu.setBehindWidth((int) (((double) screenWidth) * 0.8));

		slMenu.setShadowWidth(15);
		slMenu.setShadowDrawable(R.drawable.shadow);
	}

	@Override
	protected void onResume() {

		super.onResume();
		HotlinesFragment hotlinesFragment = new HotlinesFragment();
		//Syncing Hotlines which are logged
		checkforHotlineLogSync();
		if (Utils.isNetworkConnected(getApplicationContext())) {
			//Fetching helper locations
			ServiceLocations.fetchLocations(getApplicationContext());
			hotlinesFragment.fetchHotlinesFromServer(getApplicationContext());
		} else {
			hotlinesFragment.update9Hotlines(getApplicationContext());
			hotlinesFragment.updateOtherHotlines(getApplicationContext());
			//Setting the locations offline
			ServiceLocations.setLocations(getApplicationContext());
		}

		// Without the own data file the user is not logged in, so the login screen replaces this
		// activity.
		if (!MyJSONData.dataFileExists(this, MyJSONData.TYPE_OWN)) {
			Intent i = new Intent(this, LoginActivityNew.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(
					Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();

		} else {

			MyJSONData ownData = new MyJSONData(this, MyJSONData.TYPE_OWN);

			// "AAAAA" marks a missing login. It stays in place if encoding throws, and the check
			// below then sends the user back to the login screen. A stored password equal to it,
			// in any letter case, is treated the same way.
			String otp = "AAAAA";
			try {
				otp = URLEncoder.encode(
						ownData.fetchData("one_time_password"),
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			if (otp.equalsIgnoreCase("AAAAA")) {

				Intent i = new Intent(this, LoginActivityNew.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(
						Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				finish();
			} else {
				StaticConfig.setDealerDetails(this);
				Intent i = new Intent(this, BackgroundService.class);
				i.putExtra(BackgroundService.INTENT_EXTRA_NEW_DELAY_KEY, BackgroundService.DELAY_DEFAULT);
				startService(i);
				// Redirect if launched from a notification
				String toastString = "";
				String notificationGALabel = "";
				int notificationType = getIntent().getIntExtra(
						EXTRA_NOTIFICATION_TYPE_KEY, 0);
				boolean notificationRedirect = false;
				switch (notificationType) {
				case EXTRA_MYCAR_RECEIVE_NOTIFICATION:
					notificationRedirect = true;
					toastString = "Please verify car details received from "
							+ StaticConfig.DEALER_FULL_NAME;
					notificationGALabel = "My-Car Data Received";
					i = getIntentForLauncherName("mycar");
					break;
				case EXTRA_SERVICE_REMINDER_NOTIFICATION:
					notificationRedirect = true;
					toastString = "Your car is due for service!";
					notificationGALabel = "Service Reminder Notification";
					i = getIntentForLauncherName("service");
					break;
				case EXTRA_INSURANCE_REMINDER_NOTIFICATION:
					notificationRedirect = true;
					toastString = "Time to renew your car insurance!";
					notificationGALabel = "Insurance Reminder Notification";
					// Insurance and PUC reminders both open the messages launcher.
					i = getIntentForLauncherName("messages");
					break;
				case EXTRA_PUC_REMINDER_NOTIFICATION:
					notificationRedirect = true;
					toastString = "Time to renew your Pollution Under Control certificate!";
					notificationGALabel = "PUC Reminder Notification";
					i = getIntentForLauncherName("messages");
					break;
				case EXTRA_NEW_MESSAGE_NOTIFICATION:
					notificationRedirect = true;
					toastString = "You have new message(s)!";
					notificationGALabel = "New Message Received";
					i = getIntentForLauncherName("messages");
					break;
				case EXTRA_NEW_OFFERS_NOTIFICATION:
					notificationRedirect = true;
					toastString = "New and exciting offers, only for you!";
					notificationGALabel = "New Offer(s) Received";
					i = getIntentForLauncherName("offers");
					break;
				case EXTRA_NEW_TOOLTIPS_NOTIFICATION:
					notificationRedirect = true;
					toastString = "New handy tooltips have been updated!";
					notificationGALabel = "New Tooltip(s) Received";
					i = getIntentForLauncherName("tooltips");
					break;
				case EXTRA_NEW_ADVISOR_CHAT_NOTIFICATION:
					notificationRedirect = true;
					toastString = "Your Service Advisor has a message for you!";
					notificationGALabel = "New Live Quote Received";
					i = getIntentForLauncherName("live_quote");
					break;
				case EXTRA_NEW_CEO_CHAT_NOTIFICATION:
					notificationRedirect = true;
					toastString = StaticConfig.DEALER_FULL_NAME
							+ " CEO has a message for you!";
					notificationGALabel = "New CEO Reply Received";
					i = getIntentForLauncherName("ceo_chat");
					break;
				}
				// A launcher that this dealer does not configure gives no intent, and the home
				// screen shows instead.
				if (notificationRedirect && i != null) {
					tracker.send(GATrackerMaps
							.getNotificationViewEvent(notificationGALabel));
					Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
					// Clearing the extra stops the same notification redirect from firing again,
					// because onResume runs each time this activity returns to the foreground and
					// getIntent() keeps its extras.
					getIntent().removeExtra(EXTRA_NOTIFICATION_TYPE_KEY);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
				} else

				{
					tracker.send(GATrackerMaps.VIEW_HOME);
					int pos = StaticConfig
							.getLaunchButtonPositionFromName("messages");
					if (pos != -1) {
						// The messages badge sums unread items from MessagesData and the database
						// rows for roles -1 and -2. The live_quote badge below counts role -2
						// alone.
						int numUnread = MessagesData.countUnread(this);
						DatabaseHelper dbHelper = new DatabaseHelper(this);
						numUnread += dbHelper
								.getUnreadCountForRole(ChatAdvisorFragment.ROLE_CEO);
						numUnread += dbHelper
								.getUnreadCountForRole(ChatAdvisorFragment.ROLE_ADVISOR);
						TextView t = (TextView) launcherButtons.get(pos)
								.findViewById(R.id.tview_notify);
						if (numUnread > 0) {
							t.setText("" + numUnread);
							t.setVisibility(View.VISIBLE);
						} else
							t.setVisibility(View.GONE);

					}
					pos = StaticConfig
							.getLaunchButtonPositionFromName("mycar");
					if (pos != -1) {
						TextView t = (TextView) launcherButtons.get(pos)
								.findViewById(R.id.tview_notify);
						// The "!" badge appears only when the car data file is absent and the own data file
						// reports "DATA_NOT_FOUND" under "error".
						if (!MyJSONData
								.dataFileExists(
										this,
										MyJSONData.TYPE_CAR)
								&& new MyJSONData(
										this,
										MyJSONData.TYPE_OWN)
										.fetchData("error")
										.equalsIgnoreCase(
												"DATA_NOT_FOUND")) {
							t.setTextSize(14);
							t.setText("!");
							t.setVisibility(View.VISIBLE);
						} else
							t.setVisibility(View.GONE);

					}
					pos = StaticConfig
							.getLaunchButtonPositionFromName("live_quote");
					if (pos != -1) {
						TextView t = (TextView) launcherButtons.get(pos)
								.findViewById(R.id.tview_notify);
						DatabaseHelper dbHelper = new DatabaseHelper(this);
						int x = dbHelper
								.getUnreadCountForRole(ChatAdvisorFragment.ROLE_ADVISOR);
						if (x > 0) {
							t.setText("" + x);
							t.setVisibility(View.VISIBLE);
						} else
							t.setVisibility(View.GONE);

					}
					tipBoxTitle.setText("Tip of the Day");
					tips = TooltipsListFragment.getTipsData(this);
					// getTipsData must return at least one tip, because nextInt throws on a zero
					// length.
					tipOnDisplayIndex = new Random().nextInt(tips.length);
					tipBoxSubtitle.setText(tips[tipOnDisplayIndex].getSubject());
					tipBoxContent.setText(tips[tipOnDisplayIndex].getBody());

					Log.d(TAG, tracker.get("&cid"));

					try {
						MyJSONData ownData1 = new MyJSONData(this, MyJSONData.TYPE_OWN);
						PackageInfo pInfo = getPackageManager()
								.getPackageInfo(getPackageName(), 0);
						int versionCode = pInfo.versionCode;

						final String latestVersionFlag = ownData1
								.fetchData("latest_version");
						// On first run nothing is stored yet, so the installed versionCode is
						// recorded and no prompt is shown.
						if (latestVersionFlag.equalsIgnoreCase("")) {
							MyJSONData.editMyData(this,
									new String[] { "latest_version" },
									new String[] { "" + versionCode },
									MyJSONData.TYPE_OWN);
						} else if (!latestVersionFlag.equalsIgnoreCase(""
								+ versionCode)) {
							// The dialog appears once per advertised version, since either button
							// stores latestVersionFlag as "app_update_reminded_for". Example:
							// installed versionCode 12, latest_version "13" and reminded_for
							// empty, so the dialog shows. After a tap reminded_for is "13", and
							// the dialog stays hidden until latest_version changes.
							if (!ownData1
									.fetchData(
											"app_update_reminded_for")
									.equalsIgnoreCase(latestVersionFlag)) {
								AlertDialog.Builder bldr = new AlertDialog.Builder(
										this);
								bldr.setTitle("New App Version Available");
								bldr.setPositiveButton("Update",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												tracker.send(GATrackerMaps.EVENT_HOME_UPDATE_APP);
												MyJSONData
														.editMyData(
																getApplicationContext(),
																new String[] { "app_update_reminded_for" },
																new String[] { latestVersionFlag },
																MyJSONData.TYPE_OWN);

												try {
													startActivity(new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("market://details?id="
																	+ getPackageName())));
												} catch (ActivityNotFoundException e) {
													Toast.makeText(
															getApplicationContext(),
															"Please install the Google Play Store and try again!",
															Toast.LENGTH_LONG)
															.show();
												}
											}
										});
								bldr.setNegativeButton("Not Now",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												tracker.send(GATrackerMaps.EVENT_HOME_UPDATE_NOT_NOW);
												MyJSONData
														.editMyData(
																getApplicationContext(),
																new String[] { "app_update_reminded_for" },
																new String[] { latestVersionFlag },
																MyJSONData.TYPE_OWN);
											}
										});
								bldr.create().show();
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
			}
		}
	}

	/**
	 * Resends each logged hotline call, once for every count in log_count, and only while a
	 * network connection is available. Rows are not sent while offline.
	 */
	private void checkforHotlineLogSync() {
		HotlinesDataSource hotlineDS = new HotlinesDataSource(this);
		Cursor c = hotlineDS.getDataFromHelper();
		if (c.moveToFirst()) {
			do {
				String deptName = c.getString(c
						.getColumnIndex("helper_department_name"));

				ConfigInfo.Hotline.GroupEntity obj = new ConfigInfo.Hotline.GroupEntity(
						deptName, "", "",
						c.getInt(c.getColumnIndex("helper_hotline_id")));

				int log_count = c.getInt(c.getColumnIndex("log_count"));
				ArrayList<ConfigInfo.Hotline.GroupEntity> numberList = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
				numberList.add(obj);
				for (int i = log_count; i > 0; i--) {
					HotlinesFragment hotlineObj = new HotlinesFragment();
					if (Utils.isNetworkConnected(getApplicationContext())) {
						hotlineObj.sendToServer(0, numberList,
								getApplicationContext());
					}
				}
			} while (c.moveToNext());
		}
		hotlineDS.close();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns -1 for views that are not launcher buttons.
	 */
	private int launcherButtonsIdToIndex(int buttonID) {
		return _launcherButtonIds.indexOf(buttonID);
	}

	@Override
	public void onClick(View v) {
		int x = launcherButtonsIdToIndex(v.getId());
		if (x != -1)
			handleLauncherClick(StaticConfig.getLaunchInfoAtPosition(x), false);
	}

	/**
	 * A null launcher is ignored. isMenuItem only changes the analytics event that is sent.
	 */
	private void handleLauncherClick(ConfigInfo.Launcher launcher,
			boolean isMenuItem) {

		if (launcher != null) {
			tracker.send(GATrackerMaps
					.getLaunchButtonEvent(launcher, isMenuItem));
			switch (launcher.getLaunchType()) {
			// These three types are the ones getIntentForLauncherName builds an intent for.
			case 7:
			case 21:
			case 35:
				startActivity(getIntentForLauncherName(launcher.getName()));
				break;
			// Type 42 opens the locate picker, whose type onSendResult matches.
			case 42:
				MyPickFromActDialogFrag pickerFragDialog = MyPickFromActDialogFrag
						.newInstance(MyPickFromActDialogFrag.TYPE_LOCATE_LIST_PICKER);
				pickerFragDialog.show(getSupportFragmentManager(),
						"locateListPicker");
				break;
			// Other types are matched by launcher name, and unknown names do nothing.
			default:
				if (launcher.getName().equalsIgnoreCase(
						"dealer_facebook_page")) {
					if (!StaticConfig.DEALER_FACEBOOK_PAGE
							.equalsIgnoreCase("")) {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(StaticConfig.DEALER_FACEBOOK_PAGE));
						startActivity(i);
					}
				} else if (launcher.getName().equalsIgnoreCase("share_app")) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, "Try the "
							+ StaticConfig.DEALER_FULL_NAME
							+ " Mobile App! It is really cool.\n"
							+ StaticConfig.DEALER_APPLINKS_PAGE);
					sendIntent.setType("text/plain");
					startActivity(sendIntent);
				} else if (launcher.getName().equalsIgnoreCase("rate_us")) {
					try {
						startActivity(new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + getPackageName())));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, "Please install the Google Play Store and try again!",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onSendResult(String result, int requestCode) {
		switch (requestCode) {
		case MyPickFromActDialogFrag.TYPE_LOCATE_LIST_PICKER:
			String uri = "";
			if (result.equalsIgnoreCase("1")) {
				tracker.send(GATrackerMaps.EVENT_HOME_LOCATE_SERVICE);
				uri = StaticConfig.getDealerLocationMapLink();
			} else if (result.equalsIgnoreCase("2")) {
				tracker.send(GATrackerMaps.EVENT_HOME_LOCATE_FUEL);
				uri = "geo:0,0?q=Petrol+Pump";
			} else if (result.equalsIgnoreCase("3")) {
				tracker.send(GATrackerMaps.EVENT_HOME_LOCATE_POLICE);
				uri = "geo:0,0?q=Police+Station";
			}
			if (!uri.equalsIgnoreCase("")) {
				try {
					startActivity(new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(uri)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this,
							"Please install Google Maps and try again!",
							Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * Returns null when the name is unknown or when its launch type is not 7, 21 or 35.
	 */
	private Intent getIntentForLauncherName(String launcherName) {
		Intent i = null;
		ConfigInfo.Launcher l = StaticConfig
				.getLauncherInfoFromName(launcherName);
		if (l != null) {
			switch (l.getLaunchType()) {
			case 21:
				i = new Intent(getApplicationContext(),
						ContentWithTabsActivity.class);
				i.putExtra("tabIndex",
						l.getAssociatedTabID());
				i.putExtra("tabFragInitKey",
						l.getExtraFragmentInitValue());
				break;
			case 35:
				i = new Intent(getApplicationContext(),
						ContentOnlyFragActivity.class);
				i.putExtra("fragmentLauncher", l);
				break;
			case 7:
				i = new Intent(getApplicationContext(), l.getAssociatedActivity());
				break;

			}
		}
		return i;
	}
}
