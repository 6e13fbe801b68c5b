/*
 * Checks how the order queue service orders its pop-ups and spoken messages. Each push reuses one
 * service controller, as the push receiver would, with a new intent. A faked task list makes the
 * pop-up appear to be in front, so later pushes wait in the queue until the dialog is destroyed.
 * The EBA0001 event on the EventBus moves the queue on after a grab succeeds.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;

import cn.garredex.driver.activities.PopDialogActivity;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.service.PushOrderQueueService;

public class PushQueueTest extends AppTestSupport {

	/**
	 * Created by the first push and reused by later ones, so every call in one test reaches the
	 * same service instance.
	 */
	private ServiceController<PushOrderQueueService> queue;

	@After
	public void stopQueue() {
		queue.destroy();
	}

	/** An order pushed as the receiver hands it on: new (state null), or the answer to a grab. */
	private void push(String orderId, String grabState) {
		OrderInfo order = new Gson().fromJson("{orderId:'" + orderId + "',orderType:'OT00002',orderBeginAddress:'甲(乙)'}",
				OrderInfo.class);
		Intent intent = new Intent().putExtra("orderInfo", order).putExtra("grabOrderState", grabState);
		// The first push builds and creates the service; later pushes only swap in the new intent
		// before startCommand.
		queue = queue == null ? Robolectric.buildService(PushOrderQueueService.class, intent).create() : queue.withIntent(intent);
		queue.startCommand(0, 1);
	}

	private static Intent shown() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/**
	 * Makes the activity manager report the pop-up dialog as the top activity, so the service
	 * treats a dialog as already showing.
	 */
	private static void popUpInFront() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context(), PopDialogActivity.class);
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void failureGoesFirstAndSuccessClearsTheQueue() {
		push("a", null);
		ActivityController<PopDialogActivity> a = Robolectric.buildActivity(PopDialogActivity.class, shown()).setup();
		popUpInFront();
		// With the dialog in front, order b and the failure answer are queued instead of shown.
		push("b", null);
		push("lost", "failure");
		// Destroying the dialog lets the queue continue. The test expects the failure to be spoken
		// before b is shown.
		a.destroy();
		assertEquals("已被其他司机抢单", spoken());
		assertEquals("b", ((OrderInfo) shown().getSerializableExtra("orderInfo")).getOrderId());
		push("c", null);
		push("d", null);
		push("won", "success");
		EventBus.getDefault().post("EBA0001");
		assertEquals("抢单成功", spoken());
		// After the success answer and the event, nothing else is shown: orders c and d are
		// dropped rather than popped up.
		assertNull(shown());
		EventBus.getDefault().post("EBA0001");
		// A second event with the queue empty makes the service stop itself.
		assertTrue(shadowOf(queue.get()).isStoppedBySelf());
	}
}
