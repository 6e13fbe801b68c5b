/*
 * Runs the driver's screen for the current ride order. On creation it fetches the driver's order
 * and shows the panel and buttons that match the order's state string. Each step button opens a
 * confirm dialog; on confirm it posts one step to the server (go to pickup, arrived at pickup,
 * start service, stop charging). On success it speaks a phrase and switches the visible controls
 * to the next step. A location client writes the latest fix into shared fields, which stay 0 until
 * the first fix; the start-service, stop-charging and pickup-routing steps read them. Charges
 * arrive as EventBus events, and route planning stores start and end nodes until the
 * route-preference dialog answers.
 */
package cn.garredex.driver.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.bean.PushRealcostInfo;
import cn.garredex.driver.bean.QueryResult;
import cn.garredex.driver.dialog.ConfirmArrivedEndPositionDialog;
import cn.garredex.driver.dialog.WhiteSnowLoadingDialog;
import cn.garredex.driver.distance.db.DistanceInfoDao;
import cn.garredex.driver.distance.model.DistanceInfo;
import cn.garredex.driver.listeners.NavigatePreferenceListener;
import cn.garredex.driver.service.ComputeDistanceService;
import cn.garredex.driver.utils.CodeUtils;
import cn.garredex.driver.utils.FileUtils;
import cn.garredex.driver.utils.StringUtils;
import cn.garredex.driver.views.NavigatePreferenceDialog;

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
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNaviSettingManager;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click handler, location listener and navigation-preference listener, so
 * registered buttons, location fixes and the chosen route preference all arrive at methods of this
 * one instance.
 */
public class ProcessingActivity extends BaseActivity implements View.OnClickListener, BDLocationListener, NavigatePreferenceListener {
    private TextView processingOrderStartPosition;
    private TextView processingOrderEndPosition;
    private TextView processingOrderPassengerName;
    private TextView processingOrderBalance;
    private TextView processingActualTime;
    private TextView processingActualDistance;
    private TextView processingActualTotal;
    private Button processingReceivedPassenger;
    private Button arriveTarget;
    private Button passengering;
    private ImageView processingCallPhone;
    private Overlay overlay;
    private Button processingArrived;

    private HttpUtils httpUtils;
    // 正式服务器地址
    private static final String SERVER_ADDRESS = "http://203.0.113.10:8080/call-car-core-interface";
    private  DisplayMetrics dm;
    private  int screenWidth;
    private  int screenHeight;
    LinearLayout.LayoutParams layoutParams;
    private  ImageView imageView;
    /**
     * 这些是计费的相关信息
     */
    private int realDurationTime;
    private float realDistance;
    private float realCostTotal;

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;

    /**
     * Latest fix in bd09ll degrees, written only by addOverlayMark; a value of 0 is read as "no
     * fix yet" and blocks start service, stop charging and routing to pickup.
     */
    private double currentLatitude;
    private double currentLongitude;

    private WhiteSnowLoadingDialog dialog;
    /**
     * Order from the last successful detail fetch; the handlers read its id, phone, account and
     * state from it, and the step requests never replace it, only a new fetch does.
     */
    private OrderInfo detailInfo;
    private String mStartPosition;
    private String mEndPosition;

    /**
     * Pickup and destination in degrees, divided down from the server's integer millionths in
     * refreshViewData; a destination left at 0 is rejected by routePlanToNavi.
     */
    private double mStartPositionLatitude;
    private double mStartPositionLongitude;
    private double mEndPositionLatitude;
    private double mEndPositionLongitude;

    private RelativeLayout empty_layout;
    private Button listenning_order;
    /**
     * Local distance records: cleared when a pickup step is shown and seeded with a first record
     * just before ComputeDistanceService is started.
     */
    private DistanceInfoDao mDistanceInfoDao;
    private String currentPositionAddress;
    private RelativeLayout processing_top_layout;
    private TextView processingOrderExpectCost;
    private ImageView navigation;

    private TextView customer_lever;
    private LinearLayout main_framelayout;
    private LinearLayout arrivedRootLayout;
    private TextView customer_message;
    private ConfirmArrivedEndPositionDialog arrivedEndPositionDialog;
    // 定义私有数据变量
    private String mSDCardPath = null;
    private static final String APP_FOLDER_NAME = "ConvenienceCar_Driver";
    /**
     * Bundle key under which MyRoutePlanListener passes the start node to NavigationActivity.
     */
    public static final String ROUTE_PLAN_NODE = "routePlanNode";
    public static final String SHOW_CUSTOM_ITEM = "showCustomItem";
    public static final String RESET_END_NODE = "resetEndNode";
    public static final String VOID_MODE = "voidMode";
    /**
     * Route ends prepared by routePlanToNavi and used later by ChoiceNavigatePreference, once the
     * driver has chosen a route preference in the dialog.
     */
    private BNRoutePlanNode sNode = null;
    private BNRoutePlanNode eNode = null;
    //语音播报
    private SpeechSynthesizer mTts;
    /**
     * Time of the last handled fix in milliseconds; starting at 0 lets the very first fix pass the
     * 5-second throttle in onReceiveLocation.
     */
    private long lastLocationTime = 0L;
    private String TAG = ProcessingActivity.class.getSimpleName();
    /**
     * Order matters here: views must exist before listeners are attached and before the order
     * request, whose callbacks fill them. initDirs must run before initNavigation because it sets
     * the storage path handed to the navigation engine, and navigation is not initialised at all
     * when no folder can be used. The EventBus registration is undone in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);
        EventBus.getDefault().register(this);
        initViews();
        initBaiduMap();
        initEvent();
        initData();
        if (initDirs()) {
            initNavigation();
        }
        initVoice();
    }

    /**
     * Creates the synthesizer used for every spoken step confirmation, then applies the fixed
     * parameters in setParam; mTts must exist before any step reply arrives.
     */
    private void initVoice() {
        // 初始化语音合成对象
        mTts = SpeechSynthesizer.createSynthesizer(ProcessingActivity.this,
                mTtsInitListener);
        setParam();
    }

