/*
 * Exercises login. An approved driver reaches home with a stored driver id and a working session
 * cookie. Unapproved drivers land on certification or audit screens that lead back to login, and
 * bad input is refused. The intent from login is passed to stateShown, which launches it, reads
 * the audit text and follows the back button.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.activities.DriverAuditActivity;
import cn.garredex.driver.activities.DriverCertificationActivity;
import cn.garredex.driver.activities.LoginActivity;
import cn.garredex.driver.activities.MainActivity;

public class LoginTest extends AppTestSupport {

	/** The state the screen shows; its button leads back to login. */
	private static String stateShown(Class<? extends Activity> type, Intent intent) {
		// The intent must target the expected screen before it is launched.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Activity screen = launch(type, intent);
		String shown = ((TextView) screen.findViewById(R.id.aduitStateText)).getText().toString();
		click(screen, R.id.backToLogin);
		assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		return shown;
	}

	@Test
	public void approvedDriverReachesHomeWithSession() {
		assertEquals(MainActivity.class.getName(), login("driver01", "13800000001", "123456").getComponent().getClassName());
		assertEquals("d1", BaseActivity.getDriverId(context()));
		// The stored cookie is a JSESSIONID, and the server accepts it for a driver-info request.
		assertTrue(BaseActivity.getCookieInfo(context()).startsWith("JSESSIONID="));
		assertTrue(post("/driver/d_getDriverInfo.json", BaseActivity.getCookieInfo(context())).get("success").getAsBoolean());
	}

	/** Audit state 0 goes to certification, under audit (1) to the audit screen; the state is saved. */
	@Test
	public void unapprovedDriversReachTheirScreens() {
		assertTrue(stateShown(DriverCertificationActivity.class, login("driver02", "13800000002", "123456")).contains("尚未认证(审核状态:0)"));
		// The audit state is saved at each login: 0 for driver02 and 1 for driver03.
		assertEquals(0, BaseActivity.getAduitState(context()));
		assertTrue(stateShown(DriverAuditActivity.class, login("driver03", "13800000003", "123456")).contains("正在审核中(审核状态:1)"));
		assertEquals(1, BaseActivity.getAduitState(context()));
	}

	/** An empty field is refused before any call; a wrong password shows the server's message. */
	@Test
	public void emptyFieldAndWrongPasswordRefused() {
		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.loginAccount)).setText("driver01");
		((EditText) login.findViewById(R.id.phoneNumber)).setText("13800000001");
		// The password is still empty here, so the toast comes before any request.
		click(login, R.id.login);
		assertEquals("用户名,手机号或密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		click(login, R.id.login);
		// The wrong-password message comes from the server, so the test waits for it.
		waitFor(() -> "账号、手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login starts no screen and stores no driver id.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(BaseActivity.getDriverId(context()));
	}
}
