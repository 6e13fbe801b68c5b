/*
 * Checks the order list screen for each orderType: its title, the orders on each tab, paging by
 * pulls, opening a detail, and carrying a passenger from a reserved order. ids drains the main
 * looper, waits for the loading dialog to close, and reads the order ids between the list's
 * headers and footers. open signs in and keeps the session in cookie for later server calls.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.garredex.driver.activities.OrderDetailActivity;
import cn.garredex.driver.activities.OrderListActivity;
import cn.garredex.driver.activities.ProcessingActivity;
import cn.garredex.driver.bean.OrderInfo;

public class OrderListTest extends AppTestSupport {

	private static PullToRefreshListView pull(OrderListActivity a) {
		return (PullToRefreshListView) a.findViewById(R.id.orderListView);
	}

	/** Waits for the list's answer, then names the orders shown. */
	private static String ids(OrderListActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is the loading one; its closing marks the list's answer as handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		ListView rows = pull(a).getRefreshableView();
		StringBuilder b = new StringBuilder();
		// Header and footer views are skipped, so only OrderInfo rows are read.
		for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++) {
			b.append(((OrderInfo) rows.getItemAtPosition(i)).getOrderId()).append(' ');
		}
		return b.toString().trim();
	}

	private String cookie;

	private OrderListActivity open(int orderType) {
		cookie = signInApproved();
		return launch(OrderListActivity.class, new Intent(context(), OrderListActivity.class).putExtra("orderType", orderType));
	}

	@Test
	public void immediateTabsNextPageAndDetail() {
		OrderListActivity a = open(0);
		assertEquals("立即订单", ((TextView) a.findViewById(R.id.orderListTitle)).getText().toString());
		// The first tab of immediate orders is empty for this driver.
		assertEquals("", ids(a));
		click(a, R.id.wait_pay_order);
		assertEquals("o1201", ids(a));
		click(a, R.id.history_order);
		String firstPage = "o1001 o1002 o1003 o1004 o1005 o1006 o1007 o1008 o1009 o1010";
		assertEquals(firstPage, ids(a));
		// A pull up appends the next page, here the two remaining orders.
		a.onPullUpToRefresh(pull(a));
		assertEquals(firstPage + " o1011 o1012", ids(a));
		// A pull down reloads from the first page, dropping the appended rows.
		a.onPullDownToRefresh(pull(a));
		assertEquals(firstPage, ids(a));
		ListView rows = pull(a).getRefreshableView();
		// Positions count header views, so headers + 2 is the third order, o1003; history rows
		// open details with runflag 2.
		rows.performItemClick(new View(a), rows.getHeaderViewsCount() + 2, 2);
		Intent detail = nextStarted(a);
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("o1003", detail.getStringExtra("orderId"));
		assertEquals(2, detail.getIntExtra("runflag", -1));
	}

	@Test
	public void reservedTabsAndCarryPassenger() {
		OrderListActivity a = open(1);
		assertEquals("预约订单", ((TextView) a.findViewById(R.id.orderListTitle)).getText().toString());
		click(a, R.id.wait_pay_order);
		assertEquals("o1202", ids(a));
		click(a, R.id.history_order);
		assertEquals("o1102 o1101", ids(a));
		click(a, R.id.running_order);
		assertEquals("o1302 o1301", ids(a));

		ListView rows = pull(a).getRefreshableView();
		// The adapter builds the row at headers + 1, o1301, and its action buttons are visible.
		View row = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, null, rows);
		assertEquals(View.VISIBLE, row.findViewById(R.id.itemOrderActions).getVisibility());
		row.findViewById(R.id.itemCarryPassenger).performClick();
		// Carrying a passenger is refused until the driver has started work.
		waitFor(() -> "上班后才能接乘客".equals(ShadowToast.getTextOfLatestToast()));
		post("/driver/d_driverStartWork.json", cookie);
		row.findViewById(R.id.itemCarryPassenger).performClick();
		// After start work the same button opens the processing screen, finishes the list, and
		// moves o1301 to OS00003.
		assertEquals(ProcessingActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals("OS00003", post("/orderService/d_serviceOrderDetail.json", cookie, "orderId", "o1301")
				.getAsJsonObject("result").get("orderState").getAsString());
	}

	/** Day-rental orders have no list to ask for: a pull ends at once. */
	@Test
	public void dayRentalPullEnds() {
		OrderListActivity a = open(2);
		click(a, R.id.history_order);
		pull(a).setRefreshing(false);
		// For day-rental orders the pull asks for nothing and leaves the list not refreshing.
		a.onPullDownToRefresh(pull(a));
		assertFalse(pull(a).isRefreshing());
	}
}
