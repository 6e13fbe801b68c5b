/*
 * Shows a list of names as ranked rows, numbering each row by its position plus one, so the list
 * must already be in rank order.
 */
package cn.garredex.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garredex.driver.R;

import java.util.List;

/**
 * 排行榜：名次加名称
 */
public class RankListAdapter extends BaseAdapter {

	private Context context;
	private List<String> mList;

	public RankListAdapter(Context context, List<String> list) {
		this.context = context;
		this.mList = list;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_rank_list, parent, false);
		}
		((TextView) convertView.findViewById(R.id.itemRankNumber)).setText(String.valueOf(position + 1));
		((TextView) convertView.findViewById(R.id.itemRankName)).setText(mList.get(position));
		return convertView;
	}
}
