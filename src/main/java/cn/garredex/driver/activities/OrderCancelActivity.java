/*
 * Shows the driver a one-sentence notice that an order just received was cancelled by the
 * passenger. The notice is built from order JSON passed in the cancelOrderDetail extra: the type
 * label, the start and target addresses, and the cancel reason.
 */
package cn.garredex.driver.activities;

import android.os.Bundle;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.OrderInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class OrderCancelActivity extends BaseActivity {
	private TextView orderCancelDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_cancel);
		orderCancelDetail = (TextView) findViewById(R.id.orderCancelDetail);
		String cancelOrderDetail = getIntent().getStringExtra("cancelOrderDetail");
		Gson gson = new Gson();
		// The extra is parsed straight into an OrderInfo, and the switch below reads its order
		// type at once.
		OrderInfo orderInfo = gson.fromJson(cancelOrderDetail, new TypeToken<OrderInfo>() {
		}.getType());
		String orderType;
		// Codes OT00001 to OT00006 map to six order labels, and any other code gets the
		// unknown-order label.
		switch (orderInfo.getOrderType()) {
		case "OT00001":
			orderType = "立即用车订单";
			break;
		case "OT00002":
			orderType = "预约用车订单";
			break;
		case "OT00003":
			orderType = "接机订单";
			break;
		case "OT00004":
			orderType = "送机订单";
			break;
		case "OT00005":
			orderType = "半日租用车订单";
			break;
		case "OT00006":
			orderType = "全日租用车订单";
			break;
		default:
			orderType = "未知订单";
		}
		orderCancelDetail.setText("您刚刚接到的," + orderType + "从" + orderInfo.getOrderBeginAddress() + "到" + orderInfo.getOrderTargetAddress()
				+ ",已被乘客取消,取消原因:" + orderInfo.getOrderCancelReason() + ".");
	}
}
