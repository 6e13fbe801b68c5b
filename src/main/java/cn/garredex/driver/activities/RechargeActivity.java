/*
 * Lets a driver top up a passenger's wallet: the passenger is looked up by account, an amount is
 * entered, and payment runs through Alipay or WeChat Pay. onCreate builds the views and the WeChat
 * API handle and wires the clicks. initData then prefills the phone number from the intent and
 * fetches the discount rate and remark that later feed the confirmation texts. Each server call is
 * an xUtils POST carrying the session cookie; it shows the shared loading dialog while it runs and
 * hands the JSON to a parse method that reads a QueryResult wrapper. customerId stays null until a
 * lookup succeeds, and both payment paths send it.
 */
package cn.garredex.driver.activities;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.alipay.PayResult;
import cn.garredex.driver.bean.ChargeCommentInfo;
import cn.garredex.driver.bean.GetPreParIdInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.bean.RechargeConfirmInfo;
import cn.garredex.driver.bean.WeChatParams;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.distance.utils.Utils;
import cn.garredex.driver.utils.AppManager;
import cn.garredex.driver.utils.CodeUtils;
import cn.garredex.driver.utils.MD5;
import cn.garredex.driver.utils.StringUtils;

import com.alipay.sdk.app.PayTask;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

/**
 * 代充值界面
 * 
 */
