/*
 * Tracks how far the driver has driven on an order, using location fixes the SDK delivers every 5
 * seconds. onReceiveLocation keeps one fix per 5 s and hands it to a single-thread executor, where
 * Task adds the move from the previous point to the current one into the DistanceInfo row with the
 * lowest id. On every third accepted fix, sendRunningMessage rounds that row's distance and posts
 * it with the orderId, and the OrderInfo from a successful reply goes out on EventBus. Moves above
 * a limit are left out of the total. The limit grows with each rejected or unusable fix and goes
 * back to its start once a move is counted or no movement is seen.
 */
package cn.garredex.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.distance.db.DistanceInfoDao;
import cn.garredex.driver.distance.impl.DistanceComputeImpl;
import cn.garredex.driver.distance.impl.DistanceComputeInterface;
import cn.garredex.driver.distance.model.DistanceInfo;
import cn.garredex.driver.distance.model.GpsLocation;
import cn.garredex.driver.distance.utils.BDLocation2GpsUtil;
import cn.garredex.driver.utils.NetWorkUtils;
import cn.garredex.driver.utils.StringUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.math.BigDecimal;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * Description: 计算司机行驶距离+定位 A1标准服务
 */

public class ComputeDistanceService extends Service implements BDLocationListener {

    /**
     * Created again by initLocation only when it is missing or stopped; onDestroy stops it and
     * sets it to null.
     */
    private LocationClient mLocClient;//本地定位客户端
    /**
     * Task.call holds this lock so that discard and the two GpsLocation fields always change
     * together.
     */
    private Object lock = new Object();
    /**
     * Both points start at lat 0, lng 0; Task.call treats a 0/0 previous point as meaning there is
     * no earlier fix yet.
     */
    private volatile GpsLocation prevGpsLocation = new GpsLocation();
    private volatile GpsLocation currentGpsLocation = new GpsLocation();
    /**
     * Task.call raises this before it tests a move, so the limit 0.2 * discard is 0.4 right after
     * a counted fix, then 0.6, then 0.8 for each further fix that is rejected or unusable.
     */
    private volatile int discard = 1;//1 -> 0.2,2 -> 0.4,按照丢弃的次数增加可接受的里程变动
    private static final int NOTIFICATION_ID = 999;//通知标识
    private DistanceInfoDao mDistanceInfoDao;//db操作
    private ExecutorService executor = Executors.newSingleThreadExecutor();//久行司机执行任务
    /**
     * Goes back to 0 when it reaches 3, so every third accepted fix sends an upload; with the 5 s
     * scan span that is about every 15 s.
     */
    private int times = 0;//定位次数计数,每3次上传一次
    private long lastLocationTime = 0;//上次定位时间
    /**
     * Taken from the start intent; while it is empty, sendRunningMessage sends nothing.
     */
    private String orderId;//订单id
    private HttpUtils httpUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        mDistanceInfoDao = new DistanceInfoDao(this);
        httpUtils = new HttpUtils();
        initLocation();
    }

    /**
     * 配置定位SDK参数
     */
    private void initLocation() {
        // The 5000 ms scan span matches the 5000 ms filter in onReceiveLocation.
        if (mLocClient == null || !mLocClient.isStarted()) {
            mLocClient = new LocationClient(this);
            mLocClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
            option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度,默认值gcj02
            option.setScanSpan(5000);//设置发起定位请求的间隔时间为5s
            option.setIsNeedAddress(true);//返回的定位结果包含地址信息
            option.setOpenGps(true);    // 打开gps
            option.setLocationNotify(false);
            option.setIsNeedLocationDescribe(true);//可选，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
            option.setIsNeedLocationPoiList(true);//可选，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
            option.setIgnoreKillProcess(true);//获取位置后，位置服务是否在service销毁后持续进行
            option.SetIgnoreCacheException(false);
            option.setEnableSimulateGps(false);//不允许模拟gps
            mLocClient.setLocOption(option);
            mLocClient.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT makes the system deliver this same intent again if the process is
        // killed, which restores orderId; a null intent gets the default result instead.
        if (intent != null) {
            setServiceToForeground();
            orderId = intent.getStringExtra("orderId");
            return START_REDELIVER_INTENT;
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 前台服务占位,当前不做任何处理
     */
    private void setServiceToForeground() {
    }

    /**
     * 接受百度定位API返回信息
     *
     * @param bdLocation 百度定位结果
     */
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        //异步操作,完成计算,然后马上返回
        long locationRange = System.currentTimeMillis() - lastLocationTime;
        // A negative difference, as when the clock is set back, counts as outside the window, so
        // that fix is accepted. For example, with the last fix accepted at 10000 ms, a fix at
        // 14000 is dropped and one at 15000 is taken.
        boolean withinInterval = locationRange >= 0 && locationRange < 5000;
        if (!withinInterval) {
            lastLocationTime = System.currentTimeMillis();
            times++;
            // The upload goes out before this fix's Task runs, so it carries the distance summed
            // from earlier fixes only.
            if (times >= 3) {
                times = 0;
                sendRunningMessage();//通知界面
            }
            executor.submit(new Task(bdLocation));
        }
    }

    /**
     * 订单accept之后上传久行信息
     * 15秒上传计算距离
     */
    private void sendRunningMessage() {
        if (!StringUtils.isEmpty(orderId)) {
            // Reads the same lowest-id row that Task.call updates.
            DistanceInfo info = mDistanceInfoDao.getById(mDistanceInfoDao.getMinId());
            // Rounds half up to two decimals, so a stored 12.3456 is sent as "12.35".
            float distance = new BigDecimal(info.getDistance()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();//久行里程
            RequestParams params = new RequestParams();
            params.addHeader("cookie", BaseActivity.getCookieInfo(this));
            params.addBodyParameter("orderId", orderId);
            params.addBodyParameter("realDistance", String.valueOf(distance));
            pushCurrentInfoToServer(params);
        }
    }

    /**
     * 远程调用服务器a1计算费用
     *
     * @param content 请求参数
     */
    private void pushCurrentInfoToServer(RequestParams content) {
        httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://203.0.113.6:8080/garredex-call-car-core-interface/orderService/d_updateRealCost.json", content, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Chooses the toast in this order: no network first, then HTTP codes of
                        // 500 or above as a server error, and anything else as a timeout.
                        boolean hasNetConnection = NetWorkUtils.hasNetConnection(ComputeDistanceService.this);
                        if (!hasNetConnection) {
                            Toast.makeText(ComputeDistanceService.this, "网络未连接,推送实时费用失败", Toast.LENGTH_SHORT).show();
                        } else {
                            if (error.getExceptionCode() >= 500) {
                                Toast.makeText(ComputeDistanceService.this, "服务器连接异常,推送实时费用失败", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ComputeDistanceService.this, "连接超时,推送实时费用失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        QueryResult<OrderInfo> result = new Gson().fromJson(responseInfo.result, new TypeToken<QueryResult<OrderInfo>>() {
                        }.getType());
                        // Only a successful result posts its OrderInfo on EventBus; a failed
                        // result is dropped.
                        if (result.isSuccess()) {
                            EventBus.getDefault().post(result.getResult());
                        }
                    }
                });

    }


    /**
     * 销毁资源
     */
    @Override
    public void onDestroy() {
        if (mLocClient != null) {
            mLocClient.stop();
            mLocClient.unRegisterLocationListener(this);
            mLocClient = null;
        }
        // shutdownNow drops any queued Tasks and interrupts the one that is running.
        executor.shutdownNow();
        super.onDestroy();
    }


    /**
     * 异步执行任务
     */
    private class Task implements Callable<String> {

        private BDLocation location;

        public Task(BDLocation location) {
            this.location = location;
        }

        /**
         * 距离小于0.01时视为未移动
         */
        private boolean noMove(float distance) {
            // A move under 0.01, in whatever units getLongDistance returns, counts as standing
            // still.
            return distance < 0.01;
        }


        /**
         * 返回司机定位是否合理
         * 0.2 -> 0.4 -> 0.6 ->0.8
         *
         * @param distance 单位久行里程
         */
        private boolean checkProperMove(float distance) {
            // Uses discard after call has already raised it, so discard 2 gives a limit of 0.4.
            return distance <= 0.2 * discard;
        }

        /**
         * 判断定位是否合理
         * 系统返回的定位数据是正常的
         */
        private boolean checkProperLocation(BDLocation location) {
            if (location == null) {
                return false;
            }
            if (location.getLatitude() == 0) {
                return false;
            }

            if (location.getLongitude() == 0) {
                return false;
            }

            return true;
        }

        @Override
        public String call() throws Exception {
            synchronized (lock) {
                discard++;
                // Nothing is computed when the fix is unusable or getMinId returns -1 (no row),
                // but discard has already been raised above.
                if (checkProperLocation(location) && mDistanceInfoDao.getMinId() != -1) {
                    DistanceInfo mDistanceInfo = mDistanceInfoDao.getById(mDistanceInfoDao.getMinId());
                    if (mDistanceInfo != null) {
                        GpsLocation tempGpsLocation = BDLocation2GpsUtil.convertWithBaiduAPI(location);//经纬度转换
                        // If conversion fails, currentGpsLocation keeps its last point. After the
                        // first counted move it is the same object as prevGpsLocation, so the
                        // distance comes out as 0 and discard resets.
                        if (tempGpsLocation != null) {
                            currentGpsLocation = tempGpsLocation;
                        }
                        // On the first fix the previous point is copied from the current one, so
                        // the first distance is 0 instead of a jump from 0/0.
                        if (prevGpsLocation.lat == 0 && prevGpsLocation.lng == 0) {
                            // 第一次进到这里的是时候
                            // 之后currentGpsLocation更新时,prevGpsLocation仍是旧的currentGpsLocation
                            // 所以就不能让它们不相等
                            prevGpsLocation.lat = currentGpsLocation.lat;
                            prevGpsLocation.lng = currentGpsLocation.lng;
                        }

                        DistanceComputeInterface distanceCompute = DistanceComputeImpl.getInstance();
                        float distance = (float) distanceCompute.getLongDistance(prevGpsLocation.lat, prevGpsLocation.lng
                                , currentGpsLocation.lat, currentGpsLocation.lng);

                        if (!noMove(distance)) { //有移动
                            // A rejected jump is not added to the total and leaves discard raised.
                            if (checkProperMove(distance)) { //移动在合理范围内
                                float drivedDistance = mDistanceInfo.getDistance();
                                mDistanceInfo.setDistance(drivedDistance + distance);
                                mDistanceInfo.setLongitude(currentGpsLocation.lng);
                                mDistanceInfo.setLatitude(currentGpsLocation.lat);
                                discard = 1;//跑到合理范围,变为初始状态
                            }
                            // The previous point moves to the new one whether or not the move was
                            // counted, so the next segment is measured from here.
                            prevGpsLocation = currentGpsLocation;//存上相对合理的值
                        } else {
                            discard = 1;//未移动,不算丢弃
                        }
                        // Saves the row on every usable fix, even when the distance did not
                        // change.
                        mDistanceInfoDao.updateDistanceAndDuration(mDistanceInfo);//更新数据库,只有最后一个更新
                    }
                }
                return null;
            }
        }
    }


}
