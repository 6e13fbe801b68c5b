/*
 * Binds a list of OrderInfo to item_order_list rows, reusing row views through a ViewHolder stored
 * in each view's tag. The order type code is mapped to a label, the time falls back to the
 * creation time, and an empty passenger name gets a placeholder. The pick-up and call buttons
 * appear only when setFlag(1) is in effect and the order state matches. Taps on them go to
 * CarryPasseagerListener with that row's order.
 */
package cn.garredex.driver.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.OrderInfo;

import java.util.List;

/**
 * 订单列表：类型、起止地点、用车时间和乘客；等待服务的预约单可接乘客、联系乘客
 */
public class OrderListAdapter extends BaseAdapter {

	public interface CarryPasseagerListener {
		void onCarryPassage(OrderInfo info);

		void onCallPhoneToCustomer(OrderInfo info);
	}

	private static final String[] ORDER_TYPES = { "立即单", "预约单", "接机单", "送机单", "半日租单", "全日租单" };

	private Context context;
	private List<OrderInfo> mList;
	private CarryPasseagerListener listener;
	/** 0 立即订单，1 预约订单 */
	private int flag;

	public OrderListAdapter(Context context, List<OrderInfo> list, CarryPasseagerListener listener) {
		this.context = context;
		// The list is held by reference, so changes the caller makes show after
		// notifyDataSetChanged. getCount treats null as empty, but getItem and getView expect a
		// list.
		this.mList = list;
		this.listener = listener;
	}

	/**
	 * flag starts at 0, so the action buttons stay hidden until setFlag(1); this call redraws
	 * every row.
	 */
	public void setFlag(int flag) {
		this.flag = flag;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_order_list, parent, false);
			holder = new ViewHolder();
			holder.type = (TextView) convertView.findViewById(R.id.itemOrderType);
			holder.begin = (TextView) convertView.findViewById(R.id.itemOrderBegin);
			holder.target = (TextView) convertView.findViewById(R.id.itemOrderTarget);
			holder.time = (TextView) convertView.findViewById(R.id.itemOrderTime);
			holder.passenger = (TextView) convertView.findViewById(R.id.itemOrderPassenger);
			holder.actions = convertView.findViewById(R.id.itemOrderActions);
			holder.carry = (TextView) convertView.findViewById(R.id.itemCarryPassenger);
			holder.call = (TextView) convertView.findViewById(R.id.itemCallCustomer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final OrderInfo info = mList.get(position);
		holder.type.setText(getOrderTypeText(info.getOrderType()));
		holder.begin.setText(info.getOrderBeginAddress());
		holder.target.setText(info.getOrderTargetAddress());
		holder.time.setText(TextUtils.isEmpty(info.getUseCarTime()) ? info.getOrderCreateTime() : info.getUseCarTime());
		// An empty name shows 匿名, and the phone, if present, follows after a space; with no phone
		// only the name is shown.
		holder.passenger.setText((TextUtils.isEmpty(info.getPassengerName()) ? "匿名" : info.getPassengerName())
				+ (TextUtils.isEmpty(info.getPassengerPhone()) ? "" : " " + info.getPassengerPhone()));
		// 预约单等待服务时才可接乘客
		holder.actions.setVisibility(flag == 1 && "OS00002".equals(info.getOrderState()) ? View.VISIBLE : View.GONE);
		// Click listeners are set again on every bind, so a recycled row acts on its current order
		// rather than the one it first showed.
		holder.carry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCarryPassage(info);
				}
			}
		});
		holder.call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCallPhoneToCustomer(info);
				}
			}
		});
		return convertView;
	}

	private String getOrderTypeText(String orderType) {
		// Only OT00001 to OT00006 match. The last digit minus 1 is the index, so OT00003 gives
		// ORDER_TYPES[2], 接机单. Null or any other code gives 暂无.
		if (orderType != null && orderType.matches("OT0000[1-6]")) {
			return ORDER_TYPES[orderType.charAt(6) - '1'];
		}
		return "暂无";
	}

	private static class ViewHolder {
		TextView type, begin, target, time, passenger, carry, call;
		View actions;
	}
}
