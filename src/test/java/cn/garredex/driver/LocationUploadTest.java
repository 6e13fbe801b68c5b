/*
 * Runs the location upload service once per fix. The server's nearby-driver query shows that the
 * fix arrives, and EventBus shows that the push connection's state is announced. A second driver
 * signs in on another device to look up driver01's position. The second test makes the server
 * answer empty once and checks that a later upload still gets through.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import cn.garredex.driver.service.UploadLocationService;

public class LocationUploadTest extends AppTestSupport {

	/**
	 * Strings posted on the default EventBus while this test is registered, in posting order.
	 */
	private final List<String> events = new ArrayList<>();

	@Subscribe
	public void onEvent(String event) {
		events.add(event);
	}

	/** Runs the service for the last fix while the push connection is (not) online. */
	private void upload(boolean online, double latitude, double longitude) {
		context().getSharedPreferences("garredex_push", Context.MODE_PRIVATE).edit()
				.putBoolean("LOGIN_USER_IS_ONLINE", online).commit();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The service is created and started for the fix, the main looper is drained, and then the
		// service is destroyed, so each call is one full run.
		ServiceController<UploadLocationService> service = Robolectric.buildService(UploadLocationService.class).create()
				.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}

	/** Where the server has driver01, as another driver nearby sees it. */
	private double[] seen(String cookie) {
		// Queried around a fixed point as the other driver; driver01 is picked out by driver name,
		// and null is returned if it is absent.
		for (JsonElement e : post("/redisDriverPosition/c_getNearDriverPositionList.json", cookie, "latitude", "30.28",
				"longitude", "120.19").getAsJsonArray("result")) {
			if ("张师傅".equals(e.getAsJsonObject().get("driverName").getAsString())) {
				return new double[] { e.getAsJsonObject().get("latitude").getAsDouble(),
						e.getAsJsonObject().get("longitude").getAsDouble() };
			}
		}
		return null;
	}

	@Test
	public void fixReachesTheServerAndLampFollowsPushConnection() {
		// driver01 starts work first, and the other driver logs in with its own device id.
		post("/driver/d_driverStartWork.json", signInApproved());
		String other = post("/driver/d_driverLogin.json", null, "loginAccount", "driver04", "driverPhone", "13800000004",
				"loginPassword", "123456", "currentLoginDeviceId", "other").get("cookie").getAsString();
		// Registered only around the uploads and unregistered in finally, so a failure does not
		// leave this object on the shared bus.
		EventBus.getDefault().register(this);
		try {
			upload(true, 30.30, 120.20);
			waitFor(() -> seen(other)[0] > 30.29);
			// The longitude check allows 0.01 around the fix's 120.20.
			assertEquals(120.21, seen(other)[1], 0.01);
			upload(false, 30.25, 120.17);
			waitFor(() -> seen(other)[0] < 30.26);
		} finally {
			EventBus.getDefault().unregister(this);
		}
		// EBA0006 comes from the online run and EBA0007 from the offline run.
		assertEquals("[EBA0006, EBA0007]", events.toString());
	}

	@Test
	public void emptyAnswerLeavesTheServiceRunning() throws Exception {
		post("/driver/d_driverStartWork.json", signInApproved());
		String other = post("/driver/d_driverLogin.json", null, "loginAccount", "driver04", "driverPhone", "13800000004",
				"loginPassword", "123456", "currentLoginDeviceId", "other").get("cookie").getAsString();
		// The first upload meets an empty answer; the second fix must still reach the server.
		withEmptyAnswers(() -> upload(true, 30.30, 120.20));
		upload(true, 30.25, 120.17);
		waitFor(() -> seen(other)[0] < 30.26);
	}
}
