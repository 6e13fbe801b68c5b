/*
 * Keeps one shared stack of open activities and checks what is running. Screens register with
 * addActivity and removeActivity, and finishActivity and AppExit take them off the stack and
 * finish any not already finishing. The static checks ask the system ActivityManager and compare
 * class names through matches, so a full or a simple name works.
 */
package cn.garredex.driver.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Stack;

/**
 * 界面栈管理,以及服务/界面运行状态查询
 */
public class AppManager {

	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * 结束指定的界面
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 退出应用:结束所有界面
	 */
	public void AppExit(Context context) {
		// finishActivity removes the peeked activity before finishing it, so the stack shrinks
		// each pass and the loop ends.
		while (!activityStack.isEmpty()) {
			finishActivity(activityStack.peek());
		}
	}

	/**
	 * 服务是否在运行,name可为完整类名或简单类名
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceWork(Context context, String name) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 200 running services are checked.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(200);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (matches(info.service.getClassName(), name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 指定界面是否在前台,name可为完整类名或简单类名
	 */
	@SuppressWarnings("deprecation")
	public static boolean isForeground(Context context, String name) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& matches(tasks.get(0).topActivity.getClassName(), name);
	}

	private static boolean matches(String className, String name) {
		// The dot prefix stops a simple name matching a longer one: "LocService" matches
		// "a.b.LocService" but not "a.b.MyLocService".
		return className.equals(name) || className.endsWith("." + name);
	}
}
