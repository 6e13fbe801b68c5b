/*
 * Robolectric tests that drive the registration, password reset and mileage screens against the
 * stub server prepared by AppTestSupport. Each test types into fields by id, clicks, then checks
 * the latest toast, the next started activity or a direct server answer. Some toasts are awaited
 * with toast, and others are read right after click, which has already run the main looper until
 * idle.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.activities.DriverCertificationActivity;
import cn.garredex.driver.activities.ForgetPasswordActivity;
import cn.garredex.driver.activities.KilometresRecordActivity;
import cn.garredex.driver.activities.LoginActivity;
import cn.garredex.driver.activities.MainActivity;
import cn.garredex.driver.activities.RegisterActivity;
import cn.garredex.driver.utils.SharedPreferenceUtil;
import stubserver.StubServer;

public class AccountTest extends AppTestSupport {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void toast(String text) {
		// Keeps running the main looper until the latest toast shows this text, failing once
		// waitFor times out.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The SMS code is asked for, a wrong code and two different passwords are refused, the right one makes the account, which signs in with the typed password. */
	@Test
	public void registerWithSmsCode() {
		RegisterActivity register = launch(RegisterActivity.class);
		type(register, R.id.name, "13700000009");
		click(register, R.id.getcode_register);
		toast("验证码发送成功");
		type(register, R.id.yanzhencode, "x");
		click(register, R.id.jump_next);
		toast("验证码错误");
		// A wrong code must not open another screen.
		assertNull(shadowOf(register).getNextStartedActivity());
		// The right code is read back from the stub server's record of the last SMS sent to this
		// number.
		type(register, R.id.yanzhencode, StubServer.lastSmsCode("13700000009"));
		type(register, R.id.password, "Qw12345");
		type(register, R.id.rePassword, "Qw12346");
		click(register, R.id.jump_next);
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(register, R.id.rePassword, "Qw12345");
		click(register, R.id.jump_next);
		// nextStarted waits for the started intent instead of reading it at once.
		assertEquals(LoginActivity.class.getName(), nextStarted(register).getComponent().getClassName());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// A second code request for the same number must now be refused by the server.
		assertFalse(post("/driver/d_getSmsValidateCode.json", null, "driverPhone", "13700000009").get("success").getAsBoolean());
		// Signing in with the new password opens the certification screen, and the saved audit
		// state is 0.
		assertEquals(DriverCertificationActivity.class.getName(),
				login("13700000009", "13700000009", "Qw12345").getComponent().getClassName());
		assertEquals(0, BaseActivity.getAduitState(context()));
	}

	/** Two different passwords are refused; with the SMS code the password is reset and signs in. */
	@Test
	public void forgottenPasswordIsReset() {
		ForgetPasswordActivity forget = launch(ForgetPasswordActivity.class);
		type(forget, R.id.name, "13800000001");
		click(forget, R.id.getcode_register);
		toast("验证码发送成功");
		type(forget, R.id.yanzhencode, StubServer.lastSmsCode("13800000001"));
		type(forget, R.id.password, "654321");
		type(forget, R.id.rePassword, "654322");
		click(forget, R.id.jump_next);
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.rePassword, "654321");
		click(forget, R.id.jump_next);
		assertEquals(LoginActivity.class.getName(), nextStarted(forget).getComponent().getClassName());
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		// The new password is checked straight against the server, not through the login screen.
		assertTrue(post("/driver/d_driverLogin.json", null, "loginAccount", "driver01", "driverPhone", "13800000001",
				"loginPassword", "654321").get("success").getAsBoolean());
	}

	/** An empty number or one that is not a number is refused; a number is sent, saved and opens home. */
	@Test
	public void kilometresRecorded() {
		// Stores the seed driver's id, audit state and cookie as the login screen would, before
		// the record screen opens.
		signInApproved();
		KilometresRecordActivity record = launch(KilometresRecordActivity.class);
		click(record, R.id.submit_record);
		assertEquals("输入的公里数不能为空!", ShadowToast.getTextOfLatestToast());
		// A lone dot is not empty but not a number either, so the second message is expected.
		type(record, R.id.input_kilo, ".");
		click(record, R.id.submit_record);
		assertEquals("请输入正确的公里数", ShadowToast.getTextOfLatestToast());
		type(record, R.id.input_kilo, "12345.6");
		click(record, R.id.submit_record);
		assertEquals(MainActivity.class.getName(), nextStarted(record).getComponent().getClassName());
		// The typed value is kept as text under currentKm in the app's shared preferences file.
		assertEquals("12345.6", context().getSharedPreferences(SharedPreferenceUtil.NAME, Context.MODE_PRIVATE)
				.getString("currentKm", null));
	}
}
