/*
 * Runs the distance-metering service under Robolectric against its local store, feeding it
 * simulated GPS fixes due north and reading back the distance it saved. Each test first calls
 * start, which resets the store and builds the service. fix then moves the shared latitude and
 * clock forward and waits for the service to take the fix. The expected totals trace how small
 * moves, too-large jumps and the allowance after a dropped jump are counted.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import cn.garredex.driver.distance.db.DistanceInfoDao;
import cn.garredex.driver.distance.model.DistanceInfo;
import cn.garredex.driver.service.ComputeDistanceService;

public class DistanceServiceTest extends AppTestSupport {

	private final DistanceInfoDao store = new DistanceInfoDao(context());
	private ComputeDistanceService service;
	/**
	 * Latitude and time of the last fix; each call to fix moves both forward, so fixes within one
	 * test build on each other.
	 */
	private double latitude = 30.2741;
	private long time = 1000000;

	/** The store seeded and the service started as the processing screen does at the start of service. */
	private void start(String orderId) {
		// The store is emptied and one blank row is inserted, because fix reads the row with the
		// smallest id.
		store.deleteAll();
		store.insertAndGetMes(new DistanceInfo());
		Intent intent = new Intent(context(), ComputeDistanceService.class).putExtra("orderId", orderId);
		service = Robolectric.buildService(ComputeDistanceService.class, intent).create().startCommand(0, 1).get();
	}

	private Object field(String name) throws Exception {
		Field f = ComputeDistanceService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(service);
	}

	/** A fix the given km north of the last, 5 s later; returns the distance in the store once the service took it. */
	private float fix(double km) throws Exception {
		// The field is private, so it is reset through reflection; every fix then meets the
		// service with this time at zero.
		Field last = ComputeDistanceService.class.getDeclaredField("lastLocationTime");
		last.setAccessible(true);
		last.setLong(service, 0);
		// One degree of latitude is about 111.195 km, so 0.1 km north adds about 0.0009 degrees.
		latitude += km / 111.195;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(120.1551);
		// Fixes are 5000 ms apart, and the elapsed-realtime nanos follow the same clock.
		fix.setTime(time += 5000);
		fix.setElapsedRealtimeNanos(time * 1000000);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		((ExecutorService) field("executor")).submit(() -> null).get();
		return store.getById(store.getMinId()).getDistance();
	}

	@Test
	public void fixesAddUpInTheStoreAndTheRealCostIsPushed() throws Exception {
		String cookie = signInApproved();
		post("/driver/d_driverStartWork.json", cookie);
		String id = post("/passenger/createOrder.json", null, "customerPhone", "13900000002", "orderBeginAddress",
				"西湖文化广场(中山北路)", "orderBeginAddressLatitude", "30274100", "orderBeginAddressLongitude", "120155100")
				.getAsJsonObject("result").get("orderId").getAsString();
		for (String step : new String[] { "pickCustomer", "arriveBeginAddress", "startService" }) {
			post("/orderService/d_" + step + ".json", cookie, "orderId", id);
		}
		start(id);
		// The first fix at distance zero gives a starting point and adds nothing.
		fix(0);
		assertEquals(0.1, fix(0.1), 0.002);
		assertEquals(0.2, fix(0.1), 0.002);
		// Polls the server until the order's realDistance reads 0.1, pushed by the service while
		// it meters this order.
		waitFor(() -> post("/orderService/d_serviceOrder.json", cookie).getAsJsonObject("result").get("realDistance")
				.getAsDouble() == 0.1);
	}

	@Test
	public void noMoveImplausibleMoveAndGrowingAllowance() throws Exception {
		start(null);
		assertEquals(0, fix(0), 0);
		assertEquals(0.15, fix(0.15), 0.002);
		// 0.006 km is 6 m, under the 10 m threshold, so the total stays 0.15.
		assertEquals("under 10 m is no move", 0.15, fix(0.006), 0.002);
		// The second 6 m step is measured from the last counted point, 12 m back: 0.15 + 0.012 =
		// 0.162.
		assertEquals("counted from the last move", 0.162, fix(0.006), 0.002);
		assertEquals("0.45 km in one fix is dropped", 0.162, fix(0.45), 0.002);
		// The same 0.45 km jump right after a dropped one is accepted: 0.162 + 0.45 = 0.612; the
		// next such jump is dropped again.
		assertEquals("after a dropped fix the allowance grows", 0.612, fix(0.45), 0.002);
		assertEquals("an accepted move resets it", 0.612, fix(0.45), 0.002);
	}

	@Test
	public void standingStillDoesNotGrowTheAllowance() throws Exception {
		start(null);
		for (int i = 0; i < 4; i++) {
			fix(0);
		}
		// Four fixes without movement leave the total at 0, and the 0.45 km jump that follows is
		// still dropped.
		assertEquals("0.45 km in one fix after standing still is dropped", 0, fix(0.45), 0);
	}
}
