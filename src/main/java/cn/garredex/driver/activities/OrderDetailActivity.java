/*
 * Fetches one order's details from the server and fills a detail screen with them. initData reads
 * orderId and runflag from the intent and picks one of three endpoints by runflag.
 * getOrderDetailWithOrderIdAndUrl posts the id with a cookie header and shows the loading dialog
 * while the call runs. parseOrderDetail turns the JSON into a QueryResult and either hands the
 * OrderInfo to fillData or hides the details and shows the server's error. fillData writes each
 * field, putting placeholders in place of empty values and hiding cost rows whose amount is zero.
 */
package cn.garredex.driver.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.utils.CodeUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView orderDetailBack;

	/**
	 * Holds all the details: parseOrderDetail hides it when the server reports failure, and
	 * fillData makes it visible again.
	 */
	private LinearLayout orderDatailRootLayout;

	private TextView orderDetailContacts;

	private TextView orderDetailVipType;

	private TextView orderDetailOrderNumber;

	private LinearLayout orderDetailPlaneNumberLayout;

	private TextView orderDetailPlaneNumber;

	private TextView orderDetailCreateTime;

	private TextView orderDetailUseCarTime;

	private TextView orderDetailRoadBridgeCost;

	private TextView orderDetailStartPosition;

	private TextView orderDetailEndPosition;

	private TextView orderDetailDuration;

	private TextView orderDetailDistance;

	private TextView orderDetailBeginServiceTime;

	private TextView orderDetailFinishServiceTime;

	private TextView orderDetailOrderType;

	private TextView orderDetailTotalPrice;

	private TextView orderDetailStatus;

	/**
	 * HTTP client created in onCreate; it must exist before initData sends the request.
	 */
	private HttpUtils utils;

	/**
	 * Loading dialog shown in the request's onStart and dismissed in both the failure and the
	 * success callbacks.
	 */
	private WhiteSnowLoadingDialog dialog;

	private LinearLayout orderDetailRoadBridgeCostLayout;

	private LinearLayout orderDetailStopCarCostLayout;

	private TextView orderDetailStopCarCost;

	private LinearLayout orderDetailCleaningCostLayout;

	private TextView orderDetailCleaningCost;

	private LinearLayout orderDetailOtherCostLayout;

	private TextView orderDetailOtherCost;
	
	/**
	 * Selects the endpoint in initData: 0 for an order in service, 1 for an unpaid order, 2 for a
	 * finished order.
	 */
	private int runflag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		// utils, dialog and the bound views must all be ready before initData runs, because the
		// request and its callbacks use all three.
		utils = new HttpUtils();
		dialog = new WhiteSnowLoadingDialog(this);
		initViews();
		initEvent();
		initData();
	}

	private void initData() {
		String orderId = getIntent().getStringExtra("orderId");
		// A missing extra gives 0, so the in-service endpoint is the default; a value other than
		// 0, 1 or 2 sends no request and the screen keeps its layout defaults.
		runflag = getIntent().getIntExtra("runflag", 0);
		String orderDatailUrl =  "http://203.0.113.10:8080/call-car-core-interface/orderService/d_serviceOrderDetail.json";
		if (runflag == 0){	//查看服务中订单详情
			getOrderDetailWithOrderIdAndUrl(orderId,orderDatailUrl);
		} else if (2 == runflag){	//查看已完成订单详情
			orderDatailUrl =  "http://203.0.113.10:8080/call-car-core-interface/finishOrder/d_finishOrderDetail.json";
			getOrderDetailWithOrderIdAndUrl(orderId,orderDatailUrl);
		} else if (1 == runflag){	//查看未支付订单详情
			orderDatailUrl =  "http://203.0.113.10:8080/call-car-core-interface/waitPayOrder/d_waitPayOrderDetail.json";
			getOrderDetailWithOrderIdAndUrl(orderId,orderDatailUrl);
		}
	}

	private void getOrderDetailWithOrderIdAndUrl(String orderId,String orderDatailUrl) {
		// 设置请求参数
		RequestParams requestParams = new RequestParams();
		// The header value comes from BaseActivity's getCookieInfo, and the order is identified by
		// the orderId body parameter.
		requestParams.addHeader("cookie", getCookieInfo(this));
		requestParams.addBodyParameter("orderId", orderId);
		// The same POST handles all three endpoints; only the URL passed in differs.
		utils.send(HttpRequest.HttpMethod.POST, orderDatailUrl, requestParams,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						dialog.show();
					}

					@Override
					public void onFailure(HttpException exception, String message) {
						showToast("服务器连接异常");
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The dialog is closed before parsing, so it is gone whatever
						// parseOrderDetail then shows.
						dialog.dismiss();
						parseOrderDetail(responseInfo);
					}
				});
	}

	private void parseOrderDetail(ResponseInfo<String> responseInfo) {
		Gson gson = new Gson();
		// The whole body is read as a QueryResult wrapping one OrderInfo; a null result means
		// nothing could be read from the body, and only a failure toast is shown.
		QueryResult<OrderInfo> result = gson.fromJson(responseInfo.result,
				new TypeToken<QueryResult<OrderInfo>>() {
				}.getType());
		if (result == null) {
			Toast.makeText(this, "查询失败", Toast.LENGTH_SHORT).show();
		} else {
			// When success is false, the exception message is treated as a code that
			// CodeUtils.getMessageWithCode turns into the shown text, and the detail layout is
			// hidden.
			if (result.isSuccess()) {
				fillData(result.getResult());
			} else {
				orderDatailRootLayout.setVisibility(View.GONE);
				Toast.makeText(
						this,
						CodeUtils
								.getMessageWithCode(
										this,
										result.getExceptionMessage()),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void fillData(OrderInfo orderInfo) {
		// A successful result without an OrderInfo only shows a toast, and the root layout keeps
		// its current visibility.
		if (orderInfo == null)
			showToast("未获取到订单信息");
		else {
			orderDatailRootLayout.setVisibility(View.VISIBLE);
			orderDetailContacts.setText(TextUtils.isEmpty(orderInfo
					.getPassengerName()) ? "匿名" : orderInfo.getPassengerName());
			// The discount rate is a fraction where both 0 and 1 mean no discount. Other rates are
			// scaled by 10 and truncated: 0.85 gives 8.5, which is cast to 8 and shown with the
			// discount suffix.
			if (orderInfo.getDiscountRate() == 0
					|| orderInfo.getDiscountRate() == 1) {
				orderDetailVipType.setText("无折扣");
			} else {
				orderDetailVipType.setText((int) (orderInfo.getDiscountRate() * 10) + "折");
			}
			orderDetailOrderNumber.setText(orderInfo.getOrderNo());
			// The flight number row is only for orders that carry one; an empty or null number
			// hides the whole row.
			if (TextUtils.isEmpty(orderInfo.getFlightNumber())) {
				orderDetailPlaneNumberLayout.setVisibility(View.GONE);
			} else {
				orderDetailPlaneNumber.setText(orderInfo.getFlightNumber());
			}
			orderDetailCreateTime.setText(orderInfo.getOrderCreateTime());
			orderDetailUseCarTime.setText(orderInfo.getUseCarTime());
			// Begin and end service times that are empty show the placeholder, which covers orders
			// whose service has not started or finished.
			orderDetailBeginServiceTime.setText(TextUtils.isEmpty(orderInfo
					.getBeginServiceTime()) ? "暂无" : orderInfo
					.getBeginServiceTime());
			orderDetailFinishServiceTime.setText(TextUtils.isEmpty(orderInfo
					.getEndServiceTime()) ? "暂无" : orderInfo
					.getEndServiceTime());
			orderDetailStartPosition.setText(orderInfo.getOrderBeginAddress());
			if (TextUtils.isEmpty(orderInfo.getOrderTargetAddress())) {
				orderDetailEndPosition.setText("暂无");
			} else {
				orderDetailEndPosition.setText(orderInfo.getOrderTargetAddress());
			}
			// A duration, distance or total of zero counts as not yet known and shows the
			// placeholder instead of 0 with a unit.
			orderDetailDuration.setText(orderInfo.getRealDurationTime() == 0 ? "暂无" : orderInfo.getRealDurationTime() + "分钟");
			orderDetailDistance.setText(orderInfo.getRealDistance() == 0 ? "暂无" : orderInfo.getRealDistance() + "公里");
			orderDetailOrderType.setText(getOrderTypeText(orderInfo.getOrderType()));
			orderDetailStatus.setText(getOrderState(orderInfo.getOrderState()));
			// Each extra cost row (road and bridge, parking, cleaning, other) is hidden when its
			// amount is 0 and otherwise shows the amount with the currency suffix.
			if (orderInfo.getHightBridgeCost() == 0) {
				orderDetailRoadBridgeCostLayout.setVisibility(View.GONE);
			} else {
				orderDetailRoadBridgeCost
						.setText(orderInfo.getHightBridgeCost() + "元");
			}
			if (orderInfo.getParkingCost() == 0) {
				orderDetailStopCarCostLayout.setVisibility(View.GONE);
			} else {
				orderDetailStopCarCost.setText(orderInfo.getParkingCost() + "元");
			}
			if (orderInfo.getCleaningCost() == 0) {
				orderDetailCleaningCostLayout.setVisibility(View.GONE);
			} else {
				orderDetailCleaningCost.setText(orderInfo.getCleaningCost()
						+ "元");
			}
			if (orderInfo.getOtherCost() == 0) {
				orderDetailOtherCostLayout.setVisibility(View.GONE);
			} else {
				orderDetailOtherCost.setText(orderInfo.getOtherCost() + "元");
			}
			orderDetailTotalPrice.setText(orderInfo.getRealCostTotal() == 0 ? "暂无" : orderInfo.getRealCostTotal() + "元");
		}
	}

	/**
	 * Maps order type codes OT00001 to OT00006 to short labels, and an unmatched code keeps the
	 * placeholder text.
	 */
	private CharSequence getOrderTypeText(String orderType) {
		String orderTypeText = "暂无";
		switch (orderType) {
		case "OT00001":
			orderTypeText = "立即单";
			break;
		case "OT00002":
			orderTypeText = "预约单";
			break;
		case "OT00003":
			orderTypeText = "接机单";
			break;
		case "OT00004":
			orderTypeText = "送机单";
			break;
		case "OT00005":
			orderTypeText = "半日租单";
			break;
		case "OT00006":
			orderTypeText = "全日租单";
			break;
		}
		return orderTypeText;
	}

	/**
	 * Maps state codes OS00001 to OS00008 to labels. equals is called on the literal, so a null or
	 * unknown state returns the unknown-state label.
	 */
	private String getOrderState(String orderState) {
		if ("OS00001".equals(orderState))
			return "下单完成";
		else if ("OS00002".equals(orderState))
			return "等待服务";
		else if ("OS00003".equals(orderState))
			return "去接客";
		else if ("OS00004".equals(orderState))
			return "乘客上车";
		else if ("OS00005".equals(orderState))
			return "开始服务";
		else if ("OS00006".equals(orderState))
			return "确认到达";
		else if ("OS00007".equals(orderState))
			return "乘客待支付";
		else if ("OS00008".equals(orderState)) 
			return "服务完成";
		else
			return "未知状态";
	}

	private void initEvent() {
		orderDetailBack.setOnClickListener(this);
	}

	private void initViews() {
		orderDetailBack = (TextView) findViewById(R.id.orderDetailBack);
		// The back button's typeface is set through BaseActivity's helper.
		super.setTextViewTypeface(orderDetailBack);
		orderDatailRootLayout = (LinearLayout) findViewById(R.id.orderDatailRootLayout);
		orderDetailVipType = (TextView) findViewById(R.id.orderDetailVipType);
		orderDetailOrderNumber = (TextView) findViewById(R.id.orderDetailOrderNumber);
		orderDetailPlaneNumberLayout = (LinearLayout) findViewById(R.id.orderDetailPlaneNumberLayout);
		orderDetailPlaneNumber = (TextView) findViewById(R.id.orderDetailPlaneNumber);
		orderDetailCreateTime = (TextView) findViewById(R.id.orderDetailCreateTime);
		orderDetailUseCarTime = (TextView) findViewById(R.id.orderDetailUseCarTime);
		orderDetailBeginServiceTime = (TextView) findViewById(R.id.orderDetailBeginServiceTime);
		orderDetailFinishServiceTime = (TextView) findViewById(R.id.orderDetailFinishServiceTime);
		orderDetailOrderType = (TextView) findViewById(R.id.orderDetailOrderType);
		orderDetailRoadBridgeCostLayout = (LinearLayout) findViewById(R.id.orderDetailRoadBridgeCostLayout);
		orderDetailRoadBridgeCost = (TextView) findViewById(R.id.orderDetailRoadBridgeCost);
		orderDetailStopCarCostLayout = (LinearLayout) findViewById(R.id.orderDetailStopCarCostLayout);
		orderDetailStopCarCost = (TextView) findViewById(R.id.orderDetailStopCarCost);
		orderDetailCleaningCostLayout = (LinearLayout) findViewById(R.id.orderDetailCleaningCostLayout);
		orderDetailCleaningCost = (TextView) findViewById(R.id.orderDetailCleaningCost);
		orderDetailOtherCostLayout = (LinearLayout) findViewById(R.id.orderDetailOtherCostLayout);
		orderDetailOtherCost = (TextView) findViewById(R.id.orderDetailOtherCost);
		// Some fields are bound to ids with different names, such as orderDetailStartPosition to
		// orderDetailBeginAddress and orderDetailContacts to orderDetailPassengerName; fillData
		// relies on these pairings.
		orderDetailStartPosition = (TextView) findViewById(R.id.orderDetailBeginAddress);
		orderDetailEndPosition = (TextView) findViewById(R.id.orderDetailTargetAddress);
		orderDetailContacts = (TextView) findViewById(R.id.orderDetailPassengerName);
		orderDetailDuration = (TextView) findViewById(R.id.orderDetailServiceDuration);
		orderDetailDistance = (TextView) findViewById(R.id.orderDetailDistance);
		orderDetailTotalPrice = (TextView) findViewById(R.id.orderDetailTotalCost);
		orderDetailStatus = (TextView) findViewById(R.id.orderDetailOrderState);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.orderDetailBack:
			// The back button just finishes this activity, returning to whatever screen opened it.
			finish();
			break;
		default:
			break;
		}
	}
}
