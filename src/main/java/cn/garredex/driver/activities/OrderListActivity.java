/*
 * Shows the driver's orders of one kind, taken from the "orderType" intent extra, in a
 * pull-to-refresh list with three tabs: in service, awaiting payment and finished. A tab click
 * resets paging and the shared list. requestOrderListUrlWithOrderType then picks an endpoint from
 * the order type and tab, and getOrderListWithPage posts the driver id and page.
 * parseOrderListInfo fills mList, which the adapter displays. Paging through pageIndex and
 * isPullUp is reachable only on the finished tab, because only that tab turns pull mode on.
 * Adapter callbacks let the driver pick up a passenger, which posts to the server and then opens
 * ProcessingActivity, or dial the passenger.
 */
package cn.garredex.driver.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.adapter.OrderListAdapter;
import cn.garredex.driver.adapter.OrderListAdapter.CarryPasseagerListener;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.utils.CodeUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.List;

public class OrderListActivity extends BaseActivity implements
		OnClickListener, OnRefreshListener2<ListView>, OnItemClickListener,
		CarryPasseagerListener {
	/**
	 * Tab constants passed as orderState to requestOrderListUrlWithOrderType; the same values 0 to
	 * 2 are stored in runflag.
	 */
	public static final int runningOrderList = 0;
	public static final int waitPayOrderList = 1;
	public static final int historyOrderList = 2;
	private PullToRefreshListView orderListView;
	private OrderListAdapter adapter;
	/**
	 * Arrow and label views for each tab; each set*State method shows exactly one arrow and
	 * colours only its label with color_1.
	 */
	private TextView run_left, run_message, history_right, history_message,
			wait_pay_right, wait_pay_message;
	/**
	 * Backing list shared with the adapter by reference, so the adapter must be notified after
	 * every change.
	 */
	private List<OrderInfo> mList = new ArrayList<OrderInfo>();
	/**
	 * Order kind from the intent, 0 to 3; only 0 and 1 have endpoints in
	 * requestOrderListUrlWithOrderType.
	 */
	private int orderType;
	private TextView orderListBack;
	private TextView orderListTitle;
	private HttpUtils utils;
	private ProgressDialog dialog;
	private RelativeLayout running_order, wait_pay_order, history_order;
	/**
	 * Active tab (0 running, 1 waiting for payment, 2 history), passed on to the detail screen.
	 */
	private int runflag = 0;
	/**
	 * Page numbers start at 1; tab changes and pull-down reset it to 1, pull-up increments it, and
	 * each page asks for 10 rows.
	 */
	private int pageIndex = 1, pageSize = 10;
	/**
	 * True when the latest load came from a pull-up, so parseOrderListInfo appends instead of
	 * replacing.
	 */
	private boolean isPullUp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		utils = new HttpUtils();
		dialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		// Views must exist before initEvent and initData use them, and utils and dialog must exist
		// before initData starts the first request.
		initViews();
		initEvent();
		initData();
	}

	private void initData() {
		// A missing extra falls back to 0, immediate orders.
		orderType = getIntent().getIntExtra("orderType", 0);
		adapter = new OrderListAdapter(this, mList, this);
		orderListView.setAdapter(adapter);
		orderListView.setOnRefreshListener(this);
		setActivityTitleAndListViewMode(orderType);
		// Overrides the Mode.BOTH set in configPullToRefreshListView, because the start tab
		// (running) offers no pulling.
		orderListView.setMode(Mode.DISABLED);
		setRunningState();
		requestOrderListUrlWithOrderType(orderType, runningOrderList);
	}

	/**
	 * Types 2 and 3 get a title but no endpoint later; any other value leaves the title unchanged.
	 */
	private void setActivityTitleAndListViewMode(int orderType) {
		switch (orderType) {
		case 0:
			orderListTitle.setText("立即订单");
			break;
		case 1:
			orderListTitle.setText("预约订单");
			break;
		case 2:
			orderListTitle.setText("日租/半日租订单");
			break;
		case 3:
			orderListTitle.setText("接送机订单");
			break;

		default:
			break;
		}
	}

	/**
	 * Gson returns null for an empty body, which gives the "query failed" toast. On success with
	 * isPullUp, for example page 2 with 10 rows, the list grows from 10 to 20; otherwise it is
	 * replaced. On a server error, the list is left as it is and a message from CodeUtils is
	 * shown.
	 */
	private void parseOrderListInfo(ResponseInfo<String> json) {
		Gson gson = new Gson();
		QueryResult<List<OrderInfo>> result = gson.fromJson(json.result,
				new TypeToken<QueryResult<List<OrderInfo>>>() {
				}.getType());
		if (null == result) {
			Toast.makeText(OrderListActivity.this, "查询失败", Toast.LENGTH_SHORT)
					.show();
		} else {
			if (result.isSuccess()) {
				if (!isPullUp) {
					mList.clear();
				}
				mList.addAll(result.getResult());
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
						this,
						CodeUtils.getMessageWithCode(
								OrderListActivity.this,
								result.getExceptionMessage()),
						Toast.LENGTH_SHORT).show();
				// Still notifies so that a list just cleared by a tab click is shown as empty.
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void initEvent() {
		orderListBack.setOnClickListener(this);
		orderListView.setOnRefreshListener(this);
		orderListView.setOnItemClickListener(this);
		running_order.setOnClickListener(this);
		history_order.setOnClickListener(this);
		wait_pay_order.setOnClickListener(this);
	}

	private void initViews() {
		orderListBack = (TextView) findViewById(R.id.orderListBack);
		setTextViewTypeface(orderListBack);
		orderListTitle = (TextView) findViewById(R.id.orderListTitle);
		orderListView = (PullToRefreshListView) findViewById(R.id.orderListView);
		configPullToRefreshListView(orderListView);
		running_order = (RelativeLayout) findViewById(R.id.running_order);
		run_left = (TextView) findViewById(R.id.run_left);
		run_message = (TextView) findViewById(R.id.run_message);
		history_order = (RelativeLayout) findViewById(R.id.history_order);
		history_right = (TextView) findViewById(R.id.history_right);
		history_message = (TextView) findViewById(R.id.history_message);
		wait_pay_order = (RelativeLayout) findViewById(R.id.wait_pay_order);
		wait_pay_right = (TextView) findViewById(R.id.wait_pay_right);
		wait_pay_message = (TextView) findViewById(R.id.wait_pay_message);
		// Starts from page 1 with an empty list.
		isPullUp = false;
		pageIndex = 1;
		mList.clear();
	}

	private void setRunningState() {
		run_left.setVisibility(View.VISIBLE);
		run_message.setTextColor(getResources().getColor(R.color.color_1));
		history_right.setVisibility(View.GONE);
		history_message.setTextColor(getResources().getColor(R.color.color_2));
		wait_pay_right.setVisibility(View.GONE);
		wait_pay_message.setTextColor(getResources().getColor(R.color.color_2));
	}

	private void setHistoryState() {
		run_left.setVisibility(View.GONE);
		run_message.setTextColor(getResources().getColor(R.color.color_2));
		history_right.setVisibility(View.VISIBLE);
		history_message.setTextColor(getResources().getColor(R.color.color_1));
		wait_pay_right.setVisibility(View.GONE);
		wait_pay_message.setTextColor(getResources().getColor(R.color.color_2));
	}

	private void setWaitPayState() {
		run_left.setVisibility(View.GONE);
		run_message.setTextColor(getResources().getColor(R.color.color_2));
		history_right.setVisibility(View.GONE);
		history_message.setTextColor(getResources().getColor(R.color.color_2));
		wait_pay_right.setVisibility(View.VISIBLE);
		wait_pay_message.setTextColor(getResources().getColor(R.color.color_1));
	}

	/**
	 * 配置上拉下拉刷新列表及其提示文字
	 */
	private void configPullToRefreshListView(PullToRefreshListView listView) {
		// 设置为上拉下拉都可以
		listView.setMode(Mode.BOTH);
		// The (true, false) proxy is the pull-down header; (false, true) below is the pull-up
		// footer.
		ILoadingLayout topLayout = listView.getLoadingLayoutProxy(true, false);
		topLayout.setLastUpdatedLabel("刚刚");
		topLayout.setPullLabel("下拉可以刷新");
		topLayout.setRefreshingLabel("正在刷新...");
		topLayout.setReleaseLabel("释放可以刷新");
		ILoadingLayout footerLayout = listView
				.getLoadingLayoutProxy(false, true);
		footerLayout.setLastUpdatedLabel("刚刚");
		footerLayout.setPullLabel("上拉可以加载");
		footerLayout.setRefreshingLabel("正在加载...");
		footerLayout.setReleaseLabel("释放加载更多");
	}

	/**
	 * Sends driverId, pageIndex and pageSize as form fields with the session cookie header. The
	 * dialog shows in onStart and is dismissed on both outcomes. A failure shows nothing and keeps
	 * the current list.
	 */
	private void getOrderListWithPage(String orderListUrl) {
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(this));
		params.addBodyParameter("driverId", getDriverId(this));
		params.addBodyParameter("pageIndex", String.valueOf(pageIndex));
		params.addBodyParameter("pageSize", String.valueOf(pageSize));
		utils.send(HttpMethod.POST, orderListUrl, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						dialog.setMessage("正在连接服务器，请稍后...");
						dialog.setCanceledOnTouchOutside(false);
						// Back can hide the dialog but a touch outside cannot; hiding it does not
						// stop the request, and its result is still parsed.
						dialog.setCancelable(true);
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null != dialog && dialog.isShowing()) {
							dialog.dismiss();
						}
						// Ends a running pull animation, otherwise the header or footer stays in
						// its refreshing state.
						orderListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> json) {
						if (null != dialog && dialog.isShowing()) {
							dialog.dismiss();
						}
						orderListView.onRefreshComplete();
						parseOrderListInfo(json);
					}
				});
	}

	@Override
	public void onClick(View ctrl) {
		switch (ctrl.getId()) {
		case R.id.orderListBack:
			finish();
			break;
		// Each tab sets its highlight and pull mode, records runflag, resets to page 1, clears the
		// list and requests the matching state.
		case R.id.running_order:
			setRunningState();
			orderListView.setMode(Mode.DISABLED);
			runflag = 0;
			pageIndex = 1;
			mList.clear();
			requestOrderListUrlWithOrderType(orderType, runningOrderList);
			break;
		case R.id.wait_pay_order:
			orderListView.setMode(Mode.DISABLED);
			runflag = 1;
			pageIndex = 1;
			mList.clear();
			setWaitPayState();
			requestOrderListUrlWithOrderType(orderType, waitPayOrderList);
			break;
		case R.id.history_order:
			// History is the only tab with pulling enabled, so it is the only one that pages.
			orderListView.setMode(Mode.BOTH);
			runflag = 2;
			pageIndex = 1;
			mList.clear();
			setHistoryState();
			requestOrderListUrlWithOrderType(orderType, historyOrderList);
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the endpoint by kind and state and sets the adapter flag to the kind at once, before
	 * any response. A kind outside 0 and 1 sends nothing and only ends the pull animation.
	 */
	private void requestOrderListUrlWithOrderType(int orderType, int orderState) {
		switch (orderType) {
		case 0:
			if (orderState == runningOrderList) {
				getOrderListWithPage("http://203.0.113.10:8080/call-car-core-interface/orderService/d_immediateServiceOrderList.json");
			} else if (orderState == historyOrderList) {
				getOrderListWithPage("http://203.0.113.10:8080/call-car-core-interface/finishOrder/d_immediateFinishOrderList.json");
			} else if (orderState == waitPayOrderList) {
				getOrderListWithPage("http://203.0.113.10:8080/call-car-core-interface/waitPayOrder/d_immediateWaitPayOrderList.json");
			}
			adapter.setFlag(0);
			break;
		case 1:
			if (orderState == runningOrderList) {
				getOrderListWithPage("http://203.0.113.10:8080/call-car-core-interface/orderService/d_reserveServiceOrderList.json");
			} else if (orderState == historyOrderList) {
				getOrderListWithPage("http://203.0.113.10:8080/call-car-core-interface/finishOrder/d_reserveFinishOrderList.json");
			} else if (orderState == waitPayOrderList) {
				getOrderListWithPage("http://203.0.113.10:8080/call-car-core-interface/waitPayOrder/d_reserveWaitPayOrderList.json");
			}
			adapter.setFlag(1);
			break;

		default:
			orderListView.onRefreshComplete();
			break;
		}
	}

	/**
	 * Pull-down always reloads history, because only the history tab enables pull mode; page 1
	 * replaces the list.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		isPullUp = false;
		pageIndex = 1;
		requestOrderListUrlWithOrderType(orderType, historyOrderList);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		isPullUp = true;
		// For example, after the first page pageIndex becomes 2 and the returned rows are
		// appended.
		pageIndex++;
		requestOrderListUrlWithOrderType(orderType, historyOrderList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(this, OrderDetailActivity.class);
		// 列表带有下拉刷新头部，位置需减一
		intent.putExtra("orderId", mList.get(position - 1).getOrderId());
		// Tells the detail screen which tab the order came from.
		intent.putExtra("runflag", runflag);
		startActivity(intent);
	}

	@Override
	public void onCarryPassage(OrderInfo info) {
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(this));
		params.addBodyParameter("orderId", info.getOrderId());
		carryPassagerFromServer(params);
	}

	/**
	 * 接乘客
	 */
	private void carryPassagerFromServer(RequestParams parms) {
		// No progress dialog here; onStart only calls super, and a failure just shows a toast.
		utils.send(
				HttpMethod.POST,
				"http://203.0.113.10:8080/call-car-core-interface/orderService/d_pickCustomer.json",
				parms, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showToast("服务器连接异常");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						parseCarrypassage(responseInfo);
					}
				});
	}

	/**
	 * 解析接乘客服务端返回数据
	 */
	private void parseCarrypassage(ResponseInfo<String> info) {
		Gson gson = new Gson();
		// Parsed with a wildcard type because only the success flag and exception message are
		// read.
		QueryResult<?> result = gson.fromJson(info.result,
				new TypeToken<QueryResult<?>>() {
				}.getType());
		if (null == result) {
			showToast("接乘客失败");
		} else if (result.isSuccess()) {
			// Finishing removes this list from the back stack, so Back from ProcessingActivity
			// does not return to it.
			startActivity(new Intent(this, ProcessingActivity.class));
			finish();
		} else {
			Toast.makeText(
					OrderListActivity.this,
					CodeUtils.getMessageWithCode(this,
							result.getExceptionMessage()), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onCallPhoneToCustomer(OrderInfo info) {
		try {
			Intent intent = new Intent();
			// ACTION_DIAL only opens the dialler with the number filled in, so no call is placed
			// without the driver.
			intent.setAction(Intent.ACTION_DIAL);
			Uri data = Uri.parse("tel:" + info.getPassengerPhone());
			intent.setData(data);
			startActivity(intent);
		} catch (Exception e) {
			showToast("获取客户电话异常！");
			e.printStackTrace();
		}
	}
}
