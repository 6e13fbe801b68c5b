// Stand-in for the FlycoDialog action sheet (not served): a bottom dialog with a title, the items and a cancel row;
// a tap on an item calls the OnOperItemClickL with its position.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnOperItemClickL;

/**
 * The setters only store values, and onCreate reads them once to build the title row (hidden when
 * empty), a list whose rows are made fresh for each position, and a cancel row that dismisses; the
 * window sits at the bottom at full width.
 */
public class ActionSheetDialog extends Dialog {

	private final String[] items;
	private String title = "";
	private float titleTextSizeSp = 14.5f;
	private int titleBgColor = Color.rgb(0xDD, 0xDD, 0xDD);
	private int titleTextColor = Color.DKGRAY;
	private float titleHeightDp = 48;
	private int lvBgColor = Color.WHITE;
	private float itemHeightDp = 48;
	private int itemTextColor = Color.BLACK;
	private OnOperItemClickL listener;

	/**
	 * animateView is ignored, so nothing moves behind the sheet while it shows, unlike
	 * FlycoDialog, which animates that view.
	 */
	public ActionSheetDialog(Context context, String[] items, View animateView) {
		super(context);
		this.items = items == null ? new String[0] : items;
	}

	public ActionSheetDialog title(String title) {
		this.title = title;
		return this;
	}

	public ActionSheetDialog titleTextSize_SP(float size) {
		this.titleTextSizeSp = size;
		return this;
	}

	public ActionSheetDialog titleBgColor(int color) {
		this.titleBgColor = color;
		return this;
	}

	public ActionSheetDialog titleTextColor(int color) {
		this.titleTextColor = color;
		return this;
	}

	public ActionSheetDialog titleHeight(float dp) {
		this.titleHeightDp = dp;
		return this;
	}

	public ActionSheetDialog lvBgColor(int color) {
		this.lvBgColor = color;
		return this;
	}

	public ActionSheetDialog itemHeight(float dp) {
		this.itemHeightDp = dp;
		return this;
	}

	public ActionSheetDialog itemTextColor(int color) {
		this.itemTextColor = color;
		return this;
	}

	public void setOnOperItemClickL(OnOperItemClickL listener) {
		this.listener = listener;
	}

	private int dp(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}

	private TextView row(String text, int textColor, int bgColor, float heightDp) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextColor(textColor);
		tv.setBackgroundColor(bgColor);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tv.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp)));
		return tv;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = row(title, titleTextColor, titleBgColor, titleHeightDp);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSizeSp);
		titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		titleView.setMinHeight(dp(titleHeightDp));
		titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
		root.addView(titleView);
		ListView list = new ListView(getContext());
		list.setBackgroundColor(lvBgColor);
		list.setAdapter(new ArrayAdapter<String>(getContext(), 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return row(items[position], itemTextColor, lvBgColor, itemHeightDp);
			}
		});
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (listener != null) {
				listener.onOperItemClick(parent, view, position, id);
			}
		});
		root.addView(list);
		TextView cancel = row("取消", itemTextColor, Color.WHITE, itemHeightDp);
		cancel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(itemHeightDp)));
		((LinearLayout.LayoutParams) cancel.getLayoutParams()).topMargin = dp(8);
		cancel.setOnClickListener(v -> dismiss());
		root.addView(cancel);
		setContentView(root);
		Window w = getWindow();
		w.setGravity(Gravity.BOTTOM);
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
