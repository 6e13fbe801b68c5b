/*
 * Android screen where a driver signs up in two server round trips. Tapping the code link sends
 * the trimmed phone number to request an SMS code. Tapping next checks the form and posts phone,
 * code and password to register. Both posts show the shared loading dialog and save the cookie
 * store through saveCookieInfo before parsing the JSON reply. A successful code request starts a
 * 60-second timer that locks the code link, and a successful registration opens LoginActivity and
 * closes this screen.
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
import cn.garredex.driver.bean.DriverInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.utils.CodeUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpCookie;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private ImageView lmBack;
    private EditText name;
    private EditText yanzhencode;
    private EditText password;
    private EditText rePassword;
    private Button jumpNext;
    private WhiteSnowLoadingDialog dialog;

    private TextView getcodeRegister;

    /**
     * Runs 60000 ms with a tick every 1000 ms, so the link counts down about sixty times before
     * onFinish. It is built with the activity but only started after initViews has bound
     * getcodeRegister, which its callbacks change.
     */
    final MyCountDownTimer myCountDownTimer = new MyCountDownTimer(60000,1000);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    /**
     * Must run after setContentView, because findViewById looks up these ids in the layout that
     * call inflated; the activity itself handles all three clicks.
     */
    private void initViews() {
        lmBack = (ImageView) findViewById(R.id.lm_back);
        name = (EditText) findViewById(R.id.name);
        yanzhencode = (EditText) findViewById(R.id.yanzhencode);
        getcodeRegister = (TextView) findViewById(R.id.getcode_register);
        password = (EditText) findViewById(R.id.password);
        rePassword = (EditText) findViewById(R.id.rePassword);
        jumpNext = (Button) findViewById(R.id.jump_next);
        dialog = new WhiteSnowLoadingDialog(this);

        lmBack.setOnClickListener(this);
        jumpNext.setOnClickListener(this);
        getcodeRegister.setOnClickListener(this);
    }




    @Override
    public void onClick(View view) {
        // Routes a click by view id; any other id falls through the switch and nothing happens.
        switch (view.getId()){
            case R.id.lm_back:
                finish();
                break;
            case R.id.getcode_register:
                getRegisterCode();
                break;
            case R.id.jump_next:
                reGisterToServer();
                break;
        }
    }

    /**
     * The phone number is trimmed first, so an input of only spaces counts as empty and shows a
     * toast instead of sending a request.
     */
    private void getRegisterCode() {
        String driverPhone = name.getText().toString().trim();
        if(TextUtils.isEmpty(driverPhone)){
            Toast.makeText(this,"手机号不能为空",Toast.LENGTH_SHORT).show();
        }else{
            RequestParams requestParams = new RequestParams("http://203.0.113.10:8080/call-car-core-interface/driver/d_getSmsValidateCode.json");
            requestParams.addBodyParameter("driverPhone",driverPhone);
            getRegisterCodeFromServer(requestParams);

        }


    }

    /**
     * The dialog is shown before the asynchronous post and dismissed in both onSuccess and
     * onError; the isShowing check avoids dismissing a dialog that is already closed.
     */
    private void getRegisterCodeFromServer(RequestParams requestParams) {
        if(dialog != null)
            dialog.show();
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
                /**
                 * 保存进cookie
                 */
                List<HttpCookie> httpCookies = DbCookieStore.INSTANCE.getCookies();
                // Serializes the cookies now in the xUtils cookie store and saves them for this
                // activity before the reply body is read.
                String cookieInfo = parseCookieInfos(httpCookies);
                saveCookieInfo(RegisterActivity.this, cookieInfo);

                //解析获取验证码的结果
               parseDriverInfoResult(result);


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if(dialog != null && dialog.isShowing())
                   dialog.dismiss();
                showToast("服务器连接失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Reads the reply as a QueryResult holding a Boolean and checks only its success flag. On
     * failure the exception message is passed to CodeUtils to get the text shown.
     */
    protected void parseDriverInfoResult(String result) {
        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<QueryResult<Boolean>>(){}.getType();
        QueryResult<Boolean> queryResult = gson.fromJson(result,type);
        //查询结果
        if (queryResult.isSuccess() == false) {
            //根据错误编号进行提示
            showToast(CodeUtils.getMessageWithCode(RegisterActivity.this, queryResult
                    .getExceptionMessage()));
        } else {
            // The countdown starts only on a successful send, so after a failed request the link
            // stays clickable and the driver can try again.
            myCountDownTimer.start();
            showToast(CodeUtils.getMessageWithCode(RegisterActivity.this, "验证码发送成功"));

        }
    }

    /**
     * Checks run in order: phone, then SMS code, then password match. The first failing check
     * shows its toast and stops, so nothing is posted. Both password fields are trimmed before
     * comparing, so "abc " and "abc" match.
     */
    private void reGisterToServer() {
        String driverPhone = name.getText().toString().trim();
        String smsValidateCode =  yanzhencode.getText().toString().trim();

        if(TextUtils.isEmpty(driverPhone)){
            Toast.makeText(this,"手机号不能为空",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(smsValidateCode)){
            Toast.makeText(this,"验证码不能为空",Toast.LENGTH_SHORT).show();
        }else if(!password.getText().toString().trim().equals(rePassword.getText().toString().trim())){
            Toast.makeText(this,"两次密码不一致",Toast.LENGTH_SHORT).show();
        }else{
            //注册请求参数
            RequestParams requestParams = new RequestParams("http://203.0.113.10:8080/call-car-core-interface/driver/d_register.json");
            requestParams.addBodyParameter("driverPhone",driverPhone);
            requestParams.addBodyParameter("smsValidateCode",smsValidateCode);
            // Sends the same trimmed password that passed the match check above.
            requestParams.addBodyParameter("loginPassword",password.getText().toString().trim());
            // A fixed company id goes with every registration request.
            requestParams.addBodyParameter("joinCompanyId","00259651d1ee44d1911824aff186cd12");
            Log.v("registerUrl",requestParams.getUri());

            reRisterToServer(requestParams);
        }



    }

    /**
     * Has the same dialog and cookie handling as the code request, but also logs the exception
     * text before showing the connection-failure toast.
     */
    private void reRisterToServer(RequestParams requestParams) {
        if(dialog != null)
            dialog.show();
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();

                /**
                 * 保存进cookie
                 */
                List<HttpCookie> httpCookies = DbCookieStore.INSTANCE.getCookies();
                String cookieInfo = parseCookieInfos(httpCookies);
                saveCookieInfo(RegisterActivity.this, cookieInfo);

                //解析注册结果
                parseRegisterInfoResult(result);
            }


            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
                Log.v("errException",ex.toString());
                showToast("服务器连接失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Reads the reply as a QueryResult wrapping DriverInfo and uses only its success flag and
     * exception message.
     */
    private void parseRegisterInfoResult(String result) {
        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<QueryResult<DriverInfo>>() {
        }.getType();
        QueryResult<DriverInfo> queryResult = gson.fromJson(result, type);


        //查询结果
        if (queryResult.isSuccess() == false) {
            //根据错误编号进行提示
            showToast(CodeUtils.getMessageWithCode(RegisterActivity.this, queryResult
                    .getExceptionMessage()));
        } else {
            showToast(CodeUtils.getMessageWithCode(RegisterActivity.this, "注册成功"));

            // On success it opens LoginActivity and then calls finish, so pressing back from login
            // does not return to this form.
            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops any running countdown, so onTick and onFinish no longer change the
        // views of a destroyed activity.
        myCountDownTimer.cancel();
    }

    /**
     * 60秒倒计时
     */
    private class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // The link is made unclickable again on every tick, which keeps it locked for the
            // whole countdown. The label shows whole seconds through integer division, so 59000 ms
            // shows "59s" and 1500 ms shows "1s".
            getcodeRegister.setClickable(false);
            getcodeRegister.setText(l/1000+"s");
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the link gets a resend label and becomes clickable again.
            getcodeRegister.setText("重新获取验证码");
            getcodeRegister.setClickable(true);
        }
    }
}
