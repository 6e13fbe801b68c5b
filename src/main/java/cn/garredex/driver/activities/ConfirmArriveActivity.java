/*
 * Shows a driver the current order fetched from the server, lets them adjust distance, duration
 * and extra charges, asks the server to recompute the total, and then submits the end of service.
 * onCreate runs initView to wire the views and listeners, then getOrderDetail posts the driver id
 * to the server, and parseOrderDetail stores detailInfo and fills the screen. Editing any of the
 * six input fields sets costChanged through a shared TextWatcher, and submission is refused until
 * computeNewCostTotal returns a new total and clears that flag. A successful submission stops
 * ComputeDistanceService, deletes the stored distance records, posts an EventBus event and closes
 * the screen. Pulling down on the scroll view repeats the detail request.
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.ConfirmArrivedEndPositionDialog;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.distance.db.DistanceInfoDao;
import cn.garredex.driver.distance.utils.Utils;
import cn.garredex.driver.service.ComputeDistanceService;
import cn.garredex.driver.utils.CodeUtils;
import cn.garredex.driver.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.greenrobot.eventbus.EventBus;

public class ConfirmArriveActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {

	private LinearLayout total_linearlayout;
	private LinearLayout avaliable_linearlayout;

	private TextView customer_phoneNumber;
	private TextView order_owner_phone_number;
	private TextView contacter_lever;
	private TextView service_time;
	private TextView order_number;
	private TextView reCharge;
	// 起点
	private TextView orderAbordPosition;
	// 终点
	private TextView ordergEetOffPosition;
	// 联系人
	private TextView contacter_name;
	// 服务时长
	private EditText duration;
	// 服务里程
	private EditText distance;

	private EditText toll_charge;
	private EditText parking_charge;
	private EditText cleaning_charge;
	private EditText others_charge;

	private TextView avaliable_balance;
	private TextView total_charge;

	// 这是有两个view合并为一个事件
	private RelativeLayout distance_layout;
	private RelativeLayout duration_layout;
	private RelativeLayout others_charge_layout;
	private RelativeLayout toll_charge_layout;
	private RelativeLayout parking_charge_layout;
	private RelativeLayout cleaning_charge_layout;

	/**
	 * One HttpUtils instance sends all three requests: order detail, cost recomputation and end of
	 * service.
	 */
	private HttpUtils utils;

	/**
	 * A single loading dialog is shared by all requests; each onStart shows it and each callback
	 * dismisses it.
	 */
	private WhiteSnowLoadingDialog dialog;

	/**
	 * Screen size in pixels, read once in initView and used only to size the two summary panels.
	 */
	private int height;
	private int width;

	private Button submit;
	private Button computeNewCost;

	/**
	 * Stays null until a detail request succeeds; submit, recharge and recompute all check it
	 * first and show a refresh hint when it is null.
	 */
	private OrderInfo detailInfo;
	private PullToRefreshScrollView pullToRefreshScrollView;

	// 真正费用
	private float realCost;
	// 里程、时长或费用修改后尚未重新计算
	private boolean costChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_arrive);
		initView();
		initData();
	}

	private void initView() {
		// The HTTP client and loading dialog are created before any request can be sent, because
		// initData runs right after this method.
		utils = new HttpUtils();
		dialog = new WhiteSnowLoadingDialog(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.width = dm.widthPixels;
		this.height = dm.heightPixels;

		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullToRefreshScrollView);
		// Only pull-from-top is enabled, and onRefresh re-requests the order detail.
		pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshScrollView.setOnRefreshListener(this);
		ILoadingLayout startLabels = pullToRefreshScrollView.getLoadingLayoutProxy(true, false);
		startLabels.setLastUpdatedLabel("");
		startLabels.setPullLabel("下拉重新加载数据");
		startLabels.setRefreshingLabel("正在加载数据...");
		startLabels.setReleaseLabel("可以松开啦~~");

		others_charge_layout = (RelativeLayout) findViewById(R.id.others_charge_layout);
		cleaning_charge_layout = (RelativeLayout) findViewById(R.id.cleaning_charge_layout);
		parking_charge_layout = (RelativeLayout) findViewById(R.id.parking_charge_layout);
		toll_charge_layout = (RelativeLayout) findViewById(R.id.toll_charge_layout);
		distance_layout = (RelativeLayout) findViewById(R.id.distance_layout);
		duration_layout = (RelativeLayout) findViewById(R.id.duration_layout);

		customer_phoneNumber = (TextView) findViewById(R.id.customer_phoneNumber);
		order_owner_phone_number = (TextView) findViewById(R.id.order_owner_phone_number);

		reCharge = (TextView) findViewById(R.id.reCharge);

		contacter_lever = (TextView) findViewById(R.id.contacter_lever);
		order_number = (TextView) findViewById(R.id.order_number);
		service_time = (TextView) findViewById(R.id.service_time);
		avaliable_linearlayout = (LinearLayout) findViewById(R.id.avaliable_linearlayout);
		total_linearlayout = (LinearLayout) findViewById(R.id.total_linearlayout);

		// Each summary panel is half the screen width minus 10 px and a fifth of its height; for
		// example, a 1080x1920 screen gives 530x384 px panels.
		RelativeLayout.LayoutParams left_params = new RelativeLayout.LayoutParams(width / 2 - 10, height / 5);
		RelativeLayout.LayoutParams right_params = new RelativeLayout.LayoutParams(width / 2 - 10, height / 5);
		left_params.addRule(RelativeLayout.ALIGN_LEFT, R.id.bottom_vertical_line);
		right_params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.bottom_vertical_line);
		right_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		avaliable_linearlayout.setLayoutParams(left_params);
		total_linearlayout.setLayoutParams(right_params);

		orderAbordPosition = (TextView) findViewById(R.id.orderAbordPosition);
		ordergEetOffPosition = (TextView) findViewById(R.id.ordergEetOffPosition);
		contacter_name = (TextView) findViewById(R.id.contacter_name);
		duration = (EditText) findViewById(R.id.duration);
		distance = (EditText) findViewById(R.id.distance);
		toll_charge = (EditText) findViewById(R.id.toll_charge);
		parking_charge = (EditText) findViewById(R.id.parking_charge);
		cleaning_charge = (EditText) findViewById(R.id.cleaning_charge);
		others_charge = (EditText) findViewById(R.id.others_charge);

		avaliable_balance = (TextView) findViewById(R.id.avaliable_balance);
		total_charge = (TextView) findViewById(R.id.total_charge);
		submit = (Button) findViewById(R.id.submit);
		computeNewCost = (Button) findViewById(R.id.computeNewCost);

		submit.setOnClickListener(this);
		computeNewCost.setOnClickListener(this);
		reCharge.setOnClickListener(this);
		customer_phoneNumber.setOnClickListener(this);
		order_owner_phone_number.setOnClickListener(this);
		duration_layout.setOnClickListener(this);
		distance_layout.setOnClickListener(this);
		toll_charge_layout.setOnClickListener(this);
		parking_charge_layout.setOnClickListener(this);
		cleaning_charge_layout.setOnClickListener(this);
		others_charge_layout.setOnClickListener(this);
		// One watcher instance is shared by all six fields, so any keystroke in any of them marks
		// the shown total as out of date.
		TextWatcher costWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				costChanged = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		// Duration and distance are watched as well, so programmatic setText calls on them also
		// set costChanged; fillData clears the flag after its setText calls for this reason.
		for (EditText cost : new EditText[] { duration, distance, toll_charge, parking_charge, cleaning_charge, others_charge }) {
			cost.addTextChangedListener(costWatcher);
		}
	}

	private void initData() {
		getOrderDetail();
	}

	private void getOrderDetail() {
		RequestParams params = new RequestParams();
		// The session cookie from BaseActivity is sent as a header, and the server selects the
		// order by driverId alone.
		params.addHeader("cookie", getCookieInfo(this));
		params.addBodyParameter("driverId", getDriverId(this));
		getOrderDetailFromServer(params);
	}

	private void getOrderDetailFromServer(RequestParams params) {
		utils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.10:8080/call-car-core-interface/orderService/d_serviceOrder.json", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						dialog.show();
					}

					@Override
					public void onFailure(HttpException exception, String message) {
						dialog.dismiss();
						// onRefreshComplete ends the pull-to-refresh spinner in both outcomes; on
						// the first load it is called even though no pull started.
						pullToRefreshScrollView.onRefreshComplete();
						showToast("服务器连接异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> json) {
						pullToRefreshScrollView.onRefreshComplete();
						dialog.dismiss();
						parseOrderDetail(json);
					}
				});
	}

	/**
	 * Parses the response as a QueryResult wrapping an OrderInfo; on failure, the server's
	 * exception message is mapped to display text by CodeUtils.
	 */
	private void parseOrderDetail(ResponseInfo<String> json) {
		Gson gson = new Gson();
		QueryResult<OrderInfo> result = gson.fromJson(json.result, new TypeToken<QueryResult<OrderInfo>>() {
		}.getType());
		if (result.isSuccess()) {
			detailInfo = result.getResult();
			fillData(detailInfo);
		} else {
			Toast.makeText(this, CodeUtils.getMessageWithCode(this, result.getExceptionMessage()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null order leaves every view unchanged. Otherwise the order's fields go into the views,
	 * with fallback text for an empty destination or passenger name.
	 */
	private void fillData(OrderInfo info) {
		if (info != null) {
			orderAbordPosition.setText(info.getOrderBeginAddress());
			ordergEetOffPosition.setText(
					TextUtils.isEmpty(info.getOrderTargetAddress()) ? "暂无" : info.getOrderTargetAddress());
			contacter_name
					.setText(TextUtils.isEmpty(info.getPassengerName()) ? "匿名" : info.getPassengerName());
			duration.setText(String.valueOf(info.getRealDurationTime()));
			distance.setText(String.valueOf(info.getRealDistance()));
			// Balances above 1000 are shown as the fixed text "大于1000" (more than 1000) rather
			// than the number.
			avaliable_balance.setText(info.getWalletAccountAvaliableBalance() > 1000 ? "大于1000"
					: String.valueOf(info.getWalletAccountAvaliableBalance()));
			total_charge.setText(String.valueOf(info.getRealCostTotal()));
			// realCost is the amount later submitted as realCostTotal; it always comes from the
			// server, either here or in computeNewCostTotal, never from typed text.
			realCost = info.getRealCostTotal();
			// This must follow the duration and distance setText calls above, because the watcher
			// sets the flag during those calls.
			costChanged = false;
			// Only one specific wallet type code shows the customer's member type name; every
			// other type is labelled as an enterprise customer.
			if ("WAT0001".equals(info.getWalletAccountType())) {
				contacter_lever.setText(info.getCustomerMemberTypeName());
			} else {
				contacter_lever.setText("企业客户");
			}
			order_number.setText(info.getOrderNo());
			customer_phoneNumber.setText(info.getPassengerPhone());
			order_owner_phone_number.setText(info.getLoginAccount());
			service_time.setText(info.getBeginServiceTime());
		}
	}

	/**
	 * Submission needs loaded order details and a total that matches the current inputs. If either
	 * is missing, it shows a toast and stops before the dialog opens.
	 */
	private void confirmArrived() {
		if (detailInfo == null) {
			showToast("暂无订单详情,请刷新后重试");
			return;
		}
		if (costChanged) {
			showToast("费用已修改,请先重新计算费用");
			return;
		}
		// Frozen funds count toward the balance here. For example, 50 available plus 20 frozen
		// gives 70; against a total of 80, the dialog asks whether to submit despite the low
		// balance.
		final float balance = detailInfo.getWalletAccountAvaliableBalance()
				+ detailInfo.getWalletAccountFreezingBalance();
		final ConfirmArrivedEndPositionDialog arrivedEndPositionDialog = new ConfirmArrivedEndPositionDialog(this);
		arrivedEndPositionDialog.show();
		arrivedEndPositionDialog.setCheckBoxVisible();
		// 点击空白处不能取消dialog
		arrivedEndPositionDialog.setCanceledOnTouchOutside(false);
		// The comparison is strictly greater than, so a balance exactly equal to the total still
		// gets the low-balance prompt. Once detailInfo is set, total_charge holds String.valueOf
		// of a float, so it parses back.
		arrivedEndPositionDialog.setTitleAndContent("系统提示",
				(balance > Float.valueOf(total_charge.getText().toString().trim())
						? "请确定订单的信息" : "该用户余额不足，是否提交该订单?"));
		arrivedEndPositionDialog.setOnConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				arrivedEndPositionDialog.dismiss();
				// detailInfo is checked again because it is read here, when the user confirms in
				// the dialog, not when the dialog was built.
				if (detailInfo == null) {
					showToast("暂无订单详情,请刷新后重试");
				} else {
					// Empty fields are sent as "0", the same defaulting used by the recompute
					// button.
					String distanc = StringUtils.isEmpty(distance.getText().toString().trim()) ? "0"
							: distance.getText().toString().trim();
					String dur_time = StringUtils.isEmpty(duration.getText().toString().trim()) ? "0"
							: duration.getText().toString().trim();
					String toll = StringUtils.isEmpty(toll_charge.getText().toString().trim()) ? "0"
							: toll_charge.getText().toString().trim();
					String parking = StringUtils.isEmpty(parking_charge.getText().toString().trim()) ? "0"
							: parking_charge.getText().toString().trim();
					String cleaning = StringUtils.isEmpty(cleaning_charge.getText().toString().trim()) ? "0"
							: cleaning_charge.getText().toString().trim();
					String others = StringUtils.isEmpty(others_charge.getText().toString().trim()) ? "0"
							: others_charge.getText().toString().trim();

					// When the dialog's stop-service option is on, flag is sent as "0"; otherwise
					// it is sent as "1".
					boolean isPauseService = arrivedEndPositionDialog.getStopServiceState();

					RequestParams params = new RequestParams();
					params.addHeader("cookie", getCookieInfo(ConfirmArriveActivity.this));
					params.addBodyParameter("orderId", detailInfo.getOrderId());
					params.addBodyParameter("parkingCost", parking);
					params.addBodyParameter("cleaningCost", cleaning);
					params.addBodyParameter("otherCost", others);
					params.addBodyParameter("hightBridgeCost", toll);
					params.addBodyParameter("realDurationTime", dur_time);
					params.addBodyParameter("realDistance", Utils.floatToString(Float.valueOf(distanc)));
					// The submitted total is the last server-computed realCost, not the text in
					// total_charge.
					params.addBodyParameter("realCostTotal", Utils.floatToString(Float.valueOf(realCost)));
					params.addBodyParameter("flag", isPauseService ? "0" : "1");

					getEmployeeConfirmArriveAction(params);

				}
			}
		});
	}

	/**
	 * * 司机做收车动作
	 */
	protected void getEmployeeConfirmArriveAction(RequestParams params) {
		// Posts the end-of-service request; the result goes to parseEmployeeConfirmArriveResult
		// after the loading dialog is dismissed.
		utils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.10:8080/call-car-core-interface/orderService/d_endService.json", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						dialog.show();
					}

					@Override
					public void onFailure(HttpException exception, String message) {
						showToast("服务器连接异常");
						if (dialog != null) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> json) {
						if (dialog != null) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
						parseEmployeeConfirmArriveResult(json.result);
					}
				});
	}

	/**
	 * 解析司机收车动作结果
	 * 
	 */
	protected void parseEmployeeConfirmArriveResult(String json) {
		// On success, the distance service is stopped and its table cleared before the event is
		// posted and the activity finishes; on failure, the screen stays open so the driver can
		// retry.
		Gson gson = new Gson();
		QueryResult<String> result = gson.fromJson(json, new TypeToken<QueryResult<String>>() {
		}.getType());
		if (result.isSuccess()) {
			showToast("提交成功!");
			stopComputeDistanceServiceAndClearDataBase();
			// Posts a plain String event, so it reaches EventBus subscribers whose handler takes a
			// String parameter.
			EventBus.getDefault().post("EBA0004");
			finish();
		} else {
			showToast(CodeUtils.getMessageWithCode(this, result.getExceptionMessage()));
		}
	}

	/**
	 * 订单提交成功后清空数据表,并关闭计算距离的后台服务
	 */
	private void stopComputeDistanceServiceAndClearDataBase() {
		// stopService is called with an explicit intent for ComputeDistanceService, and then every
		// stored distance record is deleted through DistanceInfoDao.
		Intent stopService = new Intent(this, ComputeDistanceService.class);
		stopService(stopService);
		DistanceInfoDao dao = new DistanceInfoDao(this);
		dao.deleteAll();
	}

	@Override
	public void onClick(View v) {
		// One Intent is created up front and configured per branch; branches that don't start an
		// activity leave it unused.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.submit:
			confirmArrived();
			break;
		case R.id.reCharge:
			if (detailInfo == null) {
				showToast("暂无订单详情,请刷新后重试");
				break;
			}
			intent.setClass(this, RechargeActivity.class);
			// The recharge screen receives the customer's phone number from the loaded order, not
			// the number shown in the view.
			intent.putExtra("phoneNumber", detailInfo.getCustomerPhone());
			startActivity(intent);
			break;
		case R.id.customer_phoneNumber:
			try {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call. Any exception, such as no app handling the intent, becomes a toast.
				intent.setAction(Intent.ACTION_DIAL);
				Uri customer_d = Uri.parse("tel:" + customer_phoneNumber.getText().toString());
				intent.setData(customer_d);
				startActivity(intent);
			} catch (Exception e) {
				showToast("获取客户电话异常！");
				e.printStackTrace();
			}
			break;
		case R.id.order_owner_phone_number:
			try {
				intent.setAction(Intent.ACTION_DIAL);
				Uri order_owner_d = Uri.parse("tel:" + order_owner_phone_number.getText().toString());
				intent.setData(order_owner_d);
				startActivity(intent);
			} catch (Exception e) {
				showToast("获取客户电话异常！");
				e.printStackTrace();
			}
			break;
		case R.id.duration_layout:
			// Tapping a row moves the cursor to the end of its field, focuses the field and shows
			// the keyboard, so the whole row acts as the field's tap target.
			Editable etext = duration.getText();
			duration.setSelection(etext.length());
			duration.requestFocus();
			popSoftWare();
			break;
		case R.id.distance_layout:
			Editable etext_distance = distance.getText();
			distance.setSelection(etext_distance.length());
			distance.requestFocus();
			popSoftWare();
			break;
		case R.id.toll_charge_layout:
			Editable etext_toll = toll_charge.getText();
			toll_charge.setSelection(etext_toll.length());
			toll_charge.requestFocus();
			popSoftWare();
			break;
		case R.id.parking_charge_layout:
			Editable etext_parking = parking_charge.getText();
			parking_charge.setSelection(etext_parking.length());
			parking_charge.requestFocus();
			popSoftWare();
			break;
		case R.id.cleaning_charge_layout:
			Editable etext_cleaning = cleaning_charge.getText();
			cleaning_charge.setSelection(etext_cleaning.length());
			cleaning_charge.requestFocus();
			popSoftWare();
			break;
		case R.id.others_charge_layout:
			Editable etext_others = others_charge.getText();
			others_charge.setSelection(etext_others.length());
			others_charge.requestFocus();
			popSoftWare();
			break;
		case R.id.computeNewCost:
			// 计算费用（里程，时长费用）
			String distanc = StringUtils.isEmpty(distance.getText().toString().trim()) ? "0"
					: distance.getText().toString().trim();
			String dur_time = StringUtils.isEmpty(duration.getText().toString().trim()) ? "0"
					: duration.getText().toString().trim();
			String toll = StringUtils.isEmpty(toll_charge.getText().toString().trim()) ? "0"
					: toll_charge.getText().toString().trim();
			String parking = StringUtils.isEmpty(parking_charge.getText().toString().trim()) ? "0"
					: parking_charge.getText().toString().trim();
			String cleaning = StringUtils.isEmpty(cleaning_charge.getText().toString().trim()) ? "0"
					: cleaning_charge.getText().toString().trim();
			String others = StringUtils.isEmpty(others_charge.getText().toString().trim()) ? "0"
					: others_charge.getText().toString().trim();
			computeNewCostTotal(distanc, dur_time, toll, parking, cleaning, others);
			break;
		}
	}

	// 司机按里程(里程对应订单服务距离)，时长对应服务时间，其他费用计算总费用
	private void computeNewCostTotal(String distanc, String dur_time, String toll, String parking, String cleaning,
			String others) {
		// Sends the current inputs to the server, which returns the new total. On success, the
		// displayed total and realCost are updated together and costChanged is cleared, which lets
		// submit proceed.
		if (detailInfo == null) {
			showToast("暂无订单详情,请刷新后重试");
			return;
		}
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(ConfirmArriveActivity.this));
		params.addBodyParameter("orderId", detailInfo.getOrderId());
		params.addBodyParameter("realDistance", distanc);
		params.addBodyParameter("realDurationTime", dur_time);
		params.addBodyParameter("hightBridgeCost", toll);
		params.addBodyParameter("parkingCost", parking);
		params.addBodyParameter("cleaningCost", cleaning);
		params.addBodyParameter("otherCost", others);
		utils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.10:8080/call-car-core-interface/orderService/d_getRealTotalCost.json", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						dialog.show();
					}

					@Override
					public void onFailure(HttpException exception, String message) {
						dialog.dismiss();
						showToast("服务器连接异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> json) {
						dialog.dismiss();
						Gson gson = new Gson();
						QueryResult<OrderInfo> result = gson.fromJson(json.result,
								new TypeToken<QueryResult<OrderInfo>>() {
								}.getType());
						if (result.isSuccess()) {
							// total_charge is not watched, so setting it here does not set
							// costChanged again.
							total_charge.setText(String.valueOf(result.getResult().getRealCostTotal()));
							realCost = result.getResult().getRealCostTotal();
							costChanged = false;
						} else {
							// On failure costChanged stays set, so submit keeps refusing until a
							// recompute succeeds.
							showToast("计算费用失败,请重新计算");
						}
					}
				});
	}

	/**
	 * Shows the keyboard for whichever view currently has focus, so callers must call requestFocus
	 * first.
	 */
	private void popSoftWare() {
		InputMethodManager inputMethodManager = (InputMethodManager) (getSystemService(INPUT_METHOD_SERVICE));
		inputMethodManager.showSoftInput(getCurrentFocus(), 0);
	}

	/**
	 * Time in milliseconds of the last back press that showed the exit warning; 0 until the first
	 * press.
	 */
	private long timeSpace;

	/**
	 * 订单未提交时需连按两次返回键才能退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 判断两次按下的间隔时间
			if (System.currentTimeMillis() - timeSpace > 2000) {
				timeSpace = System.currentTimeMillis();
				showToast("您还没有提交当前订单,确定返回请连点2次");
			} else {
				finish();
			}
			// The back key is always consumed here, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		getOrderDetail();
	}
}
