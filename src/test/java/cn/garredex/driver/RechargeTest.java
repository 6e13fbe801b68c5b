/*
 * Checks the recharge screen: looking up a passenger by phone number, then paying by each method.
 * Both payments are expected to leave the passenger's balance unchanged and keep the screen open.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.garredex.driver.activities.RechargeActivity;

public class RechargeTest extends AppTestSupport {

	private RechargeActivity screen;

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The toast is cleared before the click, so a later wait for a toast sees only the one this
	 * lookup produces.
	 */
	private void lookUp(String phone) {
		((TextView) screen.findViewById(R.id.reChargeUserNumberEt)).setText(phone);
		ShadowToast.reset();
		click(screen, R.id.reChargeConfirmId);
	}

	/**
	 * Opens the payment chooser and clicks the list item at the given position. The test uses 0
	 * and 1 for the two methods it names.
	 */
	private void pay(int way) {
		click(screen, R.id.reChargeBtn);
		list(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, way, way);
	}

	@Test
	public void lookUpThenAlipayAndWeChatBothEndUnpaid() {
		String cookie = signInApproved();
		screen = launch(RechargeActivity.class, new Intent(context(), RechargeActivity.class).putExtra("phoneNumber", "13900000003"));
		lookUp("13911112222");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("乘客不存在", ShadowToast.getTextOfLatestToast());
		// An unknown phone number leaves the passenger details hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.customerInfoLayout).getVisibility());

		lookUp("13900000003");
		waitFor(() -> screen.findViewById(R.id.customerInfoLayout).getVisibility() == View.VISIBLE);
		assertEquals("乘客姓名:王先生", text(R.id.reChargeUserName));
		assertEquals("乘客当前账户余额:20.0元", text(R.id.reChargeUserBalance));
		// The passenger's details come from the server's answer for this phone number.
		assertEquals("当前充值倍率1.1倍，单次充值满100元按1.1倍到账", text(R.id.comment));

		((TextView) screen.findViewById(R.id.reChargeMoneyEt)).setText("100");
		pay(0);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("充值失败", ShadowToast.getTextOfLatestToast());
		pay(1);
		// The WeChat path is detected only by log output under the WXAPI tag.
		waitFor(() -> !ShadowLog.getLogsForTag("WXAPI").isEmpty());
		// The balance read again from the server is still the 20.0 shown before, so neither
		// payment took effect.
		assertEquals("20.0", post("/customer/d_customerDetail.json", cookie, "loginAccount", "13900000003")
				.getAsJsonObject("result").get("walletAccountBalance").getAsString());
		assertFalse(screen.isFinishing());
	}
}
