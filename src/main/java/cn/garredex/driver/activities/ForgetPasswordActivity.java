/*
 * Lets a driver reset a forgotten password in two server round trips. First it asks for an SMS
 * code for the entered phone number. Then it posts the phone, the code and the new password
 * entered twice. Both requests go through xUtils3 x.http().post, with the shared loading dialog
 * shown before sending and dismissed on success or error. On success the cookies held in
 * DbCookieStore are flattened and saved through inherited helpers before the reply is parsed as
 * QueryResult<Boolean>. A confirmed code request starts a 60-second countdown that locks the code
 * button; a confirmed reset opens LoginActivity and closes this screen.
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.utils.CodeUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;

import java.net.HttpCookie;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
	private ImageView lmBack;
	private EditText name;
	private EditText yanzhencode;
	private TextView getcodeRegister;
	private EditText password;
	private EditText rePassword;
	private Button jumpNext;
	private WhiteSnowLoadingDialog dialog;
	/**
	 * Built once with the activity, 60000 ms in 1000 ms steps, and cancelled in onDestroy so no
	 * tick touches these views after the screen is gone.
	 */
	final MyCountDownTimer myCountDownTimer = new MyCountDownTimer(60000, 1000);
	private HttpUtils utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		initViews();
	}

	private void initViews() {
		
		lmBack = (ImageView) findViewById(R.id.lm_back);
		name = (EditText) findViewById(R.id.name);
		yanzhencode = (EditText) findViewById(R.id.yanzhencode);
		getcodeRegister = (TextView) findViewById(R.id.getcode_register);
		password = (EditText) findViewById(R.id.password);
		rePassword = (EditText) findViewById(R.id.rePassword);
		jumpNext = (Button) findViewById(R.id.jump_next);
		// Created before any click can arrive, yet every later use still checks it for null before
		// showing or dismissing.
		dialog = new WhiteSnowLoadingDialog(this);
		lmBack.setOnClickListener(this);
		jumpNext.setOnClickListener(this);
		getcodeRegister.setOnClickListener(this);
		utils=new HttpUtils();
	}

	@Override
	public void onClick(View v) {
		// Only the three views registered in initViews reach this switch; any other id falls
		// through and does nothing.
		switch (v.getId()) {
		case R.id.lm_back:
			this.finish();
			break;
		case R.id.getcode_register:
			getRegisterCode();
			break;
		case R.id.jump_next:
			resetPassword();
			break;
		}
		
	}
	//获取验证码
	private void getRegisterCode() {
		String driverPhone = name.getText().toString().trim();
		// The value is trimmed first, so a phone field holding only spaces counts as empty and no
		// request is sent.
		if(TextUtils.isEmpty(driverPhone)){
			Toast.makeText(ForgetPasswordActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		}else{
			String registerUrl = "http://203.0.113.10:8080/call-car-core-interface/driver/d_getResetPasswordSmsCode.json";
			RequestParams params = new RequestParams(registerUrl);
			params.addBodyParameter("driverPhone", driverPhone);
			Log.v("params", params.toString());
			getRegisterCodeFromServer(params);
		}
	}

	private void getRegisterCodeFromServer(
			RequestParams params) {
		// The dialog is shown before the post and dismissed in both onSuccess and onError;
		// onCancelled leaves it as it is.
		if(dialog != null){
			dialog.show();
		}
		x.http().post(params, new CommonCallback<String>(){

			@Override
			public void onSuccess(String info) {
				Log.v("info",info);
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				
				// The session cookies from the global store are saved here, after every HTTP
				// success, before the JSON is even read. KilometresRecordActivity later sends the
				// saved string back as its "cookie" header.
				DbCookieStore store = DbCookieStore.INSTANCE;
				List<HttpCookie> cookies = store.getCookies();
				String cookieInfo = parseCookieInfos(cookies);
				saveCookieInfo(ForgetPasswordActivity.this, cookieInfo);
				parseDriverInfoResult(info);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.v("info",ex.toString());
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				// A network or HTTP failure does not start the timer, so the code button stays
				// clickable for a retry.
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
	
	/**
	 * Only the success flag decides the branch. On failure, the server's exceptionMessage is
	 * passed through CodeUtils.getMessageWithCode to get the text to show.
	 */
	protected void parseDriverInfoResult(String json) {
		QueryResult<Boolean> fromJson = new Gson().fromJson(json, new TypeToken<QueryResult<Boolean>>() {
		}.getType());
		if(!fromJson.isSuccess()){
			String messageWithCode = CodeUtils.getMessageWithCode(ForgetPasswordActivity.this, fromJson.getExceptionMessage());
			showToast(messageWithCode);
		}
		else{
			//验证码发送成功后，进入倒计时
			myCountDownTimer.start();
			String messageWithCode = CodeUtils.getMessageWithCode(ForgetPasswordActivity.this, "验证码发送成功");
			showToast(messageWithCode);
		}
	}
	
	//重置密码
	private void resetPassword() {
		// Checks run in a fixed order: phone, code, new password, confirmation, then equality.
		// Only the first failing check shows its toast. For example, with the code empty and the
		// passwords different, only the empty-code message appears.
		String driverPhone = name.getText().toString().trim();
		String smsValidateCode = yanzhencode.getText().toString().trim();
		String newPassword = password.getText().toString().trim();
		String oldPassword = rePassword.getText().toString().trim();
		if(TextUtils.isEmpty(driverPhone)){
			Toast.makeText(ForgetPasswordActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(smsValidateCode)){
			Toast.makeText(ForgetPasswordActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(newPassword)){
			Toast.makeText(ForgetPasswordActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(oldPassword)){
			Toast.makeText(ForgetPasswordActivity.this, "确定密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(!newPassword.equals(oldPassword)){
			Toast.makeText(ForgetPasswordActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
		}else{
			String resetPasswordUrl = "http://203.0.113.10:8080/call-car-core-interface/driver/d_resetPassword.json";
			RequestParams params = new RequestParams(resetPasswordUrl);
			params.addBodyParameter("driverPhone", driverPhone);
			params.addBodyParameter("code", smsValidateCode);
			params.addBodyParameter("newPassword", newPassword);
			// The confirmation field's value is what goes out as oldPassword.
			params.addBodyParameter("oldPassword", oldPassword);
			Log.v("params", params.getUri());
			resetPasswordFromServer(params);
		}
	}

	private void resetPasswordFromServer(
			RequestParams params) {
		if(dialog != null){
			dialog.show();
		}
		x.http().post(params, new CommonCallback<String>(){

			@Override
			public void onSuccess(String info) {
				Log.v("info",info);
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				
				// The reset reply also replaces the stored cookie string, by the same path as the
				// code request.
				DbCookieStore store = DbCookieStore.INSTANCE;
				List<HttpCookie> cookies = store.getCookies();
				String cookieInfo = parseCookieInfos(cookies);
				saveCookieInfo(ForgetPasswordActivity.this, cookieInfo);
				parseresetPasswordResult(info);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.v("info",ex.toString());
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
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
	
	
	/**
	 * On success this screen shows the message, opens LoginActivity and finishes, so Back does not
	 * return here.
	 */
	protected void parseresetPasswordResult(String json) {
		QueryResult<Boolean> fromJson = new Gson().fromJson(json, new TypeToken<QueryResult<Boolean>>() {
		}.getType());
		if(!fromJson.isSuccess()){
			String messageWithCode = CodeUtils.getMessageWithCode(ForgetPasswordActivity.this, fromJson.getExceptionMessage());
			showToast(messageWithCode);
		}
		else{
			String messageWithCode = CodeUtils.getMessageWithCode(ForgetPasswordActivity.this, "密码重置成功");
			showToast(messageWithCode);
			Intent intent = new Intent(ForgetPasswordActivity.this,LoginActivity.class);
			startActivity(intent);
			this.finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending onTick and onFinish calls that would otherwise write to the
		// code button after destroy.
		myCountDownTimer.cancel();
	}

	//倒计时器
	private class MyCountDownTimer extends CountDownTimer {
		// millisInFuture倒计时总时长，countDownInterval每隔多少时间调用一次
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		// 每次倒计时间隔到达时调用
		public void onTick(long millisUntilFinished) {
			// Clickability is turned off on every tick, so the button stays disabled from the
			// first tick until onFinish.
			getcodeRegister.setClickable(false);
			// Integer division floors the remaining time, so 42500 ms left shows "42s".
			getcodeRegister.setText(millisUntilFinished / 1000 + "s");
		}

		// 倒计时结束时调用
		@Override
		public void onFinish() {
			// Resets the label and re-enables the button so another code can be requested.
			getcodeRegister.setText("重新获取验证码");
			getcodeRegister.setClickable(true);
		}
	}

}
