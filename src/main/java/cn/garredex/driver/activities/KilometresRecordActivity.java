/*
 * Asks the driver for the vehicle's current odometer reading and blocks the back key until it is
 * submitted. The reading is posted, with the saved cookie and driver id, through the older xUtils
 * HttpUtils.send. When the reply reports success, the reading is stored under "currentKm" in
 * preferences and MainActivity replaces this screen. On creation, if the location-upload service
 * is not reported running, the activity asks the server for the driver's state. It then starts
 * UploadLocationService unless that state is "DS00001".
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.DriverInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.service.UploadLocationService;
import cn.garredex.driver.utils.AppManager;
import cn.garredex.driver.utils.CodeUtils;
import cn.garredex.driver.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class KilometresRecordActivity extends BaseActivity implements View.OnClickListener {

	private EditText input_kilo;
	private Button submit_record;
	private HttpUtils httpUtils;
	private WhiteSnowLoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kilometres_record);
		initView();
		// The server query happens only when AppManager does not report the service as running by
		// this name.
		boolean isRunning = AppManager.isServiceWork(KilometresRecordActivity.this, "UploadLocationService");
		if(!isRunning){
			getDriverState(getDriverId(KilometresRecordActivity.this));
		}
	}

	private void initView() {
		dialog = new WhiteSnowLoadingDialog(KilometresRecordActivity.this);
		httpUtils = new HttpUtils();
		input_kilo = (EditText) findViewById(R.id.input_kilo);
		submit_record = (Button) findViewById(R.id.submit_record);
		submit_record.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_record:
			submitKilometres();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack=false;
 
		// Back is never passed to super, so the default back handling does not run and the screen
		// stays put; the toast asks for the reading instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showToast("请输入当前车辆公里数并提交");
			isBack=false;
		}else{
			isBack= super.onKeyDown(keyCode, event);
		}
		return isBack;
	}

	// 提交当前公里数
	private void submitKilometres() {
		final String kilo_number=input_kilo.getText().toString().trim();
		// Checks run as empty, then format, then upper limit, and only the first failing one shows
		// a toast.
		if (StringUtils.isEmpty(kilo_number)) {
			Toast.makeText(KilometresRecordActivity.this, "输入的公里数不能为空!", Toast.LENGTH_SHORT).show();
		}else if(!kilo_number.matches("\\d+\\.?\\d*|\\.\\d+")){
			Toast.makeText(KilometresRecordActivity.this, "请输入正确的公里数", Toast.LENGTH_SHORT).show();
		}else if(Double.valueOf(kilo_number)>10000000){
			Toast.makeText(KilometresRecordActivity.this, "公里数不能超过10000000", Toast.LENGTH_SHORT).show();
		}else{
			RequestParams params = new RequestParams();
			// The header carries the cookie string saved by saveCookieInfo after login.
			params.addHeader("cookie", getCookieInfo(KilometresRecordActivity.this));
			params.addBodyParameter("driverId", getDriverId(KilometresRecordActivity.this));
			params.addBodyParameter("currentKm", kilo_number);
			submitKilometresToServer(params,kilo_number);
		}
	}

	/**
	 * kilo_number is final so the callback can store exactly the value that was sent.
	 */
	protected void submitKilometresToServer(RequestParams params,final String kilo_number) {
		HttpRequest.HttpMethod method = HttpRequest.HttpMethod.POST;
		String url = "http://203.0.113.10:8080/call-car-core-interface/driver/d_updateDriverCarCurrentKm.json";
		httpUtils.send(method, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
				// The dialog is shown only if it is not already up, and both outcome callbacks
				// dismiss it.
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				showToast("服务器连接异常");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				String result = responseInfo.result;
				parseSubmitKilometresResult(result,kilo_number);
			}
		});
	}

	protected void parseSubmitKilometresResult(String json, String kilo_number) {
		// A wildcard payload type is used because only isSuccess and getExceptionMessage are read.
		QueryResult<?> fromJson = new Gson().fromJson(json, new TypeToken<QueryResult<?>>() {
		}.getType());
		boolean success = fromJson.isSuccess();
		
		if (success) {
			// The reading is stored only after the server accepts it.
			putStringToPreferences("currentKm", kilo_number);
			startActivity(new Intent(KilometresRecordActivity.this,MainActivity.class));
			finish();
		}else{
			String messageWithCode = CodeUtils.getMessageWithCode(KilometresRecordActivity.this, fromJson.getExceptionMessage());
			showToast(messageWithCode);
		}
	}

	/**
	 * 获取司机状态
	 * 
	 * @param driverId
	 */
	private void getDriverState(String driverId) {
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(KilometresRecordActivity.this));
		params.addBodyParameter("driverId", driverId);
		// Uses its own HttpUtils, shows no dialog, and on failure only shows a toast.
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10:8080/call-car-core-interface/driver/d_getDriverState.json", params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String info) {
				showToast("服务器连接异常");
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String result = info.result;
				QueryResult<DriverInfo> fromJson = new Gson().fromJson(result, new TypeToken<QueryResult<DriverInfo>>() {
				}.getType());
				// A reply that reports failure is ignored. On success the service is started for
				// any driver state other than "DS00001".
				if (fromJson.isSuccess()) {
					if (!"DS00001".equals(fromJson.getResult().getDriverState())) {
						startUploadLocationService();
					}
				}
			}
		});
	}
	
	/**
	 * 开启采集司机位置的服务
	 */
	private void startUploadLocationService() {
		Intent intent = new Intent(KilometresRecordActivity.this,UploadLocationService.class);
		startService(intent);
	}

}
