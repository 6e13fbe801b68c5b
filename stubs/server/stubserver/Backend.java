/*
 * Stands in for the call-car-core-interface back end (which can't be had): its rules. Accounts and
 * sessions, driver states (DS00001 off work, DS00002 on work and free, DS00003 on work with an order in
 * service, DS00007 resting), the order state machine (OS00001 placed .. OS00008 paid), the fare rule of
 * seed.json, statistics, positions, update check, recharge, the passenger's calls and the push queues.
 * The calls, their parameters and answers are listed in StubServer.
 */
package stubserver;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Model.Customer;
import stubserver.Model.Driver;
import stubserver.Model.Order;

class Backend {

	static class Answer {
		int status = 200;
		String body, setCookie;
	}

	static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: its parameters and the driver of its session (null when there is none). */
	static class Req {
		final Map<String, String> p;
		Driver driver;
		String setCookie;

		Req(Map<String, String> p) {
			this.p = p;
		}

		String get(String name) {
			String v = p.get(name);
			return v == null || v.trim().isEmpty() ? null : v.trim();
		}

		String need(String name) throws Fail {
			String v = get(name);
			if (v == null) {
				throw new Fail("err00001", "缺少参数" + name);
			}
			return v;
		}

		/** A number not below zero; otherwise stands for a missing one (a negative otherwise makes it required). */
		double num(String name, double otherwise) throws Fail {
			return number(name, otherwise, false);
		}

		/** A coordinate (any sign); a missing one is otherwise, or fails when otherwise is null. */
		double coord(String name, Double otherwise) throws Fail {
			return number(name, otherwise == null ? Double.NaN : otherwise, true);
		}

		private double number(String name, double otherwise, boolean signed) throws Fail {
			String v = get(name);
			try {
				double d = v == null ? otherwise : Double.parseDouble(v);
				if ((!signed && d < 0) || Double.isNaN(d) || Double.isInfinite(d)) {
					throw new NumberFormatException();
				}
				return d;
			} catch (NumberFormatException e) {
				throw new Fail("err00002", "参数" + name + "不是有效的数字");
			}
		}
	}

	interface Call {
		Object run(Req q) throws Fail;
	}

