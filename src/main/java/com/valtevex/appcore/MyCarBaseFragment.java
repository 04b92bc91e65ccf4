/*
 * Shows the user's car record from the stored car data or, when that data is absent, a form to
 * enter it, and lets the user take a car photo, edit the details and open the service, insurance
 * and PUC screens. onResume loads own data and calls reconfigureLayoutView, which picks one of the
 * two views and, in the data case, fills it through setMycarPic and populateData. Edits and form
 * submits go through carDataUpdateAndReport, which writes the car data and then reports the values
 * to the server, while date picks arrive in onSendResult and go through processSendResult and
 * pingInsuPUCUpdateToServer. The camera path is saved in the car data before capture and read back
 * in onActivityResult, so these two steps share state through storage rather than through a field.
 */
package com.valtevex.appcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valtevex.shamanapp.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Fragment showing the user's car details, due dates and car photo
 * </p>
 */
public class MyCarBaseFragment extends MyFragment implements View.OnClickListener, MyPickerDialogFrag.onSendResultListener {

	private static String			TAG										= MyCarBaseFragment.class.getSimpleName();
	/**
	 * Request codes matched in onSendResult and processSendResult to tell which expiry date a
	 * picker result belongs to.
	 */
	public static final int			REQUEST_CODE_INSURANCE_SET_DATE			= 17;
	public static final int			REQUEST_CODE_PUC_SET_DATE				= 23;

	/**
	 * Passed to startActivityForResult for the camera and matched in onActivityResult before the
	 * photo path is kept.
	 */
	private static final int		REQUEST_CODE_CLICK_MYCAR_PIC			= 0x0025;
	/**
	 * The three redirect values are compared with initExtraInt in onCreate to open a sub-screen
	 * straight away.
	 */
	public static final int			REDIRECT_TO_SERVICE_HISTORY				= 0x0103;
	public static final int			REDIRECT_TO_DOCUMENT_INSURANCE			= 0x0176;
	public static final int			REDIRECT_TO_DOCUMENT_PUC				= 0x0342;

	TextView						carName;
	TextView						ownerName;
	TextView						mobileNo;
	TextView						regNo;
	TextView						chassisNo;
	TextView						serviceRemark;
	TextView						serviceDate;
	TextView						insuranceRemark;
	TextView						pucRemark;
	TextView						insuranceDate;
	TextView						pucDate;

	LinearLayout					serviceHolder;
	LinearLayout					insuranceHolder;
	LinearLayout					pucHolder;
	ImageView						viewServiceHistoryButton;
	ImageView						editButton;
	
	ImageView						mycarBrandLogo;

	ScrollView						mycarHasDataView;
	ScrollView						mycarNoDataView;
	ImageView						carPic;
	ImageView						mycarClickIcon;

	AlertDialog						editDialog;

	LinearLayout					manualFormHolder;
	TextView						noDataOwnNumberTv;
	TextView						noDataSubmitCarData;
	EditText						noDataEditCarName;
	EditText						noDataEditOwnerName;
	EditText						noDataEditRegNo;
	EditText						noDataEditChassisNo;
	
	TextView						buttonEditMobileNo;
	RelativeLayout					orLineHolderLayout;

	/**
	 * Own data, loaded again on every onResume; reconfigureLayoutView, populateData and the server
	 * reports read the phone number from it, so it must be set before any of them run.
	 */
	MyJSONData						ownData;

	InputMethodManager				imm;

	/**
	 * Cached by populateData and used to prefill the edit dialog, so the dialog shows what the
	 * screen last displayed.
	 */
	String							strMobileNo					= "";
	String							strCarName					= "";
	String							strOwnerName				= "";
	String							strRegno					= "";
	String							strChassis					= "";
	
