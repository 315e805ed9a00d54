/*
 * Schedules SDK work and reacts to system broadcasts. Each public run method wraps its arguments,
 * mostly the application context, in a small task object and passes it to i.a().b, so the caller
 * returns without doing that work itself. handleReceive first requires JCoreInterface.init to
 * succeed, then branches on the action string to build extras for j.a().b, send package reports or
 * call q_2.a. Finally it passes the intent and its "sdktype" extra to cn.jiguang.d.d.b. Any
 * Throwable on that path is logged rather than thrown back to the broadcast caller.
 */
package cn.jiguang.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.d.d.j;
import cn.jiguang.d.d.q_2;
import cn.jiguang.d.g.i;
import cn.jiguang.g.a_2;
import cn.jiguang.g.h;
import cn.jpush.android.service.PushService;

import java.lang.reflect.Method;

import org.json.JSONObject;

public final class ServiceRunner {

	public static void runServiceTask(Service service) {
		final Context context = service.getApplicationContext();
		i.a().b(new c(context, service));
	}

	public static void runContextTask(Context context) {
		final Context ctx = context.getApplicationContext();
		i.a().b(new b(ctx));
	}

	public static void runReceiverTask(Context context, Intent intent, String action) {
		final Context ctx = context.getApplicationContext();
		i.a().b(new g(ctx, intent, action));
	}

	public static void runPushServiceTask(PushService pushService) {
		i.a().b(new d(pushService));
	}

	public static void runPushServiceIntentTask(PushService pushService, Intent intent) {
		i.a().b(new e(pushService, intent));
	}

	/**
	 * Handles a broadcast action received by the SDK.
	 */
	static void handleReceive(Context context, Intent intent, String action) {
		try {
			// When init fails nothing below runs, including the cn.jiguang.d.d.b calls at the end.
			if (!JCoreInterface.init(context, false)) {
				cn.jiguang.e.d.c("ServiceRunner", "onReceive :JCoreInterface init failed");
				return;
			}
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)
					|| action.equals(Intent.ACTION_USER_PRESENT)) {
				// unlocking triggers at once, boot after a short delay
				int rtcDelay = action.equals(Intent.ACTION_USER_PRESENT) ? 0 : 500;
				Bundle bundle = new Bundle();
				bundle.putInt("rtc_delay", rtcDelay);
				bundle.putString("rtc", "rtc");
				j.a().b(context, "intent.RTC", bundle);
			} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String dataString = intent.getDataString();
				if (dataString == null) {
					cn.jiguang.e.d.c("ServiceRunner", action + ": Get no data from intent.");
					return;
				}
				// A valid value looks like "package:com.example.app". The prefix is 8 characters,
				// so a trimmed length of 8 or less means no name follows, and substring(8) yields
				// "com.example.app".
				if (dataString.trim().length() <= 8 || !dataString.startsWith("package:")) {
					cn.jiguang.e.d.c("ServiceRunner", "Get wrong data string from intent: " + dataString);
					return;
				}
				String packageName = dataString.substring(8);
				JSONObject report;
				if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
					report = h.a(packageName, cn.jiguang.g.d.a(cn.jiguang.g.d.a(context, packageName)));
					cn.jiguang.a.c.c.a(context, report);
				} else if (!a_2.i(context, packageName)) {
					report = h.a(packageName);
					cn.jiguang.a.c.c.a(context, report);
				}
				cn.jiguang.a.c.c.a(context, packageName);
			} else if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (networkInfo == null) {
					return;
				}
				// MMS and SUPL networks are ignored
				if (ConnectivityManager.TYPE_MOBILE_MMS == networkInfo.getType()) {
					return;
				}
				if (ConnectivityManager.TYPE_MOBILE_SUPL == networkInfo.getType()) {
					return;
				}
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				Bundle extras = intent.getExtras();
				if (extras == null) {
					extras = new Bundle();
				}
				// connection-state is false when the system reports no connectivity, true for
				// CONNECTED and false for DISCONNECTED. It is left unset for other states such as
				// CONNECTING, and q_2.a runs only for a connected state.
				if (noConnectivity) {
					extras.putBoolean("connection-state", false);
				} else {
					try {
						if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
							extras.putBoolean("connection-state", true);
							q_2.a(context);
						} else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {
							extras.putBoolean("connection-state", false);
						}
					} catch (Throwable e) {
						boolean connected = a_2.c(context);
						extras.putBoolean("connection-state", connected);
						if (connected) {
							q_2.a(context);
						}
					}
				}
				j.a().b(context, "intent.CONNECTIVITY_CHANGE", extras);
			} else if (action.equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
					|| action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (powerManager != null) {
					try {
						Class<?> powerManagerClass = Class.forName("android.os.PowerManager");
						if (powerManagerClass != null) {
							// modeOn starts true, so when neither method lookup runs, nothing is
							// dispatched.
							boolean modeOn = true;
							Method modeMethod = null;
							if (action.equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
								modeMethod = powerManagerClass.getDeclaredMethod("isDeviceIdleMode");
							} else if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
								modeMethod = powerManagerClass.getDeclaredMethod("isPowerSaveMode");
							}
							if (modeMethod != null) {
								modeOn = (Boolean) modeMethod.invoke(powerManager);
							}
							// leaving idle or power save mode triggers at once
							if (!modeOn) {
								Bundle bundle = new Bundle();
								bundle.putInt("rtc_delay", 0);
								bundle.putString("rtc", "rtc");
								j.a().b(context, "intent.RTC", bundle);
							}
						}
					} catch (Throwable e) {
						// reflection failures are ignored
					}
				}
			} else if (action.equals("cn.jpush.android.intent.ACTION_REPORT_HISTORY")) {
				q_2.a(context);
			}
			// Reached by every action that passes the checks above, including actions that match
			// no branch.
			cn.jiguang.d.d.b.a();
			cn.jiguang.d.d.b.a(context, intent.getStringExtra("sdktype"), intent);
		} catch (Throwable e) {
			cn.jiguang.e.d.c("ServiceRunner", "onReceiver error:" + e.getMessage());
		}
	}

	public static void runOtherPushServiceTask(PushService pushService) {
		i.a().b(new f(pushService));
	}
}
