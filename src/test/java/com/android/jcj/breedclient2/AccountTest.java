/*
 * Drives the account screens end to end under Robolectric against a stub server whose Store the
 * tests read and change. The tests log in with inherited helpers and open screens by clicking and
 * then following the intent that was started. They wait for asynchronous replies with waitFor,
 * then check both the views and the server state. The later tests replace single endpoints with
 * wrappers around the real handlers to return empty, partial, failed or error replies. The helpers
 * at the bottom reach list rows through the RecyclerView with id recycleView, after forcing a very
 * tall layout so that every row has a view holder.
 */
package com.android.jcj.breedclient2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.AddressListActivity;
import com.android.jcj.breedclient2.activitys.AddressManageActivity;
import com.android.jcj.breedclient2.activitys.JiFenActivity;
import com.android.jcj.breedclient2.activitys.JiFenDetailActivity;
import com.android.jcj.breedclient2.activitys.LoginActivity;
import com.android.jcj.breedclient2.activitys.ManageAddrActivity;
import com.android.jcj.breedclient2.activitys.NoticeActivity;
import com.android.jcj.breedclient2.activitys.PersonalActivity;
import com.android.jcj.breedclient2.activitys.TabMainActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.PushDao;
import com.android.jcj.breedclient2.utils.ConfigManager;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.ConversationEntity;
import com.entitys.NoticeEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import stubserver.Endpoint;
import stubserver.Failure;
import stubserver.Model;
import stubserver.Reply;
import stubserver.Request;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Personal centre, profile, password, settings, addresses, advice, notices, messages, points shop. */
public class AccountTest extends AppTestBase {

    // ------------------------------------------------------------------ personal tab, profile

    @Test
    public void personalTabShowsProfileBadgesAndOpensEachEntry() {
        // Writes a type-3 push record for user 201 into the local push table before login, so the
        // personal screen reads it when it opens.
        pushRow(3, "201");
        TabMainActivity tabs = login(DEALER, PASSWORD);
        final PersonalActivity p = start(PersonalActivity.class);
        waitText(p, R.id.tv_username, "李经理");
        assertEquals("13900000002", text(p, R.id.tv_usertel));
        assertEquals(View.VISIBLE, p.findViewById(R.id.iv_bangding).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.rl_custom_order).getVisibility());
        assertEquals(-1, badge(p.getWindow().getDecorView(), R.id.tv_order));

