package cn.garredex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.activities.LoginActivity;
import stubserver.StubServer;

/** Shared by the tests: the stand-in server (reset before each test), waiting for answers, signing in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected static final String SERVER = "http://203.0.113.10:8080/call-car-core-interface";

	static {
		StubServer.start(Integer.getInteger("stub.server.port", 18080));
	}

	/** A fresh server state, and a fresh event bus: screens of earlier tests stay registered on the old one. */
	@Before
	public void resetServer() throws Exception {
		StubServer.reset();
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds: answers arrive from worker threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the given one started, waiting for it. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(context(), type));
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the steps with requests answered by an empty body, until one has been. */
	protected static void withEmptyAnswers(Runnable steps) throws Exception {
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		boolean[] asked = new boolean[1];
		empty.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
			asked[0] = true;
		});
		empty.start();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
		try {
			steps.run();
			waitFor(() -> asked[0]);
		} finally {
			System.setProperty("http.proxyPort", port);
			empty.stop(0);
		}
	}

	/** The first list in a view tree (an action sheet's items). */
	protected static ListView list(View v) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return v instanceof ListView ? (ListView) v : null;
	}

	/** Signs in through the login screen; returns the screen it starts. */
	protected static Intent login(String account, String phone, String password) {
		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.loginAccount)).setText(account);
		((EditText) login.findViewById(R.id.phoneNumber)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, R.id.login);
		return nextStarted(login);
	}

	/** A form POST to the server as the app sends it (through the proxy setting); returns the JSON answer. */
	protected static JsonObject post(String path, String cookie, String... nameValues) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < nameValues.length; i += 2) {
				form.append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], "UTF-8")).append('&');
			}
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
			c.setDoOutput(true);
			if (cookie != null) {
				c.setRequestProperty("cookie", cookie);
			}
			c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int n; (n = in.read()) >= 0;) {
				out.write(n);
			}
			JsonObject answer = JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
			String setCookie = c.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				answer.addProperty("cookie", setCookie.split(";")[0]);
			}
			return answer;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Signs a driver in at the server and saves what the login screen saves; returns the cookie. */
	protected static String signIn(String account, String phone) {
		JsonObject answer = post("/driver/d_driverLogin.json", null, "loginAccount", account, "driverPhone", phone,
				"loginPassword", "123456", "currentLoginDeviceId", "test");
		JsonObject driver = answer.getAsJsonObject("result");
		BaseActivity.saveDriverId(context(), driver.get("driverId").getAsString());
		BaseActivity.savAduitState(context(), driver.get("aduitState").getAsInt());
		BaseActivity.saveCookieInfo(context(), answer.get("cookie").getAsString());
		return answer.get("cookie").getAsString();
	}

	/** The approved driver of the seed data, off work. */
	protected static String signInApproved() {
		return signIn("driver01", "13800000001");
	}
}
