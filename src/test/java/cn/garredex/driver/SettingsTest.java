/*
 * Checks the settings, schedule and main screens: driver info, changes of password, phone and home
 * address, logout, cache, header photo, text size, the working schedule calendar and the main
 * tabs. Most tests sign in the approved driver through settings() and act through dialogs opened
 * by a click, reading results from views, toasts or the test server. The cookie field carries that
 * session to later server calls in the same test.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.activities.LoginActivity;
import cn.garredex.driver.activities.MainActivity;
import cn.garredex.driver.activities.ProcessingActivity;
import cn.garredex.driver.activities.SettingActivity;
import cn.garredex.driver.activities.TextsizeChangeActivity;
import cn.garredex.driver.activities.WorkingScheduleActivity;
import cn.garredex.driver.fragment.ListenOrderFragment;
import cn.garredex.driver.fragment.MineFragment;

public class SettingsTest extends AppTestSupport {

	private String cookie;

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The holder must be a Dialog or an Activity; any other type fails with ClassCastException.
	 */
	private static void type(Object holder, int id, String text) {
		View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((Activity) holder).findViewById(id);
		((EditText) view).setText(text);
	}

	/**
	 * Waits until the latest toast matches the text exactly, so an earlier toast cannot satisfy
	 * the wait.
	 */
	private static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The approved driver's settings screen, its info loaded. */
	private SettingActivity settings() {
		cookie = signInApproved();
		SettingActivity settings = launch(SettingActivity.class);
		// The name shown is the one the test server returns for the approved driver, so waiting
		// for it means the info request has finished.
		waitFor(() -> "张师傅".equals(text(settings, R.id.userInfoName)));
		return settings;
	}

	private static Dialog openDialog(Activity activity, int id) {
		click(activity, id);
		return ShadowDialog.getLatestDialog();
	}

	private static void confirm(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// The condition is already true, so the wait ends at its first check. It is here only for
		// whatever waitFor does before checking.
		waitFor(() -> true);
	}

	@Test
	public void driverInfoAndVersionShown() {
		SettingActivity settings = settings();
		assertEquals("男", text(settings, R.id.userInfoSex));
		assertEquals("浙A12345", text(settings, R.id.userInfoCarNumber));
		assertEquals("舒适型-大众帕萨特", text(settings, R.id.userInfoCarType));
		assertEquals("城西花园(文一西路)", text(settings, R.id.person_home_location));
		assertEquals("1.0", text(settings, R.id.version));
	}

	@Test
	public void emptyDriverInfoAnswerIsTold() throws Exception {
		withEmptyAnswers(() -> launch(SettingActivity.class));
		toast("获取司机信息失败");
	}

	/** Mismatched new passwords are refused; a matching change reaches the server. */
	@Test
	public void passwordChanged() {
		SettingActivity settings = settings();
		Dialog dialog = openDialog(settings, R.id.userInfoModifyPassword);
		type(dialog, R.id.resetOldMessage, "123456");
		type(dialog, R.id.resetNewMessage, "654321");
		type(dialog, R.id.resetConfirmNewMessage, "654320");
		confirm(dialog, R.id.resetConfirm);
		// The mismatch is caught on the screen, so the toast is checked right away without
		// waiting.
		assertEquals("两次密码输入不一致!", ShadowToast.getTextOfLatestToast());
		// The first dialog stays open after the refusal, so a new one is opened for the second
		// try.
		dialog = openDialog(settings, R.id.userInfoModifyPassword);
		type(dialog, R.id.resetOldMessage, "123456");
		type(dialog, R.id.resetNewMessage, "654321");
		type(dialog, R.id.resetConfirmNewMessage, "654321");
		confirm(dialog, R.id.resetConfirm);
		toast("密码修改成功");
		// Logging in with the new password proves the change reached the server.
		assertTrue(post("/driver/d_driverLogin.json", null, "loginAccount", "driver01", "driverPhone", "13800000001",
				"loginPassword", "654321").get("success").getAsBoolean());
	}

	@Test
	public void phoneChanged() {
		SettingActivity settings = settings();
		Dialog dialog = openDialog(settings, R.id.resetTelephone);
		// The phone dialog is filled in beforehand with the current number.
		assertEquals("13800000001", ((EditText) dialog.findViewById(R.id.resetOldMessage)).getText().toString());
		type(dialog, R.id.resetNewMessage, "13700000001");
		type(dialog, R.id.resetConfirmNewMessage, "13700000001");
		confirm(dialog, R.id.resetConfirm);
		toast("手机号修改成功!");
		assertEquals("13700000001", post("/driver/d_getDriverInfo.json", cookie).getAsJsonObject("result")
				.get("driverPhone").getAsString());
	}

	/** Log out is refused while on work, done once off work. */
	@Test
	public void logOutOnlyOffWork() {
		SettingActivity settings = settings();
		// Going on work through the server is what makes the logout refused.
		post("/driver/d_driverStartWork.json", cookie);
		click(settings, R.id.userInfoCancelAccount);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("您还没有下班或还有未完成的订单，不能注销!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// While the logout is refused, the stored driver id is kept. After a successful logout it
		// is cleared to null.
		assertEquals("d1", BaseActivity.getDriverId(context()));
		post("/driver/d_driverEndWork.json", cookie);
		click(settings, R.id.userInfoCancelAccount);
		assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		assertNull(BaseActivity.getDriverId(context()));
	}

	@Test
	public void homeAddressEntered() {
		SettingActivity settings = settings();
		Dialog dialog = openDialog(settings, R.id.person_home_location);
		type(dialog, R.id.addAddressMessage, "文三路90号");
		confirm(dialog, R.id.addAddressSure);
		assertEquals("文三路90号", text(settings, R.id.person_home_location));
		// Once entered, the home address view is disabled.
		assertFalse(settings.findViewById(R.id.person_home_location).isEnabled());
	}

	@Test
	public void cacheCleared() throws Exception {
		// No sign-in is needed; the test creates a nested cache file and expects the clear action
		// to remove it.
		SettingActivity settings = launch(SettingActivity.class);
		File cached = new File(settings.getCacheDir(), "http/page");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		click(settings, R.id.empty_cache);
		assertFalse(cached.exists());
	}

	/** A photo picked from the gallery goes to cropping into the header file. */
	@Test
	public void headerPhotoPickedThenCropped() {
		SettingActivity settings = launch(SettingActivity.class);
		click(settings, R.id.userInfoHeaderImage);
		// Item 1 of the chooser is the gallery pick. Its result is fed back so that the screen
		// goes on to the crop request for the same Uri.
		list(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
	}

	/** The size chosen shows on the next screen opened. */
	@Test
	public void textSizeShowsOnNextScreen() {
		// The name's text size before the change is the baseline for the final comparison.
		float normal = ((TextView) launch(SettingActivity.class).findViewById(R.id.userInfoName)).getTextSize();
		TextsizeChangeActivity change = launch(TextsizeChangeActivity.class);
		click(change, R.id.text_large);
		// Choosing large starts a new screen, which is launched with that intent to check it uses
		// font scale 1.2 and larger text.
		SettingActivity next = launch(SettingActivity.class, nextStarted(change));
		assertEquals(1.2f, next.getResources().getConfiguration().fontScale, 0.001f);
		assertTrue(((TextView) next.findViewById(R.id.userInfoName)).getTextSize() > normal);
	}

	/** Months move, a tapped day is chosen, leave is offered for a future day only. */
	@Test
	public void workingSchedule() {
		WorkingScheduleActivity schedule = launch(WorkingScheduleActivity.class);
		Calendar next = Calendar.getInstance();
		// Day 1 is set before the month is moved forward, so adding a month never overflows the
		// day.
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		click(schedule, R.id.iv_right);
		assertTrue(text(schedule, R.id.date_text).startsWith(next.get(Calendar.YEAR) + "年" + (next.get(Calendar.MONTH) + 1) + "月"));
		View month = schedule.findViewById(R.id.monthDateView);
		// The month view is drawn once onto an off-screen bitmap before the taps are sent.
		month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
		// The grid has 7 columns and 6 rows, with day 1 in the column for its weekday (Sunday is
		// 0). Day 15 is 14 cells later. For a month starting on a Wednesday, DAY_OF_WEEK is 4 and
		// cell is 17, so the tap goes to the centre of column 3, row 2.
		int cell = 14 + next.get(Calendar.DAY_OF_WEEK) - 1;
		float x = (cell % 7 + 0.5f) * month.getWidth() / 7, y = (cell / 7 + 0.5f) * month.getHeight() / 6;
		month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(text(schedule, R.id.date_text).endsWith("月15日"));
		// Day 15 of next month is in the future, so leave can be requested.
		assertEquals("申请请假", text(schedule, R.id.ask_for_leave));
		Dialog dialog = openDialog(schedule, R.id.ask_for_leave);
		assertEquals("提示", ((TextView) dialog.findViewById(R.id.addAddressTitle)).getText().toString());
		type(dialog, R.id.addAddressMessage, "家中有事");
		confirm(dialog, R.id.addAddressSure);
		assertEquals("等待请假返回的结果", ShadowToast.getTextOfLatestToast());
		// Going back two months lands on the previous month. There, leave is not offered and the
		// button is not clickable.
		click(schedule, R.id.iv_left);
		click(schedule, R.id.iv_left);
		assertEquals("没有请假记录", text(schedule, R.id.ask_for_leave));
		assertFalse(schedule.findViewById(R.id.ask_for_leave).isClickable());
	}

	/** Each tab shows its fragment alone, kept across switches; the middle tab opens processing. */
	@Test
	public void mainTabs() {
		signInApproved();
		MainActivity main = launch(MainActivity.class);
		assertEquals(ListenOrderFragment.class, shown(main));
		click(main, R.id.mine);
		assertEquals(MineFragment.class, shown(main));
		click(main, R.id.listenOrder);
		assertEquals(ListenOrderFragment.class, shown(main));
		// Two fragments after switching back show that the first tab's fragment was kept, not
		// created again.
		assertEquals(2, main.getSupportFragmentManager().getFragments().size());
		click(main, R.id.processing);
		assertEquals(ProcessingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	private static Class<?> shown(MainActivity main) {
		// Exactly one fragment may be visible, and its class is returned.
		List<Fragment> visible = main.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden())
				.collect(Collectors.toList());
		assertEquals(1, visible.size());
		return visible.get(0).getClass();
	}
}
