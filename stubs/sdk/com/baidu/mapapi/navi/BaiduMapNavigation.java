// Stand-in for the Baidu map SDK's app navigation (not served): hands a navigation to the map app, which no device here has.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {

	public static void openBaiduMapNavi(NaviParaOption option, Context context) throws BaiduMapAppNotSupportNaviException {
		if (option == null || option.startPoint == null || option.endPoint == null) {
			throw new IllegalArgumentException("start and end points are required");
		}
		throw new BaiduMapAppNotSupportNaviException("no map app on this device");
	}
}
