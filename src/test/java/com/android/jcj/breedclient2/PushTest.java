/*
 * Robolectric tests send push-message and notification-opened broadcasts to the app, then check
 * the badge rows PushDao keeps, the dots on the main tabs, which screen reloads and which screen
 * the opened notification starts. Which activity counts as in front is set by faking the
 * ActivityManager's task list, and MyApplication.USER_ID, pushMaps and tmpPushType carry state
 * between the receiver and the checks. Each broadcast is followed by idling the main looper and
 * waiting for the push core's queued tasks, so checks see finished work. Further tests feed system
 * and package broadcasts to the push SDK's receiver and compare what its core recorded, logged and
 * reported.
 */
package com.android.jcj.breedclient2;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.jcj.breedclient2.activitys.CusOrderActivity;
import com.android.jcj.breedclient2.activitys.LoginActivity;
import com.android.jcj.breedclient2.activitys.NoticeActivity;
import com.android.jcj.breedclient2.activitys.OrderActivity;
import com.android.jcj.breedclient2.activitys.SettingActivity;
import com.android.jcj.breedclient2.activitys.TabMainActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.PushDao;
import com.entitys.ConversationEntity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jiguang.a.c.c;
import cn.jiguang.d.d.j;
import cn.jiguang.d.d.q_2;
import cn.jiguang.d.g.i;
import stubserver.Endpoint;
import stubserver.Failure;
import stubserver.Request;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Push messages to the app's receiver, system broadcasts through the push SDK to its core. */
public class PushTest extends AppTestBase {

    /**
     * Set before every test; the receiver, the badge rows and the started intents are all read
     * through it.
     */
    private MyApplication app;

