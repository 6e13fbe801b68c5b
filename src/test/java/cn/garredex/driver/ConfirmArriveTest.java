/*
 * Drives one order through the server's service steps, then checks the confirm-arrive screen. Fees
 * edited after the shown total block submission until the total is recomputed, and a confirmed
 * submit closes the order and frees the driver. A second test opens the screen with no order in
 * service and checks the recharge refusal.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.garredex.driver.activities.ConfirmArriveActivity;

public class ConfirmArriveTest extends AppTestSupport {

	/** Fees edited since the last total are not submitted before the total is recomputed. */
	@Test
	public void feesRecomputedAndSubmitEndsTheOrder() {
		String cookie = signInApproved();
		post("/driver/d_driverStartWork.json", cookie);
		String id = post("/passenger/createOrder.json", null, "customerPhone", "13900000002", "orderBeginAddress",
				"西湖文化广场(中山北路)", "orderBeginAddressLatitude", "30274100", "orderBeginAddressLongitude", "120155100")
				.getAsJsonObject("result").get("orderId").getAsString();
		// Each step is posted in this order with realDistance 6, leaving the order at the stage
		// the confirm-arrive screen loads.
		for (String step : new String[] { "pickCustomer", "arriveBeginAddress", "startService", "stopCharging" }) {
			post("/orderService/d_" + step + ".json", cookie, "orderId", id, "realDistance", "6");
		}
		ConfirmArriveActivity screen = launch(ConfirmArriveActivity.class);
		TextView total = (TextView) screen.findViewById(R.id.total_charge);
		waitFor(() -> total.length() > 0);
		assertEquals("17.5", total.getText().toString());
		((TextView) screen.findViewById(R.id.toll_charge)).setText("10");
		((TextView) screen.findViewById(R.id.parking_charge)).setText("5");
		click(screen, R.id.submit);
		// Changing the toll and parking fields after the total was shown makes submit refuse with
		// a toast instead of sending.
		assertEquals("费用已修改,请先重新计算费用", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.computeNewCost);
		// The recomputed total adds both fees to the first total: 17.5 + 10 + 5 = 32.5.
		waitFor(() -> "32.5".equals(total.getText().toString()));
		// Recomputing alone leaves the order in OS00006 on the server.
		assertEquals("OS00006", post("/orderService/d_serviceOrder.json", cookie).getAsJsonObject("result")
				.get("orderState").getAsString());

		click(screen, R.id.submit);
		// Submit opens a confirmation dialog, and its confirm button sends the order.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialogConfirm).performClick();
		waitFor(screen::isFinishing);
		assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
		JsonObject order = post("/waitPayOrder/d_waitPayOrderDetail.json", cookie, "orderId", id).getAsJsonObject("result");
		// After the submit the order is OS00007 and carries the recomputed total, and the driver
		// is back in DS00002.
		assertEquals("OS00007", order.get("orderState").getAsString());
		assertEquals(32.5, order.get("realCostTotal").getAsDouble(), 0.001);
		assertEquals("DS00002", post("/driver/d_getDriverState.json", cookie).getAsJsonObject("result")
				.get("driverState").getAsString());
	}

	/** Without an order's detail, recharge asks for a refresh. */
	@Test
	public void rechargeWaitsForTheDetail() {
		signInApproved();
		ConfirmArriveActivity screen = launch(ConfirmArriveActivity.class);
		// With no order to show, loading ends in a toast; waiting for it keeps the recharge click
		// from racing the load.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		click(screen, R.id.reCharge);
		assertEquals("暂无订单详情,请刷新后重试", ShadowToast.getTextOfLatestToast());
	}
}
