/*
 * Base for the app's activities. It applies the saved font-size choice before resources load, and
 * registers each activity with AppManager for as long as it lives. It wraps one private
 * SharedPreferences file that holds the driver id, the audit state, the cookie and arbitrary
 * strings. It also keeps the application context and one lazily created speech synthesizer in
 * static fields, so the static startSpeaking works from outside an activity once any activity has
 * been created.
 */
package cn.garredex.driver.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.utils.AppManager;
import cn.garredex.driver.utils.SharedPreferenceUtil;

import com.iflytek.cloud.SpeechSynthesizer;

import java.net.HttpCookie;
import java.util.List;

/**
 * 所有界面的基类:偏好设置存取,字号,提示,语音播报
 */
public class BaseActivity extends FragmentActivity {

	/** 字号 1小 2中 3大(TextsizeChangeActivity 保存在 textsize 下) */
	private static final float[] FONT_SCALES = { 0.85f, 1.0f, 1.2f };
	/**
	 * These static fields are shared by every activity; the synthesizer is bound to appContext and
	 * is dropped whenever that context changes.
	 */
	private static Context appContext;
	private static SpeechSynthesizer synthesizer;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// This runs here because applyOverrideConfiguration must be called before resources are
		// first used. A saved value of 3 picks FONT_SCALES[2] = 1.2; 0 (nothing saved) or any
		// value outside 1..3 keeps the system font scale.
		int textsize = SharedPreferenceUtil.getInt(newBase, "textsize", 0);
		if (textsize >= 1 && textsize <= FONT_SCALES.length) {
			Configuration override = new Configuration();
			override.fontScale = FONT_SCALES[textsize - 1];
			applyOverrideConfiguration(override);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A different application context means the synthesizer was made for another context, so
		// it is discarded and rebuilt on the next startSpeaking.
		if (appContext != getApplicationContext()) {
			appContext = getApplicationContext();
			synthesizer = null;
		}
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Every preference helper here reads and writes this same private file; commit() writes
	 * synchronously on the calling thread.
	 */
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(SharedPreferenceUtil.NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when no driver id has been saved.
	 */
	public static String getDriverId(Context context) {
		return preferences(context).getString("driverId", null);
	}

	public static void saveDriverId(Context context, String driverId) {
		preferences(context).edit().putString("driverId", driverId).commit();
	}

	public static void removeDriverId(Context context) {
		preferences(context).edit().remove("driverId").commit();
	}

	/**
	 * Returns -1 when no audit state has been saved.
	 */
	public static int getAduitState(Context context) {
		return preferences(context).getInt("aduitState", -1);
	}

	public static void savAduitState(Context context, int aduitState) {
		preferences(context).edit().putInt("aduitState", aduitState).commit();
	}

	/**
	 * Returns an empty string, not null, when no cookie has been saved.
	 */
	public static String getCookieInfo(Context context) {
		return preferences(context).getString("cookie", "");
	}

	public static void saveCookieInfo(Context context, String cookie) {
		preferences(context).edit().putString("cookie", cookie).commit();
	}

	public void putStringToPreferences(String key, String value) {
		preferences(this).edit().putString(key, value).commit();
	}

	public String getStringFromPreferences(String key) {
		return preferences(this).getString(key, null);
	}

	public void removeValueWithKeyFromPreferences(String key) {
		preferences(this).edit().remove(key).commit();
	}

	/**
	 * 拼接cookie请求头: name=value; name2=value2
	 */
	public String parseCookieInfos(List<HttpCookie> cookies) {
		// Joins name=value pairs with "; ": cookies a=1 and b=2 give "a=1; b=2", and a null or
		// empty list gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (cookies != null) {
			for (HttpCookie cookie : cookies) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		return sb.toString();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 返回按钮字体(系统自带无衬线粗体)
	 */
	public void setTextViewTypeface(TextView textView) {
		textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
	}

	/**
	 * 用共享的语音合成对象播报(供服务调用)
	 */
	public static void startSpeaking(String text) {
		// The synthesizer is created on first use from the stored application context. Before any
		// activity's onCreate has run, appContext is null and the call does nothing. If creation
		// yields null, the next call tries again.
		if (synthesizer == null && appContext != null) {
			synthesizer = SpeechSynthesizer.createSynthesizer(appContext, null);
		}
		if (synthesizer != null) {
			synthesizer.startSpeaking(text, null);
		}
	}
}
