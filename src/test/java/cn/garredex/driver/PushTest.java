/*
 * Runs the push notification service against the test server and follows what each push leads to.
 * Pushes can produce a new-order pop-up through the queue service, speech, a grab answer, a
 * payment screen or cancellation notifications. The helpers wait for each started service or
 * activity and hand the service intent to the queue, so tests call listen first and popUp
 * afterwards.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.androidpn.client.NotificationService;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import cn.garredex.driver.activities.OrderCancelActivity;
import cn.garredex.driver.activities.OrderDetailActivity;
import cn.garredex.driver.activities.PopDialogActivity;
import cn.garredex.driver.activities.UserPaySuccessfulCallBackActivity;
import cn.garredex.driver.service.PushOrderQueueService;

public class PushTest extends AppTestSupport {

	private ServiceController<NotificationService> push;
	private ServiceController<PushOrderQueueService> queue;

	@After
	public void stopServices() {
		// Not every test starts both services, so each one is destroyed only if it was built.
		if (push != null) {
			push.destroy();
		}
		if (queue != null) {
			queue.destroy();
		}
	}

	/**
	 * Starts the notification service for the given driver id, which is how the test server
	 * addresses its pushes.
	 */
	private void listen(String driverId) {
		push = Robolectric.buildService(NotificationService.class,
				new Intent().putExtra(NotificationService.LOGIN_USER_ID, driverId)).create().startCommand(0, 1);
	}

	private static Intent nextService() {
		// A one-element array lets the lambda store the intent it polled, so the same intent that
		// ended the wait is returned. A second read would consume another one.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		return next[0];
	}

	private static Intent nextActivity() {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Builds the queue service on first use, then reuses it with the new intent so that later
	 * answers reach the same instance.
	 */
	private void runQueue(Intent intent) {
		queue = queue == null ? Robolectric.buildService(PushOrderQueueService.class, intent).create()
				: queue.withIntent(intent);
		queue.startCommand(0, 1);
	}

	/**
	 * Passes the pushed order's service intent to the queue and builds the pop-up from the
	 * activity that the queue starts.
	 */
	private ActivityController<PopDialogActivity> popUp() {
		runQueue(nextService());
		return Robolectric.buildActivity(PopDialogActivity.class, nextActivity()).setup();
	}

	private static String lastSpoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return shadowOf(tts).getLastSpokenText();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String newOrder(String type) {
		return newOrder(type, "武林广场(体育场路)", "西湖(湖滨路)");
	}

	/**
	 * Every order shares one passenger, the same coordinates and a far-future use time. Only the
	 * type and the two addresses vary.
	 */
	private static String newOrder(String type, String begin, String target) {
		return post("/passenger/createOrder.json", null, "customerPhone", "13900000002", "orderType", type,
				"orderBeginAddress", begin, "orderBeginAddressLatitude", "30280000",
				"orderBeginAddressLongitude", "120160000", "orderTargetAddress", target,
				"orderTargetAddressLatitude", "30258000", "orderTargetAddressLongitude", "120165000",
				"useCarTime", "2030-01-01 09:00:00").getAsJsonObject("result").get("orderId").getAsString();
	}

	@Test
	public void reservedOrderPopsUpIsSpokenAndGrabbed() {
		signIn("driver04", "13800000004");
		newOrder("OT00002");
		listen("d4");
		PopDialogActivity pop = popUp().get();
		assertEquals("预约订单", text(pop, R.id.orderType));
		assertEquals("预约时间:2030-01-01 09:00:00", text(pop, R.id.pushOrderPredictTime));
		// The detail in brackets is cut from each address before it is spoken.
		assertEquals("您听到一个预约订单,起点武林广场终点西湖", lastSpoken());
		click(pop, R.id.robOrder);
		// After the grab the dialog finishes and a grab answer arrives as a new service intent,
		// which the test then feeds to the queue.
		waitFor(pop::isFinishing);
		Intent grabbed = nextService();
		assertEquals("success", grabbed.getStringExtra("grabOrderState"));
		runQueue(grabbed);
		assertEquals("抢单成功", lastSpoken());
	}

	@Test
	public void orderGrabbedByAnotherDriverIsRefused() {
		signIn("driver04", "13800000004");
		String orderId = newOrder("OT00003");
		String other = post("/driver/d_driverLogin.json", null, "loginAccount", "driver05", "driverPhone", "13800000005",
				"loginPassword", "123456", "currentLoginDeviceId", "t").get("cookie").getAsString();
		// A second driver grabs the order before driver d4 starts listening, so d4's grab answer
		// is a failure.
		post("/orderService/d_grabOrder.json", other, "orderId", orderId);
		listen("d4");
		PopDialogActivity pop = popUp().get();
		Intent lost = nextService();
		assertEquals("failure", lost.getStringExtra("grabOrderState"));
		runQueue(lost);
		assertEquals("已被其他司机抢单", lastSpoken());
		click(pop, R.id.robOrder);
		waitFor(pop::isFinishing);
	}

	/** A refusal that comes after the driver closed the dialog is dropped. */
	@Test
	public void grabRefusedAfterTheDialogClosed() {
		signIn("driver04", "13800000004");
		String orderId = newOrder("OT00003");
		listen("d4");
		ActivityController<PopDialogActivity> closed = popUp();
		// Here the other driver's grab happens after the pop-up is already showing.
		post("/orderService/d_grabOrder.json", post("/driver/d_driverLogin.json", null, "loginAccount", "driver05",
				"driverPhone", "13800000005", "loginPassword", "123456").get("cookie").getAsString(), "orderId", orderId);
		View grab = closed.get().findViewById(R.id.robOrder);
		grab.performClick();
		// The dialog is torn down right after the click. The test passes once the grab button is
		// clickable again, with the refusal arriving after the dialog has closed.
		closed.pause().stop().destroy();
		waitFor(grab::isClickable);
	}

	/** Addresses without a detail in brackets are spoken whole. */
	@Test
	public void plainAddressesAreSpokenWhole() {
		signIn("driver04", "13800000004");
		newOrder("OT00002", "武林广场", "西湖");
		listen("d4");
		popUp();
		assertEquals("您听到一个预约订单,起点武林广场终点西湖", lastSpoken());
	}

	@Test
	public void immediateOrderIsShownAsTaken() {
		signIn("driver04", "13800000004");
		newOrder("OT00001");
		listen("d4");
		PopDialogActivity pop = popUp().get();
		assertEquals("立即订单", text(pop, R.id.orderType));
		// Immediate orders hide the grab button, because they are announced as already taken.
		assertEquals(View.GONE, pop.findViewById(R.id.robOrder).getVisibility());
		assertEquals("您有一个立即订单,接单成功!", lastSpoken());
	}

	@Test
	public void passengerPaidShowsThePayment() {
		signInApproved();
		// The amount is taken from the server's answer so that the displayed text can be compared
		// with it.
		float paid = post("/passenger/payOrder.json", null, "orderId", "o1201").getAsJsonObject("result")
				.get("realPayTotal").getAsFloat();
		listen("d1");
		Intent shown = nextActivity();
		assertEquals(UserPaySuccessfulCallBackActivity.class.getName(), shown.getComponent().getClassName());
		UserPaySuccessfulCallBackActivity payment = launch(UserPaySuccessfulCallBackActivity.class, shown);
		assertEquals("实际支付:" + paid + "元", text(payment, R.id.paySuccessfulRealCost));
		click(payment, R.id.paySuccessfulLookingOrder);
		Intent detail = nextStarted(payment);
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("o1201", detail.getStringExtra("orderId"));
	}

	/** Each of two cancellations is notified, and each notification opens its own order. */
	@Test
	public void cancelledOrdersAreNotifiedAndEachOpensItsOwn() {
		signInApproved();
		post("/passenger/cancelOrder.json", null, "orderId", "o1301", "reason", "行程有变");
		listen("d1");
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The second cancellation is posted only after the first notification appears, so the two
		// arrive as separate pushes.
		waitFor(() -> shadowOf(manager).size() == 1);
		post("/passenger/cancelOrder.json", null, "orderId", "o1302", "reason", "不用车了");
		waitFor(() -> shadowOf(manager).size() == 2);
		Set<String> shown = new HashSet<>();
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			assertEquals("订单已取消", shadowOf(n).getContentTitle().toString());
			// Each notification's pending intent is opened, and the detail it shows is collected.
			// Using a set means neither order can be shown twice.
			shown.add(text(launch(OrderCancelActivity.class, shadowOf(n.contentIntent).getSavedIntent()), R.id.orderCancelDetail));
		}
		assertEquals(new HashSet<>(Arrays.asList(
				"您刚刚接到的,预约用车订单从西湖文化广场(中山北路)到火车东站(天城路),已被乘客取消,取消原因:行程有变.",
				"您刚刚接到的,半日租用车订单从湖滨银泰(延安路)到null,已被乘客取消,取消原因:不用车了.")), shown);
	}
}
