/*
 * Robolectric tests that drive login end to end against the stub server held in the inherited
 * server field. They cover the start-up wiring, the manual login form, silent login from the
 * serialized user file, the forgot-password dialog, and the main tab screen with its badges and
 * double-back exit. Each test starts from freshState, which deletes the user file first. The
 * package-visible helpers userFile and badge read the same file and badge views the app uses, so
 * assertions check the stored and displayed state.
 */
package com.android.jcj.breedclient2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.LoginActivity;
import com.android.jcj.breedclient2.activitys.TabMainActivity;
import com.android.jcj.breedclient2.application.CrashHandler;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.PushDao;
import com.android.jcj.breedclient2.utils.ConfigManager;
import com.android.jcj.breedclient2.utils.CustomUserProvider;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.entitys.ConversationEntity;
import com.entitys.LoginEntity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.android.api.JPushInterface;
import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.cache.LCIMProfileCache;
import q.rorbin.badgeview.QBadgeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Start, manual and automatic login, forgot password, main tabs. */
public class LoginTest extends AppTestBase {

    /**
     * The running application, cast so its public fields such as locationService can be checked.
     */
    private MyApplication app;

    @Before
    public void freshState() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Without a user file LoginActivity shows its form rather than logging in silently. delete
        // just returns false when the file is not there.
        userFile().delete();
    }

    static File userFile() {
        // Joins the application's folder constants and file name, so the test reads and deletes
        // the same file the login writes its LoginEntity to.
        return new File(FileUtil.getAppCacheDateFolder(MyApplication.FILE_FLAG + File.separator
                + MyApplication.FILE_INFO), MyApplication.FILE_USER);
    }

    /** The number the badge over this tab view shows (-1 dot, 0 none). */
    static int badge(TabMainActivity tabs, int tabId) {
        // The badge is a sibling of the tab view, so the search runs over the parent's children
        // and returns the number of the first QBadgeView found.
        ViewGroup box = (ViewGroup) tabs.findViewById(tabId).getParent();
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof QBadgeView) {
                return ((QBadgeView) box.getChildAt(i)).getBadgeNumber();
            }
        }
        // A tab with no badge fails the test rather than returning 0, because 0 already means a
        // badge showing nothing.
        throw new AssertionError("no badge on tab");
    }

    @Test
    public void appStartShowsLauncherFormWithSavedAccount() {
        // Start-up wiring: the crash handler is the default handler, the location service exists
        // and chat profiles come from CustomUserProvider.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(app.locationService);
        waitFor(new Callable<Boolean>() { // the push core starts and registers on its own thread
            public Boolean call() {
                // Registration counts as done only when the core reports it is initialised and a
                // registration ID is available.
                return JCoreInterface.isInited(app) && JPushInterface.getRegistrationID(app) != null;
            }
        });
        assertSame(CustomUserProvider.getInstance(), LCChatKit.getInstance().getProfileProvider());
        assertTrue(MyApplication.widthPixels > 0);

        // The stored login id is what the form should prefill; the password field stays empty.
        ConfigManager.getInstance(app).putString(MyApplication.LOGIN_ID, CUSTOMER);
        // The launcher entry resolves to LoginActivity, so the test follows that intent instead of
        // starting the activity by class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = follow(launch);
        assertEquals(CUSTOMER, ((TextView) login.findViewById(R.id.accountEditText)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.passwordEditText)).getText().toString());
    }

    @Test
    public void manualLoginSavesLoginAndOpensMainTabs() throws Exception {
        // login returns the tab screen it ended on; tag 0 is the first tab.
        TabMainActivity tabs = login(CUSTOMER, PASSWORD);
        assertEquals("0", tabs.getTabHost().getCurrentTabTag());
        assertEquals("101", MyApplication.USER_ID);
        assertEquals("1", MyApplication.USER_TYPE);
        assertEquals(CUSTOMER, ConfigManager.getInstance(app).loadString(MyApplication.LOGIN_ID));
        assertEquals(PASSWORD, ConfigManager.getInstance(app).loadString(MyApplication.LOGIN_PWD));
        // The user file holds one serialized LoginEntity. Reading it back checks the id, the
        // profile fields and both company entries the server returned.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(userFile()));
        LoginEntity saved = (LoginEntity) in.readObject();
        in.close();
        assertEquals("101", saved.getUserID());
        assertEquals("张三", saved.getNickName());
        assertEquals("/img/avatar/1.png", saved.getPhoto());
        assertEquals(2, saved.getUserCompanyEntities().size());
        assertEquals("102", saved.getUserCompanyEntities().get(1).getUserID());
        assertEquals("12", saved.getUserCompanyEntities().get(1).getCompanyID());
        assertEquals("丰牧饲料有限公司", saved.getUserCompanyEntities().get(1).getContent());
        // The login also fills the chat profile cache under the user id and sets the push alias to
        // that same id.
        assertEquals("张三", LCIMProfileCache.getInstance().getCachedUser("101").getName());
        assertEquals("101", JPushInterface.getAlias(app));
    }

    @Test
    public void loginRefusesEmptyPasswordAndShowsServerMessage() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.accountEditText, CUSTOMER);
        click(login, R.id.loginButton);
        // An empty password is refused before any request, so the toast is read at once rather
        // than awaited.
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        type(login, R.id.passwordEditText, "wrong");
        click(login, R.id.loginButton);
        // A wrong password and an unknown account get the same server message, which arrives later
        // and so is awaited.
        waitToast("账号或密码错误");
        type(login, R.id.accountEditText, "nobody");
        type(login, R.id.passwordEditText, PASSWORD);
        // Resetting toasts makes the second wait match only the toast from this attempt, not the
        // one left from the first.
        ShadowToast.reset();
        click(login, R.id.loginButton);
        waitToast("账号或密码错误");
        // A failed login writes no user file and leaves USER_ID empty.
        assertFalse(userFile().exists());
        assertEquals("", MyApplication.USER_ID);
        Intent next;
        // Drains every started intent; one with a component would be a screen opened despite the
        // failure.
        while ((next = Shadows.shadowOf(login).getNextStartedActivity()) != null) {
            assertNull(next.getComponent()); // only permission requests
        }
    }

    @Test
    public void savedUserFileLogsInAtStartOrFallsBackToForm() {
        login(CUSTOMER, PASSWORD);
        // Clearing USER_ID lets the next assertions prove that the silent login set it again from
        // the file.
        MyApplication.USER_ID = "";
        LoginActivity again = start(LoginActivity.class);
        assertNull(again.findViewById(R.id.accountEditText)); // no form while logging in silently
        // The silent login goes straight to TabMainActivity.
        Intent next = nextStarted(again);
        assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", MyApplication.USER_ID);

        // the saved password no longer works: the form comes back with the server's message
        server.store().account(CUSTOMER).password = "changed";
        // Reset so the awaited message is the one from this failed silent login.
        ShadowToast.reset();
        LoginActivity third = start(LoginActivity.class);
        waitToast("账号或密码错误");
        // After the failure the form returns with the saved account filled in.
        assertEquals(CUSTOMER, ((TextView) third.findViewById(R.id.accountEditText)).getText().toString());
    }

    @Test
    public void forgotPasswordTellsToContactAdministrator() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.recoveryButton);
        // ShadowDialog returns the most recently created dialog, here the one the recovery button
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(findText(root, "请与管理员联系"));
        dialog.onBackPressed(); // not cancelable: stays
        assertTrue(dialog.isShowing());
        // Tapping the confirm text is the way to close it.
        assertTrue(findText(root, "确定").performClick());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mainTabsSwitchShowDotsAndExitOnSecondBack() {
        // A stored notice of push type 8 for user 101 with badge number -1 should show as a dot on
        // the b tab once the tabs open.
        ConversationEntity notice = new ConversationEntity();
        notice.setPushType(8);
        notice.setUserID("101");
        notice.setBadgeNumber(-1);
        PushDao.getInstance().insert(notice);
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.accountEditText, CUSTOMER);
        type(login, R.id.passwordEditText, PASSWORD);
        click(login, R.id.loginButton);
        // The form is used by hand so login stays at hand for the last assertion. The tab screen
        // registers itself as tabInstance.
        final TabMainActivity tabs = follow(nextStarted(login));
        assertSame(tabs, TabMainActivity.tabInstance);
        assertEquals(-1, badge(tabs, R.id.bLinearLayout));
        assertEquals(0, badge(tabs, R.id.dLinearLayout));

        // Clicks run b, c, d, then a, with tags 1, 2, 3, 0. Each click leaves its label in the
        // selected colour and the next label unselected; for example, i = 3 checks aTextView
        // selected and (3 + 1) % 4 = 0, bTextView, unselected.
        int[] bars = {R.id.bLinearLayout, R.id.cLinearLayout, R.id.dLinearLayout, R.id.aLinearLayout};
        int[] texts = {R.id.bTextView, R.id.cTextView, R.id.dTextView, R.id.aTextView};
        String[] tags = {"1", "2", "3", "0"};
        for (int i = 0; i < bars.length; i++) {
            click(tabs, bars[i]);
            assertEquals(tags[i], tabs.getTabHost().getCurrentTabTag());
            assertEquals(Color.parseColor("#42c076"), ((TextView) tabs.findViewById(texts[i])).getCurrentTextColor());
            assertEquals(Color.parseColor("#cccccc"),
                    ((TextView) tabs.findViewById(texts[(i + 1) % 4])).getCurrentTextColor());
        }

        // A local broadcast of push type 3 should put a dot on the d tab; the badge is polled
        // rather than read once.
        Intent order = new Intent(TabMainActivity.MESSAGE_RECEIVED_ACTION).putExtra("pushType", 3);
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(order);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge(tabs, R.id.dLinearLayout) == -1;
            }
        });
        // noticeBadge(1, 0) clears the b tab's dot.
        tabs.noticeBadge(1, 0);
        assertEquals(0, badge(tabs, R.id.bLinearLayout));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the exit prompt; the second finishes the
        // screen.
        assertTrue(tabs.dispatchKeyEvent(back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        assertTrue(tabs.dispatchKeyEvent(back));
        assertTrue(tabs.isFinishing());
        assertTrue(login.isFinishing()); // clearAllActivity closes the screens below too
    }

    @Test
    public void unreadableOrFailedUserFileLeavesTheFormAndTheNextLoginIsSaved() throws Exception {
        // a user file that cannot be read: the form shows
        assertTrue(userFile().createNewFile());
        // The empty file just created cannot be deserialized, and LoginActivity then shows its
        // form.
        LoginActivity broken = start(LoginActivity.class);
        assertNotNull(broken.findViewById(R.id.accountEditText));

        // a user file whose automatic login fails, then another account logs in by hand
        assertTrue(userFile().delete());
        // A real saved login whose password then changes on the server, so the next start tries
        // the file and falls back to the form.
        login(CUSTOMER, PASSWORD);
        server.store().account(CUSTOMER).password = "changed";
        LoginActivity form = start(LoginActivity.class);
        waitToast("账号或密码错误");
        type(form, R.id.accountEditText, "13700000003");
        type(form, R.id.passwordEditText, "654321");
        click(form, R.id.loginButton);
        nextStarted(form);
        // A different account logged in by hand replaces the saved id and password, and USER_ID
        // becomes 301.
        assertEquals("301", MyApplication.USER_ID);
        assertEquals("13700000003", ConfigManager.getInstance(app).loadString(MyApplication.LOGIN_ID));
        assertEquals("654321", ConfigManager.getInstance(app).loadString(MyApplication.LOGIN_PWD));
    }

    /** A dealer's pending orders keep the personal tab's dot when custom orders have none. */
    @Test
    public void dealerOrderDotStaysWithoutCustomOrders() {
        // Two stored notices for the dealer: type 3 with a dot (-1), then type 4 with 0.
        for (int type = 3; type <= 4; type++) {
            ConversationEntity e = new ConversationEntity();
            e.setPushType(type);
            e.setUserID("201");
            e.setBadgeNumber(type == 3 ? -1 : 0);
            PushDao.getInstance().insert(e);
        }
        TabMainActivity tabs = login(DEALER, PASSWORD);
        // The d tab keeps type 3's dot even though type 4 has none.
        assertEquals(-1, badge(tabs, R.id.dLinearLayout));
        // Opening PersonalActivity must not clear that dot on the tab screen, which is still
        // alive.
        start(com.android.jcj.breedclient2.activitys.PersonalActivity.class);
        assertEquals(-1, badge(tabs, R.id.dLinearLayout));
    }
}
