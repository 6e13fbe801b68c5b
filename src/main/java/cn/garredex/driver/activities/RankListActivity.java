/*
 * Shows a pull-to-refresh ranking list filled with twenty placeholder rows, lets the user switch
 * the header between a today tab and a this-month tab, and closes on the back label. onCreate
 * inflates the layout and calls initView, which configures the list, binds the adapter and
 * registers this activity as click, item-click and refresh listener. A pull in either direction
 * loads nothing: it posts message 0 to myHandler with a three-second delay, and the handler then
 * ends the refresh animation.
 */
package cn.garredex.driver.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.adapter.RankListAdapter;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class RankListActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener{
	private TextView orderListBack;
	/**
	 * Both ends of this list accept a pull, and it must be assigned in initView before myHandler
	 * calls onRefreshComplete on it.
	 */
	private PullToRefreshListView ranklist_listview;
	private RankListAdapter adapter;
	private TextView tv_now_day,tv_now_month; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranklist);
		initView();
	}
	
	private void initView(){
		//初始化控件
		ranklist_listview = (PullToRefreshListView) findViewById(R.id.orderListView);
		// Works on the view fetched just above, so it has to come after findViewById or it would
		// receive null.
		configPullToRefreshListView(ranklist_listview);
		orderListBack = (TextView) findViewById(R.id.orderListBack);
		setTextViewTypeface(orderListBack);
		tv_now_day = (TextView) findViewById(R.id.tv_now_day);
		tv_now_month = (TextView) findViewById(R.id.tv_now_month);
		
		//初始化数据
		adapter = new RankListAdapter(this, testDate());
		ranklist_listview.setAdapter(adapter);
		
		//设置监听
		ranklist_listview.setOnRefreshListener(this);
		ranklist_listview.setOnItemClickListener(this);
		orderListBack.setOnClickListener(this);
		tv_now_day.setOnClickListener(this);
		tv_now_month.setOnClickListener(this);
	}
	private void configPullToRefreshListView(PullToRefreshListView pullToRefreshListView) {
		// BOTH enables pull-down at the top and pull-up at the bottom, which reach
		// onPullDownToRefresh and onPullUpToRefresh respectively.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);// 设置刷新模式
		
		// The (true, false) flags select only the header layout, so these four labels apply to the
		// pull-down state; the (false, true) call below selects only the footer.
		ILoadingLayout startLabels = pullToRefreshListView.getLoadingLayoutProxy(true, false);// 获取头控件，方便自定义文本等操作
		startLabels.setLastUpdatedLabel("刚刚");// 自定义最近更新文本
		startLabels.setPullLabel("下拉可以刷新");// 自定义下拉时文本
		startLabels.setRefreshingLabel("正在刷新...");// 自定义正在刷新文本
		startLabels.setReleaseLabel("释放可以刷新");// 自定义释放时文本
		
		ILoadingLayout endLabels = pullToRefreshListView.getLoadingLayoutProxy(false, true);// 同上
		endLabels.setLastUpdatedLabel("刚刚");
		endLabels.setPullLabel("上拉可以加载");
		endLabels.setRefreshingLabel("正在加载...");
		endLabels.setReleaseLabel("释放加载更多");
	}
	
	/**
	 * Returns a new list of twenty identical "aa" entries, so the adapter always starts with
	 * exactly twenty rows.
	 */
	private List<String> testDate(){
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			list.add("aa");
		}
		return list;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.orderListBack:
			finish();
			break;
		//今日排行
		case R.id.tv_now_day:
			// Selecting today gives the day label its pressed icon and the month label its normal
			// one. setBounds is required because setCompoundDrawables draws with the drawable's
			// current bounds, which are otherwise empty and would draw nothing.
			Drawable left_drawable=getResources().getDrawable(R.drawable.now_day_down); 
			left_drawable.setBounds(0, 0, left_drawable.getMinimumWidth(), left_drawable.getMinimumHeight());
			Drawable right_drawable=getResources().getDrawable(R.drawable.now_month_normal); 
			right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());

			// The day icon sits in the right slot and the month icon in the left slot; both
			// branches use the same slots, so only the icon state swaps, never its position.
			tv_now_day.setCompoundDrawables(null, null, left_drawable, null); 
			tv_now_month.setCompoundDrawables(right_drawable, null, null, null); 
			break;
		//本月排行
		case R.id.tv_now_month:
			// Mirror of the today case with pressed and normal swapped, which selects the month
			// tab.
			Drawable left_drawable2=getResources().getDrawable(R.drawable.now_day_normal); 
			left_drawable2.setBounds(0, 0, left_drawable2.getMinimumWidth(), left_drawable2.getMinimumHeight());
			Drawable right_drawable2=getResources().getDrawable(R.drawable.now_month_down); 
			right_drawable2.setBounds(0, 0, right_drawable2.getMinimumWidth(), right_drawable2.getMinimumHeight());
			
			tv_now_day.setCompoundDrawables(null, null, left_drawable2, null); 
			tv_now_month.setCompoundDrawables(right_drawable2, null, null, null); 
			break;

		default:
			break;
		}

	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	       // No data is fetched; after 3000 ms message 0 reaches myHandler, which closes the
	       // refresh indicator. Several quick pulls queue several messages, and each one calls
	       // onRefreshComplete.
	       myHandler.sendEmptyMessageDelayed(0, 3000);  
		
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	       myHandler.sendEmptyMessageDelayed(0, 3000);
	}

	
	/**
	 * Built on the UI thread with that thread's looper, so handleMessage runs there and may touch
	 * the list view; only what == 0 has any effect.
	 */
	Handler myHandler  = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ranklist_listview.onRefreshComplete();
				break;

			default:
				break;
			}
		}
		
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
}