        // a customer-order push while the tab is open (the tab host's broadcast -> refreshTips)
        pushRow(4, "201");
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(
                new Intent("com.android.jcj.MESSAGE_RECEIVED_ACTION").putExtra("pushType", 4));
        // This is polled because the badge changes only after the broadcast has been handled, not
        // when sendBroadcast returns.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge(p.getWindow().getDecorView(), R.id.tv_custom_order) == -1;
            }
        });

        // The five order entries open the same order screen and differ only in the pos extra,
        // which equals their index here: the first entry asks for tab 0, the last for tab 4.
        int[] orderIds = {R.id.rl_order, R.id.ll_order_toPay, R.id.ll_order_toSend, R.id.ll_order_take, R.id.ll_order_done};
        for (int i = 0; i < orderIds.length; i++) {
            click(p, orderIds[i]);
            Intent next = nextStarted(p);
            assertTrue(next.getComponent().getClassName().endsWith(".OrderActivity"));
            assertEquals(i, next.getIntExtra("pos", -1));
        }
        // ids and screens are parallel arrays: each click must start the screen at the same index,
        // and the screen name serves as the assertion message.
        int[] ids = {R.id.rl_jifen, R.id.rl_advice, R.id.rl_setting, R.id.rl_message, R.id.rl_custom_order, R.id.rl_pay, R.id.iv_edit};
        String[] screens = {"JiFenActivity", "AdviceListActivity", "SettingActivity", "MsgListActivity",
                "CusOrderActivity", "ManagePayActivity", "ModifyActivity"};
        for (int i = 0; i < ids.length; i++) {
            click(p, ids[i]);
            assertTrue(screens[i], nextStarted(p).getComponent().getClassName().endsWith("." + screens[i]));
        }
        // The message entry is clicked only after it becomes clickable, which happens once the
        // screen has finished its own loading.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return p.findViewById(R.id.rl_msg).isClickable();
            }
        });
        click(p, R.id.rl_msg);
        assertTrue(nextStarted(p).getComponent().getClassName().endsWith(".ConversationActivity"));
    }

    @Test
    public void profileScreenShowsTheFetchedUser() {
        // A different account from the shared constants, so the profile fields come from that
        // user's record in the stub store.
        login("13700000003", "654321");
        PersonalActivity p = start(PersonalActivity.class);
        waitText(p, R.id.tv_username, "王五");
        click(p, R.id.iv_edit);
        Activity m = follow(nextStarted(p));
        assertEquals("王五", text(m, R.id.tv_name));
        assertEquals("13700000003", text(m, R.id.tv_username));
        assertEquals("暂无邮箱", text(m, R.id.et_mail));
    }

    // ------------------------------------------------------------------ password, settings

    @Test
    public void changedPasswordIsTheOneTheAutomaticLoginUses() {
        TabMainActivity tabs = login(CUSTOMER, PASSWORD);
        Activity setting = open(start(PersonalActivity.class), R.id.rl_setting);
        Activity pwd = open(setting, R.id.ll_pwd);

        // savePwd clears the toast record first, so a matching toast proves that this attempt
        // produced it. The four refusals cover empty fields, a wrong old password, a mismatched
        // confirmation, and a new password equal to the old one.
        savePwd(pwd, "", "", "", "请填写旧密码");
        savePwd(pwd, "111111", "abcdef", "abcdef", "当前旧密码不正确");
        savePwd(pwd, PASSWORD, "abcdef", "abcdeg", "两次密码不一致");
        savePwd(pwd, PASSWORD, PASSWORD, PASSWORD, "新密码不能与旧密码相同");
        // None of the refused attempts reached the stored password.
        assertEquals(PASSWORD, server.store().account(CUSTOMER).password);

        savePwd(pwd, PASSWORD, "abcdef", "abcdef", "密码修改成功，请重新登录");
        assertEquals("abcdef", server.store().account(CUSTOMER).password);
        // A successful change finishes the tab host and sends the user to the login screen.
        assertTrue(tabs.isFinishing());
        Intent next = nextStarted(pwd);
        assertTrue(next.getComponent().getClassName().endsWith(".LoginActivity"));
        // the user file exists: the login screen logs in by itself with the saved password
        LoginActivity again = follow(next);
        assertTrue(nextStarted(again).getComponent().getClassName().endsWith(".TabMainActivity"));
        // The stored login password is the new one, which is what the automatic login above used.
        assertEquals("abcdef", ConfigManager.getInstance(again).loadString(MyApplication.LOGIN_PWD));
    }

    @Test
    public void settingsClearCacheThenLogOutToTheLoginForm() throws Exception {
        login(CUSTOMER, PASSWORD);
        final Activity setting = open(start(PersonalActivity.class), R.id.rl_setting);
        // A file is placed inside the app's sdcard folder; clearing the cache must remove the
        // folder itself.
        final File cache = new File(FileUtil.getAppSdcardDateFolder("BreedClient"), "old.tmp");
        assertTrue(cache.createNewFile());
        click(setting, R.id.ll_cache);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The folder is already gone while the progress dialog is up. idleFor then runs the
        // delayed dismissal; 1600 ms is enough for it.
        assertFalse(cache.getParentFile().exists());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(progress.isShowing());

        // The saved-user file exists while logged in, and logging out must delete it.
        File user = new File(FileUtil.getAppCacheDateFolder(MyApplication.FILE_FLAG + File.separator
                + MyApplication.FILE_INFO), MyApplication.FILE_USER);
        assertTrue(user.exists());
        click(setting, R.id.tv_quit);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertFalse(user.exists());
        assertEquals("", MyApplication.USER_ID);
        Intent next = nextStarted(setting);
        assertTrue(next.getComponent().getClassName().endsWith(".LoginActivity"));
        // CLEAR_TOP must be set so the login screen clears the screens above it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Activity form = follow(next);
        // After logout the account field is still filled with the last account.
        assertEquals(CUSTOMER, text(form, R.id.accountEditText));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Drains every started intent. Permission requests carry no component, so an intent with
        // one would mean the login screen started another screen by itself.
        for (Intent i = Shadows.shadowOf(form).getNextStartedActivity(); i != null; i = Shadows.shadowOf(form).getNextStartedActivity()) {
            assertEquals(null, i.getComponent()); // only permission requests, no automatic login
        }
    }

    // ------------------------------------------------------------------ address book

    @Test
    public void addressBookSetsDefaultAndDeletes() {
        login(CUSTOMER, PASSWORD);
        final ManageAddrActivity m = openAddressBook();
        assertEquals("浙江省杭州市西湖区文新片区文三路100号养殖场", rowText(m, 0, R.id.tv_addr));
        assertTrue(((CompoundButton) row(m, 0).getView(R.id.rb_default)).isChecked());

        // Tapping the second row's radio button asks the server to make that address the default.
        assertTrue(row(m, 1).getView(R.id.rb_default).performClick());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the server's answer, not just its state, must have reached the list
                return address("502").isDefault && !address("501").isDefault
                        && !((CompoundButton) row(m, 0).getView(R.id.rb_default)).isChecked();
            }
        });
        assertFalse(((CompoundButton) row(m, 0).getView(R.id.rb_default)).isChecked());
        assertTrue(((CompoundButton) row(m, 1).getView(R.id.rb_default)).isChecked());

        assertTrue(row(m, 0).getView(R.id.ll_delete).performClick());
        // Deletion asks for confirmation first; clickText clicks the visible confirm text and runs
        // the main looper.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(m) == 1 && address("501") == null;
            }
        });
        // After the deletion the remaining address moves up to row 0.
        assertEquals("浙江省杭州市余杭区良渚片区良渚镇牧场路8号", rowText(m, 0, R.id.tv_addr));
    }

    @Test
    public void addressFormAddsWithTheAreaPickersAndEdits() {
        login(CUSTOMER, PASSWORD);
        final ManageAddrActivity m = openAddressBook();
        click(m, R.id.tv_add_address);
        // The request intent is kept so the form's result can later be handed back to the address
        // book through giveResult.
        Intent req = nextStarted(m);
        final AddressManageActivity add = follow(req);
        // The area field must be clickable before its picker can be opened.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.findViewById(R.id.tv_addr).isClickable();
            }
        });
        click(add, R.id.views_title_right);
        // Saving an empty form is refused with a toast.
        waitToast("请完善信息");
        click(add, R.id.tv_addr);
        // Index 0 on every wheel picks the first entry of each. This fills the district, and the
        // sub-area field shows its prompt again.
        pick(0, 0, 0);
        assertEquals("浙江省杭州市西湖区", text(add, R.id.tv_addr));
        assertEquals("请选择", text(add, R.id.tv_addr_pianqu));
        type(add, R.id.et_name, "赵六");
        type(add, R.id.et_tel, "13600000006");
        type(add, R.id.et_detail_addr, "古墩路1号");
        // The toast record is cleared so that the next waitToast needs a new toast and cannot
        // match the earlier one.
        ShadowToast.reset();
        click(add, R.id.views_title_right);
        waitToast("请完善信息");
        click(add, R.id.tv_addr_pianqu);
        // The second entry on the first wheel is the sub-area whose name the next line checks.
        pick(1, 0, 0);
        assertEquals("翠苑片区", text(add, R.id.tv_addr_pianqu));
        click(add, R.id.views_title_right);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // The form's result reaches the address book, which reloads and shows three rows.
        giveResult(m, req, add);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(m) == 3;
            }
        });
        // The new address is the last one in the store and carries the area id of the picked
        // sub-area.
        Model.Address added = server.store().addresses.get(server.store().addresses.size() - 1);
        assertEquals("赵六", added.recipients);
        assertEquals("33010602", added.areaId);
        assertEquals("浙江省杭州市西湖区翠苑片区古墩路1号", rowText(m, 2, R.id.tv_addr));

        // edit the second address: its area picker opens on its own district (余杭区)
        assertTrue(row(m, 1).getView(R.id.ll_edit).performClick());
        req = nextStarted(m);
        // The edit intent carries flag false, which tells the form it is editing rather than
        // adding.
        assertFalse(req.getBooleanExtra("flag", true));
        final AddressManageActivity edit = follow(req);
        assertEquals("良渚片区", text(edit, R.id.tv_addr_pianqu));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.findViewById(R.id.tv_addr_pianqu).isClickable();
            }
        });
        click(edit, R.id.tv_addr_pianqu);
        pick(1, 0, 0);
        // Index 1 on the same wheel now gives a different sub-area than in the add flow, because
        // the wheel lists the sub-areas of the edited address's district.
        assertEquals("仁和片区", text(edit, R.id.tv_addr_pianqu));
        type(edit, R.id.et_name, "李四");
        click(edit, R.id.views_title_right);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // An edit changes the stored record in place and keeps its id.
        assertEquals("李四", address("502").recipients);
        assertEquals("33011002", address("502").areaId);
    }

    // ------------------------------------------------------------------ address for an order, points shop

    @Test
    public void pointsShopExchangesForAPickedAddress() {
        login(CUSTOMER, PASSWORD);
        final Activity shop = open(start(PersonalActivity.class), R.id.rl_jifen);
        waitText(shop, R.id.tv_total, "500.0");
        assertEquals(8, rows(shop));
        assertEquals("保温水壶", rowText(shop, 0, R.id.tv_name));
        click(shop, R.id.ll_jifen_rule);
        waitToast("1吨等于10积分哦！");

        assertTrue(row(shop, 0).itemView.performClick());
        final JiFenDetailActivity d = follow(nextStarted(shop));
        assertEquals("120积分", text(d, R.id.tv_jiFen));
        waitText(d, R.id.tv_addr, "浙江省杭州市西湖区文新片区文三路100号养殖场");

        click(d, R.id.rl_addr_contain);
        Intent req = nextStarted(d);
        final Activity pickList = follow(req);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(pickList) == 2;
            }
        });
        assertTrue(row(pickList, 1).itemView.performClick());
        assertTrue(pickList.isFinishing());
        giveResult(d, req, pickList);
        waitText(d, R.id.tv_addr, "浙江省杭州市余杭区良渚镇牧场路8号");

        // Three taps raise the count from 1 to 4, and 4 × 120 = 480 fits within the 500 points. A
        // fifth item would cost 600, so the next tap is refused with a toast and the count stays
        // at 4.
        for (int i = 0; i < 3; i++) {
            click(d, R.id.iv_plus);
        }
        assertEquals("4", text(d, R.id.tv_count));
        click(d, R.id.iv_plus);
        waitToast("您的积分不足");
        assertEquals("4", text(d, R.id.tv_count));
        click(d, R.id.tv_duiHuan);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitToast("兑换成功");
        assertTrue(d.isFinishing());
        // 500 − 4 × 120 leaves 20 points.
        assertEquals(20, server.store().account(CUSTOMER).points);
        Model.Exchange ex = server.store().exchanges.get(0);
        // The exchange uses the address picked from the list, not the default one.
        assertEquals("502", ex.addrId);
        assertEquals(4, ex.num);
    }

    @Test
    public void exchangeWithoutDefaultAddressAsksForOneAndShowsTheAddedOne() {
        login(CUSTOMER, PASSWORD);
        // With the store's addresses cleared the user has none, so the detail screen must offer to
        // add one.
        server.store().addresses.clear();
        Activity shop = open(start(PersonalActivity.class), R.id.rl_jifen);
        waitText(shop, R.id.tv_total, "500.0");
        assertTrue(row(shop, 0).itemView.performClick());
        final JiFenDetailActivity d = follow(nextStarted(shop));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return d.findViewById(R.id.tv_add_address).getVisibility() == View.VISIBLE;
            }
        });
        // The address block is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.rl_addr_contain).getVisibility());
        click(d, R.id.tv_duiHuan);
        waitToast("还未选择收货地址");

        click(d, R.id.tv_add_address);
        Intent req = nextStarted(d);
        final AddressManageActivity add = follow(req);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.findViewById(R.id.tv_addr).isClickable();
            }
        });
        click(add, R.id.tv_addr);
        pick(0, 0, 0);
        click(add, R.id.tv_addr_pianqu);
        pick(0, 0, 0);
        type(add, R.id.et_name, "张三");
        type(add, R.id.et_tel, "13800000001");
        type(add, R.id.et_detail_addr, "新牧场");
        click(add, R.id.views_title_right);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        giveResult(d, req, add);
        // The main looper is idled so the result's handling finishes before the views are checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, d.findViewById(R.id.rl_addr_contain).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tv_add_address).getVisibility());
        assertEquals("浙江省杭州市西湖区新牧场", text(d, R.id.tv_addr));
        click(d, R.id.tv_duiHuan);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitToast("兑换成功");
        // The exchange refers to the newly added address, the only one in the store.
        assertEquals(server.store().addresses.get(0).id, server.store().exchanges.get(0).addrId);
    }

    // ------------------------------------------------------------------ advice

    @Test
    public void adviceListDetailPicturesAndSubmit() {
        login(CUSTOMER, PASSWORD);
        final Activity list = open(start(PersonalActivity.class), R.id.rl_advice);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 8;
            }
        });
        assertEquals("饲料结块怎么办", rowText(list, 0, R.id.tv_title));
        assertEquals("华农饲料有限公司", rowText(list, 0, R.id.tv_company));

        assertTrue(row(list, 1).itemView.performClick());
        Activity detail = follow(nextStarted(list));
        assertEquals("问题描述：问题描述：配送时间能否提前，请尽快回复。", text(detail, R.id.tv_content));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.answer_root).getVisibility());
        assertTrue(text(detail, R.id.tv_content_answer).startsWith("管理员回复：您好"));
        AdapterView<?> answers = (AdapterView<?>) detail.findViewById(R.id.gridview_answer);
        assertEquals(1, answers.getAdapter().getCount());
        // Clicking the only answer picture must open the viewer with position 0 and the list of
        // picture URLs.
        answers.performItemClick(null, 0, 0);
        Intent pics = nextStarted(detail);
        assertEquals(0, pics.getIntExtra("position", -1));
        List<?> urls = (List<?>) pics.getSerializableExtra("data");
        assertTrue(urls.get(0).toString().endsWith("/img/advice/802_r.png"));
        Activity viewer = follow(pics);
        assertEquals(1, find(viewer.getWindow().getDecorView(), ViewPager.class).getCurrentItem());

        // The title's right button opens the submit form. Its result later makes the list reload
        // with the new entry first.
        click(list, R.id.views_title_right);
        Intent req = nextStarted(list);
        final Activity submit = follow(req);
        click(submit, R.id.tv_submit);
        waitToast("请填写标题");
        type(submit, R.id.et_title, "饲料发霉");
        type(submit, R.id.et_phone, "13800000001");
        type(submit, R.id.et_content, "收到的饲料有霉点");
        click(submit, R.id.tv_submit);
        waitToast("提交成功");
        assertTrue(submit.isFinishing());
        giveResult(list, req, submit);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "饲料发霉".equals(rowText(list, 0, R.id.tv_title));
            }
        });
    }

    // ------------------------------------------------------------------ notices, messages

    @Test
    public void noticesMarkReadAndOpenDetail() throws Exception {
        login(CUSTOMER, PASSWORD);
        // Opened with the unread dot: create and resume each ask for page 0 before either answer arrives, and
        // both answers are shown before the list is laid out (and asks for more).
        pushRow(8, "101");
        // The activity is built by hand rather than with start, so the main looper's tasks can be
        // run one at a time. That way both page-0 answers can be counted before the list becomes
        // visible.
        ActivityController<NoticeActivity> c = Robolectric.buildActivity(NoticeActivity.class).create().start().resume();
        final NoticeActivity n = c.get();
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) n.findViewById(R.id.recycleView)).getAdapter();
        List<?> shownList = null;
        int answers = 0;
        // The loop stops after two distinct non-empty data lists have been seen, or after 30
        // seconds. A new answer is detected by list identity, since each answer puts a new list
        // into the adapter.
        for (long end = System.currentTimeMillis() + 30000; answers < 2 && System.currentTimeMillis() < end; ) {
            ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
            if (!adapter.getData().isEmpty() && adapter.getData() != shownList) {
                shownList = adapter.getData();
                answers++;
            }
        }
        assertEquals(2, answers);
        // Only now is the activity made visible, so the list gets laid out and can ask for more
        // rows.
        c.visible();
        // the list shows its end, so the second page (3 more) follows the first by itself: wait for both
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(n) == 11;
            }
        });
        // Eleven distinct ids show that the page answers did not duplicate rows.
        Set<String> ids = new HashSet<String>();
        for (Object e : adapter.getData()) {
            ids.add(((NoticeEntity) e).getId());
        }
        assertEquals(11, ids.size());
        assertEquals("平台系统升级公告", rowText(n, 0, R.id.tv_tite));
        // badge reports -1 for the unread row 0 and 0 for the read row 4.
        assertEquals(-1, badge(row(n, 0).itemView, R.id.layout_root));
        assertEquals(0, badge(row(n, 4).itemView, R.id.layout_root));

        // The first data object is kept, so the reload can be recognised by a different object at
        // row 0.
        final Object shown = ((BaseQuickAdapter<?, ?>) list(n).getAdapter()).getData().get(0);
        assertTrue(row(n, 0).getView(R.id.layout_root).performClick());
        Intent req = nextStarted(n);
        // Collects the notices that the server now records as read by user 101, in store order.
        List<String> read = new ArrayList<String>();
        for (Model.Notice notice : server.store().notices) {
            if (notice.readBy.contains("101")) {
                read.add(notice.id);
            }
        }
        assertEquals(Arrays.asList("604", "606", "608", "613"), read);
        Activity detail = follow(req);
        assertEquals("平台系统升级公告", text(detail, R.id.tv_title));
        assertTrue(text(detail, R.id.tv_date).startsWith("发布于 20"));
        // Backing out of the detail screen sets its result, and that result makes the list reload.
        detail.onBackPressed();
        giveResult(n, req, detail);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // reloaded (both pages again), the opened notice now read
                return rows(n) == 11 && badge(row(n, 0).itemView, R.id.layout_root) == 0
                        && ((BaseQuickAdapter<?, ?>) list(n).getAdapter()).getData().get(0) != shown;
            }
        });

        // a read notice opens at once
        assertTrue(row(n, 4).getView(R.id.layout_root).performClick());
        // For a notice that is already read, the detail screen starts directly, with the title
        // passed as an extra.
        Intent direct = Shadows.shadowOf(n).getNextStartedActivity();
        assertEquals("饲料价格调整通知", direct.getStringExtra("title"));
    }

    @Test
    public void messagesPageThroughTheList() {
        login(CUSTOMER, PASSWORD);
        final Activity msgs = open(start(PersonalActivity.class), R.id.rl_message);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(msgs) >= 8;
            }
        });
        assertEquals("账户注册成功", rowText(msgs, 0, R.id.tv_tite));
        assertEquals("欢迎使用饲料订购平台。", rowText(msgs, 0, R.id.tv_content));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Calling list() lays out the tall list again, which lets it reach its end and ask
                // for the next page.
                list(msgs);
                return rows(msgs) == 10;
            }
        });
        // The second page adds two messages, for ten rows in total.
        assertEquals("积分兑换成功", rowText(msgs, 9, R.id.tv_tite));
    }

    // ------------------------------------------------------------------ helpers

    private Model.Address address(String id) {
        // Returns null when no stored address has the id; the delete check depends on that.
        for (Model.Address a : server.store().addresses) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Waits for the two stored addresses to appear before returning the screen.
     */
    private ManageAddrActivity openAddressBook() {
        Activity setting = open(start(PersonalActivity.class), R.id.rl_setting);
        final ManageAddrActivity m = (ManageAddrActivity) open(setting, R.id.ll_address);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(m) == 2;
            }
        });
        return m;
    }

    private static void savePwd(Activity pwd, String old, String newPwd, String confirm, String toast) {
        type(pwd, R.id.bEditText, old);
        type(pwd, R.id.cEditText, newPwd);
        type(pwd, R.id.dEditText, confirm);
        ShadowToast.reset();
        click(pwd, R.id.tv_save);
        waitToast(toast);
    }

    private static void pushRow(int type, String userId) {
        ConversationEntity e = new ConversationEntity();
        e.setPushType(type);
        e.setBadgeNumber(-1);
        e.setUserID(userId);
        PushDao.getInstance().insert(e);
        PushDao.getInstance().close();
    }

    /** Clicks a view and starts the screen it opens. */
    private static Activity open(Activity from, int id) {
        click(from, id);
        return follow(nextStarted(from));
    }

    /** Hands a finished screen's result to the screen that asked for it. */
    private static void giveResult(Activity parent, Intent request, Activity child) {
        // Hands the child's recorded result code and intent to the parent as if the framework had
        // returned them.
        Shadows.shadowOf(parent).receiveResult(request, Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
    }

    /** Turns the wheels of the picker window now showing and confirms. */
    private static void pick(int a, int b, int c) {
        // The latest popup window is the picker just opened; it must be showing now and must close
        // on confirm.
        PopupWindow w = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        List<NumberPicker> wheels = new ArrayList<NumberPicker>();
        // The first three NumberPickers in view-tree order are taken as the three wheels.
        collect(w.getContentView(), NumberPicker.class, wheels);
        wheels.get(0).setValue(a);
        wheels.get(1).setValue(b);
        wheels.get(2).setValue(c);
        clickText(w.getContentView(), "确定");
        assertFalse(w.isShowing());
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycleView);
        // A 20000 px tall layout gives every row a view holder so that row() can find it, and it
        // lets a load-more list reach its end.
        layout(rv, 1080, 20000);
        return rv;
    }

    private static int rows(Activity a) {
        return ((BaseQuickAdapter<?, ?>) list(a).getAdapter()).getData().size();
    }

    private static BaseViewHolder row(Activity a, int pos) {
        // The holder is null for a row without a view; the assertion message names the row.
        BaseViewHolder h = (BaseViewHolder) list(a).findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos, h);
        return h;
    }

    private static String rowText(Activity a, int pos, int id) {
        return ((TextView) row(a, pos).getView(id)).getText().toString();
    }

    private static void clickText(View root, String text) {
        List<TextView> all = new ArrayList<TextView>();
        collect(root, TextView.class, all);
        for (TextView t : all) {
            // Only a shown TextView with exactly this text is clicked. The looper is then idled so
            // the click's effects run before the helper returns.
            if (text.equals(t.getText().toString()) && t.isShown()) {
                assertTrue(t.performClick());
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** A refused change shows the server's message (ERRMSG), not what RESULT holds. */
    @Test
    public void refusedPasswordChangeShowsTheServerMessage() {
        login(CUSTOMER, PASSWORD);
        Activity pwd = open(open(start(PersonalActivity.class), R.id.rl_setting), R.id.ll_pwd);
        // The failing endpoint is registered after the screens are open, so only the save request
        // meets it.
        server.register("app/1/userModificationPass.json", new stubserver.Endpoint() {
            public Object handle(stubserver.Request req, stubserver.Store store) {
                return stubserver.Reply.fail("", "密码修改失败，请稍后再试");
            }
        });
        savePwd(pwd, PASSWORD, "abcdef", "abcdef", "密码修改失败，请稍后再试");
        assertEquals(PASSWORD, server.store().account(CUSTOMER).password);
    }

    // ------------------------------------------------------------------ replies the screens must survive

    @Test
    public void pointsShopTakesRepliesWithoutProductsAndShowsAFailedPage() throws Exception {
        login(CUSTOMER, PASSWORD);
        // The real handler is kept and wrapped, so by default the first page still gets genuine
        // data.
        final Endpoint real = endpoint("app/1/comProductList.json");
        final Object[] answer = {null};
        server.register("app/1/comProductList.json", new Endpoint() {
            public Object handle(Request req, Store st) throws Failure {
                if (answer[0] instanceof Failure) {
                    throw (Failure) answer[0];
                }
                // When answer[0] is set it overrides everything. Otherwise page 0 gets the real
                // reply and any later page gets an empty 500 response, which makes the footer show
                // the failure text.
                return answer[0] != null ? answer[0] : req.page() > 0 ? Reply.bytes(500, "text/plain", new byte[0]) : real.handle(req, st);
            }
        });
        PersonalActivity p = start(PersonalActivity.class);
        click(p, R.id.rl_jifen);
        ActivityController<JiFenActivity> c = Robolectric.buildActivity(JiFenActivity.class, nextStarted(p)).setup();
        JiFenActivity shop = c.get();
        waitText(shop, R.id.tv_total, "500.0");
        waitShown(shop, "加载失败，请点我重试");

        answer[0] = new ArrayList<Object>(); // no element at all
        // Pausing and resuming makes the screen load again and meet the new answer.
        c.pause().resume();
        waitText(shop, R.id.tv_total, "0.0");
        answer[0] = new Failure("暂无积分商品");
        c.pause().resume();
        waitShown(shop, "暂无积分商品");
        // A reply whose only element holds an account value but no product list.
        answer[0] = Arrays.asList(Collections.singletonMap("account", 300)); // no product list
        c.pause().resume();
        waitText(shop, R.id.tv_total, "300.0");
    }

    @Test
    public void adviceWithoutCompanyIsListedAndAFailedPageShows() throws Exception {
        login(CUSTOMER, PASSWORD);
        final Endpoint real = endpoint("app/1/comProblemList.json");
        server.register("app/1/comProblemList.json", new Endpoint() {
            public Object handle(Request req, Store st) throws Failure {
                if (req.page() > 0) {
                    return Reply.bytes(500, "text/plain", new byte[0]);
                }
                // Every later page fails, while page 0 comes back with the company field removed
                // from its first row.
                return firstWithout(real.handle(req, st), "vender");
            }
        });
        final Activity list = open(start(PersonalActivity.class), R.id.rl_advice);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 8;
            }
        });
        // The missing company shows as empty text.
        assertEquals("", rowText(list, 0, R.id.tv_company));
        waitShown(list, "加载失败，请点我重试");
    }

    @Test
    public void addressWithoutRegionIsListed() throws Exception {
        login(CUSTOMER, PASSWORD);
        final Endpoint real = endpoint("app/1/userAddress.json");
        server.register("app/1/userAddress.json", new Endpoint() {
            public Object handle(Request req, Store st) throws Failure {
                // The region field is removed from the first address; both the picking list and
                // the address book must still show two rows.
                return firstWithout(real.handle(req, st), "country");
            }
        });
        final Activity pick = start(AddressListActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(pick) == 2;
            }
        });
        openAddressBook();
    }

    @Test
    public void leftPersonalTabNoLongerListensForChat() {
        login(CUSTOMER, PASSWORD);
        ActivityController<PersonalActivity> c = Robolectric.buildActivity(PersonalActivity.class).setup();
        c.pause().stop().destroy();
        // After destroy, the screen must no longer be an EventBus subscriber.
        assertFalse(EventBus.getDefault().isRegistered(c.get()));
    }

    @Test
    public void clearCacheThatCannotBeDeletedClosesTheDialog() throws Exception {
        login(CUSTOMER, PASSWORD);
        Activity setting = open(start(PersonalActivity.class), R.id.rl_setting);
        File cache = new File(FileUtil.getAppSdcardDateFolder("BreedClient"));
        // a file where the folder was: it is no folder to delete
        assertTrue(FileUtil.deleteDirectory(cache.getPath()) && cache.createNewFile());
        click(setting, R.id.ll_cache);
        Dialog progress = ShadowDialog.getLatestDialog();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // The progress dialog is dismissed even though there is no folder to delete.
        assertFalse(progress.isShowing());
    }

    private static Object firstWithout(Object rows, String key) {
        ((Map<?, ?>) ((List<?>) rows).get(0)).remove(key);
        return rows;
    }

    private static void waitShown(final Activity a, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // list() lays the list out first, so the footer's text view exists and reports
                // whether it is shown.
                TextView t = findText(list(a), text);
                return t != null && t.isShown();
            }
        });
    }

    /** A notice without its company is listed without one; a next page lost to the network is asked again from the footer. */
    @Test
    @SuppressWarnings("unchecked")
    public void noticesListOneWithoutCompanyAndRetryALostPage() throws Exception {
        login(CUSTOMER, PASSWORD);
        final stubserver.Endpoint inner = endpoint("app/1/cmsArticleList.json");
        final int[] lost = {0};
        server.register("app/1/cmsArticleList.json", new stubserver.Endpoint() {
            public Object handle(stubserver.Request req, stubserver.Store st) throws stubserver.Failure {
                // Only the first request for a page other than "0" fails; lost[0] counts it, so a
                // retry of that page succeeds.
                if (!"0".equals(req.get("page")) && lost[0]++ == 0) {
                    return stubserver.Reply.bytes(500, "text/plain", new byte[0]);
                }
                List<java.util.Map<String, Object>> out = (List<java.util.Map<String, Object>>) inner.handle(req, st);
                out.get(0).remove("vender");
                return out;
            }
        });
        final NoticeActivity n = start(NoticeActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the eight rows of page 0 and exactly one lost page request.
                return rows(n) == 8 && lost[0] == 1;
            }
        });
        assertEquals("平台系统升级公告", rowText(n, 0, R.id.tv_tite));
        assertEquals("", rowText(n, 0, R.id.tv_company));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView rv = list(n);
                // Clicks the last child, the load-more footer, on each poll until the retried page
                // brings the count to 11.
                rv.getChildAt(rv.getChildCount() - 1).performClick();
                return rows(n) == 11;
            }
        });
    }
}