public class RechargeActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private TextView reChargeBack, reChargeUserNumberTv, reChargeUserName,
			reChargeUserSex, reChargeUserBalance;
	private EditText reChargeUserNumberEt, reChargeMoneyEt;
	private Button reChargeConfirmId, reChargeBtn;
	/**
	 * Created in initData, which runs after initViews and initEvent; getComment is called right
	 * after it, so it exists before the first request.
	 */
	private HttpUtils httpUtils;
	/**
	 * One loading dialog is shared by every request: each callback's onStart shows it, and both
	 * onFailure and onSuccess dismiss it.
	 */
	private WhiteSnowLoadingDialog dialog;
	private LinearLayout customerInfoLayout;
	/**
	 * Set only by a successful passenger lookup and sent with both payment requests.
	 */
	private String customerId;// 乘客ID
	private String phoneNumber;
	private String flag = RechargeActivity.class.getSimpleName();
	/**
	 * Trimmed text of the amount field, captured when the recharge button is pressed; the dialog
	 * title and the Alipay request read it.
	 */
	private String totalMoney;// 充值金额
	private TextView comment;

	/** 充值倍率 */
	private String walletRechargeDiscountRate;
	/** 充值倍率备注 */
	private String walletRechargeDiscountRateRemark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_PAN pans the window instead of resizing it, so the focused input stays visible
		// above the soft keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_recharge);
		initViews();
		initEvent();
		// Must run after initViews because it writes the phone number into reChargeUserNumberEt.
		initData();
	}

	private void initData() {
		httpUtils = new HttpUtils();
		dialog = new WhiteSnowLoadingDialog(RechargeActivity.this);
		phoneNumber = getIntent().getStringExtra("phoneNumber");
		// The account field is prefilled only when the intent carried a non-empty phoneNumber
		// extra; the lookup itself still waits for the confirm button.
		if (!StringUtils.isEmpty(phoneNumber)) {
			reChargeUserNumberEt.setText(phoneNumber);
		}
		// 获取备注信息
		getComment();

	}

	private void initEvent() {
		reChargeBack.setOnClickListener(this);
		reChargeConfirmId.setOnClickListener(this);
		reChargeBtn.setOnClickListener(this);
	}

	/**
	 * Also creates the WeChat API handle and registers the app, before any payment path can reach
	 * sendReq.
	 */
	private void initViews() {
		// 微信接入的
		msgApi = WXAPIFactory.createWXAPI(this, null);
		// 将该app注册到微信
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		request = new PayReq();
		sb = new StringBuffer();
		reChargeBack = (TextView) findViewById(R.id.reChargeBack);
		setTextViewTypeface(reChargeBack);
		reChargeUserNumberEt = (EditText) findViewById(R.id.reChargeUserNumberEt);
		reChargeConfirmId = (Button) findViewById(R.id.reChargeConfirmId);

		comment = (TextView) findViewById(R.id.comment);

		customerInfoLayout = (LinearLayout) findViewById(R.id.customerInfoLayout);
		reChargeUserNumberTv = (TextView) findViewById(R.id.reChargeUserNumberTv);
		reChargeUserName = (TextView) findViewById(R.id.reChargeUserName);
		reChargeUserSex = (TextView) findViewById(R.id.reChargeUserSex);
		reChargeUserBalance = (TextView) findViewById(R.id.reChargeUserBalance);
		reChargeMoneyEt = (EditText) findViewById(R.id.reChargeMoneyEt);
		reChargeBtn = (Button) findViewById(R.id.reChargeBtn);
	}

	/**
	 * 获取备注信息
	 */
	private void getComment() {
		// Only the session cookie is sent; the rate and remark parsed from the answer are read
		// later by the lookup display and the payment dialog title.
		String url = "http://203.0.113.10:8080/call-car-core-interface/operationMiscellaneous/getWalletRechargeDiscountRate.json";
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(RechargeActivity.this));
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						dialog.show();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						dialog.dismiss();
						showToast("服务器连接异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						dialog.dismiss();
						parseCommentMessage(arg0.result);
					}
				});
	}

	/**
	 * 解析备注信息
	 *
	 * @param result
	 */
	private void parseCommentMessage(String result) {
		Gson gson = new Gson();
		Type type = new TypeToken<QueryResult<ChargeCommentInfo>>() {
		}.getType();
		// The anonymous TypeToken subclass keeps the generic argument, so Gson builds a
		// QueryResult holding a ChargeCommentInfo instead of an untyped object.
		QueryResult<ChargeCommentInfo> rInfo = gson.fromJson(result, type);
		if (rInfo.isSuccess()) {
			ChargeCommentInfo info = rInfo.getResult();
			walletRechargeDiscountRate = info.getWalletRechargeDiscountRate();
			walletRechargeDiscountRateRemark = info
					.getWalletRechargeDiscountRateRemark();
		} else {
			// On failure CodeUtils turns the server's exception code into a message, and the two
			// rate fields keep their previous values.
			showToast(CodeUtils.getMessageWithCode(RechargeActivity.this,
					rInfo.getExceptionMessage()));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reChargeBack:
			AppManager.getAppManager().finishActivity(RechargeActivity.this);
			break;
		case R.id.reChargeConfirmId:// 确认
			String userNumber = reChargeUserNumberEt.getText().toString()
					.trim();
			// A blank account stops here, before any request is sent.
			if (TextUtils.isEmpty(userNumber)) {
				showToast("用户账号为空");
				return;
			}
			// 查询乘客信息
			RequestParams params = new RequestParams();
			params.addHeader("cookie", getCookieInfo(RechargeActivity.this));
			// The passenger is looked up by loginAccount, the same field that initData may prefill
			// from the phone number.
			params.addBodyParameter("loginAccount", userNumber);
			getFindByCustomerPhoneAction(params);
			break;
		case R.id.reChargeBtn:
			totalMoney = reChargeMoneyEt.getText().toString().trim();
			// The amount is only checked for emptiness here; the dialog title later parses it as a
			// float.
			if (TextUtils.isEmpty(totalMoney)) {
				showToast("代充值金额不能为空");
				return;
			}
			showChoosePayWayDialog();
			break;
		}
	}

	/**
	 * 根据乘客手机号查询乘客信息
	 * 
	 * @param params
	 */
	private void getFindByCustomerPhoneAction(RequestParams params) {
		String url = "http://203.0.113.10:8080/call-car-core-interface/customer/d_customerDetail.json";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						dialog.show();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						dialog.dismiss();
						showToast("服务器连接异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						dialog.dismiss();
						parseFindByCustomerPhoneResult(arg0.result);
					}
				});
	}

	/**
	 * 解析根据乘客手机号查询乘客的信息
	 * 
	 * @param result
	 */
	protected void parseFindByCustomerPhoneResult(String result) {
		Gson gson = new Gson();
		Type type = new TypeToken<QueryResult<RechargeConfirmInfo>>() {
		}.getType();
		QueryResult<RechargeConfirmInfo> rInfo = gson.fromJson(result, type);
		if (rInfo.isSuccess()) {
			// The passenger block becomes visible only on success and is hidden again when a later
			// lookup fails.
			customerInfoLayout.setVisibility(View.VISIBLE);
			RechargeConfirmInfo info = rInfo.getResult();
			customerId = info.getCustomerId();
			reChargeUserNumberTv.setText("乘客手机号:" + info.getCustomerPhone());
			if (TextUtils.isEmpty(info.getCustomerName())) {
				reChargeUserName.setText("乘客姓名:暂无");
			} else {
				reChargeUserName.setText("乘客姓名:" + info.getCustomerName());
			}
			// 1表示男，其余表示女
			if ("1".equals(info.getCustomerSex())) {
				reChargeUserSex.setText("乘客性别:男");
			} else {
				reChargeUserSex.setText("乘客性别:女");
			}
			// Balances above 1000 are replaced by a "sufficient" label: 1500 shows that text, 35.5
			// shows "35.5元", and exactly 1000 still shows the number.
			double wb = Double.valueOf(info.getWalletAccountBalance());
			String money= wb>1000?"余额充足":wb+"元";
			reChargeUserBalance.setText("乘客当前账户余额:"+money);
			// Uses the rate and remark that getComment loaded at start-up.
			comment.setText("当前充值倍率" + walletRechargeDiscountRate + "倍，"
					+ walletRechargeDiscountRateRemark);
		} else {
			customerInfoLayout.setVisibility(View.GONE);
			showToast(CodeUtils.getMessageWithCode(RechargeActivity.this, rInfo.getExceptionMessage()));
		}
	}

	/**
	 * 显示选择充值方式的dialog
	 */
	private void showChoosePayWayDialog() {
		// Item order matters: in the listener below, position 0 starts Alipay and any other
		// position starts WeChat Pay.
		String[] Items = { "支付宝充值", "微信充值" };
		// This local ActionSheetDialog shadows the loading-dialog field, so dismiss inside the
		// listener closes the sheet, not the loading dialog.
		final ActionSheetDialog dialog = new ActionSheetDialog(RechargeActivity.this, Items, null);
		// The credited amount uses the discount rate only when the amount is at least 100. With
		// 200 and rate 1.2 the title shows about 240, as formatted by Utils.floatToOneString,
		// while 50 shows 50 whatever the rate.
		dialog.title(
				"本次充值" + totalMoney + "元,实际到账" + String.valueOf(Float.valueOf(totalMoney) >= 100 ? Utils.floatToOneString(Float.valueOf(totalMoney) * Float.valueOf(walletRechargeDiscountRate)) : Utils.floatToOneString(Float.valueOf(totalMoney)))
						+ "元\r\n" + "请选择充值方式").titleTextSize_SP(16)
				.titleBgColor(getResources().getColor(R.color.actionBarColor))
				.titleTextColor(Color.WHITE).titleHeight(60).lvBgColor(Color.WHITE).itemHeight(53)
				.itemTextColor(getResources().getColor(R.color.actionBarColor)).show();
		dialog.setOnOperItemClickL(new OnOperItemClickL() {

			@Override
			public void onOperItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				if (position == 0) {
					// 支付宝支付
					checkAliPayEnvironment();
				} else {
					// 微信支付
					PayWalletWebChatWithParams();
				}
			}
		});
	}

	/**
	 * 向后台请求支付宝支付信息
	 */
	protected void checkAliPayEnvironment() {
		// 请求后台
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(RechargeActivity.this));
		params.addBodyParameter("driverId", getDriverId(RechargeActivity.this));
		// customerId comes from the last successful lookup and totalMoney from the last press of
		// the recharge button.
		params.addBodyParameter("customerId", customerId);
		params.addBodyParameter("networkPaymentAmount", totalMoney);
		getPreInsteadPayWalletAction(params);
	}

	/**
	 * 代充值钱包动作
	 */
	private void getPreInsteadPayWalletAction(RequestParams params) {
		String url = "http://203.0.113.10:8080/call-car-core-interface/pay/d_aliPay.json";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						dialog.show();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						dialog.dismiss();
						showToast("支付异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						dialog.dismiss();
						parsePreInsteadPayWalletResult(arg0.result);
					}
				});
	}

	/**
	 * Parses the same wrapper as the WeChat path; on success only payInfo is used.
	 */
	@SuppressWarnings("unchecked")
	protected void parsePreInsteadPayWalletResult(String result) {
		Gson gson = new Gson();
		Type type = new TypeToken<QueryResult<GetPreParIdInfo>>() {
		}.getType();
		QueryResult<GetPreParIdInfo> rInfo = (QueryResult<GetPreParIdInfo>) gson.fromJson(result, type);
		if (rInfo.isSuccess()) {
			GetPreParIdInfo info = rInfo.getResult();
			// The server-supplied payInfo goes unchanged to the Alipay SDK.
			AliPayTask(info.getPayInfo());
		} else {
			showToast(CodeUtils.getMessageWithCode(RechargeActivity.this, rInfo.getExceptionMessage()));
		}

	}

	/**
	 * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread. The raw result
	 * string comes back to the UI thread as message 1 through mHandler, where toasts can be shown.
	 */
	private void AliPayTask(final String payInfo) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(RechargeActivity.this);
				String result = alipay.pay(payInfo, true);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					showToast("充值成功");
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						showToast("充值结果确认中");
					} else {
						showToast("充值失败");
					}
				}
			}
				break;
			}
		}
	};

	// IWXAPI是第三方app和微信通信的openapi接口
	IWXAPI msgApi;

	// 微信支付的请求参数
	PayReq request;

	StringBuffer sb;

	/**
	 * 微信支付
	 */
	private void PayWalletWebChatWithParams() {
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(RechargeActivity.this));
		params.addBodyParameter("driverId", getDriverId(RechargeActivity.this));
		params.addBodyParameter("customerId", customerId);
		// Reads the amount field again rather than totalMoney, so an edit made after the dialog
		// opens changes what WeChat Pay sends but not what Alipay sends.
		params.addBodyParameter("networkPaymentAmount", reChargeMoneyEt.getText().toString().trim());
		preInsteadPayWalletWebChat(params);
	}

	private void preInsteadPayWalletWebChat(RequestParams params) {
		String url = "http://203.0.113.10:8080/call-car-core-interface/pay/d_wechatPay.json";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						dialog.show();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						dialog.dismiss();
						showToast("服务器连接异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						dialog.dismiss();
						getPreparIdFromServer(arg0.result);

					}
				});
	}

	/**
	 * 解析后台返回的预支付信息并调起微信支付
	 *
	 * @param result
	 */
	@SuppressWarnings("unchecked")
	protected void getPreparIdFromServer(String result) {
		Gson gson = new Gson();
		Type type = new TypeToken<QueryResult<GetPreParIdInfo>>() {
		}.getType();
		QueryResult<GetPreParIdInfo> rInfo = (QueryResult<GetPreParIdInfo>) gson.fromJson(result, type);
		if (rInfo.isSuccess()) {
			GetPreParIdInfo info = rInfo.getResult();
			// A new local PayReq is filled from the server's prepay data; the request field
			// created in initViews is not the one that gets sent.
			PayReq request = new PayReq();
			request.appId = info.getAppId();
			request.partnerId = info.getPartnerId();
			request.prepayId = info.getPrepayId();
			request.packageValue = info.getPackAge();
			request.nonceStr = info.getNonceStr();
			request.timeStamp = info.getTimeStamp();

			// genAppSign joins entries in list order without sorting, so this order is the order
			// that gets signed; the names are added in ascending ASCII order.
			List<WeChatParams> wList = new LinkedList<WeChatParams>();
			wList.add(new WeChatParams("appid", request.appId));
			wList.add(new WeChatParams("noncestr", request.nonceStr));
			wList.add(new WeChatParams("package", request.packageValue));
			wList.add(new WeChatParams("partnerid", request.partnerId));
			wList.add(new WeChatParams("prepayid", request.prepayId));
			wList.add(new WeChatParams("timestamp", request.timeStamp));

			// 生成签名
			request.sign = genAppSign(wList);

			msgApi.registerApp("YOUR_WECHAT_APP_ID");
			// sendReq hands the signed request to the WeChat client; no payment result is
			// processed in this method.
			msgApi.sendReq(request);
		} else {
			showToast(CodeUtils
					.getMessageWithCode(RechargeActivity.this,
							rInfo.getExceptionMessage()));
		}
	}

	private String genAppSign(List<WeChatParams> params) {
		// Builds name=value pairs joined by '&' in list order, appends key= and the pay key, then
		// uppercases the hex MD5 digest, e.g. appid=A&noncestr=N&...&timestamp=T&key=K. An empty
		// list signs just the key part, and getBytes uses the platform default charset.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append("YOUR_WECHAT_PAY_KEY");
		String appSign = MD5
				.getMessageDigest(sb.toString().getBytes())
				.toUpperCase();
		return appSign;
	}

}
