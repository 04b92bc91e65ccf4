/*
 * Robolectric tests of the login flow. MainActivity sends a user without a usable login to
 * LoginActivityNew, which checks the number and brand, asks the server for an OTP, and on the
 * right OTP stores the user's own data and opens the home screen. The last test checks that rows
 * fetched for a brand picked before login are replaced by the logged-in dealer's hotlines and
 * locations. Helpers drive the login screen up to the OTP step and open MainActivity with the
 * location and hotline statics emptied, so their waits only pass after new fetches.
 */
package com.valtevex.appcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevex.shamanapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Opening MainActivity without a usable login must start LoginActivityNew and finish the home
	 * screen.
	 */
	private void assertSentToLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivityNew.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/** The login screen with the brand picked and the number entered, once the OTP is sent. */
	private LoginActivityNew otpRequested(String brand, String phone) throws Exception {
		LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		((EditText) login.findViewById(R.id.login_mobile)).setText(phone);
		// onSendResult is the callback the brand picker reports to, so calling it with
		// TYPE_BRAND_LIST_PICKER picks the brand without showing the dialog.
		login.onSendResult(brand, MyPickFromActDialogFrag.TYPE_BRAND_LIST_PICKER);
		login.findViewById(R.id.login_get_otp).performClick();
		// The OTP holder becomes visible only once the server has answered the OTP request.
		AppTestSupport.waitUntil(() -> login.findViewById(R.id.login_otp_holder).getVisibility() == View.VISIBLE);
		return login;
	}

	/** Opens the app and waits until it has the hotlines and locations that its fetches gave. */
	private MainActivity openedAfterFetches() throws Exception {
		// Emptying both first means the wait below can pass only when MainActivity's own fetches
		// have filled them again.
		StaticConfig.LOCS_SERVICE_STATIONS = new String[0];
		StaticConfig.SERVICE_HOTLINE_SELECTOR = new ArrayList<ConfigInfo.Hotline.GroupEntity>();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitUntil(() -> StaticConfig.LOCS_SERVICE_STATIONS.length > 0
				&& !StaticConfig.SERVICE_HOTLINE_SELECTOR.isEmpty());
		return main;
	}

	@Test
	public void withoutLoginTheHomeScreenSendsToLogin() throws Exception {
		assertSentToLogin();
		// A data file holding only a number and a one-time password is still not enough for
		// MainActivity to treat the user as logged in.
		MyJSONData.createMyData(RuntimeEnvironment.getApplication(), new String[] { "own_num", "one_time_password" },
				new String[] { "9800000001", "aaaaa" }, 0);
		assertSentToLogin();
	}

	@Test
	public void loginWithTheServersOtpOpensTheHomeScreen() throws Exception {
		AppTestSupport.server();
		final LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		// Requests are checked in order, number first and then brand; neither failure writes the
		// login data file.
		login.findViewById(R.id.login_get_otp).performClick();
		assertEquals("Please enter your mobile number!", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_mobile)).setText("9800000002");
		login.findViewById(R.id.login_get_otp).performClick();
		assertEquals("Please choose your car!", ShadowToast.getTextOfLatestToast());
		assertFalse(MyJSONData.dataFileExists(login, MyJSONData.TYPE_LOGIN));

		login.onSendResult("volkswagen", MyPickFromActDialogFrag.TYPE_BRAND_LIST_PICKER);
		login.findViewById(R.id.login_get_otp).performClick();
		AppTestSupport.waitUntil(() -> login.findViewById(R.id.login_otp_holder).getVisibility() == View.VISIBLE);
		String otp = AppTestSupport.server.otpFor("9800000002");

		((EditText) login.findViewById(R.id.login_otp)).setText(otp.equals("0000") ? "1111" : "0000");
		login.findViewById(R.id.login_verify).performClick();
		AppTestSupport.waitUntil(() -> "Wrong OTP! Please check and try again.".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong OTP leaves no own-data file behind.
		assertFalse(MyJSONData.dataFileExists(login, MyJSONData.TYPE_OWN));

		((EditText) login.findViewById(R.id.login_otp)).setText(otp);
		login.findViewById(R.id.login_verify).performClick();
		AppTestSupport.waitUntil(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// On success the own-data file holds the number, the OTP and the brand, a random hour from
		// 0 to 11, and a last_api_check stamp of the form dd-MM-yyyy followed by ":P".
		MyJSONData own = new MyJSONData(login, MyJSONData.TYPE_OWN);
		assertEquals("9800000002", own.fetchData("own_num"));
		assertEquals(otp, own.fetchData("one_time_password"));
		assertEquals("volkswagen", own.fetchData("own_brand"));
		int hour = Integer.parseInt(own.fetchData("random_hour"));
		assertTrue(hour >= 0 && hour < 12);
		assertTrue(own.fetchData("last_api_check").matches("\\d\\d-\\d\\d-\\d{4}:P"));
	}

	@Test
	public void brandPickedBeforeLoginGivesWayToTheLoggedInDealersHotlinesAndLocations() throws Exception {
		AppTestSupport.freshServer();
		otpRequested("mercedes", "9800000001");
		openedAfterFetches(); // not logged in: the Mercedes dealer's rows are stored
		assertArrayEquals(new String[] { "Worli", "Thane" }, StaticConfig.LOCS_SERVICE_STATIONS);

		// Logging in with the other brand and number makes the next app start fetch for that login
		// and replace the stored rows, so the picker then holds only "Andheri" and the hotlines
		// list a single Service row.
		LoginActivityNew login = otpRequested("volkswagen", "9800000002");
		((EditText) login.findViewById(R.id.login_otp)).setText(AppTestSupport.server.otpFor("9800000002"));
		login.findViewById(R.id.login_verify).performClick();
		AppTestSupport.waitUntil(login::isFinishing);
		MainActivity home = openedAfterFetches();
		assertArrayEquals(new String[] { "Andheri" }, StaticConfig.LOCS_SERVICE_STATIONS);
		home.findViewById(R.id.butt_launch9).performClick(); // Hotlines
		// The intent MainActivity started is built into a real ContentOnlyFragActivity, so the
		// hotlines list can be inspected.
		ContentOnlyFragActivity hotlines = Robolectric.buildActivity(ContentOnlyFragActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) hotlines.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Service\nService Andheri: 02267654300",
				((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
	}
}
