// Stand-in for the Baidu map SDK (a renderer, not served): something drawn on a map until removed.
package com.baidu.mapapi.map;

public abstract class Overlay {

	BaiduMap map;

	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
			map = null;
		}
	}
}
