/*
 * Checks the driver app's home screen: the notice for unfinished orders and where its buttons
 * lead, the statistics query for a chosen date range, the push-connection lamp, and the links to
 * the rank list and instructions. home launches the screen and waits until its statistics and one
 * of the two notice layouts have loaded, so each test reads a settled screen. Dates are chosen
 * through the calendar dialog. The lamp is driven by one run of the location upload service, with
 * the push flag set in shared preferences.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import cn.garredex.driver.activities.MainActivity;
import cn.garredex.driver.activities.OrderListActivity;
import cn.garredex.driver.activities.ProcessingActivity;
import cn.garredex.driver.activities.RankListActivity;
import cn.garredex.driver.activities.SoftwareInstruction;
import cn.garredex.driver.service.ComputeDistanceService;
import cn.garredex.driver.service.UploadLocationService;

public class HomeTest extends AppTestSupport {

	private static TextView text(MainActivity home, int id) {
		return (TextView) home.findViewById(id);
	}

	private static MainActivity home() {
		MainActivity home = launch(MainActivity.class);
		// Loading is done once the grade text is filled and either the reserved-order or the
		// in-service notice is visible.
		waitFor(() -> text(home, R.id.grade).length() > 0 && (home.findViewById(R.id.order_layout).getVisibility() == View.VISIBLE
						|| home.findViewById(R.id.immediaately_layout).getVisibility() == View.VISIBLE));
		return home;
	}

	@Test
	public void unfinishedOrdersAreNoticed() {
		signInApproved();
		MainActivity home = home();
		// The approved driver has two reserved orders waiting, and the in-service notice stays
		// hidden.
		assertEquals("您有2个待服务订单", text(home, R.id.notice_order).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.immediaately_layout).getVisibility());
		home.findViewById(R.id.look_order).performClick();
		Intent reserved = nextStarted(home);
		assertEquals(OrderListActivity.class.getName(), reserved.getComponent().getClassName());
		// orderType 1 opens the list on reserved orders.
		assertEquals(1, reserved.getIntExtra("orderType", -1));

		signIn("driver05", "13800000005");
		// Signing in as driver05, who has an order in service, switches home to the in-service
		// notice.
		home = home();
		assertEquals("您有1个服务中订单", text(home, R.id.notice_immediately).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.order_layout).getVisibility());
		// Home itself starts distance metering for the in-service order o1501.
		Intent metering = shadowOf((Application) context()).getNextStartedService();
		assertEquals(ComputeDistanceService.class.getName(), metering.getComponent().getClassName());
		assertEquals("o1501", metering.getStringExtra("orderId"));
		home.findViewById(R.id.look_immediately).performClick();
		assertEquals(ProcessingActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void statisticsForTwoChosenDates() {
		signInApproved();
		MainActivity home = home();
		// The range runs from six days to three days before today.
		choose(home, R.id.begin_time, -6);
		choose(home, R.id.end_time, -3);
		home.findViewById(R.id.query_statistics).performClick();
		// The query has answered once the grade reads 3.50分; the count, turnover and rating bar
		// are checked after it.
		waitFor(() -> "3.50分".equals(text(home, R.id.grade).getText().toString()));
		assertEquals("2", text(home, R.id.order_count).getText().toString());
		assertEquals("163.75", text(home, R.id.order_turnover).getText().toString());
		assertEquals(3.5f, ((RatingBar) home.findViewById(R.id.quality_count)).getRating(), 0.01f);
	}

	private static void choose(MainActivity home, int field, int daysFromToday) {
		home.findViewById(field).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		((CalendarPickerView) shadowOf(dialog).getView()).selectDate(day.getTime());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper updates the field's text before it is compared with the date in
		// yyyy-MM-dd form.
		shadowOf(Looper.getMainLooper()).idle();
		String shown = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		assertEquals(shown, text(home, field).getText().toString().trim());
	}

	@Test
	public void pushLampFollowsUploadServiceEvent() {
		signInApproved();
		MainActivity home = home();
		ImageView lamp = (ImageView) home.findViewById(R.id.pushConnectionState);
		// The lamp is off before the upload service has reported any connection state.
		assertEquals(R.drawable.icon_light_off, shadowOf(lamp.getDrawable()).getCreatedFromResId());
		online(true);
		assertEquals(R.drawable.icon_light_on, shadowOf(lamp.getDrawable()).getCreatedFromResId());
		online(false);
		assertEquals(R.drawable.icon_light_off, shadowOf(lamp.getDrawable()).getCreatedFromResId());
	}

	private static void online(boolean online) {
		// The upload service's run reads this flag; commit writes it before the service is
		// created.
		context().getSharedPreferences("garredex_push", Context.MODE_PRIVATE).edit()
				.putBoolean("LOGIN_USER_IS_ONLINE", online).commit();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.2741);
		fix.setLongitude(120.1551);
		// The fix is simulated before the service starts, so it is already the last known
		// location.
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ServiceController<UploadLocationService> upload = Robolectric.buildService(UploadLocationService.class).create();
		// Idling delivers the work the service posted, which updates the lamp, before the service
		// is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		upload.destroy();
	}

	@Test
	public void linksOpenRankListAndInstructions() {
		signInApproved();
		MainActivity home = home();
		home.findViewById(R.id.rank_list_tv).performClick();
		Intent rank = nextStarted(home);
		assertEquals(RankListActivity.class.getName(), rank.getComponent().getClassName());
		home.findViewById(R.id.look_more_instruction).performClick();
		assertEquals(SoftwareInstruction.class.getName(), nextStarted(home).getComponent().getClassName());
		// The rank list is launched from the captured intent, as the home link would open it.
		RankListActivity list = launch(RankListActivity.class, rank);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.orderListView)).getRefreshableView();
		// Twenty ranking rows are expected once header and footer views are taken off the count.
		assertEquals(20, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
	}
}
