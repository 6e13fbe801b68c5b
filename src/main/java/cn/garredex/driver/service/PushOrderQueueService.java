/*
 * Queues incoming orders and grab results so they are shown one at a time. onStartCommand adds
 * each entry to mList, and SpeakAndShowDialog takes the head and either speaks a grab result or
 * opens PopDialogActivity. When a dialog closes, the EventBus subscriber shows the next entry or
 * stops the service.
 */
package cn.garredex.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import cn.garredex.driver.activities.BaseActivity;
import cn.garredex.driver.activities.PopDialogActivity;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.utils.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 订单推送队列服务
 */
public class PushOrderQueueService extends Service {

    private List<OrderInfo> mList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            OrderInfo info = (OrderInfo) intent.getSerializableExtra("orderInfo");
            String GrabOrderState = intent.getStringExtra("grabOrderState");
            // A "success" result replaces everything still queued, a "failure" result goes to the
            // front, and an order with no state goes to the end.
            if (!TextUtils.isEmpty(GrabOrderState)) {
                if ("success".equals(GrabOrderState)) { //直接显示
                    mList.clear();
                    info.setGrabOrderState("success");
                    mList.add(info);
                } else if ("failure".equals(GrabOrderState)) { //按照序插
                    if (mList.isEmpty()) {
                        info.setGrabOrderState("failure");
                        mList.add(info);
                    } else {
                        // 接单失败,被抢单
                        info.setGrabOrderState("failure");
                        mList.add(0, info); //插到第一个
                    }
                }
            } else {
                mList.add(info);
            }
            // While PopDialogActivity is in front, the new entry waits in the queue until the
            // dialog's close event calls SpeakAndShowDialog.
            if (!AppManager.isForeground(this, "PopDialogActivity")) { //弹窗界面不在前台时才显示
                SpeakAndShowDialog();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public synchronized void SpeakAndShowDialog() {
        // Takes and removes the head of the queue, so mList must not be empty when this is called.
        OrderInfo orderInfo = mList.get(0);
        mList.remove(0);
        if ("success".equals(orderInfo.getGrabOrderState())) {
            EventBus.getDefault().post("EBA0003"); //接单成功
            BaseActivity.startSpeaking("抢单成功");
        } else if ("failure".equals(orderInfo.getGrabOrderState())) { //被抢单
            BaseActivity.startSpeaking("已被其他司机抢单");
            // This service's own subscriber also receives "EBA0005", so after a failure entry the
            // next entry is shown or the service stops.
            EventBus.getDefault().post("EBA0005"); //接单失败
        } else {
            Intent detailIntent = new Intent(PushOrderQueueService.this, PopDialogActivity.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailIntent.putExtra("orderInfo", orderInfo);
            startActivity(detailIntent);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPopDialogActivityClosed(String type) {
        // Both "EBA0001" and "EBA0005" move the queue on: the service stops when nothing is left,
        // otherwise it shows the next head.
        if ("EBA0001".equals(type) || "EBA0005".equals(type)) { //关闭 或者被抢单
            if (mList.isEmpty()) {
                stopSelf();
            } else {
                SpeakAndShowDialog();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
