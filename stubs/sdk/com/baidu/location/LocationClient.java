// Stand-in for the Baidu location SDK (a device service, not served): while started, takes fixes from Android's
// LocationManager (GPS provider when setOpenGps(true)) and hands each, in the coordinate type asked for, to its listeners.
package com.baidu.location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * start asks the chosen provider for updates on the main looper and posts the last known fix, if
 * there is one; dispatch converts each fix and hands it to the listeners only while started, and
 * stop removes the provider listener.
 */
public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			dispatch(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			// A scan span of 0 or under 1000 ms keeps updates coming here, while the Baidu SDK
			// locates just once for such a span.
			lm.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0f, fixListener, Looper.getMainLooper());
			final Location last = lm.getLastKnownLocation(provider);
			if (last != null) {
				new Handler(Looper.getMainLooper()).post(() -> dispatch(last));
			}
		} catch (SecurityException | IllegalArgumentException e) {
			// A missing permission or provider is only logged, so the listeners hear nothing,
			// unlike the Baidu SDK, which reports a failed fix to them through its location type.
			Log.w("LocationClient", "no location: " + e);
		}
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixListener);
	}

	private void dispatch(Location fix) {
		if (!started) {
			return;
		}
		double[] p = convert(fix.getLatitude(), fix.getLongitude(), option.coorType);
		BDLocation location = new BDLocation(p[0], p[1], option.needAddress ? addressOf(fix) : null);
		for (BDLocationListener l : listeners) {
			l.onReceiveLocation(location);
		}
	}

	private String addressOf(Location fix) {
		try {
			if (Geocoder.isPresent()) {
				List<android.location.Address> list = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
					return list.get(0).getAddressLine(0);
				}
			}
		} catch (Exception e) {
			Log.w("LocationClient", "no address: " + e);
		}
		return null;
	}

	/** GPS (WGS-84) to the type asked for: "gcj02" (the published China datum offset, inside China) or "bd09ll" (that, then the BD-09 offset). */
	static double[] convert(double lat, double lng, String coorType) {
		if ("wgs84".equalsIgnoreCase(coorType)) {
			return new double[] { lat, lng };
		}
		double[] g = lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271 ? new double[] { lat, lng } : gcj02(lat, lng);
		if (!"bd09ll".equalsIgnoreCase(coorType)) {
			return g;
		}
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(g[1] * g[1] + g[0] * g[0]) + 0.00002 * Math.sin(g[0] * xPi);
		double theta = Math.atan2(g[0], g[1]) + 0.000003 * Math.cos(g[1] * xPi);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	private static double[] gcj02(double lat, double lng) {
		double a = 6378245.0, ee = 0.00669342162296594323, x = lng - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI, magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat), sqrtMagic = Math.sqrt(magic);
		return new double[] { lat + (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI),
				lng + (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI) };
	}
}
