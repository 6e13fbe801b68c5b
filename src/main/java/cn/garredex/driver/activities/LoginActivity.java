/*
 * Signs a driver in with account, phone and password plus this device's id, then routes by the
 * audit state in the reply. Login posts through xUtils3 x.http().post, saves the session cookies
 * from DbCookieStore, and parses the reply as QueryResult<DriverInfo>. Audit state 2 saves the
 * driver id and state, clears the stored "currentKm", restarts the androidpn push service for this
 * driver, and starts UploadLocationService unless the driver state is "DS00001". It then opens
 * MainActivity. State 0 opens DriverCertificationActivity, and any other value opens
 * DriverAuditActivity. Back must be pressed twice within two seconds to exit.
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.DriverInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.service.UploadLocationService;
import cn.garredex.driver.utils.AppManager;
import cn.garredex.driver.utils.ApplicationUtils;
import cn.garredex.driver.utils.CodeUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;

import java.net.HttpCookie;
import java.util.List;

import org.androidpn.client.NotificationService;
import org.androidpn.client.ServiceManager;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText phoneNumber;
	private EditText password;
	private Button login;
	private EditText loginAccount;
	private HttpUtils utils;
	private TextView forgetPassword;
	private TextView noAccountRegister;
	private WhiteSnowLoadingDialog dialog;
	/**
	 * Time of the last back press that showed the warning. It starts at 0, so the first press
	 * always just warns.
	 */
	private long timeSpace;
	private String deviceId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		utils = new HttpUtils();
		initViews();
		initEvent();
	}

	private void initEvent() {
		login.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);
		noAccountRegister.setOnClickListener(this);
	}

	private void initViews() {
		dialog = new WhiteSnowLoadingDialog(this);
		
		phoneNumber = (EditText) findViewById(R.id.phoneNumber);
		password = (EditText) findViewById(R.id.password);
		login = (Button) findViewById(R.id.login);
		loginAccount = (EditText) findViewById(R.id.loginAccount);
		forgetPassword = (TextView) findViewById(R.id.forget_password);
		noAccountRegister = (TextView) findViewById(R.id.no_account_register);
		//没有账号   立即注册
		SpannableString spannableString = new SpannableString(getString(R.string.no_account_register));
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.login_register_color));
		// Colors characters 5 and 6 (end index 7 is exclusive) of the no_account_register string.
		// The indexes are fixed, so editing that string's text changes which characters get the
		// color.
		spannableString.setSpan(foregroundColorSpan, 5, 7, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		noAccountRegister.setText(spannableString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_password:
			Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.no_account_register:
			Toast.makeText(LoginActivity.this, "注册", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			break;
		case R.id.login:
			login();
			break;
		}

	}

	private void login() {
		String login_account = loginAccount.getText().toString().trim();
		String phone_number = phoneNumber.getText().toString().trim();
		String passWord = password.getText().toString().trim();
		// All three fields must be non-empty after trimming; otherwise one combined toast is shown
		// and nothing is sent.
		if (!"".equals(login_account) && !"".equals(passWord) && !"".equals(phone_number)) {
			// The device id is read on each attempt and sent as currentLoginDeviceId.
			deviceId = ApplicationUtils.getDeviceID(this);
			String registerUrl = "http://203.0.113.10:8080/call-car-core-interface/driver/d_driverLogin.json";
			RequestParams params = new RequestParams(registerUrl);
			params.addBodyParameter("loginAccount", login_account);
			params.addBodyParameter("driverPhone", phone_number);
			params.addBodyParameter("loginPassword", passWord);
			params.addBodyParameter("currentLoginDeviceId", deviceId);
			Log.v("registerUrl", params.getUri());
			getEmployeeLoginAction(params);

		} else {
			showToast("用户名,手机号或密码不能为空");
		}
	}

	private void getEmployeeLoginAction(RequestParams params) {
		if (dialog != null) {
			dialog.show();
		}
		x.http().post(params, new CommonCallback<String>() {

			@Override
			public void onSuccess(String info) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Cookies are saved on every HTTP success, even when the JSON then reports a
				// failed login, and later requests send the saved string back.
				DbCookieStore store = DbCookieStore.INSTANCE;
				List<HttpCookie> cookies = store.getCookies();
				String cookieInfo = parseCookieInfos(cookies);
				saveCookieInfo(LoginActivity.this, cookieInfo);
				parseDriverInfoResult(info);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Log.v("errException", ex.toString());
				showToast("服务器连接失败");
			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});

	}

	protected void parseDriverInfoResult(String json) {
		Log.v("info", json);
		QueryResult<DriverInfo> fromJson = new Gson().fromJson(json, new TypeToken<QueryResult<DriverInfo>>() {
		}.getType());
		// On failure, the server's exceptionMessage is mapped by CodeUtils.getMessageWithCode and
		// shown, and the screen stays open.
		if (!fromJson.isSuccess()) {
			String messageWithCode = CodeUtils.getMessageWithCode(LoginActivity.this, fromJson.getExceptionMessage());
			showToast(messageWithCode);
		}

		else {
			DriverInfo info = fromJson.getResult();
			// The audit state picks the next screen: 2 opens MainActivity, 0 opens
			// DriverCertificationActivity, and anything else opens DriverAuditActivity. For
			// example, state 1 leads to the audit screen. Every branch saves the driver id and
			// state and then finishes this screen.
			if(2==fromJson.getResult().getAduitState()){
				// 当前登录账号
				saveDriverId(LoginActivity.this, info.getDriverId());
				savAduitState(LoginActivity.this, info.getAduitState());
				// Clears any reading that KilometresRecordActivity stored under the same key.
				removeValueWithKeyFromPreferences("currentKm");
				// 初始化消息推送
				initPushService(info.getDriverId());
				//启动上传位置的服务
				if(!"DS00001".equals(info.getDriverState())){
					startUploadLocationService();
				}
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				this.finish();
			}
			else  if(fromJson.getResult().getAduitState()==0){
				// 当前登录账号ID
				saveDriverId(LoginActivity.this, info.getDriverId());
				// 当前登录账号状态
				savAduitState(LoginActivity.this, info.getAduitState());
				Intent intent = new Intent(LoginActivity.this,DriverCertificationActivity.class);
				// The audit state is forwarded to the next screen under the extra
				// "driverAduitState".
				intent.putExtra("driverAduitState", fromJson.getResult().getAduitState());
				startActivity(intent);
				this.finish();
			}else{
				// 当前登录账号ID
				saveDriverId(LoginActivity.this, info.getDriverId());
				// 当前登录账号状态
				savAduitState(LoginActivity.this, info.getAduitState());
				Intent intent = new Intent(LoginActivity.this,DriverAuditActivity.class);
				intent.putExtra("driverAduitState", fromJson.getResult().getAduitState());
				startActivity(intent);
				this.finish();
			}
		}
	}
	
	/**
	 * 开启采集司机位置的服务
	 */
	private void startUploadLocationService() {
		Intent intent = new Intent(LoginActivity.this,UploadLocationService.class);
		startService(intent);
	}

	/**
	 * 初始化消息推送
	 */
	private void initPushService(String driverId) {
		
		// A running NotificationService is stopped first, so the service is started afresh with
		// this driver's id.
		boolean isRunning = AppManager.isServiceWork(LoginActivity.this, "org.androidpn.client.NotificationService");
		//停止服务
		if(isRunning == true){
			stopService(new Intent(LoginActivity.this, NotificationService.class));
		}
		// An empty id only skips the push setup with a toast; the caller still goes on to
		// MainActivity.
		if (TextUtils.isEmpty(driverId)) {
			showToast("司机编号获取失败");
		} else {
			// 启动消息推送
			ServiceManager serviceManager = new ServiceManager(LoginActivity.this);
			serviceManager.setLoginUserId(driverId); // 指定身份
			serviceManager.setNotificationIcon(R.drawable.ic_launcher);
			serviceManager.startService();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Worked example: with timeSpace at 0, a press at 10000 ms gives a difference of 10000
			// > 2000, so the time is recorded and the warning shown. A press at 11500 ms gives
			// 1500, so the app exits. A press after more than two seconds warns again.
			if (System.currentTimeMillis() - timeSpace > 2000) {
				timeSpace = System.currentTimeMillis();
				Toast.makeText(LoginActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			} else {
				AppManager.getAppManager().AppExit(LoginActivity.this);
				this.finish();
			}
			// Back is always consumed here, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
