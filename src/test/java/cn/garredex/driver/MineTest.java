/*
 * Checks the mine tab's work and rest buttons against the driver state the server keeps. mine
 * signs in, opens the tab and waits for the driver number. shown names the visible buttons among
 * four in a fixed order, and press clicks one and waits for the expected set. The tests walk the
 * state cycle and start from states other than off work. They also check that an off-work answer
 * arriving after the screen is destroyed still stops the upload service.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.garredex.driver.activities.MainActivity;
import cn.garredex.driver.service.UploadLocationService;

public class MineTest extends AppTestSupport {

	/**
	 * Session of the driver signed in by mine or by the third test, used for server checks.
	 */
	private String cookie;

	private MainActivity mine(String account, String phone) {
		cookie = signIn(account, phone);
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.mine);
		waitFor(() -> ((TextView) main.findViewById(R.id.deiverNumber)).length() > 0);
		return main;
	}

	private static String shown(MainActivity main) {
		StringBuilder b = new StringBuilder();
		for (int id : new int[] { R.id.driverStatus, R.id.go_rest, R.id.stop_rest, R.id.off_work }) {
			if (main.findViewById(id).getVisibility() == View.VISIBLE) {
				// Resource entry names are used, so the result reads like "go_rest off_work".
				b.append(main.getResources().getResourceEntryName(id)).append(' ');
			}
		}
		return b.toString().trim();
	}

	private String serverState() {
		return post("/driver/d_getDriverState.json", cookie).getAsJsonObject("result").get("driverState").getAsString();
	}

	private void press(MainActivity main, int id, String buttons) {
		click(main, id);
		waitFor(() -> shown(main).equals(buttons));
	}

	@Test
	public void workAndRestSeenInButtonsAndOnServer() {
		MainActivity main = mine("driver01", "13800000001");
		assertEquals("张师傅", ((TextView) main.findViewById(R.id.deiverName)).getText().toString());
		assertEquals("D0001", ((TextView) main.findViewById(R.id.deiverNumber)).getText().toString());
		assertEquals("driverStatus", shown(main));
		// Starting work moves the server to DS00002 and starts the location upload service.
		press(main, R.id.driverStatus, "go_rest off_work");
		assertEquals("DS00002", serverState());
		assertEquals(UploadLocationService.class.getName(),
				shadowOf((Application) context()).getNextStartedService().getComponent().getClassName());
		// Rest is DS00007 and ending rest returns to DS00002; going off work gives DS00001 and
		// stops the upload service.
		press(main, R.id.go_rest, "stop_rest off_work");
		assertEquals("DS00007", serverState());
		press(main, R.id.stop_rest, "go_rest off_work");
		assertEquals("DS00002", serverState());
		press(main, R.id.off_work, "driverStatus");
		assertEquals("DS00001", serverState());
		assertEquals(UploadLocationService.class.getName(),
				shadowOf((Application) context()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void serverStateChoosesButtonsAndRefusalKeepsThem() {
		// driver07 starts in rest, so stop_rest and off_work are shown.
		assertEquals("stop_rest off_work", shown(mine("driver07", "13800000007")));
		MainActivity main = mine("driver05", "13800000005");
		assertEquals("go_rest off_work", shown(main));
		// driver05 has an unfinished order, so off work is refused with a toast, and the buttons
		// and the server state DS00003 stay.
		click(main, R.id.off_work);
		waitFor(() -> "您还有未完成的订单,不能下班".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("go_rest off_work", shown(main));
		assertEquals("DS00003", serverState());
	}

	@Test
	public void offWorkAnsweredAfterTheScreenClosedStopsTheUpload() {
		post("/driver/d_driverStartWork.json", cookie = signInApproved());
		// Built through a controller rather than launch so the test can destroy the screen while
		// off work is pending.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		click(screen.get(), R.id.mine);
		waitFor(() -> shown(screen.get()).equals("go_rest off_work"));
		click(screen.get(), R.id.off_work);
		// The screen is torn down before the off-work answer is handled.
		screen.pause().stop().destroy();
		// One-element holder, since the lambda cannot assign a local variable.
		Intent[] stopped = new Intent[1];
		waitFor(() -> (stopped[0] = shadowOf((Application) context()).getNextStoppedService()) != null);
		assertEquals(UploadLocationService.class.getName(), stopped[0].getComponent().getClassName());
	}
}
