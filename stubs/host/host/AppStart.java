/*
 * Stand-in for the device that hosts the app, for the README's start command: it starts the dealer
 * stand-in, points the JVM's proxy settings at it, starts MainActivity under Robolectric, follows
 * the screen it hands over to, and prints the texts of that screen's visible views.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevex.appcore.MainActivity;

import dealerstub.DealerServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		int port = new DealerServer(new File("stubs/dealer-seed.json")).start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		while (screen.isFinishing() && next != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			next = shadowOf(screen).getNextStartedActivity();
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("=== " + screen.getClass().getSimpleName() + " shows:");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (text.isEmpty() && t.getHint() != null)
				text = "[" + t.getHint() + "]";
			if (!text.isEmpty())
				System.out.println("  " + text.replace("\n", " / "));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