	private static final Gson IN = new Gson();
	private static final Gson OUT = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getAnnotation(Model.Hidden.class) != null;
		}

		@Override
		public boolean shouldSkipClass(Class<?> c) {
			return false;
		}
	}).create();
	private static final List<String> ON_WORK = Arrays.asList("DS00002", "DS00003", "DS00004", "DS00005", "DS00006");
	private static final List<String> RUNNING = Arrays.asList("OS00002", "OS00003", "OS00004", "OS00005", "OS00006");
	private static final String SESSION = "JSESSIONID";

	private final Map<String, Call> routes = new HashMap<>();
	private final List<String> open = Arrays.asList("/appVersionInfo/checkUpdate.json", "/driver/d_getSmsValidateCode.json",
			"/driver/d_register.json", "/driver/d_getResetPasswordSmsCode.json", "/driver/d_resetPassword.json",
			"/driver/d_driverLogin.json");
	private final SecureRandom random = new SecureRandom();
	private Model.Seed s;
	private Map<String, String> sessions, codes;
	private Map<String, JsonArray> pushes;
	private int serial;

	Backend() {
		load();
		accounts();
		driver();
		orders();
		others();
		passenger();
	}

	void load() {
		s = IN.fromJson(new InputStreamReader(Backend.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8),
				Model.Seed.class);
		sessions = new HashMap<>();
		codes = new HashMap<>();
		pushes = new HashMap<>();
		serial = 5000;
		for (Order o : s.orders) {
			o.orderCreateTime = when(o.orderCreateTime);
			o.useCarTime = when(o.useCarTime);
			o.beginServiceTime = when(o.beginServiceTime);
			o.endServiceTime = when(o.endServiceTime);
			expect(o);
			if (o.beginServiceTime != null) {
				o.realCostTotal = fare(o, o.realDistance, o.realDurationTime, o.fees());
			}
			if ("OS00008".equals(o.orderState)) {
				o.realPayTotal = o.realCostTotal;
			}
		}
		for (Driver d : s.drivers) {
			settle(d);
		}
	}

	String lastCode(String phone) {
		String c = codes.get("register:" + phone);
		return c != null ? c : codes.get("reset:" + phone);
	}

	Answer serve(String route, Map<String, String> params, String cookies) {
		Answer a = new Answer();
		JsonObject r = new JsonObject();
		// Stock Androidpn delivers pushes over XMPP. Here they wait in memory under the user id,
		// and one poll takes and removes the whole queue, even if the app then fails to read the
		// answer.
		if ("/push/poll.json".equals(route)) {
			JsonArray queued = pushes.remove(String.valueOf(params.get("userId")));
			a.body = (queued == null ? new JsonArray() : queued).toString();
			return a;
		}
		Call call = routes.get(route);
		Req q = new Req(params);
		try {
			if (call == null) {
				a.status = 404;
				throw new Fail("err00404", "没有这个接口:" + route);
			}
			if (!open.contains(route) && !route.startsWith("/passenger/") && !route.startsWith("/admin/")) {
				for (String c : cookies.split("[;,]")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && SESSION.equals(kv[0]) && sessions.containsKey(kv[1])) {
						q.driver = driver(sessions.get(kv[1]));
					}
				}
				if (q.driver == null || (q.get("driverId") != null && !q.get("driverId").equals(q.driver.driverId))) {
					throw new Fail("err01021", "登录已失效,请重新登录");
				}
			}
			Object result = call.run(q);
			r.addProperty("success", true);
			r.add("result", OUT.toJsonTree(result));
			a.setCookie = q.setCookie;
		} catch (Fail f) {
			r.addProperty("success", false);
			r.addProperty("exceptionMessage", f.getMessage());
			r.addProperty("exceptionCode", f.code);
		}
		a.body = r.toString();
		if (!route.startsWith("/redisDriverPosition/d_") && !route.endsWith("d_updateRealCost.json")) {
			System.out.println("[stub] " + route + " " + params + " -> " + (a.body.length() > 300 ? a.body.substring(0, 300) + "..." : a.body));
		}
		return a;
	}

	// ---- accounts ----

	private void accounts() {
		routes.put("/driver/d_getSmsValidateCode.json", q -> sendCode("register", q.need("driverPhone"), false));
		routes.put("/driver/d_getResetPasswordSmsCode.json", q -> sendCode("reset", q.need("driverPhone"), true));
		routes.put("/driver/d_register.json", q -> {
			String phone = q.need("driverPhone");
			checkCode("register", phone, q.need("smsValidateCode"));
			if (byPhone(phone) != null) {
				throw new Fail("err01002", "该手机号已注册");
			}
			Driver d = new Driver();
			d.driverId = "d" + (++serial);
			d.driverNo = "D" + serial;
			d.driverPhone = phone;
			d.loginAccount = phone;
			d.loginPassword = q.get("loginPassword");
			d.driverState = "DS00001";
			d.aduitState = 0;
			s.drivers.add(d);
			codes.remove("register:" + phone);
			System.out.println("[stub] registered driver " + d.driverId + ": account " + phone);
			return d;
		});
		routes.put("/driver/d_resetPassword.json", q -> {
			String phone = q.need("driverPhone");
			String password = q.need("newPassword");
			if (!password.equals(q.get("oldPassword"))) {
				throw new Fail("err01010", "两次密码不一致");
			}
			checkCode("reset", phone, q.need("code"));
			Driver d = byPhone(phone);
			if (d == null) {
				throw new Fail("err01005", "该手机号未注册");
			}
			d.loginPassword = password;
			codes.remove("reset:" + phone);
			return true;
		});
		routes.put("/driver/d_driverLogin.json", q -> {
			String account = q.need("loginAccount"), phone = q.need("driverPhone"), password = q.need("loginPassword");
			for (Driver d : s.drivers) {
				if (account.equals(d.loginAccount) && phone.equals(d.driverPhone) && password.equals(d.loginPassword)) {
					d.currentLoginDeviceId = q.get("currentLoginDeviceId");
					String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
					sessions.put(token, d.driverId);
					q.setCookie = SESSION + "=" + token + "; Path=/";
					return d;
				}
			}
			throw new Fail("err01001", "账号、手机号或密码错误");
		});
		routes.put("/driver/d_driverLoginOut.json", q -> {
			if (!"DS00001".equals(q.driver.driverState) || !running(q.driver).isEmpty()) {
				throw new Fail("err01008", "您还没有下班或还有未完成的订单");
			}
			sessions.values().removeIf(q.driver.driverId::equals);
			return true;
		});
	}

	private Object sendCode(String purpose, String phone, boolean registered) throws Fail {
		if ((byPhone(phone) != null) != registered) {
			throw registered ? new Fail("err01005", "该手机号未注册") : new Fail("err01002", "该手机号已注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(purpose + ":" + phone, code);
		System.out.println("[stub] SMS to " + phone + ": your " + purpose + " code is " + code);
		return true;
	}

	private void checkCode(String purpose, String phone, String code) throws Fail {
		if (!code.equals(codes.get(purpose + ":" + phone))) {
			throw new Fail("err01003", "验证码错误");
		}
	}

	// ---- driver ----

	private void driver() {
		routes.put("/driver/d_getDriverState.json", q -> q.driver);
		routes.put("/driver/d_getDriverInfo.json", q -> q.driver);
		routes.put("/driver/d_driverStartWork.json", q -> {
			if (!"DS00001".equals(q.driver.driverState) || q.driver.aduitState != 2) {
				throw new Fail("err01009", "当前状态不能上班");
			}
			return setState(q.driver, "DS00002");
		});
		routes.put("/driver/d_driverEndWork.json", q -> {
			if ("DS00001".equals(q.driver.driverState)) {
				throw new Fail("err01009", "您还没有上班");
			}
			if (!running(q.driver).isEmpty()) {
				throw new Fail("err01011", "您还有未完成的订单,不能下班");
			}
			return setState(q.driver, "DS00001");
		});
		routes.put("/driver/d_driverStartRest.json", q -> {
			if (!ON_WORK.contains(q.driver.driverState)) {
				throw new Fail("err01009", "上班后才能休息");
			}
			return setState(q.driver, "DS00007");
		});
		routes.put("/driver/d_driverEndRest.json", q -> {
			if (!"DS00007".equals(q.driver.driverState)) {
				throw new Fail("err01009", "您不在休息中");
			}
			return setState(q.driver, "DS00002");
		});
		routes.put("/driver/d_updateDriverCarCurrentKm.json", q -> {
			q.num("currentKm", -1);
			return q.driver.currentKm = q.need("currentKm");
		});
		routes.put("/driver/d_updatePassword.json", q -> {
			if (!q.need("oldPassword").equals(q.driver.loginPassword)) {
				throw new Fail("err01006", "原密码错误");
			}
			q.driver.loginPassword = q.need("newPassword");
			return q.driver;
		});
		routes.put("/driver/d_updatePhone.json", q -> {
			String old = q.get("oldPhone") == null ? "" : q.get("oldPhone");
			if (!old.equals(q.driver.driverPhone == null ? "" : q.driver.driverPhone)) {
				throw new Fail("err01007", "原手机号错误");
			}
			String phone = q.need("newPhone");
			if (byPhone(phone) != null) {
				throw new Fail("err01002", "新手机号已被使用");
			}
			q.driver.driverPhone = phone;
			return q.driver;
		});
		routes.put("/redisDriverPosition/d_uploadDriverPosition.json", q -> {
			q.driver.latitude = q.coord("newLatitude", null);
			q.driver.longitude = q.coord("newLongitude", null);
			Map<String, String> r = new LinkedHashMap<>();
			r.put("longitude", String.valueOf(q.driver.longitude));
			r.put("latitude", String.valueOf(q.driver.latitude));
			return r;
		});
		routes.put("/redisDriverPosition/c_getNearDriverPositionList.json", q -> {
			double lat = q.coord("latitude", null), lng = q.coord("longitude", null);
			List<Map<String, String>> near = new ArrayList<>();
			for (Driver d : s.drivers) {
				if (d != q.driver && ON_WORK.contains(d.driverState) && d.latitude != null
						&& km(lat, lng, d.latitude, d.longitude) <= s.nearRadiusKm) {
					Map<String, String> m = new LinkedHashMap<>();
					m.put("driverName", d.driverName);
					m.put("driverState", d.driverState);
					m.put("longitude", String.valueOf(d.longitude));
					m.put("latitude", String.valueOf(d.latitude));
					near.add(m);
				}
			}
			return near;
		});
	}

	private String setState(Driver d, String state) {
		d.driverState = state;
		settle(d);
		return d.driverState;
	}

	/** A driver on work is DS00003 while an order of theirs is in service, else DS00002. */
	private void settle(Driver d) {
		if (ON_WORK.contains(d.driverState)) {
			d.driverState = running(d).isEmpty() ? "DS00002" : "DS00003";
		}
	}

	// ---- orders ----

	private void orders() {
		routes.put("/orderService/d_getOrderNoFinish.json", q -> {
			Map<String, List<JsonObject>> r = new LinkedHashMap<>();
			r.put("runningOrderList", views(running(q.driver)));
			List<Order> waiting = new ArrayList<>();
			for (Order o : mine(q.driver)) {
				if (!o.immediate() && "OS00002".equals(o.orderState)) {
					waiting.add(o);
				}
			}
			r.put("waitServiceOrderList", views(waiting));
			return r;
		});
		routes.put("/orderService/d_serviceOrder.json", q -> {
			List<Order> running = running(q.driver);
			if (running.isEmpty()) {
				throw new Fail("err02004", "暂无服务中的订单");
			}
			return view(running.get(0));
		});
		routes.put("/orderService/d_grabOrder.json", q -> {
			Order o = order(q.need("orderId"));
			if (!ON_WORK.contains(q.driver.driverState)) {
				throw new Fail("err01009", "上班后才能抢单");
			}
			if (!"OS00001".equals(o.orderState) || o.driverId != null) {
				throw new Fail("err02002", "已被其他司机抢单");
			}
			o.driverId = q.driver.driverId;
			o.orderState = "OS00002";
			settle(q.driver);
			push(q.driver.driverId, "grabSuccess", "抢单成功", "您已抢到订单" + o.orderNo, o);
			for (String other : o.offeredTo) {
				if (!other.equals(q.driver.driverId)) {
					push(other, "grabFailure", "抢单失败", "订单" + o.orderNo + "已被其他司机抢走", o);
				}
			}
			return o.orderId;
		});
		routes.put("/orderService/d_pickCustomer.json", q -> {
			Order o = myOrder(q, "OS00002");
			if (!ON_WORK.contains(q.driver.driverState)) {
				throw new Fail("err01009", "上班后才能接乘客");
			}
			for (Order other : running(q.driver)) {
				if (other != o) {
					throw new Fail("err02005", "请先完成服务中的订单");
				}
			}
			o.orderState = "OS00003";
			settle(q.driver);
			return o.orderId;
		});
		routes.put("/orderService/d_arriveBeginAddress.json", q -> {
			Order o = myOrder(q, "OS00003");
			o.orderState = "OS00004";
			return o.orderId;
		});
		routes.put("/orderService/d_startService.json", q -> {
			Order o = myOrder(q, "OS00004");
			o.orderState = "OS00005";
			o.beginServiceTime = format(new Date());
			o.realDistance = 0;
			o.realDurationTime = 0;
			o.realCostTotal = fare(o, 0, 0, o.fees());
			return view(o);
		});
		routes.put("/orderService/d_updateRealCost.json", q -> {
			Order o = myOrder(q, "OS00005");
			meter(o, q);
			return view(o);
		});
		routes.put("/orderService/d_stopCharging.json", q -> {
			Order o = myOrder(q, "OS00005");
			meter(o, q);
			if (o.orderTargetAddress == null && q.get("realEndAddress") != null) {
				o.orderTargetAddress = q.get("realEndAddress");
				o.orderTargetAddressLatitude = (int) q.coord("realEndAddressLatitude", 0.0);
				o.orderTargetAddressLongitude = (int) q.coord("realEndAddressLongtidute", 0.0);
			}
			o.orderState = "OS00006";
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("orderId", o.orderId);
			r.put("realDistance", o.realDistance);
			r.put("realDurationTime", o.realDurationTime);
			r.put("realCostTotal", o.realCostTotal);
			return r;
		});
		routes.put("/orderService/d_getRealTotalCost.json", q -> {
			Order o = myOrder(q, "OS00005", "OS00006");
			Order quote = IN.fromJson(IN.toJson(o), Order.class);
			settleFees(q, quote);
			return view(quote);
		});
		routes.put("/orderService/d_endService.json", q -> {
			Order o = myOrder(q, "OS00006");
			settleFees(q, o);
			o.endServiceTime = format(new Date());
			o.orderState = "OS00007";
			setState(q.driver, "0".equals(q.get("flag")) && ON_WORK.contains(q.driver.driverState) ? "DS00007" : q.driver.driverState);
			return o.orderId;
		});
		list("/orderService/d_immediateServiceOrderList.json", true, RUNNING);
		list("/orderService/d_reserveServiceOrderList.json", false, RUNNING);
		list("/waitPayOrder/d_immediateWaitPayOrderList.json", true, Arrays.asList("OS00007"));
		list("/waitPayOrder/d_reserveWaitPayOrderList.json", false, Arrays.asList("OS00007"));
		list("/finishOrder/d_immediateFinishOrderList.json", true, Arrays.asList("OS00008"));
		list("/finishOrder/d_reserveFinishOrderList.json", false, Arrays.asList("OS00008"));
		routes.put("/orderService/d_serviceOrderDetail.json", q -> view(myOrder(q, RUNNING.toArray(new String[0]))));
		routes.put("/waitPayOrder/d_waitPayOrderDetail.json", q -> view(myOrder(q, "OS00007")));
		routes.put("/finishOrder/d_finishOrderDetail.json", q -> view(myOrder(q, "OS00008")));
		routes.put("/finishOrder/d_finishOrderStatistics.json", q -> {
			String from = day(q.need("startTime")), to = day(q.need("endTime"));
			if (from.compareTo(to) > 0) {
				throw new Fail("err00003", "开始时间不能晚于结束时间");
			}
			int count = 0, rated = 0, scores = 0;
			double turnover = 0;
			for (Order o : mine(q.driver)) {
				String end = o.endServiceTime == null ? "" : o.endServiceTime.substring(0, 10);
				if ("OS00008".equals(o.orderState) && end.compareTo(from) >= 0 && end.compareTo(to) <= 0) {
					count++;
					turnover += o.realPayTotal;
					if (o.score > 0) {
						rated++;
						scores += o.score;
					}
				}
			}
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("orderCount", count);
			r.put("turnover", round(turnover));
			r.put("qualityCount", String.format(Locale.ROOT, "%.2f", rated == 0 ? 5.0 : (double) scores / rated));
			return r;
		});
	}

	private void list(String route, boolean immediate, List<String> states) {
		routes.put(route, q -> {
			int index = (int) q.num("pageIndex", 1), size = (int) q.num("pageSize", 10);
			List<Order> found = new ArrayList<>();
			for (Order o : mine(q.driver)) {
				if (o.immediate() == immediate && states.contains(o.orderState)) {
					found.add(o);
				}
			}
			int from = Math.max(0, (index - 1) * Math.max(size, 1));
			return views(found.subList(Math.min(from, found.size()), Math.min(from + Math.max(size, 1), found.size())));
		});
	}

	private void settleFees(Req q, Order o) throws Fail {
		o.realDistance = (float) q.num("realDistance", o.realDistance);
		o.realDurationTime = (int) q.num("realDurationTime", o.realDurationTime);
		o.hightBridgeCost = (float) q.num("hightBridgeCost", o.hightBridgeCost);
		o.parkingCost = (float) q.num("parkingCost", o.parkingCost);
		o.cleaningCost = (float) q.num("cleaningCost", o.cleaningCost);
		o.otherCost = (float) q.num("otherCost", o.otherCost);
		o.realCostTotal = fare(o, o.realDistance, o.realDurationTime, o.fees());
	}

	/** The driver's orders, newest first (cancelled ones left out). */
	private List<Order> mine(Driver d) {
		List<Order> r = new ArrayList<>();
		for (Order o : s.orders) {
			if (!o.cancelled && d.driverId.equals(o.driverId)) {
				r.add(o);
			}
		}
		r.sort((a, b) -> b.orderCreateTime.compareTo(a.orderCreateTime));
		return r;
	}

	/** Orders in service: an immediate one taken (OS00002) or any from picking up (OS00003) to arrival (OS00006). */
	private List<Order> running(Driver d) {
		List<Order> r = new ArrayList<>();
		for (Order o : mine(d)) {
			if (RUNNING.contains(o.orderState) && (o.immediate() || !"OS00002".equals(o.orderState))) {
				r.add(o);
			}
		}
		return r;
	}

	private Order order(String id) throws Fail {
		for (Order o : s.orders) {
			if (!o.cancelled && o.orderId.equals(id)) {
				return o;
			}
		}
		throw new Fail("err02001", "订单不存在");
	}

	private Order myOrder(Req q, String... states) throws Fail {
		Order o = order(q.need("orderId"));
		if (!q.driver.driverId.equals(o.driverId)) {
			throw new Fail("err02001", "订单不存在");
		}
		if (!Arrays.asList(states).contains(o.orderState)) {
			throw new Fail("err02003", "订单当前状态不能进行此操作");
		}
		return o;
	}

	/** An order as the app reads it: its own fields and its customer's account and wallet. */
	private JsonObject view(Order o) {
		JsonObject v = OUT.toJsonTree(o).getAsJsonObject();
		Customer c = customer(o.customerId);
		if (c != null) {
			v.addProperty("loginAccount", c.customerPhone);
			v.addProperty("customerPhone", c.customerPhone);
			v.addProperty("customerMemberTypeName", c.customerMemberTypeName);
			v.addProperty("walletAccountType", c.walletAccountType);
			v.addProperty("walletAccountAvaliableBalance", round(c.walletAccountBalance));
			v.addProperty("walletAccountFreezingBalance", round(c.walletAccountFreezingBalance));
			v.addProperty("discountRate", c.discountRate);
		}
		return v;
	}

	private List<JsonObject> views(List<Order> orders) {
		List<JsonObject> r = new ArrayList<>();
		for (Order o : orders) {
			r.add(view(o));
		}
		return r;
	}

	// ---- fare ----

	/** The fare rule: start price, per km beyond the start km, per minute; the customer's discount; then the fees. */
	private float fare(Order o, double km, int minutes, double fees) {
		Model.FareRule f = s.fareRule;
		double ride = f.startPrice + Math.max(0, km - f.startKm) * f.pricePerKm + minutes * f.pricePerMinute;
		Customer c = customer(o.customerId);
		if (c != null && c.discountRate > 0 && c.discountRate < 1) {
			ride *= c.discountRate;
		}
		return round(ride + fees);
	}

	/** Expected distance (straight line), duration (at the rule's average speed) and cost. */
	private void expect(Order o) {
		double km = o.orderTargetAddressLatitude == 0 ? 0 : km(o.orderBeginAddressLatitude / 1E6, o.orderBeginAddressLongitude / 1E6,
				o.orderTargetAddressLatitude / 1E6, o.orderTargetAddressLongitude / 1E6);
		o.expectDistance = round(km);
		o.expectDurationTime = (int) Math.ceil(km / s.fareRule.averageSpeedKmh * 60);
		o.expectCost = fare(o, km, o.expectDurationTime, 0);
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	private static float round(double v) {
		return (float) (Math.round(v * 100) / 100.0);
	}

	// ---- update check, recharge ----

	private void others() {
		routes.put("/appVersionInfo/checkUpdate.json", q -> {
			int sent = (int) q.num("versionCode", 0);
			for (Model.Version v : s.versions) {
				if (v.deviceType.equals(q.get("deviceType")) && v.versionCode > sent) {
					return v;
				}
			}
			throw new Fail("err04001", "已是最新版本");
		});
		routes.put("/admin/publishVersion.json", q -> {
			Model.Version v = new Model.Version();
			v.deviceType = q.need("deviceType");
			v.versionCode = (int) q.num("versionCode", 0);
			v.versionName = q.need("versionName");
			v.updateContent = q.get("updateContent");
			v.downloadUrl = q.get("downloadUrl");
			s.versions.removeIf(old -> old.deviceType.equals(v.deviceType));
			s.versions.add(v);
			return v;
		});
		routes.put("/admin/smsCode.json", q -> lastCode(q.need("phone")));
		routes.put("/admin/reset.json", q -> {
			load();
			return true;
		});
		routes.put("/operationMiscellaneous/getWalletRechargeDiscountRate.json", q -> {
			Map<String, String> r = new LinkedHashMap<>();
			r.put("walletRechargeDiscountRate", s.walletRechargeDiscountRate);
			r.put("walletRechargeDiscountRateRemark", s.walletRechargeDiscountRateRemark);
			return r;
		});
		routes.put("/customer/d_customerDetail.json", q -> {
			Customer c = customerByPhone(q.need("loginAccount"));
			Map<String, String> r = new LinkedHashMap<>();
			r.put("customerId", c.customerId);
			r.put("customerPhone", c.customerPhone);
			r.put("customerName", c.customerName);
			r.put("customerSex", c.customerSex);
			r.put("walletAccountBalance", String.valueOf(round(c.walletAccountBalance)));
			return r;
		});
		routes.put("/pay/d_aliPay.json", q -> {
			String trade = recharge(q);
			Map<String, String> r = new LinkedHashMap<>();
			// A real Alipay order string also carries the merchant's partner and seller ids and a
			// signature. This one holds only the trade number, a fixed subject, the amount and the
			// customer id.
			r.put("payInfo", "out_trade_no=\"" + trade + "\"&subject=\"钱包充值\"&total_fee=\"" + q.get("networkPaymentAmount")
					+ "\"&body=\"" + q.get("customerId") + "\"");
			return r;
		});
		routes.put("/pay/d_wechatPay.json", q -> {
			Map<String, String> r = new LinkedHashMap<>();
			// A real back end gets a prepay id from WeChat and signs the request. This stub
			// instead returns its own trade number, placeholder app and partner ids, and no sign
			// field.
			r.put("prepayId", recharge(q));
			r.put("appId", "YOUR_WECHAT_APP_ID");
			r.put("partnerId", "stub-partner");
			r.put("packAge", "Sign=WXPay");
			r.put("nonceStr", Long.toHexString(random.nextLong()));
			r.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
			return r;
		});
	}

	/** A pre-pay for a known customer and a positive amount; nothing is credited until a payment is confirmed (never, here). */
	private String recharge(Req q) throws Fail {
		if (customer(q.need("customerId")) == null) {
			throw new Fail("err03001", "乘客不存在");
		}
		if (q.num("networkPaymentAmount", 0) <= 0) {
			throw new Fail("err03002", "充值金额必须大于0");
		}
		return "R" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++serial);
	}

	// ---- the passenger's side ----

	private void passenger() {
		routes.put("/passenger/createOrder.json", q -> {
			Customer c = customerByPhone(q.need("customerPhone"));
			Order o = new Order();
			o.orderId = "o" + (++serial);
			o.orderNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + serial;
			o.orderType = q.get("orderType") == null ? "OT00001" : q.get("orderType");
			if (!o.orderType.matches("OT0000[1-6]")) {
				throw new Fail("err00002", "订单类型错误");
			}
			o.orderState = "OS00001";
			o.customerId = c.customerId;
			o.orderCreateTime = format(new Date());
			o.useCarTime = q.get("useCarTime") == null ? o.orderCreateTime : format(day(q.get("useCarTime"), "yyyy-MM-dd HH:mm:ss"));
			o.orderBeginAddress = q.need("orderBeginAddress");
			o.orderBeginAddressLatitude = (int) q.coord("orderBeginAddressLatitude", null);
			o.orderBeginAddressLongitude = (int) q.coord("orderBeginAddressLongitude", null);
			o.orderTargetAddress = q.get("orderTargetAddress");
			o.orderTargetAddressLatitude = (int) q.coord("orderTargetAddressLatitude", 0.0);
			o.orderTargetAddressLongitude = (int) q.coord("orderTargetAddressLongitude", 0.0);
			o.passengerName = q.get("passengerName") == null ? c.customerName : q.get("passengerName");
			o.passengerPhone = q.get("passengerPhone") == null ? c.customerPhone : q.get("passengerPhone");
			o.passengerMessage = q.get("passengerMessage");
			o.flightNumber = q.get("flightNumber");
			expect(o);
			if (o.immediate()) {
				Driver nearest = null;
				for (Driver d : s.drivers) {
					if ("DS00002".equals(d.driverState) && d.latitude != null && (nearest == null
							|| distanceTo(o, d) < distanceTo(o, nearest))) {
						nearest = d;
					}
				}
				if (nearest == null) {
					throw new Fail("err02006", "附近暂无空闲司机");
				}
				o.driverId = nearest.driverId;
				o.orderState = "OS00002";
			}
			o.frozen = Math.min(c.walletAccountBalance, o.expectCost);
			c.walletAccountBalance -= o.frozen;
			c.walletAccountFreezingBalance += o.frozen;
			s.orders.add(o);
			if (o.immediate()) {
				settle(driver(o.driverId));
				push(o.driverId, "pushOrder", "新的立即订单", "您有一个立即订单:" + o.orderBeginAddress, o);
			} else {
				for (Driver d : s.drivers) {
					if (ON_WORK.contains(d.driverState)) {
						o.offeredTo.add(d.driverId);
						push(d.driverId, "pushOrder", "新的预约订单", "您有一个预约订单:" + o.orderBeginAddress, o);
					}
				}
			}
			return view(o);
		});
		routes.put("/passenger/cancelOrder.json", q -> {
			Order o = order(q.need("orderId"));
			if (o.orderState.compareTo("OS00004") > 0) {
				throw new Fail("err02003", "服务已开始,不能取消");
			}
			o.cancelled = true;
			o.orderCancelReason = q.get("reason") == null ? "无" : q.get("reason");
			Customer c = customer(o.customerId);
			c.walletAccountBalance += o.frozen;
			c.walletAccountFreezingBalance -= o.frozen;
			o.frozen = 0;
			if (o.driverId != null) {
				settle(driver(o.driverId));
				push(o.driverId, "cancelOrder", "订单已取消", "乘客取消了订单,原因:" + o.orderCancelReason, o);
			}
			return view(o);
		});
		routes.put("/passenger/payOrder.json", q -> {
			Order o = order(q.need("orderId"));
			if (!"OS00007".equals(o.orderState)) {
				throw new Fail("err02003", "订单不是待支付状态");
			}
			int score = (int) q.num("score", 5);
			if (score < 1 || score > 5) {
				throw new Fail("err00002", "评分须在1到5之间");
			}
			Customer c = customer(o.customerId);
			c.walletAccountFreezingBalance -= o.frozen;
			c.walletAccountBalance = Math.max(0, c.walletAccountBalance - Math.max(0, o.realCostTotal - o.frozen));
			o.frozen = 0;
			o.score = score;
			o.realPayTotal = o.realCostTotal;
			o.orderState = "OS00008";
			push(o.driverId, "paySuccessful", "乘客已支付", "乘客已支付" + o.realPayTotal + "元", o);
			return view(o);
		});
	}

	private double distanceTo(Order o, Driver d) {
		return km(o.orderBeginAddressLatitude / 1E6, o.orderBeginAddressLongitude / 1E6, d.latitude, d.longitude);
	}

	private void push(String userId, String type, String title, String message, Order o) {
		JsonObject m = new JsonObject();
		m.addProperty("type", type);
		m.addProperty("title", title);
		m.addProperty("message", message);
		m.addProperty("extras", view(o).toString());
		pushes.computeIfAbsent(userId, k -> new JsonArray()).add(m);
	}

	// ---- look-ups and times ----

	private Driver driver(String id) {
		for (Driver d : s.drivers) {
			if (d.driverId.equals(id)) {
				return d;
			}
		}
		return null;
	}

	private Driver byPhone(String phone) {
		for (Driver d : s.drivers) {
			if (phone.equals(d.driverPhone)) {
				return d;
			}
		}
		return null;
	}

	private Customer customer(String id) {
		for (Customer c : s.customers) {
			if (c.customerId.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private Customer customerByPhone(String phone) throws Fail {
		for (Customer c : s.customers) {
			if (c.customerPhone.equals(phone)) {
				return c;
			}
		}
		throw new Fail("err03001", "乘客不存在");
	}

	private static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static Date day(String text, String pattern) throws Fail {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		try {
			return f.parse(text);
		} catch (ParseException e) {
			throw new Fail("err00002", "日期格式应为" + pattern);
		}
	}

	private static String day(String text) throws Fail {
		return new SimpleDateFormat("yyyy-MM-dd").format(day(text, "yyyy-MM-dd"));
	}

	/** The metered cost during service: the distance the app sends, the minutes since the start. */
	private void meter(Order o, Req q) throws Fail {
		o.realDistance = (float) q.num("realDistance", o.realDistance);
		o.realDurationTime = minutesSince(o.beginServiceTime);
		o.realCostTotal = fare(o, o.realDistance, o.realDurationTime, o.fees());
	}

	private static int minutesSince(String time) throws Fail {
		return (int) Math.max(0, (System.currentTimeMillis() - day(time, "yyyy-MM-dd HH:mm:ss").getTime()) / 60000);
	}

	/** Seed times may be written "D-3 14:20:00": three days before today at that time. */
	private static String when(String seed) {
		Matcher m = seed == null ? null : Pattern.compile("D([+-]\\d+) (.*)").matcher(seed);
		if (m == null || !m.matches()) {
			return seed;
		}
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + m.group(2);
	}
}
