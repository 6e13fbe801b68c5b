/*
 * Shows a map with the driver's location and marks nearby drivers around either the device
 * position or the point where the map was last moved. The location client started in initBaiduMap
 * asks for fixes every 5000 ms. onReceiveLocation throttles them and centres the map on the first
 * one. It then requests the nearby-driver list for the last map centre, or for the fix itself if
 * the map has not been moved. Each finished map move also requests the list for the new centre and
 * bounces the centre pin. A successful reply replaces all markers in overlays with one per driver,
 * whose icon depends on the driver state.
 */
package cn.garredex.driver.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.AroundCarInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.utils.CodeUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class PositionActivity extends BaseActivity implements
		BDLocationListener, BaiduMap.OnMapStatusChangeListener, View.OnClickListener {

	private BaiduMap mBaiduMap;
	private MapView mMapView;
	/**
	 * Map centre after the last completed move. It stays null until the map is first moved, and
	 * from then on it is used for queries instead of the device position.
	 */
	private LatLng geoPt;
	private LocationClient mLocClient;
	/**
	 * Time in ms of the last accepted location fix, used to drop fixes arriving less than 5000 ms
	 * later.
	 */
	private long lastLocationTime;
	/**
	 * Latest device position. It is null until the first accepted fix, and the my-location button
	 * checks for that.
	 */
	private LatLng pt;
	private boolean isFirstLoc = true;
	private ImageView mapCenter;
	private TextView orderDetailBack;
	private Button myLocation;
	/**
	 * Markers currently on the map, kept so the next successful reply can remove them before
	 * adding new ones.
	 */
	private List<Overlay> overlays = new ArrayList<Overlay>();
	private HttpUtils utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_position);
		initView();
		initBaiduMap();
		initEvent();
	}

	private void initView() {
		utils = new HttpUtils();
		orderDetailBack = (TextView) findViewById(R.id.orderDetailBack);
		myLocation = (Button) findViewById(R.id.myLocation);
		mapCenter = (ImageView) findViewById(R.id.mapCenter);
		setTextViewTypeface(orderDetailBack);
	}

	private void initEvent() {
		orderDetailBack.setOnClickListener(this);
		myLocation.setOnClickListener(this);
	}

	
	private void initBaiduMap() {
		mMapView = (MapView) findViewById(R.id.mMapView);
		mBaiduMap = mMapView.getMap();
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(this);
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setTrafficEnabled(true);
		mBaiduMap.setOnMapStatusChangeListener(this);
		// Hides the map view's second child when it is an ImageView or ZoomControls.
		View child = mMapView.getChildAt(1);
		if (child != null
				&& (child instanceof ImageView || child instanceof ZoomControls)) {
			child.setVisibility(View.INVISIBLE);
		}
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(false);
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setIsNeedLocationPoiList(true);
		option.setOpenGps(true);
		// Fixes come as bd09ll latitude and longitude, which are passed straight into LatLng.
		option.setCoorType("bd09ll");
		option.setProdName("蓝码约车");
		// Asks for a fix every 5000 ms, the same span onReceiveLocation uses to throttle.
		option.setScanSpan(5000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 从地图上移除覆盖物
	 */
	private void removeMarkFromBaiduMap() {
		// Each marker is removed from the map before the list is cleared, so the list and the map
		// stay in step.
		for (Overlay overlay : overlays) {
			overlay.remove();
		}
		overlays.clear();
	}

	/**
	 * 添加覆盖物
	 * 
	 * @param latlng
	 */
	private synchronized void addMarkOnBaiduMap(LatLng latlng, String state,
			String name) {
		// The icon list holds a single bitmap. The marker gets zIndex 0, a 3000 ms period and the
		// grow animation.
		MarkerOptions ooD = new MarkerOptions().position(latlng)
				.icons(getOverlayList(state, name)).zIndex(0).period(3000);
		ooD.animateType(MarkerOptions.MarkerAnimateType.grow);
		Marker marker = (Marker) mBaiduMap.addOverlay(ooD);
		overlays.add(marker);
	}

	/**
	 * 将View变成bitmap
	 * 
	 * @param addViewContent
	 * @return
	 */
	private Bitmap getViewBitmap(View addViewContent) {
		addViewContent.setDrawingCacheEnabled(true);
		// Measuring with UNSPECIFIED specs lets the detached view take its natural size. Laying it
		// out at that size is needed before the drawing cache has any content.
		addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED));
		addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(),
				addViewContent.getMeasuredHeight());
		addViewContent.buildDrawingCache();
		Bitmap cacheBitmap = addViewContent.getDrawingCache();
		// Copies the cache into a separate Bitmap that is returned to the caller.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
		return bitmap;
	}

	/**
	 * 获取覆盖物
	 * 
	 * @param state
	 * @param name
	 * @return
	 */
	private synchronized ArrayList<BitmapDescriptor> getOverlayList(
			String state, String name) {
		ArrayList<BitmapDescriptor> list = new ArrayList<BitmapDescriptor>();
		View v = LayoutInflater.from(PositionActivity.this).inflate(
				R.layout.mark_baidumap, null);
		ImageView carphoto = (ImageView) v.findViewById(R.id.carphoto);
		// State DS00002 selects car_map_icon_empty; every other state, including null, selects
		// car_map_icon_beasy.
		if ("DS00002".equals(state)) {
			carphoto.setImageDrawable(getResources().getDrawable(
					R.drawable.car_map_icon_empty));
		} else {
			carphoto.setImageDrawable(getResources().getDrawable(
					R.drawable.car_map_icon_beasy));
		}
		TextView driver_name = (TextView) v.findViewById(R.id.driver_name);
		// The name label is hidden, so the name argument never appears on the marker.
		driver_name.setVisibility(View.GONE);
		// 转换成Bitmap
		Bitmap bitmap = getViewBitmap(v);
		BitmapDescriptor bitmap_normal = BitmapDescriptorFactory
				.fromBitmap(bitmap);
		list.add(bitmap_normal);
		return list;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Drops fixes less than 5000 ms after the last accepted one; a negative difference is
		// accepted. For example, if the last fix was at 10000 and now is 14000, the difference is
		// 4000 and the fix is dropped; at 15000 it is accepted.
		long locationRange = System.currentTimeMillis() - lastLocationTime;
		if (locationRange >= 0 && locationRange < 5000) {
			return;
		}
		// The timestamp is updated before the null checks, so a null fix still starts a new 5000
		// ms window.
		lastLocationTime = System.currentTimeMillis();
		if (location == null || mMapView == null)
			return;
		pt = new LatLng(location.getLatitude(), location.getLongitude());
		// Only the first accepted fix animates the map to zoom 14.5 over 500 ms; later fixes leave
		// the view where the user left it.
		if (isFirstLoc) {
			isFirstLoc = false;
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(pt).zoom(14.5F);
			mBaiduMap.animateMapStatus(
					MapStatusUpdateFactory.newMapStatus(builder.build()), 500);
		}
		// Once the map has been moved, automatic queries follow the stored map centre rather than
		// the device.
		if(geoPt!=null) {
			getOthersDriverAddress(geoPt.latitude, geoPt.longitude);
		}else {
			getOthersDriverAddress(location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * 获取其他司机地址
	 * 
	 * @param latitude
	 * @param longitude
	 */
	private void getOthersDriverAddress(double latitude, double longitude) {
		RequestParams params = new RequestParams();
		params.addHeader("cookie", getCookieInfo(this));
		params.addBodyParameter("longitude", String.valueOf(longitude));
		params.addBodyParameter("latitude", String.valueOf(latitude));
		// Sends the coordinates as strings with the session cookie. Failures are ignored, so the
		// previous markers stay on the map.
		utils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.10:8080/call-car-core-interface/redisDriverPosition/c_getNearDriverPositionList.json",
				params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// mMapView is nulled in onDestroy, so a reply arriving after destruction
						// is dropped.
						if (mMapView != null) {
							parseMyPosition(arg0);
						}
					}
				});
	}

	/**
	 * 解析附近司机的位置
	 * 
	 * @param json
	 */
	private void parseMyPosition(ResponseInfo<String> json) {
		QueryResult<List<AroundCarInfo>> result = new Gson().fromJson(
				json.result, new TypeToken<QueryResult<List<AroundCarInfo>>>() {
				}.getType());
		// Only a successful result clears and redraws the markers. A failed one keeps the old
		// markers and shows the text CodeUtils maps from the exception message.
		if (result.isSuccess()) {
			removeMarkFromBaiduMap();
			List<AroundCarInfo> list = result.getResult();
			for (AroundCarInfo positionMessage : list) {
				// Each driver's latitude and longitude are converted through Double.valueOf before
				// building the marker position.
				LatLng latLng = new LatLng(Double.valueOf(positionMessage
						.getLatitude()), Double.valueOf(positionMessage
						.getLongitude()));
				addMarkOnBaiduMap(latLng, positionMessage.getDriverState(),
						positionMessage.getDriverName());
			}
		} else {
			Toast.makeText(this,
					CodeUtils.getMessageWithCode(this, result.getExceptionMessage()),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Location updates are stopped and this listener is unregistered before the map view is
		// destroyed. Setting mMapView to null afterwards makes pending callbacks return early.
		mLocClient.stop();
		mLocClient.unRegisterLocationListener(this);
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
	}

	@Override
	public void onMapStatusChange(MapStatus arg0) {
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus mapStatus) {
		// Each completed move stores its target in geoPt and queries around it; without a target
		// the query falls back to the last device fix.
		if (mapStatus.target != null) {
			geoPt = mapStatus.target;
			getOthersDriverAddress(geoPt.latitude, geoPt.longitude);
		}else {
			getOthersDriverAddress(pt.latitude, pt.longitude);
		}
		// Drops the centre pin from 20 px above with a bounce over 500 ms.
		Animation animation = new TranslateAnimation(0, 0, -20, 0);
		animation.setInterpolator(new BounceInterpolator());
		animation.setDuration(500);
		mapCenter.startAnimation(animation);
	}

	@Override
	public void onMapStatusChangeStart(MapStatus arg0) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.orderDetailBack:
			finish();
			break;
		case R.id.myLocation:
			// Before the first accepted fix there is no position to centre on, so only a toast is
			// shown.
			if (pt == null) {
				showToast("位置信息获取失败");
				break;
			}
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(pt).zoom(14.5F);
			mBaiduMap.animateMapStatus(
					MapStatusUpdateFactory.newMapStatus(builder.build()), 500);
			break;
		}
	}
}
