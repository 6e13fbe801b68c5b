// Stand-in for the Baidu map SDK (a renderer, not served): the map of a MapView, keeping its overlays and status.
package com.baidu.mapapi.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final MapView view;
	final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private MapStatus status = new MapStatus.Builder().build();
	private OnMapStatusChangeListener statusListener;
	private boolean myLocationEnabled;
	private boolean trafficEnabled;
	boolean destroyed;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public Overlay addOverlay(MarkerOptions options) {
		Marker marker = new Marker(options);
		marker.map = this;
		overlays.add(marker);
		view.postInvalidate();
		return marker;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		view.postInvalidate();
	}

	public MapStatus getMapStatus() {
		return status;
	}

	/** Moves to the new status at once; the listener hears start and change now and finish when the animation time is over. */
	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		final MapStatus next = update.status.target != null ? update.status : new MapStatus(status.target, update.status.zoom);
		final OnMapStatusChangeListener l = statusListener;
		if (l != null) {
			l.onMapStatusChangeStart(status);
		}
		status = next;
		view.invalidate();
		if (l != null) {
			l.onMapStatusChange(next);
			view.postDelayed(() -> {
				if (!destroyed) {
					l.onMapStatusChangeFinish(next);
				}
			}, Math.max(0, durationMs));
		}
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		this.statusListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		this.trafficEnabled = enabled;
	}
}
