/*
 * Drives a driver's home screen. When the view is built it fetches the driver's unfinished orders
 * and a summary of completed orders for a date range, then shows counts, turnover and a star
 * rating. Both requests go through one shared HttpUtils instance and one loading dialog, which is
 * shown when a request starts and dismissed when it ends. String messages from EventBus, received
 * only between attach and detach, either fetch the running orders again or switch the
 * push-connection icon. The date fields open a calendar picker that writes the chosen day back
 * into the field, and the query button reads that field when it is pressed.
 */
package cn.garredex.driver.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.activities.OrderListActivity;
import cn.garredex.driver.activities.ProcessingActivity;
import cn.garredex.driver.activities.RankListActivity;
import cn.garredex.driver.activities.SoftwareInstruction;
import cn.garredex.driver.bean.DriverOrderStatisticsInfo;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.bean.RunningOrderInfo;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.service.ComputeDistanceService;
import cn.garredex.driver.utils.AppManager;
import cn.garredex.driver.utils.DateUtils;
import cn.garredex.driver.views.GifView;
import cn.garredex.driver.views.RoundImageView;
import cn.garredex.driver.views.WhewView;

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
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListenOrderFragment extends Fragment implements View.OnClickListener {
	private WhewView wv;
	private ImageView pushConnectionState;
	private boolean isClickable = true;
	/**
	 * Read by the synthesizer listener to choose which animation to unpause: 1 selects the
	 * immediate-order GIF, and any other value, 0 included, selects the booked-order GIF.
	 */
	private int play_number;

	private View listenOrderLine;
	/**
	 * One dialog instance serves both requests, so whichever response arrives first dismisses it.
	 */
	private WhiteSnowLoadingDialog dialog;
	public TextView ListenerOrderTitle;
	private TextView look_immediately, notice_immediately,
			look_order, notice_order, begin_time, end_time, order_count,
			order_turnover, grade, rank_list_tv, look_more_instruction;

	private RatingBar quality_count;
	private GifView play_imediately, play_order;
	private Button query_statistics;
	private RelativeLayout immediaately_layout, order_layout;
	/**
	 * Set to the host activity in onAttach; showTimePicker casts it back to Activity to read the
	 * screen size.
	 */
	private Context context;
	private HttpUtils httpUtils;
	private RoundImageView image;
	// 开始时间、结束时间
	private String _begin_time, _end_time;
	// 设置日期起始时间
	private Calendar nextYear;
	/**
	 * Lower bound of the picker's date range; clear() zeroes every time field before the date is
	 * set.
	 */
	private Calendar month;
	private String qualityCount;
	// 合成对象
	private SpeechSynthesizer mTts;
	private String text;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration here is paired with the unregister call in onDetach, so the @Subscribe
		// handlers only fire while the fragment is attached.
		this.context = activity;
		// 注册eventbus
		EventBus.getDefault().register(this);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listen_order_layout,
				null);
		// initData must run first, because init ends by calling getOrderStatistics, which needs
		// httpUtils to already exist.
		initData();
		init(view);
		// Together with the statistics request issued inside init, two requests are started here,
		// and both use the same dialog.
		getRunningOrder();
		return view;
	}

	private void init(View v) {
		look_more_instruction = (TextView) v
				.findViewById(R.id.look_more_instruction);
		// The dialog has to exist before getOrderStatistics runs at the end of this method,
		// because that request's onStart shows it.
		dialog = new WhiteSnowLoadingDialog(context);
		ListenerOrderTitle = (TextView) v.findViewById(R.id.mainTitle);
		ListenerOrderTitle.setText("蓝码约车司机端");
		// The synthesizer is created with an init listener that ignores its result code, and
		// onDestroyView releases it.
		mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
		look_immediately = (TextView) v.findViewById(R.id.look_immediately);
		notice_immediately = (TextView) v.findViewById(R.id.notice_immediately);
		// 获取TextView的Paint，设置下划线
		look_immediately.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// 抗锯齿
		look_immediately.getPaint().setAntiAlias(true);
		look_order = (TextView) v.findViewById(R.id.look_order);
		notice_order = (TextView) v.findViewById(R.id.notice_order);
		// 下划线
		look_order.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// 抗锯齿
		look_order.getPaint().setAntiAlias(true);
		look_order.setOnClickListener(this);
		look_immediately.setOnClickListener(this);
		immediaately_layout = (RelativeLayout) v
				.findViewById(R.id.immediaately_layout);
		order_layout = (RelativeLayout) v.findViewById(R.id.order_layout);
		play_imediately = (GifView) v.findViewById(R.id.play_imediately);
		play_order = (GifView) v.findViewById(R.id.play_order);
		begin_time = (TextView) v.findViewById(R.id.begin_time);
		end_time = (TextView) v.findViewById(R.id.end_time);
		query_statistics = (Button) v.findViewById(R.id.query_statistics);
		order_count = (TextView) v.findViewById(R.id.order_count);
		order_turnover = (TextView) v.findViewById(R.id.order_turnover);
		quality_count = (RatingBar) v.findViewById(R.id.quality_count);
		grade = (TextView) v.findViewById(R.id.grade);
		rank_list_tv = (TextView) v.findViewById(R.id.rank_list_tv);

		// Both GIF views load the same raw animation and start paused; only onSpeakBegin in the
		// synthesizer listener unpauses one.
		play_imediately.setMovieResource(R.raw.play);
		play_order.setMovieResource(R.raw.play);
		play_imediately.setPaused(true);
		play_order.setPaused(true);

		pushConnectionState = (ImageView) v
				.findViewById(R.id.pushConnectionState);

		play_imediately.setOnClickListener(this);
		play_order.setOnClickListener(this);
		begin_time.setOnClickListener(this);
		end_time.setOnClickListener(this);
		query_statistics.setOnClickListener(this);
		rank_list_tv.setOnClickListener(this);
		look_more_instruction.setOnClickListener(this);
		// Upper bound of the picker range: the current moment plus one day, so that today itself
		// can be selected.
		nextYear = Calendar.getInstance();
		nextYear.add(Calendar.DAY_OF_MONTH, 1);
		month = Calendar.getInstance();
		month.clear();
		// Calendar months are zero-based, so month 0 is January.
		month.set(2016, 0, 1);

		// 获取当前月份第一天
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);// 设置为1号,当前日期既为本月第一天
		cal.getTime();

		// The default range runs from the first day of the current month up to today. For example,
		// on the 17th of a month, begin shows the 1st and end shows the 17th, both in yyyy-MM-dd
		// form.
		begin_time.setText("" + dateFormater.format(cal.getTime()));

		// 设置结束日期
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String now_time = formatter.format(new Date());
		end_time.setText(now_time);
		// The values are read back from the text views, so the first query uses exactly the dates
		// being displayed.
		_begin_time = begin_time.getText().toString().trim();
		_end_time = end_time.getText().toString().trim();
		getOrderStatistics(_begin_time, _end_time);

	}

	private void initData() {
		httpUtils = new HttpUtils();
	}

	/**
	 * Posts the driver id, with the stored cookie sent as a header, and hands the raw JSON to
	 * parseRunningOrderResult. This also runs again whenever EventBus delivers one of three
	 * specific codes.
	 */
	private void getRunningOrder() {
		RequestParams params = new RequestParams();
		params.addHeader("cookie", BaseActivity.getCookieInfo(context));
		params.addBodyParameter("driverId", BaseActivity.getDriverId(context));
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.10:8080/garredex-call-car-core-interface/orderService/d_getOrderNoFinish.json",
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						dialog.show();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// The null check and the isShowing check guard against dismissing a dialog
						// that the other request has already closed.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Toast.makeText(context, "服务器连接异常", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						String result = info.result;
						parseRunningOrderResult(result);
						Log.e("tag", "tag");
					}
				});
	}

	private void parseRunningOrderResult(String json) {
		// The anonymous TypeToken subclass keeps the nested generic types, so Gson builds
		// OrderInfo lists rather than untyped maps.
		QueryResult<RunningOrderInfo<List<OrderInfo>, List<OrderInfo>>> result = new Gson()
				.fromJson(
						json,
						new TypeToken<QueryResult<RunningOrderInfo<List<OrderInfo>, List<OrderInfo>>>>() {
						}.getType());
		// When the response is not successful, neither layout changes and both keep the visibility
		// they had before.
		if (result.isSuccess()) {
			List<OrderInfo> runningOrderList = result.getResult()
					.getRunningOrderList();
			List<OrderInfo> waitServiceOrderList = result.getResult()
					.getWaitServiceOrderList();
			if (runningOrderList != null && runningOrderList.size() > 0) {
				// Only the first running order is examined. If its state matches the code and
				// AppManager reports ComputeDistanceService as not working, the service is started
				// with that order's id.
				boolean isRunning = AppManager.isServiceWork(context,
						"ComputeDistanceService");
				if ("OS00005".equals(runningOrderList.get(0).getOrderState())
						&& !isRunning) {
					Intent intent = new Intent(context,
							ComputeDistanceService.class);
					intent.putExtra("orderId", runningOrderList.get(0)
							.getOrderId());
					context.startService(intent);
				}
				// For example, two running orders produce "您有2个服务中订单". A null or empty list hides
				// the whole layout instead.
				notice_immediately
						.setText("您有" + runningOrderList.size() + "个服务中订单");
				immediaately_layout.setVisibility(View.VISIBLE);
			} else {
				immediaately_layout.setVisibility(View.GONE);
			}
			if (waitServiceOrderList != null && waitServiceOrderList.size() > 0) {
				notice_order.setText("您有" + waitServiceOrderList.size()
						+ "个待服务订单");
				order_layout.setVisibility(View.VISIBLE);
			} else {
				order_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 获取订单统计
	 */
	private void getOrderStatistics(String GTE_beginServiceTime,
			String LTE_beginServiceTime) {
		// The two dates are sent as startTime and endTime in the yyyy-MM-dd text form taken from
		// the date fields.
		RequestParams params = new RequestParams();
		params.addHeader("cookie", BaseActivity.getCookieInfo(context));
		params.addBodyParameter("driverId", BaseActivity.getDriverId(context));
		params.addBodyParameter("startTime", GTE_beginServiceTime);
		params.addBodyParameter("endTime", LTE_beginServiceTime);
		httpUtils
				.send(HttpRequest.HttpMethod.POST,
						"http://203.0.113.10:8080/garredex-call-car-core-interface/finishOrder/d_finishOrderStatistics.json",
						params, new RequestCallBack<String>() {

							@Override
							public void onStart() {
								super.onStart();
								dialog.show();
							}

							@Override
							public void onFailure(HttpException arg0,
									String arg1) {
								dialog.dismiss();
								Toast.makeText(context, "服务器连接异常",
										Toast.LENGTH_SHORT).show();
								// When the request fails, the rating falls back to 5 stars and
								// "5.00分", so the card still shows a value.
								quality_count.setRating(5.0f);
								grade.setText("5.00分");

							}

							@Override
							public void onSuccess(ResponseInfo<String> info) {
								Log.v("info", info.result);
								dialog.dismiss();
								parseOrderStatistics(info.result);
							}
						});
	}

	private void parseOrderStatistics(String result) {
		QueryResult<DriverOrderStatisticsInfo> info = new Gson().fromJson(
				result,
				new TypeToken<QueryResult<DriverOrderStatisticsInfo>>() {
				}.getType());
		// A response that is not successful gets the same 5-star default as a network failure.
		if (info.isSuccess()) {
			fillDate(info);
		} else {
			quality_count.setRating(5.0f);
			grade.setText("5.00分");
		}
	}

	/**
	 * qualityCount comes as a string and is parsed as a float. For example, "4.5" sets 4.5 stars
	 * and the label "4.5分". Float.parseFloat throws on null or on text that is not a number.
	 */
	private void fillDate(QueryResult<DriverOrderStatisticsInfo> info) {
		order_count.setText(String.valueOf(info.getResult().getOrderCount()));
		order_turnover
				.setText(String.valueOf(info.getResult().getTurnover()));
		qualityCount = info.getResult().getQualityCount();
		quality_count.setRating(Float.parseFloat(qualityCount));
		grade.setText(qualityCount + "分");
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id, because every clickable view in init registers this fragment as
		// its listener.
		switch (v.getId()) {
		case R.id.look_immediately:
			context.startActivity(new Intent(context,
					ProcessingActivity.class));
			break;
		case R.id.look_order:
			Intent intent = new Intent(context, OrderListActivity.class);
			// orderType 1 is passed to OrderListActivity, which uses it to choose which list to
			// show.
			intent.putExtra("orderType", 1);
			context.startActivity(intent);
			break;
		case R.id.begin_time:
			showTimePicker(begin_time);
			break;
		case R.id.end_time:
			showTimePicker(end_time);
			break;
		case R.id.query_statistics:
			// trim() strips the trailing space that the picker's "yyyy-MM-dd " format adds, so the
			// server receives plain dates.
			String _begin_time = begin_time.getText().toString().trim();
			String _end_time = end_time.getText().toString().trim();
			getOrderStatistics(_begin_time, _end_time);
			break;
		case R.id.rank_list_tv:
			startActivity(new Intent(context, RankListActivity.class));
			break;
		case R.id.look_more_instruction:
			startActivity(new Intent(context, SoftwareInstruction.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Inflates a CalendarPickerView from R.layout.dialog and limits it to the range from month to
	 * nextYear. It preselects the date already in the field, or today if the field is empty.
	 */
	private void showTimePicker(final TextView text) {
		final CalendarPickerView dialogView = (CalendarPickerView) LayoutInflater
				.from(context).inflate(R.layout.dialog, null, false);
		if (text.getText().toString().equals("")) {
			dialogView.init(month.getTime(), nextYear.getTime())
					.withSelectedDate(new Date());

		} else {
			// The field's text is parsed as yyyy-MM-dd; DateUtils returns the Date the picker will
			// preselect.
			Date date = DateUtils.getDate(
					text.getText().toString(), "yyyy-MM-dd");
			dialogView.init(month.getTime(), nextYear.getTime())
					.withSelectedDate(date);
		}
		Dialog alertDialog = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("请选择时间")
				.setView(dialogView)
				.setNeutralButton("返回", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The selected Date goes through GregorianCalendar and is then formatted
						// with a trailing space, which onClick later trims.
						long sd = dialogView.getSelectedDate().getTime();
						Date dat = new Date(sd);
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTime(dat);
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd ");
						String sb = format.format(gc.getTime());
						System.out.println(sb);

						text.setText(sb);
						dialogInterface.dismiss();
					}
				}).create();

		alertDialog.show();
		// The resize happens after show(), so it acts on the window that has already been created.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Makes the dialog nearly full screen. For example, a 1080x1920 display gives a window of
		// 1070 by 1820 pixels.
		alertDialog.getWindow().setLayout(width - 10, height - 100);
	}

	/**
	 * 处理立即服务订单
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleImmediatelyOrderAction(String message) {
		// All four subscribers take a String, so every String event reaches each of them, and each
		// one ignores any code other than its own.
		if ("EBA0003".equals(message)) {
			getRunningOrder();
		}
	}

	/**
	 * 关闭待服务订单界面
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleCloseActivityAction(String message) {
		if ("EBA0002".equals(message)) {
			getRunningOrder();
		}
	}

	/**
	 * 处理服务完成
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleCommitOrderAction(String message) {
		if ("EBA0004".equals(message)) {
			getRunningOrder();
		}
	}

	/**
	 * 推送服务连接状态
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handlePushConnectionAction(String message) {
		// One code turns the icon on and the other turns it off; any other message leaves the icon
		// unchanged.
		if ("EBA0006".equals(message)) {
			pushConnectionState.setImageResource(R.drawable.icon_light_on);
		} else if ("EBA0007".equals(message)) {
			pushConnectionState.setImageResource(R.drawable.icon_light_off);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The synthesizer is released with the view because it is created again in init each time
		// onCreateView runs.
		mTts.destroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregistering here matches the registration in onAttach, which stops events from
		// reaching a detached fragment.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 初始化监听。
	 */
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};

	/**
	 * 合成回调监听。
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
			Log.e("tag", "开始播报");
			if (1 == play_number) {
				play_imediately.setPaused(false);
			} else {
				play_order.setPaused(false);
			}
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
}
