// Stand-in for the Baidu map SDK (a renderer, not served): a plain view that draws its map's markers around the
// centre (Web Mercator at the map's zoom), a scale bar and zoom buttons; no map tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

/**
 * Each onDraw reads the map's current status and draws nothing after onDestroy or before a centre
 * is set; markers with several frames schedule a redraw after the shortest period, unless the view
 * is paused.
 */
public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final ZoomControls zoomControls;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean scaleShown = true;
	private boolean paused;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xE0));
		zoomControls = new ZoomControls(context);
		zoomControls.setOnZoomInClickListener(v -> zoomBy(1));
		zoomControls.setOnZoomOutClickListener(v -> zoomBy(-1));
		addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControls.setVisibility(show ? VISIBLE : GONE);
	}

	public void showScaleControl(boolean show) {
		scaleShown = show;
		invalidate();
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
		invalidate();
	}

	public void onDestroy() {
		map.destroyed = true;
		map.overlays.clear();
	}

	private void zoomBy(int delta) {
		MapStatus s = map.getMapStatus();
		map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(s.target).zoom(s.zoom + delta).build()), 300);
	}

	private static double[] pixels(LatLng p, double worldSize) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
		return new double[] { (p.longitude + 180) / 360 * worldSize, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		MapStatus s = map.getMapStatus();
		if (map.destroyed || s.target == null) {
			return;
		}
		double world = 256 * Math.pow(2, s.zoom) * getResources().getDisplayMetrics().density;
		double[] c = pixels(s.target, world);
		long now = System.currentTimeMillis();
		long delay = Long.MAX_VALUE;
		for (Overlay o : map.overlays) {
			MarkerOptions m = ((Marker) o).options;
			if (m.position == null || m.icons == null || m.icons.isEmpty()) {
				continue;
			}
			int frame = (int) ((now - ((Marker) o).addedAt) / m.period % m.icons.size());
			if (m.icons.size() > 1) {
				delay = Math.min(delay, m.period);
			}
			Bitmap b = m.icons.get(frame).getBitmap(getResources());
			double[] p = pixels(m.position, world);
			float x = (float) (getWidth() / 2.0 + p[0] - c[0] - b.getWidth() / 2.0);
			float y = (float) (getHeight() / 2.0 + p[1] - c[1] - b.getHeight());
			canvas.drawBitmap(b, x, y, null);
		}
		if (scaleShown) {
			double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(s.target.latitude)) / world;
			int bar = getWidth() / 5;
			paint.setColor(Color.DKGRAY);
			paint.setStrokeWidth(3);
			paint.setTextSize(12 * getResources().getDisplayMetrics().density);
			canvas.drawLine(20, getHeight() - 20, 20 + bar, getHeight() - 20, paint);
			// The bar is always a fifth of the view wide and is labelled with its computed length,
			// not a round distance as the Baidu scale shows.
			canvas.drawText(Math.round(bar * metresPerPixel) + " m", 20, getHeight() - 28, paint);
		}
		if (delay != Long.MAX_VALUE && !paused) {
			postInvalidateDelayed(delay);
		}
	}
}
