// Stand-in for the Androidpn push client service (not served): every 2 s it POSTs userId=<login user> to the push
// queue at the app's string resource push_server_url, keeps LOGIN_USER_IS_ONLINE in the garredex_push preferences
// (true while the server answers), and broadcasts each message of the JSON array answered
// ([{"type","title","message","extras"}]) as SHOW_NOTIFICATION to the app's own receivers.
package org.androidpn.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class NotificationService extends Service {

	public static final String PREFS_NAME = "garredex_push";
	public static final String LOGIN_USER_ID = "LOGIN_USER_ID";
	public static final String LOGIN_USER_IS_ONLINE = "LOGIN_USER_IS_ONLINE";
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	public static final String ACTION_SHOW_NOTIFICATION = "org.androidpn.client.SHOW_NOTIFICATION";
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_EXTRAS = "NOTIFICATION_EXTRAS";
	private static final long POLL_INTERVAL_MS = 2000;

	private volatile String userId;
	private volatile boolean running;
	private Thread poller;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String id = intent == null ? null : intent.getStringExtra(LOGIN_USER_ID);
		userId = id != null ? id : prefs().getString(LOGIN_USER_ID, null);
		if (poller == null) {
			running = true;
			poller = new Thread(this::poll, "NotificationService");
			poller.setDaemon(true);
			poller.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (poller != null) {
			poller.interrupt();
			poller = null;
		}
		setOnline(false);
		super.onDestroy();
	}

	private SharedPreferences prefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	private void setOnline(boolean online) {
		SharedPreferences p = prefs();
		if (p.getBoolean(LOGIN_USER_IS_ONLINE, !online) != online) {
			p.edit().putBoolean(LOGIN_USER_IS_ONLINE, online).commit();
		}
	}

	/**
	 * Stock Androidpn keeps an XMPP connection open and is pushed each message. This stub instead
	 * posts the user id over HTTP every two seconds, so a message can reach the app up to one
	 * interval, plus the request time, after it is queued.
	 */
	private void poll() {
		// Stock Androidpn takes its server from androidpn.properties. Without a push_server_url
		// string resource, this stub polls nothing.
		int res = getResources().getIdentifier("push_server_url", "string", getPackageName());
		String url = res == 0 ? null : getString(res);
		while (running) {
			String user = userId;
			if (url != null && user != null && !user.isEmpty()) {
				try {
					JSONArray messages = new JSONArray(post(url, "userId=" + URLEncoder.encode(user, "UTF-8")));
					setOnline(true);
					for (int i = 0; i < messages.length() && running; i++) {
						broadcast(messages.getJSONObject(i));
					}
				} catch (Exception e) {
					Log.w("NotificationService", "push server: " + e);
					setOnline(false);
				}
			}
			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void broadcast(JSONObject m) {
		Object extras = m.opt("extras");
		Intent intent = new Intent(ACTION_SHOW_NOTIFICATION).setPackage(getPackageName());
		intent.putExtra(NOTIFICATION_TYPE, m.optString("type"));
		intent.putExtra(NOTIFICATION_TITLE, m.optString("title"));
		intent.putExtra(NOTIFICATION_MESSAGE, m.optString("message"));
		intent.putExtra(NOTIFICATION_EXTRAS, extras == null || extras == JSONObject.NULL ? null : extras.toString());
		sendBroadcast(intent);
	}

	private static String post(String url, String body) throws java.io.IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
