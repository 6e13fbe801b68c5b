// Stand-in for the Androidpn push client receiver (not served): hands each SHOW_NOTIFICATION broadcast, by its type,
// to the app's handler with (context, title, message, extras = the order's JSON).
package org.androidpn.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!NotificationService.ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
			return;
		}
		String type = intent.getStringExtra(NotificationService.NOTIFICATION_TYPE);
		String title = intent.getStringExtra(NotificationService.NOTIFICATION_TITLE);
		String message = intent.getStringExtra(NotificationService.NOTIFICATION_MESSAGE);
		String extras = intent.getStringExtra(NotificationService.NOTIFICATION_EXTRAS);
		if ("pushOrder".equals(type)) {
			getPushOrderInfo(context, title, message, extras);
		} else if ("paySuccessful".equals(type)) {
			getPaySuccessfulInfo(context, title, message, extras);
		} else if ("cancelOrder".equals(type)) {
			getCancelOrderInfo(context, title, message, extras);
		} else if ("grabSuccess".equals(type)) {
			getGrabOrderSuccess(context, title, message, extras);
		} else if ("grabFailure".equals(type)) {
			getGrabOrderFailure(context, title, message, extras);
		} else {
			Log.w("NotificationReceiver", "unknown push type " + type);
		}
	}

	public abstract void getPushOrderInfo(Context context, String notificationTitle, String notificationMessage, String notificationExtras);

	public abstract void getPaySuccessfulInfo(Context context, String notificationTitle, String notificationMessage, String notificationExtras);

	public abstract void getCancelOrderInfo(Context context, String notificationTitle, String notificationMessage, String notificationExtras);

	public abstract void getGrabOrderSuccess(Context context, String notificationTitle, String notificationMessage, String notificationExtras);

	public abstract void getGrabOrderFailure(Context context, String notificationTitle, String notificationMessage, String notificationExtras);
}
