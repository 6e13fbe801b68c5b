/*
 * Overrides five NotificationReceiver hooks, each getting a title, a message and a JSON extras
 * string. New-order pushes and grab results are parsed with Gson into OrderInfo and forwarded to
 * PushOrderQueueService. Payment success opens UserPaySuccessfulCallBackActivity directly.
 * Cancellation posts an EventBus event and shows a system notification that opens
 * OrderCancelActivity.
 */
package cn.garredex.driver.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cn.garredex.driver.R;
import cn.garredex.driver.activities.OrderCancelActivity;
import cn.garredex.driver.activities.UserPaySuccessfulCallBackActivity;
import cn.garredex.driver.bean.OrderInfo;
import cn.garredex.driver.service.PushOrderQueueService;

import com.google.gson.Gson;
import com.iflytek.cloud.SpeechSynthesizer;

import org.androidpn.client.NotificationReceiver;
import org.greenrobot.eventbus.EventBus;

public class MyReceiver extends NotificationReceiver {

    private SpeechSynthesizer mTts;

    @Override
    public void getPushOrderInfo(Context context, String notificationTitle, String notificationMessage, String notificationExtras) {
        OrderInfo orderInfo = new Gson().fromJson(notificationExtras, OrderInfo.class);
        // Only this order type raises EBA0003 on the default EventBus, posted before the service
        // starts; every parsed order still goes to the service.
        if ("OT00001".equals(orderInfo.getOrderType())) {
            EventBus.getDefault().post("EBA0003");
        }
        Intent intent = new Intent(context, PushOrderQueueService.class);
        // putExtra needs OrderInfo to be Serializable or Parcelable; the service reads it under
        // the key orderInfo.
        intent.putExtra("orderInfo", orderInfo);
        context.startService(intent);
    }

    @Override
    public void getPaySuccessfulInfo(Context context, String notificationTitle, String notificationMessage, String notificationExtras) {

        OrderInfo orderInfo = new Gson().fromJson(notificationExtras, OrderInfo.class);
        Intent intent = new Intent(context, UserPaySuccessfulCallBackActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
        // Android.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("orderInfo", orderInfo);
        context.startActivity(intent);
    }

    @Override
    public void getCancelOrderInfo(Context context, String notificationTitle, String notificationMessage, String notificationExtras) {
        EventBus.getDefault().post("EBA0002");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, OrderCancelActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passes the raw extras JSON unparsed, unlike the other handlers.
        intent.putExtra("cancelOrderDetail", notificationExtras);

        // The millisecond time cast to int is both the request code and the notification id. A
        // cancellation in a later millisecond therefore gets its own notification and
        // PendingIntent, instead of FLAG_UPDATE_CURRENT overwriting the earlier one's extras; two
        // cancellations in the same millisecond share one.
        int notifyId = (int) (System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setTicker("订单取消通知")
                .setAutoCancel(false)
                .setShowWhen(true);

        Notification notification = builder.build();
        // These assignments replace the builder's defaults and flags, leaving only sound plus
        // alert-once.
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        manager.notify(notifyId, notification);
    }

    @Override
    public void getGrabOrderSuccess(Context context, String notificationTitle, String notificationMessage, String notificationExtras) {
        OrderInfo orderInfo = new Gson().fromJson(notificationExtras, OrderInfo.class);
        Intent intent = new Intent(context, PushOrderQueueService.class);
        // Both grab outcomes reach the same service as new orders; the grabOrderState extra,
        // absent on new-order pushes, tells them apart.
        intent.putExtra("grabOrderState", "success");
        intent.putExtra("orderInfo", orderInfo);
        context.startService(intent);
    }

    @Override
    public void getGrabOrderFailure(Context context, String notificationTitle, String notificationMessage, String notificationExtras) {
        OrderInfo orderInfo = new Gson().fromJson(notificationExtras, OrderInfo.class);
        Intent intent = new Intent(context, PushOrderQueueService.class);
        intent.putExtra("grabOrderState", "failure");
        intent.putExtra("orderInfo", orderInfo);
        context.startService(intent);
    }
}
