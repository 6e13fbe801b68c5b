// Stand-in for the WeChat SDK factory (billing, not served): there is no WeChat app here, so registering and paying
// both fail (false) and nothing is ever paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(PayReq req) {
				Log.i("WXAPI", "no WeChat app: pay request not sent, nothing paid");
				return false;
			}
		};
	}
}
