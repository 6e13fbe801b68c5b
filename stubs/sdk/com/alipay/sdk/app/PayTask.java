// Stand-in for the Alipay SDK pay task (billing, not served): answers unpaid (resultStatus 6001, not 9000) to every order.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};memo={未支付};result={}";
	}
}
