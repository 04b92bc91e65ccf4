/*
 * Runs a two-step phone login. Picking a brand in the MyPickFromActDialogFrag dialog sets
 * brandName through onSendResult. requestOtp then saves the number, brand and referral code in the
 * login data file and asks the server to send an OTP, showing the OTP field when that succeeds.
 * verifyOtp reads the number back from that login file, not from the input field, and sends it
 * with the typed OTP. On success, saveLogin copies the login fields into the own data file before
 * MainActivity starts and this screen finishes.
 */
package com.valtevex.appcore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valtevex.shamanapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 * Login: the mobile number, the car brand and an optional referral code ask the brand's server for
 * an OTP; the OTP entered is checked with the server, and on success the own data file is written and
 * the home screen opens.
 */
public class LoginActivityNew extends SherlockFragmentActivity implements View.OnClickListener,
		MyPickFromActDialogFrag.onSendResultListener {

	EditText mobileEdit, referralEdit, otpEdit;
	TextView brandView;
	View otpHolder;
	/**
	 * Empty until a brand is picked, and requestOtp refuses to go on while it is empty.
	 */
	String brandName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mobileEdit = (EditText) findViewById(R.id.login_mobile);
		referralEdit = (EditText) findViewById(R.id.login_referral);
		otpEdit = (EditText) findViewById(R.id.login_otp);
		brandView = (TextView) findViewById(R.id.login_brand);
		otpHolder = findViewById(R.id.login_otp_holder);
		brandView.setOnClickListener(this);
		findViewById(R.id.login_get_otp).setOnClickListener(this);
		findViewById(R.id.login_verify).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_brand:
			MyPickFromActDialogFrag.newInstance(MyPickFromActDialogFrag.TYPE_BRAND_LIST_PICKER)
					.show(getSupportFragmentManager(), "brandPicker");
			break;
		case R.id.login_get_otp:
			requestOtp();
			break;
		case R.id.login_verify:
			verifyOtp();
			break;
		}
	}

	@Override
	public void onSendResult(String value, int type) {
		if (type == MyPickFromActDialogFrag.TYPE_BRAND_LIST_PICKER) {
			brandName = value;
			// brandName keeps the raw value the picker returns, while the view shows that brand's
			// display name.
			brandView.setText(StaticMultiBrandConfig.getBrandObjectByName(value).getDisplayName());
		}
	}

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If the charset is rejected, the value is sent unencoded, though every Java platform
			// must support UTF-8.
			return value;
		}
	}

	private static boolean isSuccess(String answer) {
		// A missing or unreadable answer becomes an empty object, and its absent success key reads
		// as false, so every failure ends in the error toast.
		return RestClient.toJSON(answer).optBoolean("success");
	}

	private void requestOtp() {
		String number = mobileEdit.getText().toString().trim();
		if (number.equals("")) {
			toast("Please enter your mobile number!");
		} else if (brandName.equals("")) {
			toast("Please choose your car!");
		} else {
			// The login file is written before the request is sent, so verifyOtp later sends the
			// number saved here even if the field has changed since.
			MyJSONData.createMyData(this, new String[] { MyJSONData.FIELD_LOGIN_NUMBER,
					MyJSONData.FIELD_LOGIN_BRAND_NAME, MyJSONData.FIELD_LOGIN_REFERRAL_CODE }, new String[] { number,
					brandName, referralEdit.getText().toString().trim() }, MyJSONData.TYPE_LOGIN);
			// Runs before StaticConfig.API_LOGIN_SEND_OTP is read to build the request URL below.
			StaticMultiBrandConfig.updateStaticDetailsForBrand(brandName);
			new AsyncInvokeURLTask(new AsyncInvokeURLTask.OnPostExecuteListener() {

				@Override
				public void onPostExecute(String result) {
					if (isSuccess(result)) {
						otpHolder.setVisibility(View.VISIBLE);
						toast("An OTP has been sent to your mobile number.");
					} else {
						toast("Could not send the OTP. Please try again!");
					}
				}
			}, 1).execute(StaticConfig.API_LOGIN_SEND_OTP + "?phone=" + encode(number));
		}
	}

	private void verifyOtp() {
		// Read when Verify is tapped, so the phone number sent is the one the last requestOtp
		// saved.
		final MyJSONData login = new MyJSONData(this, MyJSONData.TYPE_LOGIN);
		final String otp = otpEdit.getText().toString().trim();
		if (otp.equals("")) {
			toast("Please enter the OTP!");
			return;
		}
		new AsyncInvokeURLTask(new AsyncInvokeURLTask.OnPostExecuteListener() {

			@Override
			public void onPostExecute(String result) {
				if (isSuccess(result)) {
					// saveLogin runs before MainActivity starts, and finish() then removes the
					// login screen from the back stack.
					saveLogin(login, otp);
					startActivity(new Intent(LoginActivityNew.this, MainActivity.class));
					finish();
				} else {
					toast("Wrong OTP! Please check and try again.");
				}
			}
		}, 1).execute(StaticConfig.API_LOGIN_VERIFY_OTP + "?phone="
				+ encode(login.fetchData(MyJSONData.FIELD_LOGIN_NUMBER)) + "&otp=" + encode(otp));
	}

	/**
	 * BackgroundService reads random_hour as a whole hour and last_api_check as "dd-MM-yyyy:A|P";
	 * yesterday's afternoon check makes the first car data check due today.
	 */
	private void saveLogin(MyJSONData login, String otp) {
		// For example, on the first day of a month add(DATE, -1) rolls back to the last day of the
		// previous month.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// random_hour is drawn from 0 to 11 by nextInt(12), and last_api_check is yesterday's date
		// in dd-MM-yyyy followed by :P.
		MyJSONData.createMyData(this, new String[] { MyJSONData.FIELD_OWN_NUMBER, MyJSONData.FIELD_OWN_OTP,
				MyJSONData.FIELD_OWN_BRAND_NAME, MyJSONData.FIELD_OWN_REFERRAL_CODE, MyJSONData.FIELD_RANDOM_HOUR,
				MyJSONData.FIELD_LAST_API_CHECK }, new String[] { login.fetchData(MyJSONData.FIELD_LOGIN_NUMBER), otp,
				login.fetchData(MyJSONData.FIELD_LOGIN_BRAND_NAME),
				login.fetchData(MyJSONData.FIELD_LOGIN_REFERRAL_CODE), "" + new Random().nextInt(12),
				new SimpleDateFormat("dd-MM-yyyy").format(yesterday.getTime()) + ":P" }, MyJSONData.TYPE_OWN);
	}
}
