/*
 * Runs one background polling thread that works only while the device is online and the user's own
 * data file exists. Each cycle refreshes car data, raises service, insurance and PUC reminders,
 * pulls messages, tips, offers, chat and car documents from the server, and sends queued chat
 * messages. onStartCommand starts the Updater thread once and can wake it early with a new delay.
 * onDestroy stops it through runFlag and an interrupt. Each cycle first caches URL-encoded user
 * fields that checkAPImyCarUpdate and sendQueuedChatMessages then reuse. Results land in private
 * files, the JSON data files, the chat database and system notifications.
 */
package com.valtevex.appcore;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.valtevex.shamanapp.R;

import db.DatabaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service {
	public static final int DELAY_DEFAULT = 5*60*1000; //5 minutes
	public static final int DELAY_EXPRESS = 10*1000; //10 seconds
	
	/**
	 * Action of the local broadcast sent after queued chat messages are posted, and also after new
	 * chat messages are stored when the chat observer role is negative.
	 */
	public static final String INTENT_FILTER_CHAT_UPDATE_ACTION = "com.valtevex.actions.chatMessageUpdate";
	/**
	 * Extra key read by onStartCommand. Its presence also decides whether a sleeping thread is
	 * woken early.
	 */
	public static final String INTENT_EXTRA_NEW_DELAY_KEY = "new_delay";
	
	// Internal Operation Constants
	private static final String TAG = "UpdaterService";
	/**
	 * Static, so the sleep length carries over to a new service instance. Every non-null start
	 * intent rewrites it, falling back to DELAY_DEFAULT when the extra is absent.
	 */
	private static int DELAY = DELAY_DEFAULT;
	/**
	 * Set through setChatRoleObserver. Only a negative value sends incoming chat to a local
	 * broadcast instead of a notification.
	 */
	private static int CHAT_ROLE_OBSERVER = 0;  // 0 == no one
	
	private NotificationManager notifyManager;
	private Tracker tracker;
	private Context ctxt;
	private DatabaseHelper dbHelper;
	
    /**
     * One Updater per service instance. A Thread can be started only once, and runFlag guards
     * that.
     */
    private Updater udtr;
    /**
     * Volatile because the main thread writes these flags while the updater thread reads them in
     * its loop and in its interrupt handler.
     */
    private volatile boolean runFlag = false;
    /**
     * threadIsSleeping is true only around the sleep, so onStartCommand interrupts a waiting
     * thread and never one in the middle of network work. internalInterrupt marks that interrupt
     * as a reschedule rather than a stop.
     */
    private volatile boolean threadIsSleeping = false, internalInterrupt = false;
    
    // Job Variables
    private String mobile = "", changeset = "", offers_changeset = "", otp = "";
    /**
     * Like mobile, changeset, offers_changeset and otp above, this is refreshed in URL-encoded
     * form at the start of each connected cycle. checkAPImyCarUpdate and sendQueuedChatMessages
     * read these fields, so they must run only after that refresh.
     */
    private String registration = "";
    /**
     * Built at the start of run on the updater thread and null until then.
     */
    public HotlinesDataSource hotlineDataSource;

    /**
     * Both formats are used only on the updater thread. sdf reads and writes the dd-MM-yyyy dates
     * kept in the data files, and sdf2 formats the dates of reminder messages.
     */
    private SimpleDateFormat sdf, sdf2;
    
    // Special Flags
    private boolean firstReceive = false;
    
    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Builds long-lived helpers once per instance; the thread itself is started later by
     * onStartCommand. The lint suppression covers the default-locale SimpleDateFormat instances.
     */
    @SuppressLint("SimpleDateFormat")
	@Override
    public void onCreate() {
        super.onCreate();
        udtr = new Updater();
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		ctxt = this.getApplicationContext();
		sdf = new SimpleDateFormat("dd-MM-yyyy");
		sdf2 = new SimpleDateFormat("MMM dd, yyyy");
		dbHelper = new DatabaseHelper(ctxt);
		tracker = EasyTracker.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        boolean hasDelayExtra = false;
        // A null intent arrives when the system restarts the sticky service, and DELAY then keeps
        // its previous static value.
        if(intent != null) {
        	// A start intent without the extra resets the delay to the default. For example, a
        	// plain start after an express period moves the sleep from 10000 ms back to 300000 ms.
        	DELAY = intent.getIntExtra(INTENT_EXTRA_NEW_DELAY_KEY, DELAY_DEFAULT);
        	hasDelayExtra = intent.hasExtra(INTENT_EXTRA_NEW_DELAY_KEY);
        }
        // The first start launches the thread. Later starts only change DELAY, which takes effect
        // after the current sleep. The exception is when the extra is present and the thread is
        // asleep: then the thread is woken at once.
        if (!runFlag) {
        	runFlag = true;
            udtr.start();
         } else if(hasDelayExtra && threadIsSleeping) {
         	// Set before the interrupt so the catch block in run keeps the loop alive.
         	internalInterrupt = true;
         	udtr.interrupt();
         }
        // The system recreates the service after killing it and calls onStartCommand again,
        // possibly with a null intent.
        return Service.START_STICKY;
    }
    
    /**
     * runFlag must be cleared before the interrupt, because the catch in run keeps looping only
     * while runFlag is still true. An interrupt cuts a sleep short; a thread busy in a cycle stops
     * when it next checks runFlag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        runFlag = false;
        udtr.interrupt();
        udtr = null;
    }
    
    /**
     * Worker thread that repeats one poll cycle, then sleeps DELAY ms, until runFlag is false.
     */
    private class Updater extends Thread {
    	public Updater() {
            super("UpdaterService-Updater");
        }
        @Override
        public void run() {
        	hotlineDataSource = new HotlinesDataSource(ctxt);
            // runFlag is read only at the top of each cycle and in the interrupt handler, so
            // clearing it ends the loop after the current cycle, or at once if the thread is
            // sleeping.
            while (runFlag) {        
            	try {
                	// Nothing runs until there is a network connection and the user's own data
                	// file exists.
                	if(isNetworkConnected() && MyJSONData.dataFileExists(ctxt, MyJSONData.TYPE_OWN)) {
                		// Initialize Dealer Config
                		StaticConfig.setDealerDetails(ctxt);
                		// Cleared on each cycle. checkAPImyCarUpdate sets it when car data arrives
                		// for the first time, which holds back reminderCheck for the rest of this
                		// cycle.
                		firstReceive = false;
                		
                		// Cache user information in private variables
                		MyJSONData ownData = new MyJSONData(ctxt,MyJSONData.TYPE_OWN);
                		// Encoded once here because this loop and checkAPImyCarUpdate paste these
                		// values straight into query strings.
                		mobile = URLEncoder.encode(ownData.fetchData("own_num"), "UTF-8");
                		registration = URLEncoder.encode(ownData.fetchData("own_registration_number"), "UTF-8");
                		// An empty stored changeset becomes 1, so the query always carries a
                		// value.
                		changeset = URLEncoder.encode((ownData.fetchData("changeset").equalsIgnoreCase(""))?"1":ownData.fetchData("changeset"), "UTF-8");
                		offers_changeset = URLEncoder.encode((ownData.fetchData("offers_changeset").equalsIgnoreCase(""))?"1":ownData.fetchData("offers_changeset"), "UTF-8");
                		otp = URLEncoder.encode(ownData.fetchData("one_time_password"), "UTF-8");
                		
                		// Cache important check parameters
                		Calendar nowCal = Calendar.getInstance();
                		// Rebuilds today's date as dd-MM-yyyy with day and month zero-padded; for
                		// example, day 5 of month 3 gives 05-03 before the year. Calendar.MONTH is
                		// zero-based, hence the +1. Parsing the string back with sdf gives today
                		// at midnight, the same form as the stored dates it is compared with.
                		String nowStr = ((nowCal.get(Calendar.DATE)>9)?nowCal.get(Calendar.DATE):("0" + nowCal.get(Calendar.DATE))) + "-" + 
        						((nowCal.get(Calendar.MONTH)+1>9)?(nowCal.get(Calendar.MONTH)+1):("0" + (nowCal.get(Calendar.MONTH)+1))) +
        						"-" + nowCal.get(Calendar.YEAR);
        				Date nowDate = sdf.parse(nowStr);
        				// last_api_check holds a date and a slot letter joined by a colon. The
        				// letter is A after the first check of the day and P after the second.
        				String[] lastChkFlag = ownData.fetchData("last_api_check").split(":");
                		Date lastUpdate = sdf.parse(lastChkFlag[0]);
        				Date lastReminderChk = null;
        				// A missing or unparseable reminder date falls back to a fixed early date,
        				// so the reminder check is due today.
        				try {
        					lastReminderChk = sdf.parse(ownData.fetchData("last_reminder_check"));
        				} catch (ParseException e2) {
        					lastReminderChk = sdf.parse("01-01-2013");
        				}
        				int rndHr = Integer.parseInt(ownData.fetchData("random_hour"));
        				int nowHr = nowCal.get(Calendar.HOUR_OF_DAY);
        				
        				// Check for Car Data Update
        				if(!MyJSONData.dataFileExists(ctxt, MyJSONData.TYPE_CAR) 
        						&& !ownData.fetchData("error").equalsIgnoreCase("DATA_NOT_FOUND")) {
        					checkAPImyCarUpdate();
        				} else if(lastUpdate.before(nowDate) && nowHr>=rndHr) {
        					checkAPImyCarUpdate();
        					// The date is stamped after the check returns. checkAPImyCarUpdate
        					// swallows its own JSON and date errors, so the slot counts as used
        					// even when the check fails.
        					MyJSONData.editMyData(
    	            				ctxt,
    	            				new String[]{"last_api_check"},
    	            				new String[]{nowStr+":A"},
    	            				MyJSONData.TYPE_OWN
    	            			);
        				} else if(lastUpdate.equals(nowDate) && nowHr>=(rndHr+12) && lastChkFlag[1].equalsIgnoreCase("A")) {
        					checkAPImyCarUpdate();
        					MyJSONData.editMyData(
    	            				ctxt,
    	            				new String[]{"last_api_check"},
    	            				new String[]{nowStr+":P"},
    	            				MyJSONData.TYPE_OWN
    	            			);
        				}
        				
        				// Check for and create/edit reminders
        				if(MyJSONData.dataFileExists(ctxt, MyJSONData.TYPE_CAR) && nowHr>9 && nowHr<19 && lastReminderChk.before(nowDate) && !firstReceive) {
        					// If reminderCheck throws ParseException, the stamp below is skipped
        					// and the catch in run ends the cycle, so the check is tried again on
        					// the next cycle.
        					reminderCheck(nowCal, ownData);
        					MyJSONData.editMyData(
    	            				ctxt,
    	            				new String[]{"last_reminder_check"},
    	            				new String[]{nowStr},
    	            				MyJSONData.TYPE_OWN
    	            			);
        				}
        				
            			// Check for new messages and CMS updates
            			String executeURL = StaticConfig.API_FETCH_CMS_DATA + "?phone=" + mobile;
            			// The query sends the phone, both CMS changesets, the id returned by
            			// dbHelper.getLargestServerMsgId, and the OTP. The reply drives every
            			// section below.
            			executeURL += "&changeset=" + changeset;
            			executeURL += "&offers_changeset=" + offers_changeset;
            			executeURL += "&chat_changeset=" + dbHelper.getLargestServerMsgId();
            			executeURL += "&otp=" + otp;
            			String refCodeStr = ownData.fetchData("own_referral_code");
            			// The referral code is appended only when set, and unlike the fields above
            			// it is not URL-encoded.
            			if(!refCodeStr.equalsIgnoreCase("")) {
            				executeURL += "&referral_code=" + refCodeStr;
            			}
            			// One response object feeds every section below, and each section acts
            			// only when its key is present.
            			JSONObject newJSONObj = RestClient.connectJSON(executeURL);
            			
        				// Check App Version
            			if(newJSONObj.has("android_version")) {
            				MyJSONData.editMyData(
    	            				ctxt,
    	            				new String[]{"latest_version"},
    	            				new String[]{newJSONObj.getString("android_version")},
    	            				MyJSONData.TYPE_OWN
    	            			);
            			}
            			
            			// Check New Messages
            			if(newJSONObj.has("new_messages")) {
	        				JSONArray newJSONArray = newJSONObj.getJSONArray("new_messages");
	        				JSONArray finalJSONArray = new JSONArray();
	        				
	        				int newCount = newJSONArray.length();
	        				if(newCount>0) {
	        					JSONObject tempObj;
	        					// Each message is stored unread. A named image is downloaded and
	        					// saved as PNG in private storage under its own name before the
	        					// batch is appended. Any IOException skips appendMessages for the
	        					// whole batch, so no message from a failed batch is stored.
	        					for(int i=0; i<newCount; i++) {
	        						tempObj = newJSONArray.getJSONObject(i);
	        						tempObj.put("read", false);
	        						String imgNam = tempObj.getString("img").trim();
	        						if(!imgNam.equalsIgnoreCase("")) {
		        						String urlString = StaticConfig.API_MESSAGE_IMAGES_BASE + imgNam; // URL to image
		        						// Only spaces are escaped. A name such as "car wash.png"
		        						// becomes car%20wash.png in the URL, while the saved file
		        						// keeps the raw name.
		        						urlString = urlString.replaceAll(" ", "%20");
		        						// An image that cannot be decoded leaves bitmap null, and
		        						// the compress call then throws NullPointerException,
		        						// which the catch in run turns into an early end of the
		        						// cycle.
		        						Bitmap bitmap = BitmapFactory.decodeStream(new URL(urlString).openConnection().getInputStream()); 
		        						FileOutputStream fimOut = ctxt.openFileOutput(imgNam, Context.MODE_PRIVATE);
		        						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fimOut);
		        						fimOut.close();
	        						}
	        						finalJSONArray.put(tempObj);
	        					}
	        					MessagesData.appendMessages(ctxt,finalJSONArray);
			
	        					// Notify user about new messages
	        					String textDisp = "You have " + newCount + " new Message" + ((newCount>1)?"s!":"!");
            					// Uses one tag per kind of notification with id 1, so a new batch
            					// replaces the previous new-messages notification. The batch size
            					// goes into notification.number.
            					Notification notification = new Notification(R.drawable.messages, textDisp, System.currentTimeMillis());
            					Intent activityIntent = new Intent(ctxt, MainActivity.class);
            					activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_NEW_MESSAGE_NOTIFICATION);
            					// A random request code from 0 to 9999 keeps this PendingIntent
            					// from being matched to an earlier one with an equal intent,
            					// though two draws can still collide.
            					PendingIntent pendIntent = PendingIntent.getActivity(ctxt, new Random().nextInt(10000), activityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            					notification.setLatestEventInfo(getApplicationContext(), StaticConfig.DEALER_FULL_NAME, textDisp + " Click here to read more.", pendIntent);
            					notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            					notification.number = newCount;
            					notification.flags = Notification.FLAG_AUTO_CANCEL;
            					// The pattern alternates wait and vibrate times in ms: start at
            					// once, two 300 ms buzzes 150 ms apart, a 750 ms pause, then two
            					// more buzzes.
            					notification.vibrate = new long[] {0, 300, 150, 300, 750, 300, 150, 300};
            		    		notifyManager.notify("NewMessages",1,notification);
            		    		tracker.send(GATrackerMaps.getBackgroundNotifyEvent("New Messages", newCount));
	        				}
	        			}
            			
            			// Check Tooltips CMS Update
    	    			if(newJSONObj.has("tooltips")) {
    	    				JSONObject tooltipsObj = newJSONObj.getJSONObject("tooltips");
    	    				JSONArray tooltipsArr = tooltipsObj.getJSONArray("arr");

    	    				// Add tooltips list as a child element (to ensure correctness while reading)
    	    				JSONObject finalJSONObj = new JSONObject();
    	    				// Wrapped under tooltips_list so the file always holds a single JSON
    	    				// object.
    	    				finalJSONObj.put("tooltips_list", tooltipsArr);
    	    				
    	    				// The key changeset, the value sent as &changeset, advances only if
    	    				// the file was written and the list is non-empty. An empty list leaves
    	    				// it unchanged, so the same changeset is sent again on the next cycle.
    	    				if(MyIO.writeStringToFile(ctxt, "tooltips_data.txt", finalJSONObj.toString()) && tooltipsArr.length()>0) {
    	    						MyJSONData.editMyData(
    	    							ctxt,
    	    							new String[]{"changeset"},
    	    							new String[]{tooltipsObj.getString("changeset")},
    	    							MyJSONData.TYPE_OWN
    	    						);
                					// Notify user about new tooltips
    		    					String textDisp = StaticConfig.DEALER_FULL_NAME + " has updated new tips for you and your car!";
                					Notification notification = new Notification(R.drawable.burger_tooltips, textDisp, System.currentTimeMillis());
                					Intent activityIntent = new Intent(ctxt, MainActivity.class);
                					activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_NEW_TOOLTIPS_NOTIFICATION);
                					PendingIntent pendIntent = PendingIntent.getActivity(ctxt, new Random().nextInt(10000), activityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                					notification.setLatestEventInfo(getApplicationContext(), StaticConfig.DEALER_FULL_NAME, textDisp + " Click here to read more.", pendIntent);
                					notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                					notification.flags = Notification.FLAG_AUTO_CANCEL;
                					notification.vibrate = new long[] {0, 300, 150, 300, 750, 300, 150, 300};
                		    		notifyManager.notify("TooltipsUpdate",1,notification);
                		    		tracker.send(GATrackerMaps.getBackgroundNotifyEvent("Tooltips Updated", tooltipsArr.length()));
		    				}
    	    			}
    	    			
    	    			// Check Offers CMS Update
    	    			if(newJSONObj.has("offers")) {
    	    				// Collects the image names of the offers stored now. Names still used
    	    				// by the new list are removed below, and whatever remains is deleted
    	    				// once the new list is saved.
    	    				ArrayList<String> oldOfferImgs = new ArrayList<String>();
    	    				Offers[] ofrs = OffersListFragment.getOffersData(ctxt);
    	        			for(int i=0; i<ofrs.length; i++) {
    	        				if(!ofrs[i].getImage().trim().equalsIgnoreCase("")) {
    	        					oldOfferImgs.add(ofrs[i].getImage().trim());
    	        				}
    	        			}
    	        			
    	    				JSONObject offersObj = newJSONObj.getJSONObject("offers");
    	    				JSONArray offersArr = offersObj.getJSONArray("arr");

    	    				JSONObject offerObj;
    	    				for(int i=0; i<offersArr.length(); i++) {
    	    					offerObj = offersArr.getJSONObject(i);
        						String imgNam = offerObj.getString("img");
        						if(!imgNam.trim().equalsIgnoreCase("")) {
        							// An image already on disk is not downloaded again and is
        							// taken off the delete list; a missing one is fetched and
        							// saved as PNG.
        							if(!ctxt.getFileStreamPath(imgNam).exists()) {
	        							String urlString = StaticConfig.API_OFFER_IMAGES_BASE + imgNam; // URL to image
	        							urlString = urlString.replaceAll(" ", "%20");
	        							Bitmap bitmap = BitmapFactory.decodeStream(new URL(urlString).openConnection().getInputStream()); 
	        							FileOutputStream fimOut = ctxt.openFileOutput(imgNam, Context.MODE_PRIVATE);
	        							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fimOut);
	        							fimOut.close();
        							} else {
        								oldOfferImgs.remove(imgNam);
        							}
        						}
    	    				}

    	    				// Add offers list as a child element (to ensure correctness while reading)
    	    				JSONObject finalJSONObj = new JSONObject();
    	    				finalJSONObj.put("offers_list", offersArr);
    	    				
    	    				// Old images and offers_changeset change only after the new list is on
    	    				// disk. A download failure above throws before this point, which
    	    				// leaves the stored list, the old images and the changeset as they
    	    				// were.
    	    				if(MyIO.writeStringToFile(ctxt, "offers_data.txt", finalJSONObj.toString())) {
    	    					// Discard the old files
    	    					for(String oldImg : oldOfferImgs) {
    	    						ctxt.deleteFile(oldImg);
    	    					}
    	    					
    	    					// Unlike the tooltips changeset, offers_changeset advances even
    	    					// for an empty list; only the notification needs at least one
    	    					// offer.
    	    					MyJSONData.editMyData(
    	    							ctxt,
    	    							new String[]{"offers_changeset"},
    	    							new String[]{offersObj.getString("changeset")},
    	    							MyJSONData.TYPE_OWN
    	    						);
    	    					
    	    					if(offersArr.length()>0) {
	    	    					// Notify user about new offers
	    	    					String textDisp = StaticConfig.DEALER_FULL_NAME + " has new Offers for you and your friends!";
	                				Notification notification = new Notification(R.drawable.offers, textDisp, System.currentTimeMillis());
	                				Intent activityIntent = new Intent(ctxt, MainActivity.class);
	                				activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_NEW_OFFERS_NOTIFICATION);
	                				PendingIntent pendIntent = PendingIntent.getActivity(ctxt, new Random().nextInt(10000), activityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
	                				notification.setLatestEventInfo(getApplicationContext(), StaticConfig.DEALER_FULL_NAME, textDisp + " Click here to read more.", pendIntent);
	                				notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	                				notification.flags = Notification.FLAG_AUTO_CANCEL;
	                				notification.vibrate = new long[] {0, 300, 150, 300, 750, 300, 150, 300};
	                	    		notifyManager.notify("NewOffers",1,notification);
	                	    		tracker.send(GATrackerMaps.getBackgroundNotifyEvent("Offers Updated", offersArr.length()));
    	    					}
	    					}
    	    			}
    	    			
    	    			// Runs on every connected cycle whatever the response holds, and before
    	    			// received chat is stored.
    	    			sendQueuedChatMessages(); // Check and send queued chat messages
    	    			
            			// Store received chat messages
    	    			if(newJSONObj.has("chat")) {
    	    				JSONObject chatObj = newJSONObj.getJSONObject("chat");
    	    				if(chatObj.has("chat_data")) {
    	    					JSONArray chatArray = chatObj.getJSONArray("chat_data");
	        					if(chatArray.length()>0) {
	        						 // Two counters indexed by msgSender+2, so sender -2 counts in
	        						 // slot 0 (advisor) and sender -1 counts in slot 1 (CEO).
	        						 int[] senderMsgCount = new int[2];
	         	            		 for(int i=0; i<chatArray.length(); i++) {
	         	            			 JSONObject chatMsgObj = chatArray.getJSONObject(i);
	         	            			 // Every received row is stored as delivered
	         	            			 // (delivery_flag 1), unread, of type 0 and addressed to
	         	            			 // receiver 1.
	         	            			 ContentValues cv = new ContentValues();
	         	            			 cv.put("server_msg_id", chatMsgObj.getInt("msgId"));
	         	            			 cv.put("message", chatMsgObj.getString("msg"));
	         	            			 cv.put("sender", chatMsgObj.getInt("msgSender"));
	         	            			 cv.put("receiver", 1);
	         	            			 cv.put("read_flag", 0);
	         	            			 cv.put("type", 0);
	         	            			 cv.put("delivery_flag", 1);
	         	            			 cv.put("timestamp", DatabaseHelper.getServerTimeString(chatMsgObj.getString("msgTime")));
	         	            			 dbHelper.insertServerMessages(cv);
	         	            			 senderMsgCount[chatMsgObj.getInt("msgSender")+2]++;
	         	            		 }
	         	            		 
	         	            		// A negative observer role raises only the local broadcast.
	         	            		// The default 0, or any positive role, raises a notification
	         	            		// instead.
	         	            		if(CHAT_ROLE_OBSERVER<0) {
	         	            			 LocalBroadcastManager.getInstance(ctxt).sendBroadcast(new Intent(INTENT_FILTER_CHAT_UPDATE_ACTION));
	         	            		} else {
	         	            			// Notify user with a visual notification 
										String textDisp = "", notificationIdentifier = "";
										Notification notification = new Notification();
										Intent activityIntent = new Intent(ctxt, MainActivity.class);
										// When both kinds arrive in one batch, the advisor
										// notification wins and no CEO notification is raised,
										// though all messages are stored.
										if(senderMsgCount[0]>0) { // Service advisor message received
											textDisp = "New live quote response from " + StaticConfig.DEALER_FULL_NAME + " Service Advisor!";
		                					notification = new Notification(R.drawable.service_quote, textDisp, System.currentTimeMillis());
		                					activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_NEW_ADVISOR_CHAT_NOTIFICATION);
		                					notificationIdentifier = "NewChatByAdvisor";
		                				} else if(senderMsgCount[1]>0) { // CEO message received
		                					textDisp = StaticConfig.DEALER_FULL_NAME + " CEO has replied to your feedback!";
		                					notification = new Notification(R.drawable.you, textDisp, System.currentTimeMillis());
		                					activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_NEW_CEO_CHAT_NOTIFICATION);
		                					notificationIdentifier = "NewChatByCEO";
		                				}
										PendingIntent pendIntent = PendingIntent.getActivity(ctxt, new Random().nextInt(10000), activityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
										notification.setLatestEventInfo(getApplicationContext(), StaticConfig.DEALER_FULL_NAME, textDisp + " Click here to read more.", pendIntent);
						     			notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	                					notification.flags = Notification.FLAG_AUTO_CANCEL;
	                					notification.vibrate = new long[] {0, 300, 150, 300, 750, 300, 150, 300};
	     								notifyManager.notify(notificationIdentifier,1,notification);
									}
	        					}
    	    				}
    	    			}
    	    			
    	                // Check if Insurance/PUC Documents are available
    	                if(newJSONObj.has("documents") && MyJSONData.dataFileExists(ctxt, MyJSONData.TYPE_CAR)) {
    						MyJSONData tCar = new MyJSONData(ctxt, MyJSONData.TYPE_CAR);
    						JSONObject docsObj = newJSONObj.getJSONObject("documents");
    			            // One 1024-byte buffer is shared by both downloads, which run one
    			            // after the other.
    			            byte[] buffer = new byte[1024];
    						// Insurance Check
    						if(docsObj.has("insurance") && !docsObj.getString("insurance").equalsIgnoreCase("")) {
    							final String remoteDoc = docsObj.getString("insurance"), localDoc = tCar.fetchData("insurance_document_name");
    							// The comparison ignores case, so a remote name that differs only
    							// in case is not downloaded.
    							if(!localDoc.equalsIgnoreCase(remoteDoc)) { // Download only if name is different
    								// fileInDir rejects a server-supplied name whose path resolves
    								// outside the documents folder. Its IOException ends the cycle
    								// through the catch in run.
    								File f = fileInDir(MyCarDocumentsFragment.getFilesDir(), remoteDoc + ".pdf");
    								FileOutputStream fOut = new FileOutputStream(f);
    								
    								// The steps run in a fixed order: new PDF, its thumbnail,
    								// deletion of the old pair, then recording the new name. A
    								// failure before the last step leaves the old name stored, so
    								// the next cycle downloads the document again.
    								HttpURLConnection connection = (HttpURLConnection) new URL(StaticConfig.API_DOWNLOAD_DOCUMENTS + remoteDoc + ".pdf").openConnection();
    								connection.setRequestMethod("GET");
    								connection.setDoOutput(true);
    								connection.connect();

    								InputStream input = connection.getInputStream();
    								int len;
    								// read returns -1 at end of stream, and the loop also stops on
    								// a 0-byte read.
    								while ((len = input.read(buffer)) > 0) {
    									fOut.write(buffer, 0, len);
	    							}
    								fOut.close();
    								
    								// Save file thumbnail
	    						    String urlString = StaticConfig.API_DOWNLOAD_DOCUMENTS + "Thumbs/" + remoteDoc + ".jpg"; // URL to image
	        						Bitmap bitmap = BitmapFactory.decodeStream(new URL(urlString).openConnection().getInputStream());
	        						
	        						File thumbFile = fileInDir(MyCarDocumentsFragment.getFileThumbsDir(), remoteDoc + ".jpg");
	        						FileOutputStream fimOut = new FileOutputStream(thumbFile);
	        						// Insurance thumbnails are re-encoded as JPEG at quality 70,
	        						// while the PUC ones below use 100.
	        						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fimOut);
	        						fimOut.close();
	        						
	        						// Delete previous file
	        						if(!localDoc.equalsIgnoreCase("")) {
	        							// Skipped when no document was recorded before, since an
	        							// empty name would target a file named .pdf.
	        							File oldFile = new File(MyCarDocumentsFragment.getFilesDir(), localDoc + ".pdf");
	        							oldFile.delete();
	        							new File(MyCarDocumentsFragment.getFileThumbsDir(), localDoc + ".jpg").delete();
	        						}
	        						
	        						// Update local MyJSON data
	        						MyJSONData.editMyData(ctxt, new String[]{"insurance_document_name"}, new String[]{remoteDoc}, MyJSONData.TYPE_CAR);
    							}		            			
    						}
    						
    						// PUC Check
    						if(docsObj.has("puc") && !docsObj.getString("puc").equalsIgnoreCase("")) {
    							// Same flow as the insurance block, keyed by puc_document_name.
    							final String remoteDoc = docsObj.getString("puc"), localDoc = tCar.fetchData("puc_document_name");
    							if(!localDoc.equalsIgnoreCase(remoteDoc)) { // Download only if name is different
    								File f = fileInDir(MyCarDocumentsFragment.getFilesDir(), remoteDoc + ".pdf");
    								FileOutputStream fOut = new FileOutputStream(f);

    								HttpURLConnection connection = (HttpURLConnection) new URL(StaticConfig.API_DOWNLOAD_DOCUMENTS + remoteDoc + ".pdf").openConnection();
    								connection.setRequestMethod("GET");
    								connection.setDoOutput(true);
    								connection.connect();

    								InputStream input = connection.getInputStream();
    								int len;
    								while ((len = input.read(buffer)) > 0) {
    									fOut.write(buffer, 0, len);
	    							}
    								fOut.close();
    								
    								// Save file thumbnail
	    						    String urlString = StaticConfig.API_DOWNLOAD_DOCUMENTS + "Thumbs/" + remoteDoc + ".jpg"; // URL to image
	        						Bitmap bitmap = BitmapFactory.decodeStream(new URL(urlString).openConnection().getInputStream()); 
	        						// Like the insurance thumbnail, the PUC thumbnail goes to the
	        						// thumbnails folder, where the old one is deleted from.
	        						File thumbFile = fileInDir(MyCarDocumentsFragment.getFileThumbsDir(), remoteDoc + ".jpg");
	        						FileOutputStream fimOut = new FileOutputStream(thumbFile);
	        						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fimOut); 
	        						fimOut.close();
	        						
	        						// Delete previous file
	        						if(!localDoc.equalsIgnoreCase("")) {
	        							File oldFile = new File(MyCarDocumentsFragment.getFilesDir(), localDoc + ".pdf");
	        							oldFile.delete();
	        							new File(MyCarDocumentsFragment.getFileThumbsDir(), localDoc + ".jpg").delete();
	        						}
	        						
	        						// Update local MyJSON data
	        						MyJSONData.editMyData(ctxt, new String[]{"puc_document_name"}, new String[]{remoteDoc}, MyJSONData.TYPE_CAR);
    							}		            			
    						}
    	                }

    	    			// Check if any unused images are present in folder
    	    			if(ownData.fetchData("unused_image_cleanup").trim().equalsIgnoreCase("")) {
	    	    			// Create list of all currently used images
	    	    			ArrayList<String> inUseImgNams = new ArrayList<String>();
	    	    			// Message Attachments
	    	    			Messages[] msgs = MessagesData.getMessagesFromFile(ctxt);
	    	    			// Builds the keep-list from the images referenced by stored messages
	    	    			// and by current offers.
	    	    			for(int i=0; i<msgs.length; i++) {
	        					if(!msgs[i].getImage().trim().equalsIgnoreCase("")) {
	        						inUseImgNams.add(msgs[i].getImage().trim());
	        					}
	        				}
	    	    			// Ongoing Offers Poster
	    	    			Offers[] ofrs = OffersListFragment.getOffersData(ctxt);
	    	    			for(int i=0; i<ofrs.length; i++) {
	    	    				if(!ofrs[i].getImage().trim().equalsIgnoreCase("")) {
	    	    					inUseImgNams.add(ofrs[i].getImage().trim());
	    	    				}
	    	    			}
	    	    			
	    	    			// Check for unused files and delete them
	    	    			ArrayList<String> fileNames = new ArrayList<String>(Arrays.asList(ctxt.fileList()));
	    	    			int deletedFiles = 0;
	    	    			long keptBytes = 0, deletedBytes = 0;
	    	    			for(String chkFile : fileNames) {
	    	    				// Any name ending in txt, in any case, is kept, such as
	    	    				// tooltips_data.txt and offers_data.txt. Any other name not on the
	    	    				// keep-list is deleted.
	    	    				if(chkFile.substring(chkFile.length()-3, chkFile.length()).equalsIgnoreCase("txt")
	    	    						|| inUseImgNams.contains(chkFile)) {
	    	    					keptBytes += ctxt.getFileStreamPath(chkFile).length();
	    	    				} else {
	    	    					ctxt.deleteFile(chkFile);
	    	    					deletedFiles++;
	    	    					deletedBytes += ctxt.getFileStreamPath(chkFile).length();
	    	    				}
	    	    			}
	    	    			
	    	    			// Mark for future reference
	    	    			MyJSONData.editMyData(
	        	            				ctxt,
	        	            				new String[]{"unused_image_cleanup"},
	        	            				new String[]{"done"},
	        	            				MyJSONData.TYPE_OWN);
    	    			}
            		}
        		} catch(FileNotFoundException e) {
        			// Do nothing: File currently does not exist. 
        		} catch (JSONException e) {
        			// Do nothing: Error in other's data source. 
        		} catch (IOException e) {
        			// Do nothing: Connection/Server Error. 
        		} catch(NullPointerException e){
        			// Do nothing: Error in other's data source.
        		} catch (ParseException e) {
					// Do nothing: Date cannot be parsed properly.
				}
			    // Every exception caught above ends the current cycle early, but the loop still
			    // sleeps and retries. Work already done in that cycle, such as stored messages or
			    // downloaded files, stays in place.
			    try {
			    	threadIsSleeping = true;
			    	// Cycles are spaced by DELAY plus the cycle's own network time; with
			    	// DELAY_EXPRESS the next cycle starts 10000 ms after this one ends.
			    	Thread.sleep(DELAY);
			    	threadIsSleeping = false;
			    } catch (InterruptedException ie) {
			    	// An interrupt from onStartCommand sets internalInterrupt first, so the loop
			    	// keeps running and starts a new cycle at once under the new DELAY. onDestroy
			    	// sets runFlag false before its interrupt, so the loop ends even when a
			    	// reschedule is still pending.
			    	runFlag = runFlag && internalInterrupt;
			    	// Reset so that a later interrupt from onDestroy alone is read as a stop.
			    	internalInterrupt = false;
        			// Cleared here because the line after the sleep is skipped when the sleep is
        			// interrupted.
        			threadIsSleeping = false;
			    }
            }
        }
    }
    
    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        return (activeNetworkInfo != null) ? activeNetworkInfo.isConnected() : false;
    }

    /**
     * Resolves name inside dir and throws IOException unless the canonical path stays under the
     * canonical path of dir. The trailing separator is added so a sibling folder such as docs2
     * does not pass as inside docs. A name like ../x.pdf resolves next to dir and is rejected.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File f = new File(dir, name);
        String base = dir.getCanonicalPath();
        if(!base.endsWith(File.separator)) base += File.separator;
        if(!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid document name: " + name);
        }
        return f;
    }

    /**
     * Fetches the user's car record with the cached mobile and otp and refreshes service locations
     * and hotlines on every call. It then records that no data exists, merges the record into the
     * car data file, or creates that file and announces it. JSON and date errors are swallowed, so
     * run always continues.
     */
    private void checkAPImyCarUpdate() {
    	try {
    		// Fetch Car Data
			String mycarURL = StaticConfig.API_FETCH_DEALER_DATA + "?phone=" + mobile,
					newMyCarURL = mycarURL + "&otp=" + otp;
			JSONObject myCarResult = RestClient.connectJSON(newMyCarURL);
			
			// Check for Service Locations Update
			ServiceLocations.fetchLocations(getApplicationContext());
			HotlinesFragment hotlinesFragment = new HotlinesFragment();
			hotlinesFragment.fetchHotlinesFromServer(getApplicationContext());
			
			if(myCarResult.has("error")) {
				// error_code 2 with no car file stores DATA_NOT_FOUND in own data, which stops run
				// from calling this on every cycle. error_code 2 when a car file already exists is
				// neither stored nor tracked. Other codes are only tracked.
				if(myCarResult.getString("error").equalsIgnoreCase("true")
						&& myCarResult.getInt("error_code")==2 
						&& !MyJSONData.dataFileExists(ctxt, MyJSONData.TYPE_CAR)) {
					MyJSONData.editMyData(
						ctxt, 
						new String[] {"error"},
						new String[] {"DATA_NOT_FOUND"},
						MyJSONData.TYPE_OWN
					);
					tracker.send(GATrackerMaps.getBackgroundAPIEvent("Error Code: " + myCarResult.getInt("error_code")));
				} else if(myCarResult.getString("error").equalsIgnoreCase("true")
						&& myCarResult.getInt("error_code")!=2) {
					tracker.send(GATrackerMaps.getBackgroundAPIEvent("Error Code: " + myCarResult.getInt("error_code")));
				}
			} else if(myCarResult.has("owner")) {
		        
				// An existing file is merged field by field; otherwise the whole response becomes
				// the new file.
				if(MyJSONData.dataFileExists(ctxt, MyJSONData.TYPE_CAR)) {
					MyJSONData localMyCar = new MyJSONData(ctxt,MyJSONData.TYPE_CAR);
					
					// Prepare Dynamic Information for editing into myCar
					String nxtServiceDerived = localMyCar.fetchData("next_service_date"),
							nxtServiceReceived = myCarResult.getString("next_service_date").trim();
					if(nxtServiceDerived.equalsIgnoreCase("")) {
						nxtServiceDerived = nxtServiceReceived;
					} else if(!nxtServiceReceived.equalsIgnoreCase("")) {
						Date currServDate = sdf.parse(nxtServiceDerived),
								newServDate = sdf.parse(nxtServiceReceived);
						if(newServDate.after(currServDate)) nxtServiceDerived = nxtServiceReceived;
					}
					String insuranceDerived = localMyCar.fetchData("insurance_expiry"),
							insuranceReceived = myCarResult.getString("insurance_expiry").trim();
					if(insuranceDerived.equalsIgnoreCase("")) {
						insuranceDerived = insuranceReceived;
					} else if(!insuranceReceived.equalsIgnoreCase("")) {
						Date currInsuExp = sdf.parse(insuranceDerived),
								newInsuExp = sdf.parse(insuranceReceived);
						if(newInsuExp.after(currInsuExp)) insuranceDerived = insuranceReceived;
					}
					
					// Edit to MyJSONFile
					String[] nm;
					String[] vals;
					if(localMyCar.fetchData("data_verified").equalsIgnoreCase("true")) { // Verified data: keep local values where present
						String ownerDerived = localMyCar.fetchData("owner");
						if(ownerDerived.equalsIgnoreCase("")) ownerDerived = myCarResult.getString("owner"); 
						String modelDerived = localMyCar.fetchData("model");
						if(modelDerived.equalsIgnoreCase("")) modelDerived = myCarResult.getString("model"); 
						String chassisDerived = localMyCar.fetchData("chassis_num");
						if(chassisDerived.equalsIgnoreCase("")) chassisDerived = myCarResult.getString("chassis_num"); 
						String regDerived = localMyCar.fetchData("reg_num");
						if(regDerived.equalsIgnoreCase("")) regDerived = myCarResult.getString("reg_num"); 

						nm = new String[]{"owner", "model", "chassis_num", "reg_num", "next_service_date", "insurance_expiry"};
						vals = new String[] {ownerDerived, modelDerived, chassisDerived, regDerived, nxtServiceDerived, insuranceDerived};
					} else {
						// Unverified data takes owner, model, chassis and registration straight
						// from the server, while the two dates still use the merged values.
						nm = new String[]{"owner", "model", "chassis_num", "reg_num", "next_service_date", "insurance_expiry"};
						vals = new String[] {
								myCarResult.getString("owner"), myCarResult.getString("model"), 
								myCarResult.getString("chassis_num"), myCarResult.getString("reg_num"),
								nxtServiceDerived, insuranceDerived
						};
					}
					MyJSONData.editMyData(
						ctxt, 
						nm,
						vals,
						MyJSONData.TYPE_CAR
					);
					// The service history is replaced as a whole by the server's array.
					MyJSONData.editMyData(
						ctxt, 
						"service_history",
						myCarResult.getJSONArray("service_history"),
						MyJSONData.TYPE_CAR
					);
					tracker.send(GATrackerMaps.getBackgroundAPIEvent("Car Data Update"));
				} else if(MyJSONData.createMyData(ctxt, myCarResult.toString(),MyJSONData.TYPE_CAR)) {
	        		tracker.send(GATrackerMaps.getBackgroundAPIEvent("Car Data Found"));
	        		firstReceive = true;
					String textDisp = "Your car data found and updated!";
	   				Notification notification = new Notification(R.drawable.mycar, textDisp, System.currentTimeMillis());
	   				Intent activityIntent = new Intent(ctxt, MainActivity.class);
	   				activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_MYCAR_RECEIVE_NOTIFICATION);
	   				PendingIntent pendIntent = PendingIntent.getActivity(ctxt, new Random().nextInt(10000), activityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
	   				notification.setLatestEventInfo(getApplicationContext(), StaticConfig.DEALER_FULL_NAME, textDisp + " Click here to view car details.", pendIntent);
	   				notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	   				notification.flags = Notification.FLAG_AUTO_CANCEL;
	   				notification.vibrate = new long[] {0, 300, 150, 300, 750, 300, 150, 300};
	   				notifyManager.notify("MyCarData",1,notification);
	   				
	   				// Report new user to server
	   				myCarResult.put("phone", mobile);
	   				String jsonStrWithPhone = myCarResult.toString();
	   				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		   			nameValuePairs.add(new BasicNameValuePair("json", jsonStrWithPhone));
					try {
						// The result of this post is ignored.
						RestClient.connectJSONbyPost(StaticConfig.API_PING_FIRST_RECORD, new UrlEncodedFormEntity(nameValuePairs));
					} catch (UnsupportedEncodingException e) {
						// Do Nothing
					}
	   			}
			}
		} catch (JSONException e) {
			// Do Nothing: JSON data may not be received properly
		} catch (ParseException e) {
			// Do Nothing: Date cannot be parsed properly
		}
	}
    
    /**
     * Raises up to three reminders (service, insurance, PUC), each at most once per distinct date:
     * an alarm_ key in own data stores the date already announced. Each reminder is appended as a
     * message with a new negative id, counting down from last_reminder_message_id; when that is
     * unset the count starts at -10, so the first id is -11. The last id is stored at the end,
     * unless an unparseable date throws ParseException to run first.
     */
    private void reminderCheck(Calendar today, MyJSONData dataOwn) throws ParseException {
		MyJSONData carNow = new MyJSONData(ctxt, MyJSONData.TYPE_CAR);
		String idxStr = dataOwn.fetchData("last_reminder_message_id");
		int idx = (idxStr.equalsIgnoreCase(""))?-10:Integer.parseInt(idxStr);
		String nxtServDateStr = carNow.fetchData("next_service_date");
		if(!nxtServDateStr.equalsIgnoreCase("")) {
			Calendar nxtServDate = Calendar.getInstance();
			nxtServDate.setTime(sdf.parse(nxtServDateStr));
			long diff = nxtServDate.getTimeInMillis() - today.getTimeInMillis();
			// Integer division truncates toward zero before Math.round sees the value, and today
			// carries the current time while the stored date is midnight. If the service is due
			// tomorrow and it is 14:00 now, 10 hours remain, giving 0 days. If it is due today,
			// -14 hours also gives 0 days, but diff is negative, so the text says was.
			int days = Math.round(diff / (1000 * 60 * 60 * 24));
			// Fires when fewer than 7 whole days remain, overdue dates included, unless this exact
			// date was already announced. A new service date from the server re-arms it.
			if(!dataOwn.fetchData("alarm_service").equalsIgnoreCase(nxtServDateStr)
				&& days<7) {
				idx--;
				String textDisp = "Your Car service " + ((diff>0)?"is":"was") + " due on " + nxtServDateStr + ".";
				
				JSONObject remMsgObj = new JSONObject();
				JSONArray remMsgArr = new JSONArray();
				// Falls back to a single space when no service hotline is configured, and only the
				// first configured number is used.
				String serviceHotline = " ";
				if(!StaticConfig.SERVICE_HOTLINE_SELECTOR.isEmpty()) {
					serviceHotline = StaticConfig.SERVICE_HOTLINE_SELECTOR.get(0).getNumber();
				}
				try {
					remMsgObj	.put("id",idx)
								.put("subject",textDisp)
								.put("text","Dear Customer,\n\n" + textDisp + "\n\nPlease call our Hotline number below to set up an appointment at the earliest.")
								.put("date",sdf2.format(today.getTime()))
								.put("read",false)
								.put("cfa_type",1)
								.put("cfa_details",serviceHotline);
					remMsgArr.put(remMsgObj);
					
					MessagesData.appendMessages(ctxt,remMsgArr);
					// Recorded only after the message is appended. A JSONException skips both, so
					// the reminder can fire again on a later day.
					MyJSONData.editMyData(
						ctxt,
						new String[]{"alarm_service"},
						new String[]{nxtServDateStr},
						MyJSONData.TYPE_OWN
					);
					tracker.send(GATrackerMaps.getBackgroundReminderEvent("Service Due"));
					Notification notification = new Notification(R.drawable.services, textDisp, System.currentTimeMillis());
					Intent activityIntent = new Intent(ctxt, MainActivity.class);
					activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_SERVICE_REMINDER_NOTIFICATION);
					PendingIntent pendIntent = PendingIntent.getActivity(ctxt, new Random().nextInt(10000), activityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
					notification.setLatestEventInfo(getApplicationContext(), StaticConfig.DEALER_FULL_NAME, textDisp + "  Call " + StaticConfig.DEALER_FULL_NAME + " today and book your service!", pendIntent);
					notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.vibrate = new long[] {0, 300, 150, 300, 750, 300, 150, 300};
		    		notifyManager.notify("ServiceDue",1,notification);
				} catch (JSONException e) {
					// Do nothing
				}
			}
		}

		String insuExpDateStr = carNow.fetchData("insurance_expiry");	
		if(!insuExpDateStr.equalsIgnoreCase("")) {
			Calendar insuExpDate = Calendar.getInstance();
			insuExpDate.setTime(sdf.parse(insuExpDateStr));
			// Same truncating day count as the service reminder, but insurance fires below 6 days,
			// one day later than service and PUC.
			int days = Math.round((insuExpDate.getTimeInMillis() - today.getTimeInMillis()) / (1000 * 60 * 60 * 24));
			
			if(!dataOwn.fetchData("alarm_insurance").equalsIgnoreCase(insuExpDateStr) 
				&& days<6) {
				idx--;
				// The wording depends on days, not on the sign of the raw difference. An expiry
				// date of today, checked at 14:00, gives 0 days and still reads as about to
				// expire.
				String textDisp = "Your Car Insurance " + ((days>=0)?"is about to expire":"has expired") + " on " + insuExpDateStr + ".";
				JSONObject remMsgObj = new JSONObject();
				JSONArray remMsgArr = new JSONArray();
				// Empty rather than a space when no insurance hotline exists, while cfa_type is
				// still 1.
				String insuranceHotline = "";
				if(!StaticConfig.INSURANCE_HOTLINE_SELECTOR.isEmpty()) {
					insuranceHotline = StaticConfig.INSURANCE_HOTLINE_SELECTOR.get(0).getNumber();
				}
				try {
					remMsgObj	.put("id",idx)
								.put("subject",textDisp)
								.put("text","Dear Customer,\n\n" + textDisp + "\n\nPlease call our Hotline number below to renew your Insurance at the earliest.")
								.put("date",sdf2.format(today.getTime()))
								.put("read",false)
								.put("cfa_type",1)
								.put("cfa_details",insuranceHotline);
					
					remMsgArr.put(remMsgObj);
					
					MessagesData.appendMessages(ctxt,remMsgArr);
					MyJSONData.editMyData(
						ctxt,
						new String[]{"alarm_insurance"},
						new String[]{insuExpDateStr},
						MyJSONData.TYPE_OWN
					);
					tracker.send(GATrackerMaps.getBackgroundReminderEvent("Insurance Expiry"));
					
					Notification notification = new Notification(R.drawable.mycar, textDisp, System.currentTimeMillis());
					Intent activityIntent = new Intent(ctxt, MainActivity.class);
					activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_INSURANCE_REMINDER_NOTIFICATION);
					PendingIntent pendIntent = PendingIntent.getActivity(ctxt, new Random().nextInt(10000), activityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
					notification.setLatestEventInfo(getApplicationContext(), StaticConfig.DEALER_FULL_NAME, textDisp + "  Call " + StaticConfig.DEALER_FULL_NAME + " today and renew your car insurance!", pendIntent);
					notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.vibrate = new long[] {0, 300, 150, 300, 750, 300, 150, 300};
		    		notifyManager.notify("InsuranceDue",1,notification);
				} catch (JSONException e) {
					// Do nothing
				}
			}
		}
		
		String pucExpDateStr = carNow.fetchData("puc_expiry");
		if(!pucExpDateStr.equalsIgnoreCase("")) {
			Calendar pucExpDate = Calendar.getInstance();
			pucExpDate.setTime(sdf.parse(pucExpDateStr));
			int days = Math.round((pucExpDate.getTimeInMillis() - today.getTimeInMillis()) / (1000 * 60 * 60 * 24));
			
			if(!dataOwn.fetchData("alarm_puc").equalsIgnoreCase(pucExpDateStr) 
				&& days<7) {
				idx--;
				String textDisp = "Your Car PUC Certificate " + ((days>=0)?"is about to expire":"has expired") + " on " + pucExpDateStr + ".";
				JSONObject remMsgObj = new JSONObject();
				JSONArray remMsgArr = new JSONArray();
				String pucHotline = "";
				if(!StaticConfig.PUC_HOTLINE_SELECTOR.isEmpty()) {
					pucHotline = StaticConfig.PUC_HOTLINE_SELECTOR.get(0).getNumber();
				}
				try {
					remMsgObj	.put("id",idx)
								.put("subject",textDisp)
								.put("text","Dear Customer,\n\n" + textDisp + "\n\nPlease renew your Pollution Under Control (PUC) Certificate at the earliest.")
								.put("date",sdf2.format(today.getTime()))
								.put("read",false);
					// A call-to-action is attached only when the first PUC hotline has a non-empty
					// number; otherwise cfa_type is 0 and cfa_details is left out.
					if(StaticConfig.PUC_HOTLINE_SELECTOR.size()>0 
							&& !StaticConfig.PUC_HOTLINE_SELECTOR.get(0).getNumber().equalsIgnoreCase("")) {
						remMsgObj.put("cfa_type", 1).put("cfa_details",pucHotline);
					} else {
						remMsgObj.put("cfa_type", 0);
					}
					
					remMsgArr.put(remMsgObj);
					
					MessagesData.appendMessages(ctxt,remMsgArr);
					MyJSONData.editMyData(
						ctxt,
						new String[]{"alarm_puc"},
						new String[]{pucExpDateStr},
						MyJSONData.TYPE_OWN
					);
					tracker.send(GATrackerMaps.getBackgroundReminderEvent("PUC Expiry"));
					Notification notification = new Notification(R.drawable.mycar, textDisp, System.currentTimeMillis());
					Intent activityIntent = new Intent(ctxt, MainActivity.class);
					activityIntent.putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE_KEY, MainActivity.EXTRA_PUC_REMINDER_NOTIFICATION);
					PendingIntent pendIntent = PendingIntent.getActivity(ctxt, new Random().nextInt(10000), activityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
					notification.setLatestEventInfo(getApplicationContext(), StaticConfig.DEALER_FULL_NAME, textDisp + "  Call " + StaticConfig.DEALER_FULL_NAME + " today to renew your car PUC Certificate!", pendIntent);
					notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.vibrate = new long[] {0, 300, 150, 300, 750, 300, 150, 300};
		    		notifyManager.notify("PUCDue",1,notification);
				} catch (JSONException e) {
					// Do nothing
				}
			}
		}
		
		// Stored even when no reminder fired, writing back the unchanged id. Starting from -10
		// with service and PUC firing, the stored id is -12.
		MyJSONData.editMyData(
			ctxt, 
			new String[]{"last_reminder_message_id"},
			new String[]{idx+""},
			MyJSONData.TYPE_OWN
        );
	}
    
    /**
     * Posts each message returned by dbHelper.selectForSending as a multipart form. Each row is
     * marked in progress first, then delivered or failed according to the server's reply.
     * INTENT_FILTER_CHAT_UPDATE_ACTION is broadcast afterwards if anything was queued.
     */
    private void sendQueuedChatMessages() {
    	ArrayList<ChatMessages> cMsgs = dbHelper.selectForSending();
    	for(ChatMessages msg : cMsgs) {
    		try {
    			MultipartEntity mpEntity = new MultipartEntity();
    			// reqId carries the local uid. The reply echoes it, and the updates below use that
    			// echoed id rather than msg.
    			mpEntity.addPart("reqId", new StringBody(msg.getUid() + ""));
    			mpEntity.addPart("sender", new StringBody(mobile));
    			mpEntity.addPart("msgType", new StringBody(msg.getMessageType() + ""));
    			mpEntity.addPart("receiver", new StringBody(msg.getReceiverId() + ""));
    			mpEntity.addPart("city", new StringBody(msg.getCity()));
    			// Type 0 sends the text itself. Any other type treats the message field as an
    			// image file name in the chat album folder and uploads that file as JPEG.
    			if(msg.getMessageType()==0) {
    				mpEntity.addPart("message", new StringBody(msg.getMessage()));
    			} else {
    				File f = new File(ChatAdvisorFragment.getAlbumDir(), msg.getMessage());
    	    		ContentBody cImage = new FileBody(f, "image/jpeg");
    				mpEntity.addPart("img", cImage);
    			}

    			// Mark message as uploading/encoding
    			ContentValues cv = new ContentValues();
	    		// delivery_flag 0 with a start time marks the row as in progress before the post,
	    		// so a reply that never arrives leaves it at 0.
	    		cv.put("delivery_flag",0);
	    		cv.put("sending_started_at",DatabaseHelper.getCurrentServerTime());
	    		dbHelper.update(msg.getUid(), cv);
    			
        		// Attempt Sending
    			JSONObject resultObj;
    			try {
    				resultObj = RestClient.connectJSONbyPost(StaticConfig.API_POST_CHAT_MESSAGE,mpEntity);
    				// Process Input
    				if(resultObj.has("error")) {
    					int reqId = resultObj.getInt("reqId");
    					ContentValues errorValues = new ContentValues();
    					errorValues.put("delivery_flag", -1);
    					dbHelper.update(reqId, errorValues);
    				} else if(resultObj.has("success") && resultObj.getBoolean("success") == true) {
    					int reqId = resultObj.getInt("reqId");
    					int insertId = resultObj.getInt("msgInsertId");
    					
    					ContentValues successValues = new ContentValues();
    					successValues.put("server_msg_id", insertId);
    					successValues.put("delivery_flag", 1);
    					successValues.put("timestamp", DatabaseHelper.getCurrentTime());
    					dbHelper.update(reqId, successValues);
    				}
    			} catch (JSONException e) {
    				// Do nothing
    			}
    		} catch (UnsupportedEncodingException e) {
    			// Do nothing
    		}
    	}
    	// Broadcast whenever at least one message was queued, even if every post failed.
    	if(cMsgs.size()>0) {
    		LocalBroadcastManager.getInstance(ctxt).sendBroadcast(new Intent(INTENT_FILTER_CHAT_UPDATE_ACTION));
        }
    }
    
    /**
     * The value is static, so it applies to whichever service instance is running. Only a negative
     * roleId changes what run does with incoming chat.
     */
    public static void setChatRoleObserver(int roleId) {
    	CHAT_ROLE_OBSERVER = roleId;
    }
    
    /**
     * Restores the default 0, under which incoming chat raises notifications.
     */
    public static void unsetChatRoleObserver() {
    	CHAT_ROLE_OBSERVER = 0;
    }
}
