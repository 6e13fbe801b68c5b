/*
 * Shows the driver's own page: it fills its views, wires their clicks, then posts a request that
 * fetches the driver's name, number and state code, and the code decides which of the four status
 * controls (driverStatus, go_rest, stop_rest, off_work) are visible. Tapping a status control
 * posts a start-work, end-work, start-rest or end-rest request. On success the visible controls
 * switch to the set for the new state, and starting or ending work also starts or stops
 * UploadLocationService. The other image buttons open order list, schedule, recharge and settings
 * screens. Every request shows the one shared loading dialog when it starts and dismisses it on
 * success or failure, where a connection-error toast appears.
 */
package cn.garredex.driver.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.activities.OrderListActivity;
import cn.garredex.driver.activities.RechargeActivity;
import cn.garredex.driver.activities.SettingActivity;
import cn.garredex.driver.activities.WorkingScheduleActivity;
import cn.garredex.driver.bean.DriverInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.service.UploadLocationService;
import cn.garredex.driver.utils.CodeUtils;
import cn.garredex.driver.views.CircleImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class MineFragment extends Fragment implements View.OnClickListener{

	private CircleImageView driverHeaderImage;
	private HttpUtils httpUtils;
	private BitmapUtils bitmapUtils;
	private ImageView driverHistoryOrder;
	private ImageView driverRecharge;
	private ImageView driverAppointmentOrder;
	private ImageView driverSetting;
	private TextView deiverNumber;
	private TextView deiverName;
	private TextView driverStatus;
	private TextView go_rest;
	private TextView stop_rest;
	private TextView off_work;
	/**
	 * Set in onAttach and used by the request callbacks for toasts and service start or stop, and
	 * by the schedule button.
	 */
	private Context context;
	/**
	 * One loading dialog shared by all five requests, created in initData before the first request
	 * is sent.
	 */
	private WhiteSnowLoadingDialog dialog;
	private ImageView schedule;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}
	
	/**
	 * The order matters: initViews fills the fields that initEvent dereferences. initData sends a
	 * request whose callbacks write to those views, so it runs last.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mine_layout, container, false);
		initViews(rootView);
		initEvent();
		initData();
		return rootView;
	}

	/**
	 * dialog and httpUtils must exist before getDriverInfo runs, because getDriverInfo sends
	 * through httpUtils and its callbacks show the dialog.
	 */
	private void initData() {
		dialog = new WhiteSnowLoadingDialog(getActivity());
		httpUtils = new HttpUtils();
		bitmapUtils = new BitmapUtils(getActivity());
		String driverId = BaseActivity.getDriverId(getActivity());
		getDriverInfo(driverId);
	}

	/**
	 * Posts driverId as a form body parameter, with the cookie kept by BaseActivity as a header.
	 * The reply goes to parseDriverInfo only on success; a failure just toasts.
	 */
	private void getDriverInfo(String driverId) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("driverId", driverId);
		params.addHeader("cookie", BaseActivity.getCookieInfo(getActivity()));
		String url = "http://203.0.113.10:8080/call-car-core-interface/driver/d_getDriverInfo.json";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				if(dialog != null) {
					dialog.show();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(context, "服务器连接异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(dialog != null) {
					dialog.dismiss();
				}
				parseDriverInfo(responseInfo);
				
			}
		});
		
	}

	/**
	 * The anonymous TypeToken subclass keeps the generic type QueryResult<DriverInfo>, which a
	 * plain class literal would lose to erasure. When isSuccess is false nothing is shown, not
	 * even a toast, unlike the four status requests.
	 */
	protected void parseDriverInfo(ResponseInfo<String> responseInfo) {
		Gson gson =new Gson();
		QueryResult<DriverInfo> info = gson.fromJson(responseInfo.result, new TypeToken<QueryResult<DriverInfo>>() {}.getType());
		if(info.isSuccess()) {
			DriverInfo driverInfo = info.getResult();
			refreshViewData(driverInfo);
		}
		
	}

	/**
	 * Only the four status controls change with the state; name and number are always set first. A
	 * code outside the listed cases leaves every control as the layout or an earlier call left it.
	 */
	private void refreshViewData(DriverInfo driverInfo) {
		deiverName.setText(driverInfo.getDriverName());
		deiverNumber.setText(driverInfo.getDriverNo());
		String driverState = driverInfo.getDriverState();
		// A Java switch on a String matches by equals, so the codes must match exactly, including
		// case.
		switch (driverState) {
		// This case hides go_rest and off_work but does not touch stop_rest, so stop_rest keeps
		// its layout or earlier visibility.
		case "DS00001":
			go_rest.setVisibility(View.GONE);
			off_work.setVisibility(View.GONE);
			driverStatus.setVisibility(View.VISIBLE);
			break;
		// These six codes share one layout: go_rest and off_work shown. parseStopRestkResult and
		// parseEmployeeStartWorkResult also set it on success.
		case "DS00006":
		case "DS00002":
		case "DS00003":
		case "DS00004":
		case "DS00005":
		case "OS00008":
			driverStatus.setVisibility(View.GONE);
			go_rest.setVisibility(View.VISIBLE);
			stop_rest.setVisibility(View.GONE);
			off_work.setVisibility(View.VISIBLE);
			break;
		// For example, "DS00007" shows stop_rest and off_work and hides driverStatus and go_rest,
		// the same set parseToRestkResult applies after a successful start-rest request.
		case "DS00007":
			driverStatus.setVisibility(View.GONE);
			go_rest.setVisibility(View.GONE);
			stop_rest.setVisibility(View.VISIBLE);
			off_work.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * All nine clickable views share this fragment as listener, so onClick tells them apart by
	 * view id.
	 */
	private void initEvent() {
		driverHistoryOrder.setOnClickListener(this);
		driverRecharge.setOnClickListener(this);
		driverAppointmentOrder.setOnClickListener(this);
		driverSetting.setOnClickListener(this);
		driverStatus.setOnClickListener(this);
		go_rest.setOnClickListener(this);
		stop_rest.setOnClickListener(this);
		off_work.setOnClickListener(this);
		schedule.setOnClickListener(this);
		
	}

	private void initViews(View rootView) {
		driverHeaderImage = (CircleImageView)rootView.findViewById(R.id.driverHeaderImage);
		deiverNumber = (TextView) rootView.findViewById(R.id.deiverNumber);
		deiverName = (TextView) rootView.findViewById(R.id.deiverName);
		driverStatus = (TextView) rootView.findViewById(R.id.driverStatus);
		go_rest = (TextView) rootView.findViewById(R.id.go_rest);
		stop_rest = (TextView) rootView.findViewById(R.id.stop_rest);
		off_work = (TextView) rootView.findViewById(R.id.off_work);
		driverHistoryOrder = (ImageView) rootView.findViewById(R.id.driverHistoryOrder);
		driverRecharge = (ImageView) rootView.findViewById(R.id.driverRecharge);
		driverAppointmentOrder = (ImageView) rootView.findViewById(R.id.driverAppointmentOrder);
		driverSetting = (ImageView) rootView.findViewById(R.id.driverSetting);
		schedule = (ImageView) rootView.findViewById(R.id.schedule);
	}

	@Override
	public void onClick(View v) {
		// Each status click builds fresh RequestParams holding the cookie header and driverId;
		// none are reused between requests.
		switch (v.getId()) {
		case R.id.driverStatus://未上班
			RequestParams params = new RequestParams();
			params.addHeader("cookie", BaseActivity.getCookieInfo(getActivity()));
			params.addBodyParameter("driverId", BaseActivity.getDriverId(getActivity()));
			getEmployeeStartWorkAction(params);
			break;
			
		case R.id.off_work://下班
			RequestParams param = new RequestParams();
			param.addHeader("cookie", BaseActivity.getCookieInfo(getActivity()));
			param.addBodyParameter("driverId", BaseActivity.getDriverId(getActivity()));
			getEmployeeEndWorkAction(param);
			break;
		case R.id.go_rest:
			RequestParams pa = new RequestParams();  
			pa.addHeader("cookie", BaseActivity.getCookieInfo(getActivity()));
			pa.addBodyParameter("driverId", BaseActivity.getDriverId(getActivity()));
			toRest(pa);
			break;
		case R.id.stop_rest:
			RequestParams p = new RequestParams();
			p.addHeader("cookie", BaseActivity.getCookieInfo(getActivity()));
			p.addBodyParameter("driverId", BaseActivity.getDriverId(getActivity()));
			stopRest(p);
			break;
		case R.id.driverHistoryOrder:
			Intent intent = new Intent(getActivity(), OrderListActivity.class);
			// The orderType extra is the only difference from the appointment button below, which
			// passes 1 to the same activity.
			intent.putExtra("orderType", 0);
			startActivity(intent);
			break;
		case R.id.driverAppointmentOrder:
			Intent intent1 = new Intent(getActivity(), OrderListActivity.class);
			intent1.putExtra("orderType", 1);
			startActivity(intent1);
			break;
		case R.id.schedule:
			// Starts the activity from the attached context rather than through the fragment's own
			// startActivity.
			context.startActivity(new Intent(context, WorkingScheduleActivity.class));
			break;
		case R.id.driverRecharge:
			Intent intent2 = new Intent(getActivity(), RechargeActivity.class);
			startActivity(intent2);
			break;
		case R.id.driverSetting:
			Intent intent3 = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent3);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the end-rest request; the reply body goes to parseStopRestkResult only on success.
	 */
	private void stopRest(RequestParams params) {
		String url = "http://203.0.113.10:8080/call-car-core-interface/driver/d_driverEndRest.json";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if(dialog != null) {
					dialog.show();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(context, "服务器连接异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(dialog != null) {
					dialog.dismiss();
				}
				String result = responseInfo.result;
				parseStopRestkResult(result);
			}
		});
	}

	/**
	 * On success this shows go_rest and off_work, the same set as the working-state codes in
	 * refreshViewData. On failure the server's exceptionMessage is mapped to text through
	 * CodeUtils and toasted.
	 */
	protected void parseStopRestkResult(String result) {
		Gson gson = new Gson();
		QueryResult<String> info = gson.fromJson(result, new TypeToken<QueryResult<String>>() {}.getType());
		if(info.isSuccess()) {
			driverStatus.setVisibility(View.GONE);
			go_rest.setVisibility(View.VISIBLE);
			stop_rest.setVisibility(View.GONE);
			off_work.setVisibility(View.VISIBLE);
		}else {
			Toast.makeText(context, CodeUtils.getMessageWithCode(context, info.getExceptionMessage()), Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Posts the start-rest request; it can be sent only while go_rest is visible.
	 */
	private void toRest(RequestParams params) {
		String url = "http://203.0.113.10:8080/call-car-core-interface/driver/d_driverStartRest.json";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if(dialog != null) {
					dialog.show();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(context, "服务器连接异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(dialog != null) {
					dialog.dismiss();
				}
				String result = responseInfo.result;
				parseToRestkResult(result);
			}
		});
	}

	/**
	 * On success this shows stop_rest and off_work and hides go_rest, matching the "DS00007" case
	 * in refreshViewData.
	 */
	protected void parseToRestkResult(String result) {
		Gson gson = new Gson();
		QueryResult<String> info = gson.fromJson(result, new TypeToken<QueryResult<String>>() {}.getType());
		if(info.isSuccess()) {
			driverStatus.setVisibility(View.GONE);
			go_rest.setVisibility(View.GONE);
			stop_rest.setVisibility(View.VISIBLE);
			off_work.setVisibility(View.VISIBLE);
		}else {
			Toast.makeText(context, CodeUtils.getMessageWithCode(context, info.getExceptionMessage()), Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Posts the start-work request sent from the driverStatus button.
	 */
	private void getEmployeeStartWorkAction(RequestParams params) {
		String url = "http://203.0.113.10:8080/call-car-core-interface/driver/d_driverStartWork.json";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if(dialog != null) {
					dialog.show();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(context, "服务器连接异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(dialog != null) {
					dialog.dismiss();
				}
				String result = responseInfo.result;
				parseEmployeeStartWorkResult(result);
			}
		});
	}

	/**
	 * On success this shows the working-state controls and starts UploadLocationService through
	 * the attached context. Android runs one instance of a service, so a repeated start reaches
	 * the running service instead of creating a second one.
	 */
	protected void parseEmployeeStartWorkResult(String result) {
		Gson gson = new Gson();
		QueryResult<String> info = gson.fromJson(result, new TypeToken<QueryResult<String>>() {}.getType());
		if(info.isSuccess()) {
			driverStatus.setVisibility(View.GONE);
			go_rest.setVisibility(View.VISIBLE);
			stop_rest.setVisibility(View.GONE);
			off_work.setVisibility(View.VISIBLE);
			Intent intent = new Intent(context, UploadLocationService.class);
			context.startService(intent);
		}else {
			Toast.makeText(context, CodeUtils.getMessageWithCode(context, info.getExceptionMessage()), Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Posts the end-work request sent from off_work.
	 */
	private void getEmployeeEndWorkAction(RequestParams params) {
		String url = "http://203.0.113.10:8080/call-car-core-interface/driver/d_driverEndWork.json";
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if(dialog != null) {
					dialog.show();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(context, "服务器连接异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(dialog != null) {
					dialog.dismiss();
				}
				String result = responseInfo.result;
				parseEmployeeEndWorkResult(result);
			}
		});
	}

	/**
	 * On success only driverStatus stays visible, and UploadLocationService is stopped, undoing
	 * what parseEmployeeStartWorkResult started. On failure the mapped server message is toasted
	 * and the views stay as they were.
	 */
	protected void parseEmployeeEndWorkResult(String result) {
		Gson gson = new Gson();
		QueryResult<String> info = gson.fromJson(result, new TypeToken<QueryResult<String>>() {}.getType());
		if(info.isSuccess()) {
			driverStatus.setVisibility(View.VISIBLE);
			go_rest.setVisibility(View.GONE);
			stop_rest.setVisibility(View.GONE);
			off_work.setVisibility(View.GONE);
			Intent intent = new Intent(context, UploadLocationService.class);
			context.stopService(intent);
		}else {
			Toast.makeText(context, CodeUtils.getMessageWithCode(context, info.getExceptionMessage()), Toast.LENGTH_SHORT).show();
		}
	}
	
	
}