    @Before
    public void freshState() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Deletes the file LoginTest.userFile() names before every test, so nothing written there
        // by an earlier test is read.
        LoginTest.userFile().delete();
    }

    /** What the system reports as the activity in front. */
    private void inFront(Class<?> cls) {
        // A single task whose top activity is cls, so any code asking for the running tasks sees
        // cls in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, cls);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers, and
        // coreTasksRun waits for the work they handed on.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        coreTasksRun();
    }

    /** Waits until the push core's task thread has run every task handed to it so far (it keeps their order). */
    private static void coreTasksRun() {
        // The flag is set on another thread and polled here, hence the atomic holder.
        final AtomicBoolean reached = new AtomicBoolean();
        i.a().b(new Runnable() {
            public void run() {
                reached.set(true);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reached.get();
            }
        });
    }

    private void push(String type, String msgId) {
        // The category must be the app's package name to match the receiver; the EXTRA JSON
        // carries the order id "1".
        broadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(app.getPackageName())
                .putExtra("cn.jpush.android.CONTENT_TYPE", type).putExtra("cn.jpush.android.MSG_ID", msgId)
                .putExtra("cn.jpush.android.MESSAGE", "订单提醒").putExtra("cn.jpush.android.EXTRA", "{\"ordId\":\"1\"}"));
    }

    /**
     * Hands the intent to the receivers the manifest names for it, as the system does (Robolectric's
     * sendBroadcast ignores the data part of manifest filters, which the package broadcasts need).
     */
    private void deliver(Intent intent) throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match; it is created by reflection and called directly with
        // the application as context.
        assertEquals(1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        coreTasksRun();
    }

    /** The screen the opened notification starts, or null. */
    private Intent opened(String msgId) {
        broadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName())
                .putExtra("cn.jpush.android.MSG_ID", msgId));
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        // Keeps drawing started intents until one names a component or none are left.
        while (next != null && next.getComponent() == null) { // permission requests
            next = Shadows.shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    private int row(int type, String userId) {
        ConversationEntity e = PushDao.getInstance().queryByPushType(type, userId);
        // Integer.MIN_VALUE marks a missing row, so it cannot be confused with the -1 and 0 badge
        // values the tests expect.
        return e == null ? Integer.MIN_VALUE : e.getBadgeNumber();
    }

    /** Counts the requests the server gets on this path. */
    private AtomicInteger count(String path) throws Exception {
        // Wraps the endpoint already registered for the path and delegates to it after counting,
        // so answers stay the same.
        final Endpoint inner = endpoint(path);
        final AtomicInteger n = new AtomicInteger();
        server.register(path, new Endpoint() {
            public Object handle(Request req, Store store) throws Failure {
                n.incrementAndGet();
                return inner.handle(req, store);
            }
        });
        return n;
    }

    private static void waitCount(final AtomicInteger n, final int atLeast) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return n.get() >= atLeast;
            }
        });
    }

    /** The count once the screen's first requests are answered. */
    private static int settled(AtomicInteger n) {
        // About half a second of idling and sleeping lets late first requests arrive, so the later
        // wait for one more request needs one caused by the push.
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return n.get();
    }

    private ActivityController<TabMainActivity> loginTabs(String account) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.accountEditText, account);
        type(login, R.id.passwordEditText, PASSWORD);
        click(login, R.id.loginButton);
        // The tabs are built from the intent login started, and setup() drives them to resumed.
        return Robolectric.buildActivity(TabMainActivity.class, nextStarted(login)).setup();
    }

    @Test
    public void messageOnMainTabsShowsDotAndOpenedNoticeShowsNoticesTab() throws Exception {
        TabMainActivity tabs = loginTabs(CUSTOMER).get();
        inFront(TabMainActivity.class);
        push("8", "m1");
        // -1 is what both the row and the tab badge report for a dot, 0 for none.
        assertEquals(-1, row(8, "101"));
        assertEquals(-1, LoginTest.badge(tabs, R.id.bLinearLayout));
        assertEquals(0, LoginTest.badge(tabs, R.id.dLinearLayout));
        push("5", "m2"); // shipped: kept as type 3, dot on the personal tab
        assertEquals(-1, row(3, "101"));
        assertEquals(-1, LoginTest.badge(tabs, R.id.dLinearLayout));

        assertNull(opened("m1"));
        assertEquals("1", tabs.getTabHost().getCurrentTabTag());
        assertFalse(tabs.isFinishing());

        // the notices list in front is reloaded instead of getting a dot
        tabs.noticeBadge(1, 0);
        AtomicInteger notices = count("app/1/cmsArticleList.json");
        start(NoticeActivity.class); // as the notices tab would
        waitCount(notices, 1);
        int before = settled(notices);
        push("8", "m9");
        waitCount(notices, before + 1);
        assertEquals(0, LoginTest.badge(tabs, R.id.bLinearLayout));
    }

    @Test
    public void messageRefreshesOrdersInFrontAndOpenedOneOpensOrders() throws Exception {
        TabMainActivity tabs = loginTabs(CUSTOMER).get();
        AtomicInteger lists = count("app/1/findOrderList.json");
        ActivityController<OrderActivity> orders = Robolectric.buildActivity(OrderActivity.class).setup();
        waitCount(lists, 1);
        int before = settled(lists);
        inFront(OrderActivity.class);
        push("5", "m3");
        waitCount(lists, before + 1);
        assertEquals(0, row(3, "101")); // the orders screen read it at once
        assertEquals(0, LoginTest.badge(tabs, R.id.dLinearLayout));

        // No screen starts while the orders screen is in front; once it is destroyed, the same
        // message opens it from the application, which needs FLAG_ACTIVITY_NEW_TASK.
        assertNull(opened("m3")); // orders already open
        orders.pause().stop().destroy();
        Intent next = opened("m3");
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void messageRefreshesCustomerOrdersInFrontAndOpenedOneOpensThem() throws Exception {
        loginTabs(DEALER);
        AtomicInteger lists = count("app/dealer/1/dealerOrderList.json");
        ActivityController<CusOrderActivity> cus = Robolectric.buildActivity(CusOrderActivity.class).setup();
        waitCount(lists, 1);
        int before = settled(lists);
        inFront(CusOrderActivity.class);
        push("4", "m4");
        waitCount(lists, before + 1);
        assertEquals(0, row(4, "201"));
        // A type 6 message also reloads the list but is stored as a type 3 row with a dot.
        push("6", "m5");
        waitCount(lists, before + 2);
        assertEquals(-1, row(3, "201"));

        cus.pause().stop().destroy();
        Intent next = opened("m5");
        assertEquals(CusOrderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void openedAwayFromTabsClosesOtherScreensOrGoesToLogin() {
        // no main tabs alive: the login screen opens with the push
        MyApplication.USER_ID = "101";
        inFront(LoginActivity.class);
        push("5", "m6");
        assertEquals(3, app.tmpPushType);
        assertEquals(-1, row(3, "101"));
        Intent next = opened("m6");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The message id travels to the login screen, and FLAG_ACTIVITY_CLEAR_TOP removes screens
        // above it.
        assertEquals("m6", next.getStringExtra("cn.jpush.android.MSG_ID"));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // main tabs behind another screen: that screen closes and the notices tab shows
        ActivityController<TabMainActivity> tabs = loginTabs(CUSTOMER);
        // Pausing the tabs puts them behind the settings screen started next.
        tabs.pause();
        SettingActivity setting = start(SettingActivity.class);
        inFront(SettingActivity.class);
        push("8", "m7");
        assertNull(opened("m7"));
        assertTrue(setting.isFinishing());
        assertFalse(tabs.get().isFinishing());
        assertEquals("1", tabs.get().getTabHost().getCurrentTabTag());

        // broken input is dropped: no extras, a type that is no number, an unknown message id
        broadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED"));
        push("x", "m8");
        // A type that is not a number leaves no entry in pushMaps, and opening it starts nothing.
        assertFalse(app.pushMaps.containsKey("m8"));
        assertNull(opened("m8"));
        assertNull(opened("unknown"));
    }

    @Test
    public void systemBroadcastsReachThePushCore() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(500, j.a().last(j.ACTION_RTC).rtcDelay());
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(0, j.a().last(j.ACTION_RTC).rtcDelay());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi));
        assertEquals(Boolean.TRUE, j.a().connectionState());
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi)
                .putExtra("noConnectivity", true));
        assertEquals(Boolean.FALSE, j.a().connectionState());

        // The report count before the package broadcasts, so the two new reports are read at that
        // index and the next.
        int sent = q_2.sent().size();
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName())));
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.gone")));
        List<String> changed = c.changedPackages();
        // The newest changed package is last: the removed one, preceded by the added one.
        assertEquals("org.example.gone", changed.get(changed.size() - 1));
        assertEquals(app.getPackageName(), changed.get(changed.size() - 2));
        broadcast(new Intent("cn.jpush.android.intent.ACTION_REPORT_HISTORY"));
        List<JSONObject> reports = q_2.sent();
        assertEquals(sent + 2, reports.size());
        assertEquals("app_add", reports.get(sent).getString("type"));
        assertEquals(app.getPackageName(), reports.get(sent).getString("pkg"));
        assertEquals("app_remove", reports.get(sent + 1).getString("type"));
        assertTrue(c.pending().isEmpty());

        // The request count before the power-save broadcast, which must add exactly one.
        int rtc = j.a().requests().size();
        broadcast(new Intent("android.os.action.POWER_SAVE_MODE_CHANGED")); // power save off: at once
        assertEquals(rtc + 1, j.a().requests().size());
        assertEquals(0, j.a().last(j.ACTION_RTC).rtcDelay());
    }

    @Test
    public void pushCoreDropsBroadcastsWithoutTheirData() throws Exception {
        // Neither a broadcast without extras nor one for an MMS network may add a request.
        int requests = j.a().requests().size();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // no extras
        NetworkInfo mms = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", mms));
        assertEquals(requests, j.a().requests().size());

        int packages = c.changedPackages().size();
        // the manifest filter wants package: data, so a bare one reaches the receiver only directly
        new cn.jpush.android.service.PushReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        coreTasksRun();
        // The newest log line is the one the bare package broadcast produced.
        List<String> lines = cn.jiguang.e.d.lines();
        assertEquals("ServiceRunner: android.intent.action.PACKAGE_ADDED: Get no data from intent.",
                lines.get(lines.size() - 1));
        // "package:" has an empty package part, so it is logged as wrong data and no package
        // change is recorded.
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:")));
        lines = cn.jiguang.e.d.lines();
        assertEquals("ServiceRunner: Get wrong data string from intent: package:", lines.get(lines.size() - 1));
        assertEquals(packages, c.changedPackages().size());
        assertTrue(c.pending().isEmpty());
    }

    /** A message while the app has no running task is kept; an opened one, even of an earlier process, goes to login. */
    @Test
    public void messageWithoutRunningTaskIsKeptAndOpenedUnknownOneGoesToLogin() {
        MyApplication.USER_ID = "101";
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty task list means the app has no running task at all.
        Shadows.shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        push("5", "m10");
        // pushMaps keeps the raw type 5 under the message id, while tmpPushType holds the stored
        // type 3.
        assertEquals(Integer.valueOf(5), app.pushMaps.get("m10"));
        assertEquals(3, app.tmpPushType);
        assertEquals(-1, row(3, "101"));
        assertEquals(LoginActivity.class.getName(), opened("m10").getComponent().getClassName());
        // the notification of a message this process never received
        assertEquals(LoginActivity.class.getName(), opened("m11").getComponent().getClassName());
    }
}
