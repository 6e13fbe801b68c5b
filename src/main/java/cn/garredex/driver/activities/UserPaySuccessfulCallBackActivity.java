/*
 * Dialog-style summary shown after a passenger pays. It reads the order from the "orderInfo" extra
 * and fills in the start and end addresses, the passenger name and the amount paid. Its window is
 * narrowed to 80% of the screen width. One button simply closes it; the other opens
 * OrderDetailActivity for the same order.
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.OrderInfo;

public class UserPaySuccessfulCallBackActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView paySuccessfulStartPosition;
	private TextView paySuccessfulEndPosition;
	private TextView paySuccessfulUserName;
	private TextView paySuccessfulRealCost;
	private Button paySuccessfulCancel;
	private Button paySuccessfulLookingOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_pay_successful_call_back);
		// initViews must run first, because initEvent and initData both use the fields it assigns.
		initViews();
		initEvent();
		initData();
	}

	private void initEvent() {
		paySuccessfulCancel.setOnClickListener(this);
		paySuccessfulLookingOrder.setOnClickListener(this);
	}
    
	private void initData() {
		// Expects an OrderInfo passed as a Serializable extra under "orderInfo".
		OrderInfo orderInfo = (OrderInfo) getIntent().getSerializableExtra("orderInfo");
		paySuccessfulStartPosition.setText(orderInfo.getOrderBeginAddress());
		// An empty target address shows "暂无", and an empty passenger name shows "匿名".
		paySuccessfulEndPosition.setText(TextUtils.isEmpty(orderInfo.getOrderTargetAddress())?"暂无":orderInfo.getOrderTargetAddress());
		paySuccessfulUserName.setText("乘客:"+(TextUtils.isEmpty(orderInfo.getPassengerName())?"匿名":orderInfo.getPassengerName()));
		// If the total is 23.5, the label reads "实际支付:23.5元".
		paySuccessfulRealCost.setText("实际支付:"+String.valueOf(orderInfo.getRealPayTotal())+"元");
	}

	private void initViews() {
		paySuccessfulStartPosition = (TextView) findViewById(R.id.paySuccessfulStartPosition);
		paySuccessfulEndPosition = (TextView) findViewById(R.id.paySuccessfulEndPosition);
		paySuccessfulUserName = (TextView) findViewById(R.id.paySuccessfulUserName);
		paySuccessfulRealCost = (TextView) findViewById(R.id.paySuccessfulRealCost);
		paySuccessfulCancel = (Button) findViewById(R.id.paySuccessfulCancel);
		paySuccessfulLookingOrder = (Button) findViewById(R.id.paySuccessfulLookingOrder);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕解析度
		// The width is cast to int after scaling, e.g. 1080 px wide gives 864 px; the fraction is
		// dropped.
		lp.width = (int) (d.widthPixels * 0.8); // 宽度为屏幕的0.8
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.paySuccessfulCancel:
			finish();
			break;
		case R.id.paySuccessfulLookingOrder:
			Intent intent = new Intent(this, OrderDetailActivity.class);
			// Reads the order again from the launching intent and passes only its id, plus runflag
			// 2, to the detail screen.
			intent.putExtra("orderId", ((OrderInfo) getIntent().getSerializableExtra("orderInfo")).getOrderId());
			intent.putExtra("runflag", 2);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
}
