/*
 * Stand-in for the Android host (a device can't be had here): starts the stand-in server, then starts the app
 * from its launcher activity under Robolectric, follows the screens it opens and prints the one it reaches.
 * -Dstart.login=account,phone,password first signs in through the login screen, so that the start finds a
 * saved driver; -Dstart.km=<kilometres> answers the kilometre record screen if the start shows it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.garredex.driver.R;
import cn.garredex.driver.activities.LoginActivity;
import cn.garredex.driver.activities.StartActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start(Integer.getInteger("stub.server.port", 18080));
		String login = System.getProperty("start.login", "");
		if (!login.isEmpty()) {
			String[] fields = login.split(",");
			Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) screen.findViewById(R.id.loginAccount)).setText(fields[0]);
			((EditText) screen.findViewById(R.id.phoneNumber)).setText(fields[1]);
			((EditText) screen.findViewById(R.id.password)).setText(fields[2]);
			screen.findViewById(R.id.login).performClick();
			System.out.println("[host] signed in, then: " + follow(screen).getClass().getSimpleName());
		}
		Activity screen = follow(Robolectric.buildActivity(StartActivity.class).setup().get());
		String km = System.getProperty("start.km", "");
		if (!km.isEmpty() && screen.findViewById(R.id.input_kilo) != null) {
			((EditText) screen.findViewById(R.id.input_kilo)).setText(km);
			screen.findViewById(R.id.submit_record).performClick();
			screen = follow(screen);
		}
		System.out.println("[host] screen reached: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView(), "  ");
	}

	/** Runs the main looper and opens each screen that the current one starts, until none comes for 3 s. */
	private static Activity follow(Activity screen) throws Exception {
		long quiet = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < quiet) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, next).setup().get();
				quiet = System.currentTimeMillis() + 3000;
			}
			Thread.sleep(50);
		}
		return screen;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
