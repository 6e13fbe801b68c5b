package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.bean.QueryResult;

public class OrderRulesTest extends AppTestSupport {

	private static final TypeToken<QueryResult<OrderInfo>> ORDER = new TypeToken<QueryResult<OrderInfo>>() {
	};
	private static final TypeToken<QueryResult<String>> TEXT = new TypeToken<QueryResult<String>>() {
	};
	private static final String[] FEES = { "realDistance", "13", "realDurationTime", "10", "parkingCost", "5" };
	private String cookie;

	/** A call on the reserved order o1301 (customer with discount 0.9), read as the app reads it. */
	private <T> QueryResult<T> call(TypeToken<QueryResult<T>> type, String path, String... form) {
		String[] all = new String[form.length + 2];
		all[0] = "orderId";
		all[1] = "o1301";
		System.arraycopy(form, 0, all, 2, form.length);
		return new Gson().fromJson(post(path, cookie, all), type.getType());
	}

	private float cost(String path, String... form) {
		QueryResult<OrderInfo> r = call(ORDER, path, form);
		assertTrue(r.getExceptionMessage(), r.isSuccess());
		return r.getResult().getRealCostTotal();
	}

	@Test
	public void statesAdvanceInOrderAndTheFareFollowsTheRule() {
		cookie = signInApproved();
		assertEquals("err01009", call(TEXT, "/orderService/d_pickCustomer.json").getExceptionCode());
		post("/driver/d_driverStartWork.json", cookie);
		assertEquals("err02003", call(TEXT, "/orderService/d_arriveBeginAddress.json").getExceptionCode());
		assertTrue(call(TEXT, "/orderService/d_pickCustomer.json").isSuccess());
		assertTrue(call(TEXT, "/orderService/d_arriveBeginAddress.json").isSuccess());
		assertEquals(9.0f, cost("/orderService/d_startService.json"), 0.001f);
		assertEquals(31.5f, cost("/orderService/d_updateRealCost.json", "realDistance", "13"), 0.001f);
		assertEquals("err02003", call(TEXT, "/orderService/d_endService.json", FEES).getExceptionCode());
		call(ORDER, "/orderService/d_stopCharging.json", "realDistance", "13");
		assertEquals(41.0f, cost("/orderService/d_getRealTotalCost.json", FEES), 0.001f);
		assertTrue(call(TEXT, "/orderService/d_endService.json", FEES).isSuccess());
		assertEquals("err02003", call(ORDER, "/passenger/cancelOrder.json").getExceptionCode());
		QueryResult<OrderInfo> paid = call(ORDER, "/passenger/payOrder.json");
		assertEquals("OS00008", paid.getResult().getOrderState());
		assertEquals(41.0f, paid.getResult().getRealPayTotal(), 0.001f);
		assertEquals("err02003", call(ORDER, "/passenger/payOrder.json").getExceptionCode());
	}
}
