/*
 * Shared test helpers. They keep one DealerServer per JVM and point the HTTP proxy system
 * properties at it, so the app's requests are served locally. They also provide a login helper
 * that writes the own-data file and a loop that drives the main looper until a condition holds.
 * server() reuses the current instance, while freshServer() restarts it from the seed file.
 */
package com.valtevex.appcore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import dealerstub.DealerServer;

import java.io.File;
import java.util.concurrent.Callable;

/** The dealer stand-in behind the proxy settings, and logging in against it. */
class AppTestSupport {

	static DealerServer server;

	static DealerServer server() throws Exception {
		return (server != null) ? server : freshServer();
	}

	/** A stand-in in its seed state, in place of the one before. */
	static DealerServer freshServer() throws Exception {
		if (server != null)
			server.stop();
		server = new DealerServer(new File("stubs/dealer-seed.json"));
		// Port 0 lets the server pick any free port, and the port it returns is then written into
		// the proxy properties.
		int port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		return server;
	}

	/** Own data file 0 as a login leaves it, with the OTP the stand-in made for the phone. */
	static void loggedIn(Context ctx, String phone, String brand) throws Exception {
		server();
		StaticMultiBrandConfig.updateStaticDetailsForBrand(brand);
		RestClient.connectJSON(StaticConfig.API_LOGIN_SEND_OTP + "?phone=" + phone);
		// File 0 is the own-data file. The OTP is read from the server only after the send_otp
		// request above, so that request must run first.
		MyJSONData.createMyData(ctx, new String[] { "own_num", "one_time_password", "own_brand", "random_hour",
				"last_api_check" }, new String[] { phone, server.otpFor(phone), brand, "0", "01-01-2014:P" }, 0);
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Idling the main looper runs posted callbacks, such as local broadcasts, that the
			// condition may be waiting on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