	/**
	 * Set by createImageFile to the absolute path of the new temp file, then copied into the car
	 * data before the camera starts.
	 */
	String							mCurrentPhotoPath			= "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * If initial Activity is called with a request parameter, then it
		 * will redirect the request to sub-section
		 */
		switch (initExtraInt) {
		case REDIRECT_TO_SERVICE_HISTORY:
			parentActivity.onFragmentReplaceRequest(new ServiceHistoryFragment(), true);
			break;
		case REDIRECT_TO_DOCUMENT_INSURANCE:
			parentActivity.onFragmentReplaceRequest(MyCarDocumentsFragment.newInstance(MyCarDocumentsFragment.DOC_INSURANCE),
					true);
			break;
		case REDIRECT_TO_DOCUMENT_PUC:
			parentActivity.onFragmentReplaceRequest(MyCarDocumentsFragment.newInstance(MyCarDocumentsFragment.DOC_PUC), true);
			break;
		default:
			// DO NOTHING
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_mycar, container, false);
		mycarHasDataView = (ScrollView) v.findViewById(R.id.mycar_has_data_holder);
		mycarNoDataView = (ScrollView) v.findViewById(R.id.mycar_nodata_holder);

		manualFormHolder = (LinearLayout) v.findViewById(R.id.nodata_or_manual_form_holder);
		noDataOwnNumberTv = (TextView) v.findViewById(R.id.nodata_mobile_no);
		noDataSubmitCarData = (TextView) v.findViewById(R.id.submit_edit_data);
		noDataEditCarName = (EditText) v.findViewById(R.id.edit_car_name);
		noDataEditOwnerName = (EditText) v.findViewById(R.id.edit_owner_name);
		noDataEditRegNo = (EditText) v.findViewById(R.id.edit_reg_no);
		noDataEditChassisNo = (EditText) v.findViewById(R.id.edit_chassis_num);

		buttonEditMobileNo = (TextView) v.findViewById(R.id.button_edit_mobno);
		orLineHolderLayout = (RelativeLayout) v.findViewById(R.id.or_line_holder);
		buttonEditMobileNo.setVisibility(View.GONE);
		orLineHolderLayout.setVisibility(View.GONE);
		
		serviceHolder = (LinearLayout) v.findViewById(R.id.service_holder);
		insuranceHolder = (LinearLayout) v.findViewById(R.id.insurance_holder);
		pucHolder = (LinearLayout) v.findViewById(R.id.puc_holder);

		carPic = (ImageView) v.findViewById(R.id.mycar_pic);
		mycarClickIcon = (ImageView) v.findViewById(R.id.mycar_click_pic_icon);
		editButton = (ImageView) v.findViewById(R.id.edit);
		mycarBrandLogo = (ImageView) v.findViewById(R.id.mycar_brand_logo);
		
		viewServiceHistoryButton = (ImageView) v.findViewById(R.id.view_history);
		carName = (TextView) v.findViewById(R.id.mycar_name);
		ownerName = (TextView) v.findViewById(R.id.owner_name);
		mobileNo = (TextView) v.findViewById(R.id.mobile_number);
		regNo = (TextView) v.findViewById(R.id.reg_num);
		chassisNo = (TextView) v.findViewById(R.id.chassis_num);

		((TextView) serviceHolder.findViewById(R.id.title_tv)).setText("Next Service");
		((TextView) serviceHolder.findViewById(R.id.title_tv)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		((TextView) insuranceHolder.findViewById(R.id.title_tv)).setText("Insurance");
		((TextView) pucHolder.findViewById(R.id.title_tv)).setText("PUC");
		serviceDate = ((TextView) serviceHolder.findViewById(R.id.date_tv));
		serviceRemark = ((TextView) serviceHolder.findViewById(R.id.remark_tv));
		insuranceDate = ((TextView) insuranceHolder.findViewById(R.id.date_tv));
		insuranceRemark = ((TextView) insuranceHolder.findViewById(R.id.remark_tv));
		pucDate = ((TextView) pucHolder.findViewById(R.id.date_tv));
		pucRemark = ((TextView) pucHolder.findViewById(R.id.remark_tv));

		noDataSubmitCarData.setOnClickListener(this);
		carPic.setOnClickListener(this);
		editButton.setOnClickListener(this);
		viewServiceHistoryButton.setOnClickListener(this);
		serviceHolder.setOnClickListener(this);
		insuranceHolder.setOnClickListener(this);
		pucHolder.setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The input manager is looked up here because the submit branch of onClick needs it to
		// hide the keyboard.
		imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		ownData = new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_OWN);
		getSherlockActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		NotificationManager nm = (NotificationManager) ((SherlockFragmentActivity) parentActivity).getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by tag and id, so only notifications posted with these exact tags and id 0x01
		// are removed.
		nm.cancel("MyCarData", 0x01);
		nm.cancel("InsuranceDue", 0x01);
		nm.cancel("PUCDue", 0x01);
		
