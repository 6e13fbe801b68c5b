/*
 * Splash screen that shows the app version and then decides where startup goes. checkUpdate posts
 * the installed version code to the update endpoint. A successful result hands control to the
 * update dialog. A failure or unsuccessful result falls through to initData, which sends the user
 * to login unless a driver id is stored and the audit state is 2. For an approved driver it starts
 * the push service, fetches the driver state (possibly starting location upload), and enterHome
 * then opens either the kilometre record screen or MainActivity.
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.AppVersionInfo;
import cn.garredex.driver.bean.DriverInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.service.UploadLocationService;
import cn.garredex.driver.utils.AppManager;
import cn.garredex.driver.utils.ApplicationUtils;
import cn.garredex.driver.utils.CheckUpdateUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.androidpn.client.ServiceManager;

public class StartActivity extends BaseActivity {

	private TextView mTxtViSplashVersion;
	private CountDownTimer downTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		mTxtViSplashVersion = (TextView) findViewById(R.id.txtvi_splash_version);
		// The label is "V" followed by the version name, e.g. "V1.2.0" when the version name is
		// "1.2.0".
		mTxtViSplashVersion.setText("V"
				+ ApplicationUtils.getVersionName(this));
		checkUpdate();
	}

	/**
	 * Sends a fixed deviceType and the installed versionCode as POST body fields, and parses the
	 * reply as a QueryResult wrapping an AppVersionInfo.
	 */
	private void checkUpdate() {
		int versionCode = ApplicationUtils.getVersionCode(this);
		RequestParams params = new RequestParams();
		params.addBodyParameter("deviceType", "APT0001");
		params.addBodyParameter("versionCode", String.valueOf(versionCode));
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.10:8080/call-car-core-interface/appVersionInfo/checkUpdate.json", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException e, String message) {
						// A network failure does not block startup; it continues as if no update
						// were available.
						initData();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						QueryResult<AppVersionInfo> appVersionInfoResult = new Gson()
								.fromJson(
										info.result,
										new TypeToken<QueryResult<AppVersionInfo>>() {
										}.getType());
						// On a successful result this path stops here and CheckUpdateUtil takes
						// over with the version info; initData is not called from this branch.
						if (appVersionInfoResult.isSuccess()) {
							CheckUpdateUtil.showUpdateDialog(StartActivity.this,
									appVersionInfoResult.getResult());
						} else {
							initData();
						}
					}
				});
	}

	/**
	 * Reads the stored driver id and audit state through BaseActivity helpers; an empty id counts
	 * as not logged in.
	 */
	private void initData() {
		String driverId = getDriverId(StartActivity.this);
		int aduitState = getAduitState(StartActivity.this);

		if (TextUtils.isEmpty(driverId)) {// 没有登录
			Intent mIntent = new Intent(StartActivity.this, LoginActivity.class);
			startActivity(mIntent);
		} else {// 已经登录成功
			// Any audit state other than 2 goes back to login, and this branch also finishes the
			// splash.
			if (aduitState != 2) {
				Intent mIntent = new Intent(StartActivity.this, LoginActivity.class);
				startActivity(mIntent);
				finish();
			} else {
				initPushService(driverId);
				getDriverState(driverId);
			}
		}
	}

	/**
	 * Sends the stored cookie as a header, so the request carries the saved login session.
	 */
	private void getDriverState(String driverId) {
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(this));
		params.addBodyParameter("driverId", driverId);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.10:8080/call-car-core-interface/driver/d_getDriverState.json", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException e, String message) {
						// The exception text is shown, but startup still continues to enterHome,
						// so a failed lookup never leaves the user stuck on the splash.
						Toast.makeText(StartActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
						enterHome();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						QueryResult<DriverInfo> driverInfoResult = new Gson().fromJson(
								info.result,
								new TypeToken<QueryResult<DriverInfo>>() {
								}.getType());
						// The location service starts only when the request succeeded and the
						// state is anything other than "DS00001"; enterHome runs in every case.
						if (driverInfoResult.isSuccess()) {
							// 根据状态判断是否启动上传位置服务
							if (!"DS00001".equals(driverInfoResult.getResult()
									.getDriverState())) {
								startUploadLocationService();
							}
						}
						enterHome();
					}
				});
	}

	private void startUploadLocationService() {
		Intent intent = new Intent(this, UploadLocationService.class);
		startService(intent);
	}

	/**
	 * Returns false without calling the superclass, so the activity's default key handling,
	 * including Back, is skipped while the splash is up.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * An empty "currentKm" preference means no kilometre reading has been recorded yet, so that
	 * screen comes before the main one.
	 */
	protected void enterHome() {
		if (TextUtils.isEmpty(getStringFromPreferences("currentKm"))) {
			intoKilometresRecordActivity();
			return;
		}
		Intent intent = new Intent(StartActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	protected void intoKilometresRecordActivity() {
		Intent intent = new Intent(StartActivity.this,
				KilometresRecordActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The push service is started only when NotificationService is not already running, with the
	 * driver id as the login user.
	 */
	private void initPushService(String driverId) {
		if (!AppManager.isServiceWork(this,
				"org.androidpn.client.NotificationService")) {
			// 启动推送服务
			ServiceManager serviceManager = new ServiceManager(this);
			serviceManager.setLoginUserId(driverId);
			serviceManager.setNotificationIcon(R.drawable.ic_launcher);
			serviceManager.startService();
		
		}
	}

}
