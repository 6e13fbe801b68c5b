/*
 * Small checks of separate parts: the manifest's WeChat receiver, creating the HTTP client with
 * and without a network, building a GET URL, and parsing Alipay's answer string.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.garredex.driver.alipay.PayResult;
import cn.garredex.driver.net.MyFinalHttp;
import cn.garredex.driver.net.ServerConnection;
import cn.garredex.driver.receiver.AppRegister;

public class SmallPartsTest extends AppTestSupport {

	/** The manifest hands WeChat's refresh broadcast to AppRegister, which registers the app. */
	@Test
	public void weChatRefreshReachesAppRegister() {
		Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		// The assertion covers only the receiver's registration. The broadcast is then sent and
		// the main looper idled so the receiver runs, and the test passes if nothing is thrown.
		List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh);
		assertTrue(receivers.stream().anyMatch(r -> r instanceof AppRegister));
		context().sendBroadcast(refresh);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void finalHttpOnlyWithNetwork() {
		assertNotNull(MyFinalHttp.newInstance(context()));
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, newInstance returns null instead of a client.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertNull(MyFinalHttp.newInstance(context()));
	}

	@Test
	public void getParamsEncodesValues() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("driverId", "d1");
		params.put("address", "文三路 90号&1");
		// Values are URL-encoded: the space becomes "+", "&" becomes "%26", and non-ASCII
		// characters become UTF-8 percent escapes. Every pair, including the last one, is followed
		// by "&".
		assertEquals(ServerConnection.url + "/driver/x.json?driverId=d1&address=%E6%96%87%E4%B8%89%E8%B7%AF+90%E5%8F%B7%261&",
				ServerConnection.getParams(ServerConnection.url, "/driver/x.json", params));
	}

	/** Alipay's answer: status and result read apart, braces and semicolons inside a value kept, missing parts null. */
	@Test
	public void payResultParsing() {
		PayResult paid = new PayResult("resultStatus={9000};memo={处理成功};result={partner=\"2088\"&sign={a;b}&success=\"true\"}");
		assertEquals("9000", paid.getResultStatus());
		// The result keeps everything inside its outer braces, including nested braces and the
		// semicolon.
		assertEquals("partner=\"2088\"&sign={a;b}&success=\"true\"", paid.getResult());
		PayResult cancelled = new PayResult("resultStatus={6001};memo={用户取消};result={}");
		assertEquals("6001", cancelled.getResultStatus());
		// Empty braces give an empty string, while a missing key or null input gives null.
		assertEquals("", cancelled.getResult());
		PayResult bare = new PayResult("memo={网络错误}");
		assertNull(bare.getResultStatus());
		assertNull(bare.getResult());
		assertNull(new PayResult(null).getResultStatus());
	}
}
