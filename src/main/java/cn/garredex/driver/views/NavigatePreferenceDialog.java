/*
 * Shows five route-preference buttons and a cancel button. A tap on one of the five passes the
 * matching value from PREFERENCES to the listener.
 */
package cn.garredex.driver.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import cn.garredex.driver.R;
import cn.garredex.driver.listeners.NavigatePreferenceListener;

/**
 * 导航路线偏好选择，选中的偏好交给导航算路
 */
public class NavigatePreferenceDialog extends Dialog implements View.OnClickListener {

	/** 导航算路偏好：推荐、时间优先、距离最短、少收费、躲避拥堵 */
	private static final int[] PREFERENCES = { 1, 2, 4, 8, 16 };
	/**
	 * Parallel to PREFERENCES: the view at index i maps to PREFERENCES[i], so both arrays must
	 * keep the same order and length.
	 */
	private final int[] ids = { R.id.navigateRecommend, R.id.navigateMinTime, R.id.navigateMinDistance,
			R.id.navigateMinToll, R.id.navigateAvoidJam };
	private NavigatePreferenceListener listener;

	public NavigatePreferenceDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_navigate_preference);
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.navigateCancel).setOnClickListener(this);
	}

	public void setNavigateListenr(NavigatePreferenceListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < ids.length; i++) {
			// With a listener set, a preference tap hands over the dialog without dismissing it;
			// cancel, or any tap with no listener, dismisses it.
			if (ids[i] == v.getId() && listener != null) {
				listener.ChoiceNavigatePreference(this, PREFERENCES[i]);
				return;
			}
		}
		dismiss();
	}
}
