/*
 * Drives an order through the processing screen against the test server: passenger pick-up,
 * arrival, service, metered cost, navigation and the end of charging. A second test feeds cost
 * events straight to the screen to check the balance message. Each step in the screen's sequence
 * has to be confirmed in a dialog before the next button becomes visible, and the cost shown comes
 * from an OrderInfo posted on the default EventBus.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.garredex.driver.activities.ConfirmArriveActivity;
import cn.garredex.driver.activities.NavigationActivity;
import cn.garredex.driver.activities.ProcessingActivity;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.service.ComputeDistanceService;

public class ProcessingTest extends AppTestSupport {

	private ProcessingActivity screen;

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a step button, confirms the dialog that opens, then waits until the next step's view
	 * is visible. Calls must follow the screen's order, because each one waits on the button the
	 * previous step revealed.
	 */
	private void confirm(int button, int shown) {
		click(screen, button);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialogConfirm).performClick();
		waitFor(() -> screen.findViewById(shown).getVisibility() == View.VISIBLE);
	}

	/**
	 * Posts the parsed OrderInfo on the default EventBus, which is how the screen receives cost
	 * updates in both tests.
	 */
	private void cost(String json) {
		EventBus.getDefault().post(new Gson().fromJson(json, OrderInfo.class));
	}

	@Test
	public void pickUpArriveServeNavigateAndStopCharging() {
		String cookie = signInApproved();
		// The driver goes on work before the passenger creates the order.
		post("/driver/d_driverStartWork.json", cookie);
		String orderId = post("/passenger/createOrder.json", null, "customerPhone", "13900000002", "orderBeginAddress",
				"西湖文化广场(中山北路)", "orderBeginAddressLatitude", "30274100", "orderBeginAddressLongitude", "120155100",
				"orderTargetAddress", "火车东站(天城路)", "orderTargetAddressLatitude", "30290500",
				"orderTargetAddressLongitude", "120212600").getAsJsonObject("result").get("orderId").getAsString();
		screen = launch(ProcessingActivity.class);
		// The screen has loaded the order once its first step button is visible.
		waitFor(() -> screen.findViewById(R.id.passengering).getVisibility() == View.VISIBLE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.2741);
		fix.setLongitude(120.1551);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The three confirmations walk through the step sequence. After the third one the screen
		// starts the distance service for this order, which the next lines check.
		confirm(R.id.passengering, R.id.arriveTarget);
		confirm(R.id.arriveTarget, R.id.processingReceivedPassenger);
		confirm(R.id.processingReceivedPassenger, R.id.arrivedRootLayout);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ComputeDistanceService.class.getName(), service.getComponent().getClassName());
		assertEquals(orderId, service.getStringExtra("orderId"));

		// The server's updated order is sent to the screen as it would arrive from the distance
		// service. With 6 as the distance, the screen must show it with two decimals, as 6.00.
		JsonObject metered = post("/orderService/d_updateRealCost.json", cookie, "orderId", orderId, "realDistance", "6");
		cost(metered.get("result").toString());
		assertEquals("里程\n6.00公里", text(R.id.processingActualDistance));
		assertEquals("总计\n17.50元", text(R.id.processingActualTotal));

		click(screen, R.id.navigation);
		// Picking the shortest-time option in the navigation dialog starts navigation. The route
		// node passed along carries the order's begin address.
		ShadowDialog.getLatestDialog().findViewById(R.id.navigateMinTime).performClick();
		Intent navigate = shadowOf(screen).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), navigate.getComponent().getClassName());
		assertEquals("西湖文化广场(中山北路)",
				((BNRoutePlanNode) navigate.getSerializableExtra(ProcessingActivity.ROUTE_PLAN_NODE)).getName());

		click(screen, R.id.processingArrived);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialogConfirm).performClick();
		// Ending the charge opens the arrival confirmation. The server then reports the order in
		// the state OS00006 with the metered distance stored.
		assertEquals(ConfirmArriveActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		JsonObject order = post("/orderService/d_serviceOrder.json", cookie).getAsJsonObject("result");
		assertEquals("OS00006", order.get("orderState").getAsString());
		assertEquals(6, order.get("realDistance").getAsDouble(), 0.001);
	}

	@Test
	public void balanceMessageIsShortLargeOrTheRest() {
		screen = launch(ProcessingActivity.class);
		// The total cost is 50 in every call and only the balance changes. A balance of 30 is
		// reported as too low, 1030 still shows an amount (1000.0), and 1031 switches to the plain
		// "balance sufficient" text, so the boundary lies between these two.
		cost("{realCostTotal:50,walletAccountAvaliableBalance:30,expectCost:20}");
		assertEquals("该用户余额不足", text(R.id.processingOrderBalance));
		cost("{realCostTotal:50,walletAccountAvaliableBalance:1030,expectCost:20}");
		assertEquals("1000.0元", text(R.id.processingOrderBalance));
		cost("{realCostTotal:50,walletAccountAvaliableBalance:1031,expectCost:20}");
		assertEquals("余额充足", text(R.id.processingOrderBalance));
	}
}
