// Stand-in for the Baidu map SDK (a renderer, not served): builds map status changes.
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status);
	}
}
