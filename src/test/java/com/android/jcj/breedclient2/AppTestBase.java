package com.android.jcj.breedclient2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.CusOrderActivity;
import com.android.jcj.breedclient2.activitys.LoginActivity;
import com.android.jcj.breedclient2.activitys.NoticeActivity;
import com.android.jcj.breedclient2.activitys.OrderActivity;
import com.android.jcj.breedclient2.activitys.PersonalActivity;
import com.android.jcj.breedclient2.activitys.TabMainActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.ConversationDao;
import com.android.jcj.breedclient2.db.PushDao;
import com.android.jcj.breedclient2.https.MyHttps;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import q.rorbin.badgeview.QBadgeView;

import stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the replacement server in-process for each test and points the app at it through the
 * breed.server setting; helpers drive the app's own screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String CUSTOMER = "13800000001";
    public static final String DEALER = "13900000002";
    public static final String PASSWORD = "123456";

    protected StubServer server;

    /** The endpoint the server now has for this path, to wrap in a test's own. */
    @SuppressWarnings("unchecked")
    protected stubserver.Endpoint endpoint(String path) throws Exception {
        Field f = StubServer.class.getDeclaredField("endpoints");
        f.setAccessible(true);
        return ((java.util.Map<String, stubserver.Endpoint>) f.get(server)).get(path);
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("breed.server", server.baseUrl());
        freshStatics();
    }

    /**
     * Screens of earlier tests are never destroyed under Robolectric, and the app's statics outlive
     * each test's application: singletons (bound to an earlier application, server or bus), the
     * static screen references, the local broadcast receivers and the logged-in user start afresh.
     */
    private static void freshStatics() throws Exception {
        setStatic(MyHttps.class, "myHttpsInstance", null);
        setStatic(PushDao.class, "mInstance", null);
        setStatic(ConversationDao.class, "mInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(MyApplication.class, "mActivityStack", new Stack<Activity>());
        TabMainActivity.tabInstance = null;
        TabMainActivity.isForeground = false;
        NoticeActivity.noticeInstance = null;
        NoticeActivity.isForeground = false;
        PersonalActivity.personInstance = null;
        OrderActivity.orderInstance = null;
        CusOrderActivity.cusOrderInstance = null;
        MyApplication.USER_ID = "";
        MyApplication.USER_TYPE = "";
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        return c.setup().get();
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, null);
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(final Activity a) {
        final Intent[] got = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                got[0] = Shadows.shadowOf(a).getNextStartedActivity();
                while (got[0] != null && got[0].getComponent() == null) { // permission requests
                    got[0] = Shadows.shadowOf(a).getNextStartedActivity();
                }
                return got[0] != null;
            }
        });
        return got[0];
    }

    /** Starts the activity an intent names (as the system would). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Intent intent) {
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.performClick());
    }

    /** Logs in through the launcher's form and returns the main tabs it opens. */
    public TabMainActivity login(String account, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.accountEditText, account);
        type(login, R.id.passwordEditText, password);
        click(login, R.id.loginButton);
        Intent next = nextStarted(login);
        assertTrue(next.getComponent().getClassName().endsWith("TabMainActivity"));
        return follow(next);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void waitText(final Activity a, final int id, final String expected) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(a, id));
            }
        });
    }

    /** Measures and lays the view out at this size (nothing draws under Robolectric). */
    public static void layout(View v, int width, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
    }

    public static <T> void collect(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    public static <T> T find(View root, Class<T> cls) {
        List<T> out = new ArrayList<T>();
        collect(root, cls, out);
        assertFalse(cls.getSimpleName(), out.isEmpty());
        return out.get(0);
    }

    /** The first text view (depth first) that shows exactly this text, or null. */
    public static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The number of the badge laid over the view with this id (0 when none is shown). */
    public static int badge(View root, int targetId) {
        List<QBadgeView> badges = new ArrayList<QBadgeView>();
        collect(root, QBadgeView.class, badges);
        for (QBadgeView b : badges) {
            ViewGroup box = (ViewGroup) b.getParent();
            for (int i = 0; box != null && i < box.getChildCount(); i++) {
                if (box.getChildAt(i) != b && box.getChildAt(i).getId() == targetId) {
                    return b.getBadgeNumber();
                }
            }
        }
        return 0;
    }
}