    /**
     * 初始化控制器
     */
    private InitListener mTtsInitListener = new InitListener() {
        // Empty init callback, so an engine that fails to start is not reported here and later
        // startSpeaking calls are the first to meet it.
        @Override
        public void onInit(int code) {
        }
    };

    /**
     * 初始化具体的合成参数
     */
    private void setParam() {
        // 清空参数
        mTts.setParameter("params", null);
        // 根据合成引擎设置相应参数
        mTts.setParameter("engine_type", "cloud");
        // 设置在线合成发音人
        mTts.setParameter("voice_name", "xiaoyan");
        // 设置合成语速
        mTts.setParameter("speed", "50");
        // 设置合成音调
        mTts.setParameter("pitch", "50");
        // 设置合成音量
        mTts.setParameter("volume", "50");
        // 设置播放器音频流类型
        mTts.setParameter("stream_type", "3");
        // 设置播放合成音频打断音乐播放
        mTts.setParameter("request_audio_focus", "true");
        // 设置音频保存格式
        mTts.setParameter("audio_format", "wav");
        //  设置文件存储路径
        if (FileUtils.hasSdcard()) {
            // The parameters are cleared first so only the values set here apply: a cloud voice
            // with speed, pitch and volume at 50, and each synthesis saved as a wav file. The file
            // goes to external storage when a card is present, otherwise under the app's private
            // files directory.
            mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory() + "/msc/tts.wav");
        } else {
            mTts.setParameter("tts_audio_path", getFilesDir() + "/msc/tts.wav");
        }

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Creates the shared HTTP client, loading dialog and distance store before the first
        // request, because every request callback and the start-service step use them.
        httpUtils = new HttpUtils();
        dialog = new WhiteSnowLoadingDialog(this);
        mDistanceInfoDao = new DistanceInfoDao(this);
        RequestParams params = new RequestParams();
        // The cookie and driver id come from BaseActivity helpers and identify whose current order
        // the server returns.
        params.addHeader("cookie", getCookieInfo(this));
        params.addBodyParameter("driverId", getDriverId(this));
        getServiceOrderDetailAction(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The map view expects its owner to forward pause and resume so it can stop and restart
        // its rendering.
        mMapView.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    private void getServiceOrderDetailAction(RequestParams params) {
        // Used both for the first load and for the EBA0003 event. The loading dialog opens when
        // the request starts and is closed on both outcomes before anything else runs. A network
        // failure only toasts and leaves the current screen as it was.
        httpUtils.send(HttpRequest.HttpMethod.POST, SERVER_ADDRESS
                + "/orderService/d_serviceOrder.json", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showToast("服务器连接异常");

            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
                parseServiceOrderDetailResult(info.result);
            }
        });
    }

    /**
     * 解析服务订单详情
     */
    protected void parseServiceOrderDetailResult(String result) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the OrderInfo type argument, so Gson builds the
        // nested result as an OrderInfo rather than a generic map.
        QueryResult<OrderInfo> temp = gson.fromJson(result,
                new TypeToken<QueryResult<OrderInfo>>() {
                }.getType());
        // Without a success flag there is no current order: the empty layout is shown and the
        // order panels and navigation button are hidden. The listenning_order button in that
        // layout simply finishes the activity.
        if (temp.isSuccess()) {
            detailInfo = temp.getResult();
            refreshViewData(detailInfo);
        } else {
            //刷新ui
            empty_layout.setVisibility(View.VISIBLE);
            processing_top_layout.setVisibility(View.GONE);
            processingReceivedPassenger.setVisibility(View.GONE);
            arrivedRootLayout.setVisibility(View.GONE);
            navigation.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新数据
     */
    private void refreshViewData(OrderInfo detailInfo) {
        // Null guard: a successful reply without a result leaves every field and view as it was.
        if (null != detailInfo) {
            // Coordinates arrive as integer millionths of a degree, for example 39916527 / 1E6 =
            // 39.916527; a destination sent as 0 stays 0 here.
            mStartPositionLatitude = detailInfo.getOrderBeginAddressLatitude() / 1E6;
            mStartPositionLongitude = detailInfo.getOrderBeginAddressLongitude() / 1E6;
            mEndPositionLatitude = detailInfo.getOrderTargetAddressLatitude() / 1E6;
            mEndPositionLongitude = detailInfo.getOrderTargetAddressLongitude() / 1E6;

            mStartPosition = detailInfo.getOrderBeginAddress();
            mEndPosition = detailInfo.getOrderTargetAddress();
            processingOrderStartPosition.setText(mStartPosition);
            processingOrderEndPosition.setText(TextUtils.isEmpty(mEndPosition) ? "无下车地点" : mEndPosition);
            if (StringUtils.isEmpty(detailInfo.getPassengerMessage())) {
                customer_message.setVisibility(View.GONE);
            } else {
                customer_message.setVisibility(View.VISIBLE);
                customer_message.setText("客户留言:" + detailInfo.getPassengerMessage());
            }
            String  customerName ="";
            if(TextUtils.isEmpty(detailInfo.getPassengerName())){
                customerName  = "匿名";
            }else{
                customerName = detailInfo.getPassengerName();
            }
            String  phoneNumber  = detailInfo.getPassengerPhone();
            if(TextUtils.isEmpty(phoneNumber)){
                processingOrderPassengerName.setText(customerName);
            }else {
                // Masks the middle four digits of each run of eleven digits: 13812345678 becomes
                // 138****5678. A number with no eleven consecutive digits is shown unchanged.
                processingOrderPassengerName.setText(customerName+" "+phoneNumber.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
            }
            processingOrderBalance.setText(getBalanceMessage(detailInfo));
            // Called after the texts are filled so the state-specific visibility is applied last
            // and overrides earlier settings.
            parseOrderState(detailInfo);
            //显示不同类型客户
            if ("WAT0001".equals(detailInfo.getWalletAccountType())) {
                customer_lever.setText(detailInfo.getCustomerMemberTypeName());
            } else {
                customer_lever.setText("企业客户");
            }


        }
    }

    /**
     * 根据状态不同，显示不同的活动界面
     */

    private void parseOrderState(OrderInfo orderInfo) {
        // 1.已受理2.已接单3.去接乘客4.到达上车地点5.接到乘客6已经到达目的地7已取消8.已付款
        // 已接单
        if (orderInfo.getOrderState().equals("OS00002")) {
            // State OS00002: clears stored distance records so a later trip cannot start from old
            // data, and shows the passengering button, whose confirm posts d_pickCustomer.
            mDistanceInfoDao.deleteAll();
            processing_top_layout.setVisibility(View.VISIBLE);
            processingReceivedPassenger.setVisibility(View.GONE);
            arrivedRootLayout.setVisibility(View.GONE);
            navigation.setVisibility(View.GONE);
            empty_layout.setVisibility(View.GONE);
            passengering.setVisibility(View.VISIBLE);

        } else if (orderInfo.getOrderState().equals("OS00003")) {//去接乘客
            // State OS00003: also clears distance records, shows arriveTarget and the navigation
            // button tagged 0, so navigation routes from the current fix to the pickup point.
            mDistanceInfoDao.deleteAll();
            arriveTarget.setVisibility(View.VISIBLE);
            processing_top_layout.setVisibility(View.VISIBLE);
            processingReceivedPassenger.setVisibility(View.GONE);
            arrivedRootLayout.setVisibility(View.GONE);
            navigation.setVisibility(View.VISIBLE);
            navigation.setTag(0);
            empty_layout.setVisibility(View.GONE);

        } else if (orderInfo.getOrderState().equals("OS00004")) {//到达上车地点
            // State OS00004: shows the start-service button; the distance store is left as is
            // because initComputeDistanceService clears it when service really starts.
            processing_top_layout.setVisibility(View.VISIBLE);
            processingReceivedPassenger.setVisibility(View.VISIBLE);
            arrivedRootLayout.setVisibility(View.GONE);
            navigation.setVisibility(View.GONE);
            empty_layout.setVisibility(View.GONE);
        } else if (orderInfo.getOrderState().equals("OS00005")) {//接到乘客
            // State OS00005: restores a trip already running, with the billing panel and
            // navigation tagged 1, which routes pickup to destination.
            processing_top_layout.setVisibility(View.VISIBLE);
            processingReceivedPassenger.setVisibility(View.GONE);
            arrivedRootLayout.setVisibility(View.VISIBLE);
            navigation.setVisibility(View.VISIBLE);
            navigation.setTag(1);
            empty_layout.setVisibility(View.GONE);
            realDurationTime = orderInfo.getRealDurationTime();
            // The pattern keeps exactly two decimals, e.g. 3.456 becomes "3.46"; parsing that text
            // back makes the stored floats match what is displayed and later submitted.
            DecimalFormat df = new DecimalFormat("#####0.00");
            String realDistanceStr = df.format(orderInfo.getRealDistance());
            String realCostTotalStr = df.format(orderInfo.getRealCostTotal());

            realDistance = Float.parseFloat(realDistanceStr);

            realCostTotal = Float.parseFloat(realCostTotalStr);

            processingActualTime.setText("时长\n" + realDurationTime + "分钟");
            processingActualDistance.setText("里程\n" + realDistanceStr + "公里");
            processingActualTotal.setText("总计\n" + realCostTotalStr + "元");

        } else if (orderInfo.getOrderState().equals("OS00006")) {//已经到达目的地
            // State OS00006: same panel as the previous state plus a prompt. Pressing the arrive
            // button in this state skips stopCharging and opens the confirmation screen directly.
            // Any other state string changes no views.
            showToast("已到达目的地,请点击到达提交订单");
            processing_top_layout.setVisibility(View.VISIBLE);
            processingReceivedPassenger.setVisibility(View.GONE);
            arrivedRootLayout.setVisibility(View.VISIBLE);
            navigation.setVisibility(View.VISIBLE);
            navigation.setTag(1);
            empty_layout.setVisibility(View.GONE);
            realDurationTime = orderInfo.getRealDurationTime();
            DecimalFormat df = new DecimalFormat("#####0.00");
            String realDistanceStr = df.format(orderInfo.getRealDistance());
            String realCostTotalStr = df.format(orderInfo.getRealCostTotal());

            realDistance = Float.parseFloat(realDistanceStr);

            realCostTotal = Float.parseFloat(realCostTotalStr);

            processingActualTime.setText("时长\n" + realDurationTime + "分钟");
            processingActualDistance.setText("里程\n" + realDistanceStr + "公里");
            processingActualTotal.setText("总计\n" + realCostTotalStr + "元");

        }


    }

    /**
     * 初始化地图
     */
    private void initBaiduMap() {
        // Hides the map's scale and zoom controls and turns on the own-location layer and live
        // traffic.
        mMapView = (MapView) findViewById(R.id.mMapView);
        mMapView.showScaleControl(false);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setTrafficEnabled(true);
        //显示个人位置图标
        mBaiduMap.setMyLocationEnabled(true);
        //显示实时路况
        mBaiduMap.setTrafficEnabled(true);
        // Only the first ImageView among the map view's direct children is hidden; the loop stops
        // right after it.
        int childCount = mMapView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mMapView.getChildAt(i);
            if (child instanceof ImageView) {
                child.setVisibility(View.GONE);
                break;
            }
        }


        // Registers this activity so fixes reach onReceiveLocation. The client keeps running until
        // onDestroy stops it and removes the listener.
        mLocClient = new LocationClient(this);
        //注册监听函数
        mLocClient.registerLocationListener(this);
        LocationClientOption locationClientOption = new LocationClientOption();
        locationClientOption.setIsNeedAddress(true);
        locationClientOption.setIsNeedLocationPoiList(true);
        locationClientOption.setOpenGps(true);
        // bd09ll matches the coordinate type routePlanToNavi passes to the route nodes. Addresses
        // are requested because start service and stop charging send the current address text.
        locationClientOption.setCoorType("bd09ll");
        //设置产品线名称
        locationClientOption.setProdName("蓝码约车");
        locationClientOption.setScanSpan(5 * 1000);
        mLocClient.setLocOption(locationClientOption);
        mLocClient.start();

    }


    /**
     * All these views go to onClick, which dispatches on the view id; a view not registered here
     * never reaches it.
     */
    private void initEvent() {
        processingCallPhone.setOnClickListener(this);
        processingReceivedPassenger.setOnClickListener(this);
        processingArrived.setOnClickListener(this);
        listenning_order.setOnClickListener(this);
        navigation.setOnClickListener(this);
        passengering.setOnClickListener(this);
        arriveTarget.setOnClickListener(this);
        processingOrderExpectCost.setOnClickListener(this);
    }

    /**
     * One confirm dialog is created here and reused by every step button. Each press resets its
     * title, text and confirm listener, so a previous step's listener is replaced before it can
     * fire.
     */
    private void initViews() {
        arrivedEndPositionDialog = new ConfirmArrivedEndPositionDialog(this);
        main_framelayout = (LinearLayout) findViewById(R.id.main_framelayout);
        customer_lever = (TextView) findViewById(R.id.customer_lever);
        processingOrderExpectCost = (TextView) findViewById(R.id.processingOrderExpectCost);
        passengering = (Button) findViewById(R.id.passengering);
        arriveTarget = (Button) findViewById(R.id.arriveTarget);
        navigation = (ImageView) findViewById(R.id.navigation);
        listenning_order = (Button) findViewById(R.id.listenning_order);
        empty_layout = (RelativeLayout) findViewById(R.id.empty_layout);
        processingOrderStartPosition = (TextView) findViewById(R.id.processingOrderStartPosition);
        processingOrderEndPosition = (TextView) findViewById(R.id.processingOrderEndPosition);
        processingOrderPassengerName = (TextView) findViewById(R.id.processingOrderPassengerName);
        processingOrderBalance = (TextView) findViewById(R.id.processingOrderBalance);
        processingCallPhone = (ImageView) findViewById(R.id.processingCallPhone);
        processingReceivedPassenger = (Button) findViewById(R.id.processingReceivedPassenger);
        arrivedRootLayout = (LinearLayout) findViewById(R.id.arrivedRootLayout);
        processingActualTime = (TextView) findViewById(R.id.processingActualTime);
        processingActualDistance = (TextView) findViewById(R.id.processingActualDistance);
        processingActualTotal = (TextView) findViewById(R.id.processingActualTotal);
        processingArrived = (Button) findViewById(R.id.processingArrived);
        processing_top_layout = (RelativeLayout) findViewById(R.id.processing_top_layout);
        customer_message = (TextView) findViewById(R.id.customer_message);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth= dm.widthPixels;
        screenHeight =dm.heightPixels;
        //你要显示的控件在父布局中显示的位置layout param
        // wrap_content
        layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.car_map_icon_empty);
        // Places the icon's top-left corner 20 px left of and above the screen centre. On a
        // 1080x1920 screen leftMargin is 520 and topMargin 940. The icon is added and then hidden.
        layoutParams.leftMargin = screenWidth / 2 - 20;
        layoutParams.topMargin = screenHeight / 2 - 20;
        //把新控件addView(父控件中)
        main_framelayout.addView(imageView, layoutParams);
        imageView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // One Intent per click, used only by the dial and recharge cases. The step buttons run
        // their request only from the confirm dialog's listener.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.listenning_order:
                finish();
                break;

            case R.id.processingCallPhone:
                try {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call. Any exception, including a null detailInfo before the order has
                    // loaded, ends in a toast.
                    intent.setAction(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + detailInfo.getPassengerPhone());
                    intent.setData(data);
                    startActivity(intent);
                } catch (Exception e) {
                    showToast("获取客户电话异常！");
                    e.printStackTrace();
                }

                break;

            case R.id.navigation:
                // The tag was set to 0 or 1 whenever the button was last made visible, and it
                // picks which pair of route ends routePlanToNavi builds.
                int type = (Integer) navigation.getTag();
                routePlanToNavi(BNRoutePlanNode.CoordinateType.BD09LL, type);
                break;
            case R.id.processingOrderExpectCost:
                intent.setClass(this, RechargeActivity.class);
                // Passes the order's login account to the recharge screen under the key
                // phoneNumber.
                intent.putExtra("phoneNumber", detailInfo.getLoginAccount());
                startActivity(intent);
                break;
            case R.id.passengering:
                arrivedEndPositionDialog.show();
                arrivedEndPositionDialog.setCanceledOnTouchOutside(false);
                arrivedEndPositionDialog.setTitleAndContent("系统提示", "是否去接乘客?");
                arrivedEndPositionDialog.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        arrivedEndPositionDialog.dismiss();
                        passengeringToServer();
                    }
                });

                //去接乘客
                break;
            case R.id.arriveTarget:
                //到达上车地点
                arrivedEndPositionDialog.show();
                arrivedEndPositionDialog.setCanceledOnTouchOutside(false);
                arrivedEndPositionDialog.setTitleAndContent("系统提示", "是否到达上车地点?");
                arrivedEndPositionDialog.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        arrivedEndPositionDialog.dismiss();
                        arriveTargetFromServer();
                    }
                });

                break;
            case R.id.processingReceivedPassenger:
                arrivedEndPositionDialog.setCanceledOnTouchOutside(false);
                arrivedEndPositionDialog.setTitleAndContent("系统提示", "是否开始服务?");
                arrivedEndPositionDialog.show();
                arrivedEndPositionDialog.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        arrivedEndPositionDialog.dismiss();

                        // Start service needs a fix because the server records where the ride
                        // really began. Coordinates are sent as truncated integer millionths, e.g.
                        // 31.2304567 becomes 31230456.
                        if (currentLatitude != 0 && currentLongitude != 0) {
                            RequestParams params = new RequestParams();
                            params.addHeader("cookie", getCookieInfo(ProcessingActivity.this));
                            params.addBodyParameter("orderId", detailInfo.getOrderId());
                            params.addBodyParameter("realBeginAddress", currentPositionAddress);
                            params.addBodyParameter("realBeginAddressLatitude", String.valueOf((int) (currentLatitude * 1000000)));
                            params.addBodyParameter("realBeginAddressLongitude", String.valueOf((int) (currentLongitude * 1000000)));
                            getEmployeeConfirmAboardAction(params);
                        } else {
                            showToast("未获取到位置信息,请稍后再试");
                        }
                    }
                });

                //确定上车
                break;

            case R.id.processingArrived:
                // 提交到达的服务结算信息
                arrivedEndPositionDialog.show();
                arrivedEndPositionDialog.setCanceledOnTouchOutside(false);
                arrivedEndPositionDialog.setTitleAndContent("请确认订单信息", "确认以后将停止计费，是否确定?");
                arrivedEndPositionDialog.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        arrivedEndPositionDialog.dismiss();
                        //表明到达目的地了，提交
                        if("OS00006".equals(detailInfo.getOrderState())){
                            Intent  intent=  new Intent(ProcessingActivity.this,ConfirmArriveActivity.class);
                            startActivity(intent);
                            finish();
                        }else{
                            confirmArrived();
                        }
                    }
                });
                break;
        }
    }

    /**
     * 百度地图提示
     */
    public void showDialog() {
        // Shown when the installed map app cannot navigate; confirming calls OpenClientUtil to
        // fetch the latest map app, cancelling only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                OpenClientUtil.getLatestBaiduMapApp(ProcessingActivity.this);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * 启动百度导航
     *
     * @param mLat1
     * @param mLon1 起点的坐标
     * @param mLat2
     * @param mLon2 终点的坐标
     */

    public void startNavi(double mLat1, double mLon1, double mLat2, double mLon2, String startPosition, String endPosition) {
        // Hands start and end to the installed map app instead of the in-app engine;
        // BaiduMapAppNotSupportNaviException leads to the install prompt in showDialog.
        LatLng pt1 = new LatLng(mLat1, mLon1);
        LatLng pt2 = new LatLng(mLat2, mLon2);
        NaviParaOption para = new NaviParaOption().startPoint(pt1).endPoint(pt2).
                startName(startPosition).endName(endPosition);

        try {
            BaiduMapNavigation.openBaiduMapNavi(para, this);
        } catch (BaiduMapAppNotSupportNaviException e) {
            e.printStackTrace();
            showDialog();
        }
    }

    //到达上车地点
    private void arriveTargetFromServer() {
        // Sends only the order id. On success it speaks, hides arriveTarget and navigation and
        // shows the start-service button; otherwise it toasts the server's exception message.
        RequestParams params = new RequestParams();
        params.addHeader("cookie", getCookieInfo(this));
        params.addBodyParameter("orderId", detailInfo.getOrderId());
        httpUtils.send(HttpRequest.HttpMethod.POST, SERVER_ADDRESS + "/orderService/d_arriveBeginAddress.json", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dialog.dismiss();
                        showToast("服务器连接异常");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        dialog.dismiss();
                        Gson gson = new Gson();
                        // QueryResult<?> is parsed only for its success flag and message, and any
                        // payload is ignored.
                        QueryResult<?> temp = gson.fromJson(info.result,
                                new TypeToken<QueryResult<?>>() {
                                }.getType());
                        if (temp.isSuccess()) {
                            mTts.startSpeaking("到达上车地点", mTtsListener);
                            arriveTarget.setVisibility(View.GONE);
                            navigation.setVisibility(View.GONE);
                            processingReceivedPassenger.setVisibility(View.VISIBLE);
                        } else {
                            showToast(temp.getExceptionMessage());
                        }
                    }
                });
    }

    //去接乘客
    private void passengeringToServer() {
        // Sends only the order id. On success it shows arriveTarget and navigation tagged 0 for
        // routing to pickup. A failure reply toasts a CodeUtils message with a fixed fallback text
        // rather than the server's message.
        RequestParams params = new RequestParams();
        params.addHeader("cookie", getCookieInfo(this));
        params.addBodyParameter("orderId", detailInfo.getOrderId());
        httpUtils.send(HttpRequest.HttpMethod.POST, SERVER_ADDRESS + "/orderService/d_pickCustomer.json", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dialog.dismiss();
                        showToast("服务器连接异常");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        dialog.dismiss();
                        Gson gson = new Gson();
                        QueryResult<?> temp = gson.fromJson(info.result,
                                new TypeToken<QueryResult<?>>() {
                                }.getType());
                        if (temp.isSuccess()) {
                            mTts.startSpeaking("去接乘客", mTtsListener);
                            arriveTarget.setVisibility(View.VISIBLE);
                            navigation.setVisibility(View.VISIBLE);
                            navigation.setTag(0);
                        } else {
                            showToast(CodeUtils.getMessageWithCode(ProcessingActivity.this, "操作失败!"));
                        }
                    }
                });
    }


    /**
     * 确认到达
     */
    private void confirmArrived() {
        // Refuses to stop charging without a fix, because the real end address and coordinates
        // come from the last location. Cost, distance and duration are whatever the billing fields
        // last held.
        if (currentLatitude != 0 && currentLongitude != 0) {
            RequestParams params = new RequestParams();
            params.addHeader("cookie", getCookieInfo(this));
            params.addBodyParameter("orderId", detailInfo.getOrderId());
            params.addBodyParameter("realCost", String.valueOf(realCostTotal));
            params.addBodyParameter("realDistance", String.valueOf(realDistance));
            params.addBodyParameter("realDurationTime", String.valueOf(realDurationTime));
            params.addBodyParameter("realEndAddressLatitude", String.valueOf((int) (currentLatitude * 1000000)));
            params.addBodyParameter("realEndAddressLongtidute", String.valueOf((int) (currentLongitude * 1000000)));
            params.addBodyParameter("realEndAddress", currentPositionAddress);
            stopCharging(params);
        } else {
            showToast("未获取到位置信息,请稍后再试");
        }
    }

    private void stopCharging(RequestParams params) {
        // The dialog is shown at start and closed on both outcomes. A completed transfer hands the
        // body to parseEmployeeConfirmArriveResult, which decides by the server's success flag.
        httpUtils.send(HttpRequest.HttpMethod.POST, SERVER_ADDRESS + "/orderService/d_stopCharging.json", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        showToast("服务器连接异常");
                        dialog.dismiss();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        dialog.dismiss();
                        parseEmployeeConfirmArriveResult(info.result);
                    }
                });
    }

    protected void parseEmployeeConfirmArriveResult(String result) {
        Gson gson = new Gson();
        QueryResult<PushRealcostInfo> temp = gson.fromJson(result,
                new TypeToken<QueryResult<PushRealcostInfo>>() {
                }.getType());
        // On success the distance service is stopped before leaving so it does not outlive the
        // trip. This activity then finishes, so going back does not show the closed order.
        if (temp.isSuccess()) {
            mTts.startSpeaking("请确定订单信息", mTtsListener);
            stopComputeDistanceService();
            Intent intent = new Intent(this, ConfirmArriveActivity.class);
            startActivity(intent);
            finish();
        } else {
            showToast(CodeUtils.getMessageWithCode(this, temp.getExceptionMessage()));
        }
    }

    /**
     * 确认上车
     */
    protected void getEmployeeConfirmAboardAction(RequestParams params) {
        // Posts the start-service parameters built in onClick: order id plus real start address
        // and coordinates.
        httpUtils.send(HttpRequest.HttpMethod.POST, SERVER_ADDRESS + "/orderService/d_startService.json", params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dialog.dismiss();
                showToast("服务器连接异常");

            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                dialog.dismiss();
                parseEmployeeConfirmAboardResult(info.result);
            }
        });

    }

    /**
     * 解析确认上车的信息
     */
    protected void parseEmployeeConfirmAboardResult(String result) {
        Gson gson = new Gson();
        QueryResult<OrderInfo> temp = gson.fromJson(result,
                new TypeToken<QueryResult<OrderInfo>>() {
                }.getType());
        // The spoken prompt plays on any success. The views move to the running-trip panel only if
        // initComputeDistanceService could seed its first record; if the seed insert returns -1,
        // the screen stays as it was.
        if (temp.isSuccess()) {
            mTts.startSpeaking("开始服务", mTtsListener);
            if (initComputeDistanceService()) {
                realDurationTime = temp.getResult().getRealDurationTime();
                // Same two-decimal rounding as in parseOrderState, so the values later sent by
                // confirmArrived match the screen.
                DecimalFormat df = new DecimalFormat("#####0.00");
                String realDistanceStr = df.format(temp.getResult().getRealDistance());
                String realCostTotalStr = df.format(temp.getResult().getRealCostTotal());

                realDistance = Float.parseFloat(realDistanceStr);

                realCostTotal = Float.parseFloat(realCostTotalStr);

                processingActualTime.setText("时长\n" + realDurationTime + "分钟");
                processingActualDistance.setText("里程\n" + realDistanceStr + "公里");
                processingActualTotal.setText("总计\n" + realCostTotalStr + "元");
                arriveTarget.setVisibility(View.GONE);
                passengering.setVisibility(View.GONE);
                processing_top_layout.setVisibility(View.VISIBLE);
                processingReceivedPassenger.setVisibility(View.GONE);
                arrivedRootLayout.setVisibility(View.VISIBLE);
                navigation.setVisibility(View.VISIBLE);
                navigation.setTag(1);
                empty_layout.setVisibility(View.GONE);
            }
        } else {
            showToast(CodeUtils.getMessageWithCode(this, temp.getExceptionMessage()));
        }

    }

    //关闭测距服务
    private void stopComputeDistanceService() {
        // A fresh Intent for the same service class is enough; stopService ends the service no
        // matter how many times it was started.
        Intent mIntent = new Intent(this, ComputeDistanceService.class);
        stopService(mIntent);
    }

    //启动测距服务
    private boolean initComputeDistanceService() {
        // Clears earlier records, then seeds one zero-distance record at the current fix so
        // measuring starts where service began. A return of -1 from insertAndGetMes counts as
        // failure: the service is not started and false is returned. The service receives the
        // order id as an extra.
        mDistanceInfoDao.deleteAll();
        boolean flag = false;
        DistanceInfo mDistanceInfo = new DistanceInfo();
        mDistanceInfo.setDistance(0f);
        mDistanceInfo.setLongitude(currentLongitude);
        mDistanceInfo.setLatitude(currentLatitude);
        if (mDistanceInfoDao.insertAndGetMes(mDistanceInfo) != -1) {
            Intent intent = new Intent(this, ComputeDistanceService.class);
            intent.putExtra("orderId", detailInfo.getOrderId());
            startService(intent);
            flag = true;
        }
        return flag;
    }

    /**
     * Handles at most one fix per 5000 ms, e.g. last 10000, now 13000 is skipped, now 15000 is
     * handled. A negative span, from a clock moved backwards, also passes so the throttle cannot
     * lock up. The timestamp is updated before the null check, so a null fix still uses up the
     * window.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        long current = System.currentTimeMillis();
        long span = current - lastLocationTime;
        if (span < 0 || span >= 5000) {//5秒一次
            lastLocationTime = System.currentTimeMillis();
            if (location == null || mMapView == null) {
                return;
            }
            LatLng pt = new LatLng(location.getLatitude(), location.getLongitude());
            MapStatus.Builder builder = new MapStatus.Builder();
            // Recentres on each handled fix at zoom 20 with a 500 ms animation.
            builder.target(pt).zoom(20.0f);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory
                    .newMapStatus(builder.build()), 500);

            addOverlayMark(location);
        }
    }

    /**
     * The only writer of the current position fields. Removing the previous overlay first keeps a
     * single car marker on the map; the new marker gets the three icons with a 3000 ms period and
     * a grow animation.
     */
    private void addOverlayMark(BDLocation location) {
        currentPositionAddress = location.getAddress().address;
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        //清除覆盖物
        if (overlay != null) {
            overlay.remove();
        }
        MarkerOptions ooD = new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()))
                .icons(getOverlayList()).zIndex(0).period(3000);
        ooD.animateType(MarkerOptions.MarkerAnimateType.grow);
        overlay = mBaiduMap.addOverlay(ooD);
    }

    /**
     * The icon set depends on whether an order with a non-empty type is loaded: the plain set
     * before that, the red set after. Icons are listed from large to small.
     */
    private ArrayList<BitmapDescriptor> getOverlayList() {
        ArrayList<BitmapDescriptor> list = new ArrayList<BitmapDescriptor>();
        BitmapDescriptor bitmap_samll, bitmap_middle, bitmap_normal;
        if (detailInfo != null && !StringUtils.isEmpty(detailInfo.getOrderType())) {
            bitmap_samll = BitmapDescriptorFactory.fromResource(R.drawable.small_red);
            bitmap_middle = BitmapDescriptorFactory.fromResource(R.drawable.middle_red);
            bitmap_normal = BitmapDescriptorFactory.fromResource(R.drawable.car_map_icon_beasy);
        } else {
            bitmap_samll = BitmapDescriptorFactory.fromResource(R.drawable.small);
            bitmap_middle = BitmapDescriptorFactory.fromResource(R.drawable.middle);
            bitmap_normal = BitmapDescriptorFactory.fromResource(R.drawable.car_map_icon_empty);
        }
        list.add(bitmap_normal);
        list.add(bitmap_middle);
        list.add(bitmap_samll);
        return list;
    }

    /**
     * 初始化导航
     */
    private void initNavigation() {

        // Initialises the in-app navigation engine with the storage root and folder from initDirs.
        // Settings are applied only from initSuccess; auth results and failures are ignored.
        BaiduNaviManager.getInstance().init(this, mSDCardPath, APP_FOLDER_NAME, new BaiduNaviManager.NaviInitListener() {
            @Override
            public void onAuthResult(int status, String msg) {

            }

            @Override
            public void initSuccess() {
                initSetting();
            }

            @Override
            public void initStart() {
            }

            @Override
            public void initFailed() {
            }
        }, null);

    }

    /**
     * Runs only from initSuccess, so these navigation settings are applied only after the engine
     * has started.
     */
    private void initSetting() {
        BNaviSettingManager.setShowTotalRoadConditionBar(1);
        BNaviSettingManager.setVoiceMode(1);
        BNaviSettingManager.setRealRoadCondition(1);
    }

    /**
     * 内部TTS播报状态回传handler
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        /**
         * 开始播报
         */
        @Override
        public void onSpeakBegin() {
            // Only the start of playback is logged; every other callback is empty, so speech
            // errors go unreported.
            Log.e("tag", "开始播报");
        }

        /**
         * 暂停播报
         */
        @Override
        public void onSpeakPaused() {

        }

        /**
         * 继续播放
         */
        @Override
        public void onSpeakResumed() {

        }

        /**
         * 合成进度
         */
        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

        }

        /**
         * 播放进度
         */
        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {

        }

        @Override
        public void onCompleted(SpeechError error) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * 获取sdcard路径
     */
    private String getSdcardDir() {
        // Returns null when external storage is not mounted, which initDirs treats as having no
        // usable folder.
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    /**
     * 初始化导航引擎
     */
    private boolean initDirs() {
        // Returns true if the folder already exists or mkdir creates it. mkdir builds only the
        // last path level, so a missing root or a failed creation gives false, and a caught
        // exception also leaves false.
        boolean success = false;
        mSDCardPath = getSdcardDir();
        if (TextUtils.isEmpty(mSDCardPath)) {
            return success;
        }
        File f = new File(mSDCardPath, APP_FOLDER_NAME);
        if (!f.exists()) {
            try {
                success = f.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * 导航
     *
     * @param coType 坐标类型
     */
    private void routePlanToNavi(BNRoutePlanNode.CoordinateType coType, int flag) {
        //flag 0为去接乘客 1为处理订单
        if (flag == 1) {
            // Flag 1 routes pickup to destination and needs destination coordinates; a destination
            // sent as 0 aborts with a toast.
            if(mEndPositionLatitude == 0 || mEndPositionLongitude ==0){
                showToast("导航失败");
                return;
            }
            // BNRoutePlanNode takes longitude before latitude. Concatenating with an empty string
            // turns a null address into the text null.
            sNode = new BNRoutePlanNode(mStartPositionLongitude, mStartPositionLatitude, "" + mStartPosition, null, coType);
            eNode = new BNRoutePlanNode(mEndPositionLongitude, mEndPositionLatitude, "" + mEndPosition, null, coType);

        } else {
            // Flag 0 routes from the current fix to the pickup point, so a fix is required first.
            if (currentLatitude == 0 || currentLongitude == 0) {
                Toast.makeText(this, "位置信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            sNode = new BNRoutePlanNode(currentLongitude, currentLatitude, currentPositionAddress, null, coType);
            eNode = new BNRoutePlanNode(mStartPositionLongitude, mStartPositionLatitude, "" + mStartPosition, null, coType);
        }
        //选择路线的快慢
        NavigatePreferenceDialog dialog = new NavigatePreferenceDialog(this, R.style.NavigateDialogStyle);
        // The nodes are kept in fields because navigation starts later, in
        // ChoiceNavigatePreference, after the driver picks a route preference.
        dialog.setNavigateListenr(this);
        dialog.show();
    }

    /**
     * Receives the navigation engine's route-plan result. On success it opens NavigationActivity
     * with the start node it was built with; on failure it only toasts.
     */
    public class MyRoutePlanListener implements BaiduNaviManager.RoutePlanListener {

        private BNRoutePlanNode mBNRoutePlanNode = null;

        public MyRoutePlanListener(BNRoutePlanNode node) {
            mBNRoutePlanNode = node;
        }

        @Override
        public void onJumpToNavigator() {
            Intent intent = new Intent(ProcessingActivity.this, NavigationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(ROUTE_PLAN_NODE, mBNRoutePlanNode);
            intent.putExtras(bundle);
            startActivity(intent);

        }

        @Override
        public void onRoutePlanFailed() {
            showToast("计算路程失败！");
        }

    }

    /**
     * Both String subscribers receive every String posted on the bus, each on the main thread, and
     * each acts only on its own value; this one finishes the screen for EBA0002.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCloseActivityAction(String message) {

        if ("EBA0002".equals(message)) {

            finish();
        }
    }

    //收到抢到订单的通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleImmediatelyOrderAction(String message) {
        // Refetches the driver's current order by the same path as the first load, which replaces
        // detailInfo and redraws the state-specific views.
        if ("EBA0003".equals(message)) {
            RequestParams params = new RequestParams();
            params.addHeader("cookie", getCookieInfo(this));
            params.addBodyParameter("driverId", getDriverId(this));
            getServiceOrderDetailAction(params);
        }
    }

    //收到当前订单的计费信息时刷新界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCurrentCostAction(OrderInfo orderInfo) {
        // Updates the billing fields and balance text from each OrderInfo event without touching
        // detailInfo or any visibility. Amounts are rounded to two decimals as elsewhere, so
        // stored values match the display.
        realDurationTime = orderInfo.getRealDurationTime();
        DecimalFormat df = new DecimalFormat("#####0.00");
        String realDistanceStr = df.format(orderInfo.getRealDistance());
        String realCostTotalStr = df.format(orderInfo.getRealCostTotal());

        realDistance = Float.parseFloat(realDistanceStr);
        realCostTotal = Float.parseFloat(realCostTotalStr);

        processingActualTime.setText("时长\n" + realDurationTime + "分钟");
        processingActualDistance.setText("里程\n" + realDistanceStr + "公里");
        processingActualTotal.setText("总计\n" + realCostTotalStr + "元");
        processingOrderBalance.setText(getBalanceMessage(orderInfo));
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate started: stops the location client and removes this listener,
        // turns off the location layer, destroys the map view and synthesizer, and unregisters
        // from EventBus.
        super.onDestroy();
        if (mLocClient != null) {
            mLocClient.stop();
            mLocClient.unRegisterLocationListener(this);
            mLocClient = null;
        }
        if (mBaiduMap != null) {
            mBaiduMap.setMyLocationEnabled(false);
        }
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        if (mTts != null) {
            mTts.stopSpeaking();
            mTts.destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * 获取余额提示
     */
    private String getBalanceMessage(OrderInfo info) {
        // Remaining credit = wallet balance + expected cost - current total. Example: 50 + 30 - 20
        // = 60 shows "60.0元". A result of 0 or less reports insufficient balance, and more than
        // 1000 reports plenty.
        String balanceMessage;
        float currentCost = info.getRealCostTotal();
        float totalBalance = info.getWalletAccountAvaliableBalance() + info.getExpectCost();
        float dis = totalBalance - currentCost;
        if (dis <= 0) {
            balanceMessage = "该用户余额不足";
        } else if (dis > 1000) {
            balanceMessage = "余额充足";
        } else {
            balanceMessage = String.valueOf(dis) + "元";
        }
        return balanceMessage;
    }

    /**
     * 选择导航的选择的回调
     */
    @Override
    public void ChoiceNavigatePreference(NavigatePreferenceDialog dialog, int tag) {
        // Dismisses the preference dialog, then launches navigation with the two stored nodes,
        // passing tag on as the route preference. The nodes are null only when no earlier
        // routePlanToNavi call got past its checks.
        dialog.dismiss();
        if (sNode != null && eNode != null) {
            List<BNRoutePlanNode> list = new ArrayList<>();
            list.add(sNode);
            list.add(eNode);
            BaiduNaviManager.getInstance().launchNavigator(ProcessingActivity.this, list, tag, true, new MyRoutePlanListener(sNode));
        } else {
            Toast.makeText(ProcessingActivity.this, "位置信息有误!", Toast.LENGTH_SHORT).show();
        }
    }
}
