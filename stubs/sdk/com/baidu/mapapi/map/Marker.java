// Stand-in for the Baidu map SDK (a renderer, not served): a marker overlay made from MarkerOptions.
package com.baidu.mapapi.map;

public final class Marker extends Overlay {

	final MarkerOptions options;
	final long addedAt = System.currentTimeMillis();

	Marker(MarkerOptions options) {
		this.options = options;
	}
}
