/*
 * Reports the driver's position to the server every 5 seconds. The location SDK delivers fixes,
 * and onReceiveLocation keeps one per 5 s and posts the new point together with the last point the
 * server returned. It then posts "EBA0006" or "EBA0007" on EventBus, depending on a stored online
 * flag. oldPt changes only on a successful server reply, and newPt only on a fix with nonzero
 * coordinates.
 */
package cn.garredex.driver.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.bean.DriverPositionMessage;
import cn.garredex.driver.bean.QueryResult;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.greenrobot.eventbus.EventBus;

public class UploadLocationService extends Service implements BDLocationListener {

    private LocationClient mLocClient;//本地定位客户端
    /**
     * Keeps the last fix with nonzero coordinates, so an unusable fix sends the previous point
     * again; it stays null until the first usable fix.
     */
    private LatLng newPt = null; //新的经纬度
    /**
     * Set only from the server's successful reply, and null until then.
     */
    private LatLng oldPt = null;//初始点
    private long lastLocationTime = 0;
    private static final int NOTIFICATION_ID = 666;//通知标识
    private HttpUtils httpUtils;


    @Override
    public void onCreate() {
        super.onCreate();
        initLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setServiceToForeground();
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }


    /**
     * 前台服务占位,当前不做任何处理
     */
    private void setServiceToForeground() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 配置定位SDK参数
     */
    private void initLocation() {
        // Created before the location client starts, so updateDriverPositionFromServer already has
        // a client when the first fix arrives.
        httpUtils = new HttpUtils();
        if (mLocClient == null || !mLocClient.isStarted()) {
            mLocClient = new LocationClient(this);
            mLocClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);    // 打开gps
            option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度,默认值gcj02
            option.setScanSpan(5000);//设置发起定位请求的间隔时间为5s
            mLocClient.setLocOption(option);
            mLocClient.start();
        }
    }


    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        long locationRange = System.currentTimeMillis() - lastLocationTime;
        // A fix less than 5000 ms after the last handled one is ignored; a negative difference
        // counts as outside the window, so that fix is handled.
        boolean withinInterval = locationRange >= 0 && locationRange < 5000; //5S间隔再次上传,不在5S内就发起请求
        if (withinInterval) {
            return;
        }
        lastLocationTime = System.currentTimeMillis();
        // A null fix skips both the upload and the online-state event.
        if (bdLocation != null) {
            if (bdLocation.getLatitude() != 0 && bdLocation.getLongitude() != 0) {
                newPt = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            }
            // Passes the fields; if newPt is still null, updateDriverPosition sends nothing.
            updateDriverPosition(newPt, oldPt);
            //获取SharedPreferences对象
            String PREFS_NAME = "garredex_push";
            // The online flag is read again on each handled fix from the "garredex_push"
            // preferences with MODE_MULTI_PROCESS, so a value written by another process is picked
            // up; it defaults to false.
            SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
            boolean isOnline = sharedPref.getBoolean("LOGIN_USER_IS_ONLINE", false);

            if (isOnline) {
                EventBus.getDefault().post("EBA0006");
            } else {
                EventBus.getDefault().post("EBA0007");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocClient != null) {
            // 关闭定位SDK
            mLocClient.unRegisterLocationListener(this);
            mLocClient.stop();
            mLocClient = null;
        }
    }

    /**
     * 更新司机位置信息
     *
     * @param newPt 新的点
     */
    private void updateDriverPosition(LatLng newPt, LatLng oldPt) {
        if (newPt != null) {
            RequestParams params = new RequestParams();
            params.addHeader("cookie", BaseActivity.getCookieInfo(this));
            params.addBodyParameter("driverId", BaseActivity.getDriverId(this));
            // Until the server has returned a point, the new point is sent as both the old and the
            // new position.
            if (oldPt == null) {
                params.addBodyParameter("oldLongitude", newPt.longitude + "");
                params.addBodyParameter("oldLatitude", newPt.latitude + "");
            } else {
                params.addBodyParameter("oldLongitude", oldPt.longitude + "");
                params.addBodyParameter("oldLatitude", oldPt.latitude + "");
            }
            params.addBodyParameter("newLongitude", newPt.longitude + "");
            params.addBodyParameter("newLatitude", newPt.latitude + "");
            updateDriverPositionFromServer(params);
        }

    }


    private void updateDriverPositionFromServer(RequestParams params) {
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.6:8080/garredex-call-car-core-interface/redisDriverPosition/d_uploadDriverPosition.json", params,
                new RequestCallBack<String>() {
                    // A failed upload is ignored, and oldPt keeps its last value.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = responseInfo.result;
                        //把返回值转其他格式
                        Gson gson = new Gson();
                        try {
                            QueryResult<DriverPositionMessage> queryResult = gson.fromJson(result, new TypeToken<QueryResult<DriverPositionMessage>>() {
                            }.getType());
                            if (queryResult.isSuccess()) {
                                // The server's returned coordinates, parsed from strings, become
                                // the old point of the next upload.
                                oldPt = new LatLng(Double.parseDouble(queryResult.getResult().getLatitude()), Double.parseDouble(queryResult.getResult().getLongitude()));
                            }
                        } catch (Exception e) {//空返回或无坐标时保留上次的点
                            e.printStackTrace();
                        }

                    }
                });
    }


}
