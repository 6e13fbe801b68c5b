// Stand-in for the Baidu map SDK (a renderer, not served): what a marker shows and where.
package com.baidu.mapapi.map;

import java.util.ArrayList;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions {

	public enum MarkerAnimateType {
		none, grow
	}

	LatLng position;
	ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
	int zIndex;
	int period = 20;
	MarkerAnimateType animateType = MarkerAnimateType.none;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/** Frames shown in turn, one every period milliseconds. */
	public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
		this.icons = icons;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions period(int period) {
		this.period = Math.max(1, period);
		return this;
	}

	public MarkerOptions animateType(MarkerAnimateType type) {
		this.animateType = type;
		return this;
	}
}
