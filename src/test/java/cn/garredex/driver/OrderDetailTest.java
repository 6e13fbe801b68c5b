/*
 * Opens the order detail screen for orders in different states and checks the texts it fills in
 * and which fee rows it hides. It also checks that the screen refuses an order not in the state it
 * was opened for. A driver is signed in before each test. detail launches the screen with an order
 * id and runflag and waits for either the state text or a toast.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.garredex.driver.activities.OrderDetailActivity;

public class OrderDetailTest extends AppTestSupport {

	@Before
	public void signIn() {
		signInApproved();
	}

	private static OrderDetailActivity detail(String orderId, int runflag) {
		OrderDetailActivity a = launch(OrderDetailActivity.class,
				new Intent(context(), OrderDetailActivity.class).putExtra("orderId", orderId).putExtra("runflag", runflag));
		// Either outcome ends the wait: filled detail or a refusal toast.
		waitFor(() -> text(a, R.id.orderDetailOrderState).length() > 0 || ShadowToast.getLatestToast() != null);
		return a;
	}

	private static String text(OrderDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String shown(OrderDetailActivity a, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			b.append(a.findViewById(id).getVisibility() == View.VISIBLE ? "shown " : "hidden ");
		}
		return b.toString().trim();
	}

	@Test
	public void inServiceWaitingPaymentAndFinished() {
		OrderDetailActivity a = detail("o1301", 0);
		// o1301 with runflag 0 is a reserved order waiting for service, with no total yet.
		assertEquals("等待服务 预约单 火车东站(天城路) 暂无 9折", text(a, R.id.orderDetailOrderState) + " "
				+ text(a, R.id.orderDetailOrderType) + " " + text(a, R.id.orderDetailTargetAddress) + " "
				+ text(a, R.id.orderDetailTotalCost) + " " + text(a, R.id.orderDetailVipType));
		a = detail("o1201", 1);
		// o1201 with runflag 1 is an immediate order waiting for payment.
		assertEquals("乘客待支付 立即单 22分钟 8.9公里 无折扣", text(a, R.id.orderDetailOrderState) + " "
				+ text(a, R.id.orderDetailOrderType) + " " + text(a, R.id.orderDetailServiceDuration) + " "
				+ text(a, R.id.orderDetailDistance) + " " + text(a, R.id.orderDetailVipType));
		a = detail("o1102", 2);
		// o1102 with runflag 2 is a finished airport-pickup order, so its flight number row is
		// shown.
		assertEquals("服务完成 接机单 MU5101 O1102", text(a, R.id.orderDetailOrderState) + " "
				+ text(a, R.id.orderDetailOrderType) + " " + text(a, R.id.orderDetailPlaneNumber) + " "
				+ text(a, R.id.orderDetailOrderNumber));
		assertEquals("shown", shown(a, R.id.orderDetailPlaneNumberLayout));
	}

	@Test
	public void zeroFeesAreHidden() {
		int[] fees = { R.id.orderDetailRoadBridgeCostLayout, R.id.orderDetailStopCarCostLayout,
				R.id.orderDetailCleaningCostLayout, R.id.orderDetailOtherCostLayout, R.id.orderDetailPlaneNumberLayout };
		OrderDetailActivity a = detail("o1102", 2);
		// For o1102 the road-bridge and parking rows show, and the cleaning and other rows are
		// hidden.
		assertEquals("shown shown hidden hidden shown", shown(a, fees));
		assertEquals("20.0元 15.0元", text(a, R.id.orderDetailRoadBridgeCost) + " " + text(a, R.id.orderDetailStopCarCost));
		a = detail("o1202", 1);
		// o1202 has only the other fee, 8.0元, so the road-bridge, parking and flight rows are
		// hidden as well.
		assertEquals("hidden hidden hidden shown hidden", shown(a, fees));
		assertEquals("8.0元", text(a, R.id.orderDetailOtherCost));
	}

	@Test
	public void detailOfAnotherStateIsRefused() {
		// o1301 is waiting for service, so opening it with runflag 2 is refused and the whole
		// detail stays hidden.
		OrderDetailActivity a = detail("o1301", 2);
		assertEquals("订单当前状态不能进行此操作", ShadowToast.getTextOfLatestToast());
		assertEquals("hidden", shown(a, R.id.orderDatailRootLayout));
	}
}
