/*
 * Robolectric tests for the My Car tab and the screens it leads to: the car-data view and its
 * no-data form, the edit dialog, the car photo, the document pages with expiry dates, and the
 * service tab. carFile writes the car data to own-data file 1, while file 0 holds login data. Tabs
 * are opened by name with an init key that can redirect straight to a document or history page.
 * Each test starts from a fresh server and login, with the package manager reporting a camera.
 */
package com.valtevex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevex.shamanapp.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyCarTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ContentWithTabsActivity tabs;

	@Before
	public void loggedIn() throws Exception {
		AppTestSupport.freshServer();
		AppTestSupport.loggedIn(app, "9800000001", "mercedes");
		// Photo tests rely on this feature to get a capture intent.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	/**
	 * Writes a car record with a blank chassis number and the given service and insurance dates,
	 * then replaces service_history with an array holding one empty entry.
	 */
	private void carFile(String service, String insurance) {
		MyJSONData.createMyData(app, new String[] { "model", "owner", "reg_num", "chassis_num", "next_service_date",
				"insurance_expiry", "service_history" }, new String[] { "C200", "Asha", "MH01", "", service, insurance,
				"" }, 1);
		MyJSONData.editMyData(app, "service_history", new org.json.JSONArray().put(new org.json.JSONObject()), 1);
	}

	private Fragment open(String tab, int init) {
		Intent i = new Intent(app, ContentWithTabsActivity.class).putExtra("tabIndex",
				StaticConfig.getTabPositionFromName(tab)).putExtra("tabFragInitKey", init);
		tabs = Robolectric.buildActivity(ContentWithTabsActivity.class, i).setup().get();
		return shown();
	}

	/**
	 * Runs pending fragment transactions first, so content_frame already shows the newly opened
	 * fragment.
	 */
	private Fragment shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private String text(int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	/**
	 * The screen title lives in the action bar's custom view.
	 */
	private String title() {
		return ((TextView) tabs.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText()
				.toString();
	}

	private void click(int id) {
		tabs.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hasDataViewShowsTheCarAndItsDates() {
		// A future service date and a past insurance date give the remarks "Service due on " and
		// "Insurance expired on "; with no PUC date the row asks for one.
		carFile("01-01-2030", "01-01-2014");
		open("mycar", 0);
		assertEquals("My Car", title());
		assertEquals("C200", text(R.id.mycar_name));
		assertEquals("9800000001", text(R.id.mobile_number));
		// An empty chassis number is shown as "---".
		assertEquals("---", text(R.id.chassis_num));
		View service = tabs.findViewById(R.id.service_holder), insurance = tabs.findViewById(R.id.insurance_holder);
		assertEquals("Service due on ", ((TextView) service.findViewById(R.id.remark_tv)).getText().toString());
		assertEquals("Insurance expired on ", ((TextView) insurance.findViewById(R.id.remark_tv)).getText().toString());
		assertEquals("Set expiry date", ((TextView) tabs.findViewById(R.id.puc_holder).findViewById(R.id.remark_tv))
				.getText().toString());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.mycar_pic).getVisibility());
	}

	@Test
	public void noDataFormRefusesThenCreatesAndReports() throws Exception {
		open("mycar", 0);
		// With no car file and no error, the tab shows a searching title and hides the form.
		assertEquals("Searching for your data!", title());
		assertEquals(View.GONE, tabs.findViewById(R.id.nodata_or_manual_form_holder).getVisibility());
		// An error of DATA_NOT_FOUND in file 0 makes the next open show the manual form.
		MyJSONData.editMyData(app, new String[] { "error" }, new String[] { "DATA_NOT_FOUND" }, 0);
		open("mycar", 0);
		View form = tabs.findViewById(R.id.nodata_or_manual_form_holder);
		assertEquals(View.VISIBLE, form.getVisibility());
		// Fields are checked in order, model and then owner; nothing is written to file 1 until
		// both pass.
		form.findViewById(R.id.submit_edit_data).performClick();
		assertEquals("Please enter your car model name!", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.edit_car_name)).setText("Polo");
		form.findViewById(R.id.submit_edit_data).performClick();
		assertEquals("Please enter your name!", ShadowToast.getTextOfLatestToast());
		assertFalse(MyJSONData.dataFileExists(app, 1));
		((EditText) form.findViewById(R.id.edit_owner_name)).setText("Ravi");
		form.findViewById(R.id.submit_edit_data).performClick();
		// A valid form marks the data verified, switches to the data view, and reports the entry
		// to the server's report_problem endpoint with the owner name.
		assertEquals("true", new MyJSONData(app, 1).fetchData("data_verified"));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.mycar_has_data_holder).getVisibility());
		AppTestSupport.waitUntil(() -> AppTestSupport.server.received("report_problem").size() == 1);
		assertTrue(AppTestSupport.server.received("report_problem").get(0).contains("owner=Ravi"));
	}

	@Test
	public void editDialogSavesAndReports() throws Exception {
		carFile("", "");
		open("mycar", 0);
		click(R.id.edit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText owner = (EditText) dialog.findViewById(R.id.edit_owner_name);
		assertEquals("Asha", owner.getText().toString());
		// A name of only a space is refused like an empty one.
		owner.setText(" ");
		dialog.findViewById(R.id.submit_edit_data).performClick();
		assertEquals("Please enter your name!", ShadowToast.getTextOfLatestToast());
		owner.setText("Asha Rao");
		dialog.findViewById(R.id.submit_edit_data).performClick();
		// The saved name appears in the data view, and the change is reported to report_problem.
		assertEquals("Asha Rao", text(R.id.owner_name));
		AppTestSupport.waitUntil(() -> AppTestSupport.server.received("report_problem").size() == 1);
	}

	@Test
	public void photoTakenIsShownAndCancelledOneDeleted() throws Exception {
		carFile("", "");
		open("mycar", 0);
		// Runs a cancelled capture and then an accepted one; each time the capture intent's output
		// URI must match car_photo_attempt_path, and a PNG is written there as the camera would.
		for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
			click(R.id.mycar_pic);
			Intent camera = shadowOf(tabs).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			File photo = new File(new MyJSONData(app, 1).fetchData("car_photo_attempt_path"));
			assertEquals(photo.getPath(), ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			FileOutputStream out = new FileOutputStream(photo);
			Bitmap.createBitmap(48, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			shadowOf(tabs).receiveResult(camera, result, null);
			// A cancelled capture deletes its file; an accepted one keeps it.
			assertEquals(result == Activity.RESULT_OK, photo.exists());
		}
		// After the accepted capture, the attempt path has become car_photo_path and the
		// take-photo icon is hidden.
		assertEquals(new MyJSONData(app, 1).fetchData("car_photo_attempt_path"),
				new MyJSONData(app, 1).fetchData("car_photo_path"));
		assertEquals(View.GONE, tabs.findViewById(R.id.mycar_click_pic_icon).getVisibility());
	}

	@Test
	public void fullSizeCameraPhotoIsShownScaledDown() throws Exception {
		carFile("", "");
		File photo = new File(app.getFilesDir(), "camera.jpg");
		// A 4000x3000 JPEG; the check below holds only if the view decodes it scaled to less than
		// twice the screen width.
		ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		MyJSONData.editMyData(app, new String[] { "car_photo_path" }, new String[] { photo.getPath() }, 1);
		open("mycar", 0);
		ImageView pic = (ImageView) tabs.findViewById(R.id.mycar_pic);
		int width = ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth();
		assertTrue(width < 2 * app.getResources().getDisplayMetrics().widthPixels);
		assertEquals(View.GONE, tabs.findViewById(R.id.mycar_click_pic_icon).getVisibility());
	}

	@Test
	public void rowsAndRedirectsOpenTheirScreens() {
		carFile("", "");
		open("mycar", 0);
		click(R.id.view_history);
		// Each row pushes its screen on the back stack: history, the PUC document page
		// (initExtraInt DOC_PUC), then service; popping returns to the car view between clicks.
		assertTrue(shown() instanceof ServiceHistoryFragment);
		tabs.getSupportFragmentManager().popBackStackImmediate();
		click(R.id.puc_holder);
		assertEquals(MyCarDocumentsFragment.DOC_PUC, ((MyFragment) shown()).initExtraInt);
		tabs.getSupportFragmentManager().popBackStackImmediate();
		click(R.id.service_holder);
		assertTrue(shown() instanceof ServiceFragment);

		// Redirect init keys open the insurance document or the history directly.
		open("mycar", MyCarBaseFragment.REDIRECT_TO_DOCUMENT_INSURANCE);
		assertEquals(MyCarDocumentsFragment.DOC_INSURANCE, ((MyFragment) shown()).initExtraInt);
		open("mycar", MyCarBaseFragment.REDIRECT_TO_SERVICE_HISTORY);
		assertTrue(shown() instanceof ServiceHistoryFragment);
	}

	@Test
	public void documentShowsItsFileAndTakesAnExpiryDate() throws Exception {
		carFile("", "");
		MyJSONData.editMyData(app, new String[] { "insurance_document_name" }, new String[] { "INS1" }, 1);
		open("mycar", MyCarBaseFragment.REDIRECT_TO_DOCUMENT_INSURANCE);
		// With a document name but no files, a note shows and the open button is hidden.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.doc_note).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.doc_open).getVisibility());
		// A thumbnail and a PDF named after the document make the thumb visible and let the open
		// button launch the PDF.
		FileOutputStream thumb = new FileOutputStream(new File(MyCarDocumentsFragment.getFileThumbsDir(), "INS1.jpg"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, thumb);
		thumb.close();
		new FileOutputStream(new File(MyCarDocumentsFragment.getFilesDir(), "INS1.pdf")).close();
		open("mycar", MyCarBaseFragment.REDIRECT_TO_DOCUMENT_INSURANCE);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.doc_thumb).getVisibility());
		click(R.id.doc_open);
		assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().endsWith("/INS1.pdf"));

		click(R.id.doc_set_date);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Insurance Expiry Date:", shadowOf(picker).getTitle().toString());
		// Confirming the picker unchanged stores today's date as dd-MM-yyyy and reports it to
		// dates_record.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String today = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
		assertEquals(today, new MyJSONData(app, 1).fetchData("insurance_expiry"));
		assertTrue(text(R.id.doc_expiry).startsWith("Expires on "));
		AppTestSupport.waitUntil(() -> AppTestSupport.server.received("dates_record").size() == 1);
		// Type 99 is not one the method handles: it returns false and the stored expiry stays as
		// it was.
		assertFalse(MyCarBaseFragment.processSendResult(app, "01-01-2030", 99, new MyJSONData(app, 0)));
		assertEquals(today, new MyJSONData(app, 1).fetchData("insurance_expiry"));
		// Below Jelly Bean the dialog's own OK button reports the date.
		MyJSONData.editMyData(app, new String[] { "insurance_expiry" }, new String[] { "" }, 1);
		// The finally block puts SDK_INT back even if a click throws, so later tests run on the
		// normal version.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
		try {
			click(R.id.doc_set_date);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// After the expiry was cleared, the old-version path stores today's date again.
		assertEquals(today, new MyJSONData(app, 1).fetchData("insurance_expiry"));
	}

	@Test
	public void serviceTabSetsDateAndCentreAndCalls() throws Exception {
		carFile("", "");
		// Both are statics shared across tests, so the finally block clears them.
		StaticConfig.LOCS_SERVICE_STATIONS = new String[] { "Worli", "Thane" };
		StaticConfig.SERVICE_HOTLINE_SELECTOR.add(new ConfigInfo.Hotline.GroupEntity("Service", "", "022555", 1));
		try {
			open("service", 0);
			click(R.id.service_choose_centre);
			// Item 1 sets the centre to "Thane".
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			assertEquals("Thane", text(R.id.service_centre));
			click(R.id.service_set_date);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(text(R.id.service_date).equals("Not set"));
			click(R.id.service_call);
			// The call button dials the Service group's number.
			assertEquals("tel:022555", shadowOf(tabs).getNextStartedActivity().getDataString());
			// Two dates_record reports arrive, and the second names the chosen centre as
			// service_provider.
			AppTestSupport.waitUntil(() -> AppTestSupport.server.received("dates_record").size() == 2);
			assertTrue(AppTestSupport.server.received("dates_record").get(1).contains("service_provider=Thane"));
		} finally {
			StaticConfig.LOCS_SERVICE_STATIONS = new String[0];
			StaticConfig.SERVICE_HOTLINE_SELECTOR.clear();
		}
	}
}