		// Runs last because it reads ownData, which is created just above.
		this.reconfigureLayoutView();
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.submit_edit_data:
			imm.hideSoftInputFromWindow(getSherlockActivity().getWindow().getDecorView().getWindowToken(), 0);
			String vCarName = noDataEditCarName.getText().toString().trim();
			String vOwnerName = noDataEditOwnerName.getText().toString().trim();
			String vRegNo = noDataEditRegNo.getText().toString().trim();
			String vChassisNo = noDataEditChassisNo.getText().toString().trim();
			// Car name and owner name are required; registration and chassis numbers may be left
			// empty and are stored as empty strings.
			if (vCarName.equalsIgnoreCase("")) {
				Toast.makeText(getSherlockActivity(), "Please enter your car model name!", Toast.LENGTH_LONG).show();
			} else if (vOwnerName.equalsIgnoreCase("")) {
				Toast.makeText(getSherlockActivity(), "Please enter your name!", Toast.LENGTH_LONG).show();
			} else {
				tracker.send(GATrackerMaps.EVENT_REPORT_PROBLEM_SUBMIT);
				// doCreate is true because this form appears only when no car data file exists;
				// the view switches only if the write succeeded.
				if (carDataUpdateAndReport(new String[] { vCarName, vOwnerName, vRegNo, vChassisNo, "true" }, true)) {
					reconfigureLayoutView();
				}
			}
			break;
		case R.id.mycar_pic:
			tracker.send(GATrackerMaps.EVENT_CAR_CLICK_PIC);
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				File f = createImageFile();
				i.putExtra("crop", "true");
				// The 12:5 aspect matches the 480 by 200 output size, since 480 / 200 = 2.4 = 12 /
				// 5.
				i.putExtra("aspectX", 12);
				i.putExtra("aspectY", 5);
				i.putExtra("outputX", 480);
				i.putExtra("outputY", 200);
				i.putExtra("scale", true);
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				
				// onActivityResult reads the photo path back from the car data file, not from
				// mCurrentPhotoPath, so it must be saved before the camera starts. createImageFile
				// has just set mCurrentPhotoPath.
				MyJSONData.editMyData(getSherlockActivity(), new String[]{"car_photo_attempt_path"}, new String[]{mCurrentPhotoPath}, MyJSONData.TYPE_CAR);
				getSherlockActivity().startActivityForResult(i, REQUEST_CODE_CLICK_MYCAR_PIC);
			} catch (ActivityNotFoundException e) {
				// If there is no camera app the photo path is still saved but no file is promoted,
				// because no result ever arrives.
				Toast.makeText(getSherlockActivity(), "Sorry! Camera not available.", Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Toast.makeText(getSherlockActivity(), "Problem creating image location!", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.edit:
			tracker.send(GATrackerMaps.EVENT_EDIT_DATA);
			tracker.send(GATrackerMaps.VIEW_MYCAR_REPORT);
			AlertDialog.Builder build = new AlertDialog.Builder(getSherlockActivity());
			View view = getSherlockActivity().getLayoutInflater().inflate(R.layout.dialog_dataentry, null);
			final TextView tvMobileNo = ((TextView) view.findViewById(R.id.mobile_no));
			final EditText edCarName = ((EditText) view.findViewById(R.id.edit_car_name));
			final EditText edOwnerName = ((EditText) view.findViewById(R.id.edit_owner_name));
			final EditText edRegNo = ((EditText) view.findViewById(R.id.edit_reg_no));
			final EditText edChassisNo = ((EditText) view.findViewById(R.id.edit_chassis_num));
			TextView submitButton = ((TextView) view.findViewById(R.id.submit_edit_data));
			// Fields are prefilled from the cached strings, so the dialog shows an empty string
			// for an unset registration number rather than the "---" shown on screen.
			tvMobileNo.setText(strMobileNo);
			edCarName.setText(strCarName);
			edOwnerName.setText(strOwnerName);
			edRegNo.setText(strRegno);
			edChassisNo.setText(strChassis);

			submitButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					String vCarName = edCarName.getText().toString().trim();
					String vOwnerName = edOwnerName.getText().toString().trim();
					String vRegNo = edRegNo.getText().toString().trim();
					String vChassisNo = edChassisNo.getText().toString().trim();
					if (vCarName.equalsIgnoreCase("")) {
						Toast.makeText(getSherlockActivity(), "Please enter your car model name!", Toast.LENGTH_LONG).show();
					} else if (vOwnerName.equalsIgnoreCase("")) {
						Toast.makeText(getSherlockActivity(), "Please enter your name!", Toast.LENGTH_LONG).show();
					} else {
						tracker.send(GATrackerMaps.EVENT_EDIT_DATA_SUBMIT);
						// doCreate is false, so only these five keys change and dates and photo
						// path in the car data stay as they were; the dialog closes and the screen
						// refreshes whether or not the write succeeded.
						carDataUpdateAndReport(new String[] { vCarName, vOwnerName, vRegNo, vChassisNo, "true" }, false);
						editDialog.dismiss();
						populateData();
					}
				}
			});

			TextView tv = new TextView(getSherlockActivity());
			tv.setText("Edit your car details");
			tv.setBackgroundColor(getResources().getColor(android.R.color.black));
			tv.setTextColor(getResources().getColor(android.R.color.white));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			tv.setPadding(10, 20, 10, 20);
			build.setCustomTitle(tv);
			build.setView(view);
			// Kept in a field so the anonymous submit listener can dismiss the dialog it belongs
			// to.
			editDialog = build.show();
			break;

		case R.id.view_history:
			tracker.send(GATrackerMaps.EVENT_CAR_VIEW_HISTORY);
			parentActivity.onFragmentReplaceRequest(new ServiceHistoryFragment(), true);
			break;
		case R.id.service_holder:
			tracker.send(GATrackerMaps.EVENT_CAR_NEXT_SERVICE);
			// Switches tabs instead of pushing a fragment, using the tab position looked up by the
			// name "service".
			parentActivity.onTabChangeRequest(StaticConfig.getTabPositionFromName("service"));
			break;
		case R.id.insurance_holder:
			tracker.send(GATrackerMaps.EVENT_CAR_INSURANCE_VIEW_DOC);
			parentActivity.onFragmentReplaceRequest(MyCarDocumentsFragment.newInstance(MyCarDocumentsFragment.DOC_INSURANCE), true);
			break;
		case R.id.puc_holder:
			tracker.send(GATrackerMaps.EVENT_CAR_PUC_VIEW_DOC);
			parentActivity.onFragmentReplaceRequest(MyCarDocumentsFragment.newInstance(MyCarDocumentsFragment.DOC_PUC), true);
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyJSONData myCarData = new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_CAR);
		// Read before the result check because both branches need it: a success keeps the file,
		// anything else deletes it.
		String attemptPath = myCarData.fetchData("car_photo_attempt_path");
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case REQUEST_CODE_CLICK_MYCAR_PIC:
				tracker.send(GATrackerMaps.EVENT_CAR_SET_PIC);
				// Promotes the attempt path to the displayed photo path, then redraws the picture
				// from it.
				MyJSONData.editMyData(getSherlockActivity(), new String[]{"car_photo_path"}, new String[]{attemptPath}, MyJSONData.TYPE_CAR);
				setMycarPic();
				break;
			}
		} else {
			// Runs for every result that is not RESULT_OK, whatever the request code, removing the
			// unused temp file.
			new File(attemptPath).delete();
		}
	}
	
	private void populateData() {
		// Each assignment inside setText both updates the screen and refreshes the cache used by
		// the edit dialog.
		mobileNo.setText(strMobileNo = ownData.fetchData("own_num"));
		String brand = ownData.fetchData("own_brand");
		StaticMultiBrandConfig.BrandObject bo = StaticMultiBrandConfig.getBrandObjectByName(brand);
		if(bo != null) {
			mycarBrandLogo.setImageDrawable(getResources().getDrawable(bo.getBrandIconResId()));
		} else {
			// An unknown or empty brand name shows a transparent drawable so no stale logo stays
			// in place.
			mycarBrandLogo.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
		}

		MyJSONData car = new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_CAR);
		carName.setText(strCarName = car.fetchData("model"));
		ownerName.setText(strOwnerName = car.fetchData("owner"));

		strRegno = car.fetchData("reg_num");
		// Blank values, even ones made only of spaces, display as "---" while the cached field
		// keeps the raw value.
		if (strRegno.trim().equalsIgnoreCase("")) {
			regNo.setText("---");
		} else {
			regNo.setText(strRegno);
		}

		strChassis = car.fetchData("chassis_num");
		if (strChassis.trim().equalsIgnoreCase("")) {
			chassisNo.setText("---");
		} else {
			chassisNo.setText(strChassis);
		}

		String servDue = car.fetchData("next_service_date");
		String insExp = car.fetchData("insurance_expiry");
		String pucExp = car.fetchData("puc_expiry");

		// One timestamp is taken so all three due dates are compared against the same instant.
		Date today = new Date();

		if (servDue.equalsIgnoreCase("")) {
			serviceRemark.setText("Set next service date");
			serviceDate.setText("");
		} else {
			serviceRemark.setText("Service due on ");
			// The normal typeface is reset each time because the same views are reused, and an
			// earlier call may have made the remark bold.
			serviceRemark.setTypeface(null, Typeface.NORMAL);
			serviceDate.setText(MyJSONData.formatFileDateToDisplay(servDue));

			Date servDueDate = MyJSONData.parseFileDate(servDue);
			// A date that does not parse keeps the "due on" wording; only a parsed date earlier
			// than now switches to the overdue wording in bold.
			if (servDueDate != null && servDueDate.before(today)) {
				serviceRemark.setText("Service was due on ");
				serviceRemark.setTypeface(null, Typeface.BOLD);
			}
		}

		if (insExp.equalsIgnoreCase("")) {
			insuranceRemark.setText("Set expiry date");
			insuranceDate.setText("");
		} else {
			insuranceRemark.setText("Insurance expires on ");
			insuranceRemark.setTypeface(null, Typeface.NORMAL);
			insuranceDate.setText(MyJSONData.formatFileDateToDisplay(insExp));

			Date insExpDate = MyJSONData.parseFileDate(insExp);
			if (insExpDate != null && insExpDate.before(today)) {
				insuranceRemark.setText("Insurance expired on ");
				insuranceRemark.setTypeface(null, Typeface.BOLD);
			}
		}

		if (pucExp.equalsIgnoreCase("")) {
			pucRemark.setText("Set expiry date");
			pucDate.setText("");
		} else {
			pucRemark.setText("PUC expires on ");
			pucRemark.setTypeface(null, Typeface.NORMAL);
			pucDate.setText(MyJSONData.formatFileDateToDisplay(pucExp));

			Date PUCExpDate = MyJSONData.parseFileDate(pucExp);
			if (PUCExpDate != null && PUCExpDate.before(today)) {
				pucRemark.setText("PUC expired on ");
				pucRemark.setTypeface(null, Typeface.BOLD);
			}
		}

	}

	@Override
	public void onSendResult(String result, int requestCode) {

		// The tracker event and refresh happen only when the date was written; a failed write
		// leaves the screen unchanged.
		if (processSendResult(getSherlockActivity(), result, requestCode, ownData)) {
			switch (requestCode) {
			case REQUEST_CODE_INSURANCE_SET_DATE:
				tracker.send(GATrackerMaps.EVENT_CAR_SET_DATE_INSURANCE);
				break;
			case REQUEST_CODE_PUC_SET_DATE:
				tracker.send(GATrackerMaps.EVENT_CAR_SET_DATE_PUC);
				break;
			}
			populateData();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
        // The timestamp pattern gives names like MyCar_yyyyMMdd_HHmmss_ followed by the digits
        // createTempFile adds, so repeated shots in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "MyCar_" + timeStamp + "_";
        File image = File.createTempFile(imageFileName, ".jpg", getAlbumDir());
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
	
	private File getAlbumDir() {
        // Photos go under the public Pictures directory in an Accessbox/MyCar subfolder, created
        // on first use.
        File ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/Accessbox/MyCar");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }
	
	private void setMycarPic() {
		MyJSONData car = new MyJSONData(getSherlockActivity(), MyJSONData.TYPE_CAR);
		String carPicPath = car.fetchData("car_photo_path");
		// decodeFile returns null for a missing or undecodable file. In that case the silhouette
		// and the click icon are shown instead. A photo wider than twice the screen is decoded at
		// a power-of-two fraction of its size, so a full camera image does not run out of memory.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight so the sample size can be chosen
		// before any pixels are loaded.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(carPicPath, opts);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		opts.inSampleSize = 1;
		// Example: with a 1080-pixel screen and a 4000-pixel-wide photo, 4000 / 2 = 2000 is at
		// least 1080, so the size doubles to 2; then 4000 / 4 = 1000 is below 1080, so decoding
		// uses 2 and gives a 2000-pixel-wide bitmap.
		while (opts.outWidth / (opts.inSampleSize * 2) >= screenWidth)
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(carPicPath, opts);
		if(b != null) {
			carPic.setImageBitmap(b);
			mycarClickIcon.setVisibility(View.GONE);
		} else {
			carPic.setImageResource(R.drawable.mycar_silhouette1);
			mycarClickIcon.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean carDataUpdateAndReport(String[] args, boolean doCreate) {
		boolean b = false;
		String[] keys = new String[] {"model", "owner", "reg_num", "chassis_num", "data_verified"};
		// args must line up with keys by position: model, owner, registration, chassis and the
		// verified flag; any other length writes nothing and returns false.
		if(keys.length == args.length) {
			// doCreate writes a whole new car data file from these five keys. Otherwise only these
			// keys are edited in the existing file.
			if(doCreate) {
				JSONObject carData = new JSONObject();
				for(int i=0; i<keys.length; i++) {
					try {
						carData.put(keys[i], args[i]);
					} catch (JSONException e) {
						// do nothing
					}
				}
				// The return value reflects only the local write; the server report below never
				// changes it.
				b = MyJSONData.createMyData(getSherlockActivity(), carData.toString(), MyJSONData.TYPE_CAR);
			} else {
				b = MyJSONData.editMyData(getSherlockActivity(),  keys, args, MyJSONData.TYPE_CAR);
			}
			// The report is sent only after the local write succeeded, and its response is ignored
			// by the empty listener.
			if(b) {
				try {
					AsyncInvokeURLTask task = new AsyncInvokeURLTask(new AsyncInvokeURLTask.OnPostExecuteListener() {
						
						@Override
						public void onPostExecute(String result) {
						}
					}, 1);
					
					String executeURL = "";
					// Each user value is URL-encoded as UTF-8. The phone number comes from own
					// data, not from the car form.
					executeURL = StaticConfig.API_REPORT_PROBLEM + "?" + StaticConfig.getCMSPass();
					executeURL = executeURL + "&" + "phone=" + URLEncoder.encode(ownData.fetchData("own_num"), "UTF-8");
					executeURL = executeURL + "&" + "model_name=" + URLEncoder.encode(args[0], "UTF-8");
					executeURL = executeURL + "&" + "owner=" + URLEncoder.encode(args[1], "UTF-8");
					executeURL = executeURL + "&" + "reg_num=" + URLEncoder.encode(args[2], "UTF-8");
					executeURL = executeURL + "&" + "chassis_num=" + URLEncoder.encode(args[3], "UTF-8");

					// Any exception while building or starting the request is caught here, so the
					// method still returns the write result.
					task.execute(executeURL);
				} catch (Exception e) {
					
				}
				
			}
		}
		return b;
	}
	
	private void reconfigureLayoutView() {
		// The existence of car data file alone decides between the data view and the no-data
		// view.
		if (MyJSONData.dataFileExists(getSherlockActivity(), MyJSONData.TYPE_CAR)) {
			tracker.send(GATrackerMaps.VIEW_MYCAR);
			mycarHasDataView.setVisibility(View.VISIBLE);
			mycarNoDataView.setVisibility(View.GONE);
			actionBarTitleView.setText("My Car");
			// Devices without a camera hide both the picture and the click icon, so no capture can
			// be started.
			if(getSherlockActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				carPic.setVisibility(View.VISIBLE);
				mycarClickIcon.setVisibility(View.VISIBLE);
				setMycarPic();
			} else {
				carPic.setVisibility(View.GONE);
				mycarClickIcon.setVisibility(View.GONE);
			}
			// Runs after setMycarPic; both read the car data file on their own.
			populateData();
		} else {
			mycarNoDataView.setVisibility(View.VISIBLE);
			mycarHasDataView.setVisibility(View.GONE);
			noDataOwnNumberTv.setText(ownData.fetchData("own_num"));
			// Only an "error" value of DATA_NOT_FOUND in own data shows the manual form; any other
			// value is treated as a search still in progress.
			if (ownData.fetchData("error").equalsIgnoreCase("DATA_NOT_FOUND")) {
				actionBarTitleView.setText("Data not found!");
				manualFormHolder.setVisibility(View.VISIBLE);
				tracker.send(GATrackerMaps.VIEW_MYCAR_REPORT);
			} else {
				actionBarTitleView.setText("Searching for your data!");
				manualFormHolder.setVisibility(View.GONE);
				tracker.send(GATrackerMaps.VIEW_MYCAR_SEARCHING);
				Toast.makeText(
						getSherlockActivity().getApplicationContext(),
						"Searching for car data matching your login credentials. Please wait...",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Static so callers with only a Context can store a picked date; the result string is stored
	 * unchanged and true is returned only when the write succeeded.
	 */
	public static boolean processSendResult(Context ctxt, String result, int requestCode, MyJSONData own) {
		boolean ret = false;

		switch (requestCode) {
		case REQUEST_CODE_INSURANCE_SET_DATE:
			if (MyJSONData.editMyData(ctxt, new String[] { "insurance_expiry" }, new String[] { result }, MyJSONData.TYPE_CAR)) {
				ret = true;
				// The car data is loaded again after the edit and handed to the ping together with
				// own data.
				pingInsuPUCUpdateToServer(own, new MyJSONData(ctxt, MyJSONData.TYPE_CAR));
			}
			break;
		case REQUEST_CODE_PUC_SET_DATE:
			if (MyJSONData.editMyData(ctxt, new String[] { "puc_expiry" }, new String[] { result }, MyJSONData.TYPE_CAR)) {
				ret = true;
				pingInsuPUCUpdateToServer(own ,new MyJSONData(ctxt, MyJSONData.TYPE_CAR));
			}
			break;
		}
		return ret;
	}
	
	public static void pingInsuPUCUpdateToServer (MyJSONData ownDataParam, MyJSONData carDataParam) {
		try {
			AsyncInvokeURLTask task = new AsyncInvokeURLTask(new AsyncInvokeURLTask.OnPostExecuteListener() {
				
				@Override
				public void onPostExecute(String result) {
				}
			}, 1);
			
			String executeURL = "";
			// Sends all three dates and both providers on every call, not only the date that
			// changed, with each value URL-encoded as UTF-8.
			executeURL = StaticConfig.API_DATES_RECORD + "?phone=" + URLEncoder.encode(ownDataParam.fetchData("own_num"), "UTF-8");
			executeURL = executeURL + "&" + "date_serv=" + URLEncoder.encode(carDataParam.fetchData("next_service_date"), "UTF-8");
			executeURL = executeURL + "&" + "date_insu=" + URLEncoder.encode(carDataParam.fetchData("insurance_expiry"), "UTF-8");
			executeURL = executeURL + "&" + "date_puc=" + URLEncoder.encode(carDataParam.fetchData("puc_expiry"), "UTF-8");
			executeURL = executeURL + "&" + "insurance_provider=" + URLEncoder.encode(carDataParam.fetchData("insurance_provider"), "UTF-8");
			executeURL = executeURL + "&" + "service_provider=" + URLEncoder.encode(carDataParam.fetchData("service_provider"), "UTF-8");
			
			// The response is ignored, and any failure while building or starting the request is
			// caught without notice to the caller.
			task.execute(executeURL);
		} catch (Exception e) {
			
		}
	}
}
