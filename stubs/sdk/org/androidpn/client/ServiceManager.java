// Stand-in for the Androidpn push client (not served): keeps the login user and starts NotificationService for them.
package org.androidpn.client;

import android.content.Context;
import android.content.Intent;

public class ServiceManager {

	private final Context context;
	private String userId;
	private int notificationIcon;

	public ServiceManager(Context context) {
		// Stock Androidpn reads its XMPP host and port from androidpn.properties here; this stub
		// doesn't.
		this.context = context.getApplicationContext();
	}

	public void setLoginUserId(String userId) {
		this.userId = userId;
	}

	public void setNotificationIcon(int iconId) {
		this.notificationIcon = iconId;
	}

	public void startService() {
		context.getSharedPreferences(NotificationService.PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
				.putString(NotificationService.LOGIN_USER_ID, userId)
				.putInt(NotificationService.NOTIFICATION_ICON, notificationIcon).commit();
		context.startService(new Intent(context, NotificationService.class).putExtra(NotificationService.LOGIN_USER_ID, userId));
	}
}
