// Stand-in for the Baidu navigation SDK (a renderer, not served): init reports success; a route plan of two or more
// nodes hands over to the app's navigation screen (onJumpToNavigator), anything less fails.
package com.baidu.navisdk.adapter;

import java.util.List;

import android.app.Activity;

public class BaiduNaviManager {

	public interface NaviInitListener {
		void onAuthResult(int status, String msg);

		void initStart();

		void initSuccess();

		void initFailed();
	}

	public interface RoutePlanListener {
		void onJumpToNavigator();

		void onRoutePlanFailed();
	}

	private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

	public static BaiduNaviManager getInstance() {
		return INSTANCE;
	}

	/** ttsCallback: an outside speech player; the stand-in speaks nothing itself. */
	public void init(Activity activity, String sdcardPath, String appFolderName, NaviInitListener listener, Object ttsCallback) {
		if (listener != null) {
			listener.initStart();
			if (activity != null) {
				listener.initSuccess();
			} else {
				listener.initFailed();
			}
		}
	}

	public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean isGPSNav, RoutePlanListener listener) {
		boolean ok = activity != null && nodes != null && nodes.size() >= 2;
		if (listener != null) {
			if (ok) {
				listener.onJumpToNavigator();
			} else {
				listener.onRoutePlanFailed();
			}
		}
		return ok;
	}
}
