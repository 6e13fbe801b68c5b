/*
 * Shows a newly pushed order in a dialog-sized window, speaks it aloud and lets the driver grab
 * it. onCreate builds the synthesizer first because fillData, reached through initData, starts
 * speaking with it. A 10000 ms countdown closes the window unless the grab button cancels it.
 * Grabbing posts the order and driver ids with the session cookie. A failed request or an
 * unsuccessful QueryResult is spoken through mTtsFinishListener, which closes the window once that
 * speech completes without error. A wake lock is held between onResume and onPause, and onDestroy
 * posts an EventBus string, stops the timer and releases the synthesizer.
 */
package cn.garredex.driver.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.utils.FileUtils;
import cn.garredex.driver.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class PopDialogActivity extends BaseActivity implements View.OnClickListener {

	private ImageView closeImage;
	private TextView orderStartPosition;
	private TextView orderEndPosition;
	private TextView orderEstimateDistance;
	private TextView orderEstimateTime;
	private TextView orderType;
	private TextView robOrder;
	private TextView pushOrderPredictTime;
	private HttpUtils utils;
	private WhiteSnowLoadingDialog dialog;
	private OrderInfo orderInfo;
	private CountDownTimer timer;
	private SpeechSynthesizer mTts;
	private PowerManager mPowerManager;;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Default announcement. fillData replaces it for each listed order type; a non-immediate type
	 * matching no case keeps this text.
	 */
	private String text = "您有一个新的订单";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_dialog);
		// Must run before initData, because fillData ends with mTts.startSpeaking.
		initVoice();
		// Views are looked up here before initEvent and initData attach listeners and fill them.
		initViews();
		initEvent();
		initData();
		// Fetched after initData. wakeLock also fetches it when it is null, and releaseWakeLock
		// clears it on every pause.
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	}

	private void initEvent() {
		closeImage.setOnClickListener(this);
		robOrder.setOnClickListener(this);
	}

	private void initVoice() {
		// 初始化合成对象
		mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);

		// 设置参数
		setParam();
	}

	private void initData() {
		utils = new HttpUtils();
		// Closes the window 10000 ms after creation unless cancelled; both the grab click and
		// onDestroy cancel it through cancelCountDownTimer. The 1000 ms ticks do nothing.
		timer = new CountDownTimer(10000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				finish();
			}
		}.start();
		// Expects the order as a serializable extra under "orderInfo"; fillData dereferences it
		// without a null check.
		orderInfo = (OrderInfo) getIntent().getSerializableExtra("orderInfo");
		fillData(orderInfo);
	}

	/**
	 * 填充数据
	 * 
	 * @param orderInfo
	 */
	private void fillData(OrderInfo orderInfo) {
		// Keeps only the text before the first "(" for the spoken prompt, so "A(B)" becomes "A";
		// an address with no "(" is kept whole. The on-screen label shows the full address.
		String startPositiion = orderInfo.getOrderBeginAddress().split("\\(")[0];
		orderStartPosition.setText(orderInfo.getOrderBeginAddress());
		String endPositiion = null;
		String orderEndAddress = orderInfo.getOrderTargetAddress();
		// A null or empty target shows the placeholder and leaves endPositiion null for the spoken
		// text.
		if (TextUtils.isEmpty(orderEndAddress)) {
			orderEndPosition.setText("暂无");
		} else {
			endPositiion = orderEndAddress.split("\\(")[0];
			orderEndPosition.setText(orderInfo.getOrderTargetAddress());
		}
		orderEstimateDistance
				.setText("预计里程:" + orderInfo.getExpectDistance() + "公里");
		orderEstimateTime
				.setText("预计时间:" + orderInfo.getExpectDurationTime() + "分钟");
		String orderTypeStr = orderInfo.getOrderType();
		// Type OT00001 gets the blue styling and hides both the appointment time and the grab
		// button. The countdown and the close icon are then the only ways the window ends.
		if ("OT00001".equals(orderTypeStr)) {
			text = "您有一个立即订单,接单成功!";
			orderType.setText("立即订单");
			orderType.setBackgroundColor(getResources().getColor(R.color.blue));
			robOrder.setBackgroundColor(getResources().getColor(R.color.blue));
			pushOrderPredictTime.setVisibility(View.GONE);
			robOrder.setVisibility(View.GONE);
		} else {
			// orderTypeStr must be non-null here, because a switch on a null String throws
			// NullPointerException.
			switch (orderTypeStr) {
			case "OT00002":// 预约订单
				text = "您听到一个预约订单,起点" + startPositiion + "终点" + endPositiion;
				orderType.setText("预约订单");
				break;
			case "OT00003":// 接机订单
				text = "您听到一个接机订单,起点" + startPositiion + ",终点" + endPositiion;
				orderType.setText("接机订单");
				break;
			case "OT00004":// 送机订单
				text = "您听到一个送机订单,起点" + startPositiion + ",终点" + endPositiion;
				orderType.setText("送机订单");
				break;
			case "OT00005":// 半日租单
				text = "您听到一个半日租订单,起点" + startPositiion;
				orderType.setText("半日租订单");
				break;
			case "OT00006":// 全日租单
				text = "您听到一个全日租订单,起点" + startPositiion;
				orderType.setText("全日租订单");
				break;
			default:
				break;
			}
			// Every non-immediate type, including an unmatched code, gets the orange styling and
			// the visible grab button.
			orderType.setBackgroundColor(getResources().getColor(R.color.orange));
			pushOrderPredictTime.setVisibility(View.VISIBLE);
			robOrder.setVisibility(View.VISIBLE);
			// getNowDate returns null when useCarTime does not parse as yyyy-MM-dd HH:mm:ss; the
			// time row is then hidden.
			String predict = getNowDate(orderInfo.getUseCarTime());
			if (StringUtils.isEmpty(predict)) {
				pushOrderPredictTime.setVisibility(View.GONE);
			} else {
				pushOrderPredictTime.setText("预约时间:" + predict);
			}
		}
		// mTtsListener's callbacks are all empty, so finishing this announcement does not close
		// the window.
		mTts.startSpeaking(text, mTtsListener);
	}

	private void initViews() {
		pushOrderPredictTime = (TextView) findViewById(R.id.pushOrderPredictTime);
		dialog = new WhiteSnowLoadingDialog(this);
		closeImage = (ImageView) findViewById(R.id.closeImage);
		orderType = (TextView) findViewById(R.id.orderType);
		orderStartPosition = (TextView) findViewById(R.id.orderStartPosition);
		orderEndPosition = (TextView) findViewById(R.id.orderEndPosition);
		orderEstimateDistance = (TextView) findViewById(R.id.orderEstimateDistance);
		orderEstimateTime = (TextView) findViewById(R.id.orderEstimateTime);
		robOrder = (TextView) findViewById(R.id.robOrder);
		robOrder.setClickable(true);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕信息
		// Sets the window to 80% of the screen width, truncated to int; a 1080 px wide screen
		// gives 864 px.
		lp.width = (int) (d.widthPixels * 0.8); // 宽度设置为屏幕的0.8
		dialogWindow.setAttributes(lp);
	}

	/**
	 * 格式化用车时间，解析失败时返回null
	 */
	@SuppressLint("SimpleDateFormat")
	private String getNowDate(String time) {
		String s = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Parsing and then formatting with the same pattern returns the time in exactly that
			// layout. Any failure, including a null input, is caught, which leaves s null.
			Date currentTime = formatter.parse(time);
			s = formatter.format(currentTime);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * 参数设置
	 */
	private void setParam() {
		// 清空参数
		mTts.setParameter("params", null);
		// 根据合成引擎设置相应参数
		mTts.setParameter("engine_type", "cloud");
		mTts.setParameter("voice_name", "xiaoyan");// 设置发音人
		mTts.setParameter("speed", "50");
		mTts.setParameter("pitch", "50");
		mTts.setParameter("volume", "50");
		// 设置播放器音频流类型
		mTts.setParameter("stream_type", "3");
		// 设置播放合成音频打断音乐播放
		mTts.setParameter("request_audio_focus", "true");

		// 设置音频保存格式
		mTts.setParameter("audio_format", "wav");
		// 如果有SD卡则保存到SD卡否则保存到本地
		if (FileUtils.hasSdcard()) {
			// Synthesized audio goes to msc/tts.wav on external storage when FileUtils reports an
			// SD card, otherwise under the app's files directory.
			mTts.setParameter("tts_audio_path", Environment
					.getExternalStorageDirectory() + "/msc/tts.wav");
		} else {
			mTts.setParameter("tts_audio_path", getFilesDir()
					+ "/msc/tts.wav");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.closeImage:
			finish();
			break;
		case R.id.robOrder:
			// The countdown is cancelled first so the window cannot close while the request is in
			// flight. The button stays disabled until a callback re-enables it, which blocks
			// duplicate grabs.
			cancelCountDownTimer();
			robOrder.setClickable(false);
			RequestParams params = new RequestParams();
			params.addHeader("cookie", getCookieInfo(this));
			params.addBodyParameter("orderId", orderInfo.getOrderId());
			params.addBodyParameter("driverId", getDriverId(this));
			getEmployeeGrabOrderAction(params);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh wake lock is created on each resume and released on pause, so acquire and
		// release stay paired.
		wakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Posts the plain string EBA0001 to the default bus on every destruction, whatever the
		// grab outcome.
		EventBus.getDefault().post("EBA0001");
		cancelCountDownTimer();
		// Nulling mTts inside releaseTts makes the request callbacks' null checks skip speaking if
		// a reply arrives later.
		releaseTts();
	}

	private void releaseTts() {
		if (null != mTts) {
			mTts.stopSpeaking();
			mTts.destroy();
			mTts = null;
		}
	}

	private void wakeLock() {
		if (null == mPowerManager) {
			mPowerManager = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
		}
		// SCREEN_DIM_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps
		// it at least dim. acquire() has no timeout, so the lock is held until releaseWakeLock.
		mWakeLock = this.mPowerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "mWakeLock");
		mWakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}
		if (null != mPowerManager) {
			mPowerManager = null;
		}
	}

	/**
	 * 取消计时器
	 */
	private void cancelCountDownTimer() {
		// Nulling the timer makes a later call a no-op, for example the call from onDestroy after
		// a grab click.
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 抢单请求
	 * 
	 * @param params
	 */
	private void getEmployeeGrabOrderAction(RequestParams params) {
		utils.send(
				HttpRequest.HttpMethod.POST,
				"http://203.0.113.10:8080/call-car-core-interface/orderService/d_grabOrder.json",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						// The loading dialog opens when the request starts and is dismissed on
						// both success and failure.
						dialog.show();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						robOrder.setClickable(true);
						dialog.dismiss();
						// mTts is null if the activity was destroyed before the reply arrived.
						if (null != mTts) {
							mTts.startSpeaking("抢单失败,服务器连接异常", mTtsFinishListener);
						}
						showToast("" + arg0.toString());
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						robOrder.setClickable(true);
						dialog.dismiss();
						// Only the success path parses the body. The window then closes at once,
						// or after the spoken "taken by another driver" message.
						parseGrabOrderResult(arg0.result);
					}
				});
	}

	// 初始化监听。
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};

	// 合成监听器
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
									 String info) {
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
		}

		@Override
		public void onCompleted(SpeechError error) {

		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}
	};

	// 合成监听器
	private SynthesizerListener mTtsFinishListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
									 String info) {
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
		}

		// Closes the window only when the spoken message finishes without error; on a synthesis
		// error the window stays open.
		@Override
		public void onCompleted(SpeechError error) {
			if (error == null) {
				finish();
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	protected void parseGrabOrderResult(String result) {
		// The anonymous TypeToken subclass keeps the generic type QueryResult<String> for Gson.
		QueryResult<String> queryResult = new Gson().fromJson(result,
				new TypeToken<QueryResult<String>>() {
				}.getType());
		// A successful grab closes the window without speaking.
		if (queryResult.isSuccess()) {
			finish();
		} else if (null != mTts) {
			mTts.startSpeaking("已被其他司机抢单", mTtsFinishListener);
		}
	}
}
