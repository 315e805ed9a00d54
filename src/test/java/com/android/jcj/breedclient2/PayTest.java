/*
 * Robolectric tests walk the buyer's order and payment screens, the withdrawal and payment card
 * screens, and a dealer's add-item screen. They check both what the views show and the order,
 * card, account and SMS records kept by the stub server's store. Every test logs in first, then
 * moves between screens by taking the intent a screen started (nextStarted) and building its
 * target (follow). Results from screens started for a result are handed back with returnResult,
 * which must run only after the child has finished. Dialog, popup and list-row helpers find views
 * by their visible text, and submitBankPage posts the bank form so the server completes payments
 * and card bindings.
 */
package com.android.jcj.breedclient2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.AddOrderActivity;
import com.android.jcj.breedclient2.activitys.BindActivity;
import com.android.jcj.breedclient2.activitys.BindListActivity;
import com.android.jcj.breedclient2.activitys.BindPayActivity;
import com.android.jcj.breedclient2.activitys.BindPayListActivity;
import com.android.jcj.breedclient2.activitys.ConfirmOrderActivity;
import com.android.jcj.breedclient2.activitys.CusOrderDetailActivity;
import com.android.jcj.breedclient2.activitys.FetchActivity;
import com.android.jcj.breedclient2.activitys.GoodsDetailActivity;
import com.android.jcj.breedclient2.activitys.ManagePayActivity;
import com.android.jcj.breedclient2.activitys.OrderActivity;
import com.android.jcj.breedclient2.activitys.PayActivity;
import com.android.jcj.breedclient2.activitys.PayWebActivity;
import com.android.jcj.breedclient2.activitys.UnBindActivity;
import com.android.jcj.breedclient2.pay.PayParams;
import com.entitys.BankEntity;
import com.entitys.CardEntity;
import com.entitys.CartEntity;
import com.entitys.CusOrderEntity;
import com.entitys.OrderItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Endpoint;
import stubserver.Model;
import stubserver.Request;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PayTest extends AppTestBase {

    // ------------------------------------------------------------------ confirm order, pay

    @Test
    public void onlineOrderIsConfirmedAndPaidByBankCard() throws Exception {
        login(CUSTOMER, PASSWORD);
        // Two pieces are bought; waiting for the delivery name shows the confirm screen has its
        // default address from the server before anything is clicked.
        ConfirmOrderActivity confirm = follow(buyNowIntent("2"));
        waitText(confirm, R.id.tv_name, "张三");

        // pick the second address from the address list
        click(confirm, R.id.rl_addr_contain);
        // The address list is started for a result, so its intent is kept for returnResult, which
        // delivers the tapped row back to the confirm screen.
        Intent pick = nextStarted(confirm);
        Activity list = follow(pick);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycleView);
        // performClick returns true only when a click listener ran, so this also proves the row
        // reacts to taps.
        assertTrue(rowWith(rows, "良渚镇牧场路8号").performClick());
        returnResult(confirm, pick, list);
        assertTrue(text(confirm, R.id.tv_addr).contains("良渚镇牧场路8号"));

        click(confirm, R.id.rb_shang);
        click(confirm, R.id.settlement);
        dialogClick("确定");
        Intent payIntent = nextStarted(confirm);
        assertEquals(PayActivity.class.getName(), payIntent.getComponent().getClassName());
        // The orderId extra ties the pay screen to the stored order, which is already TO_PAY
        // before any money moves.
        Model.Order o = server.store().order(payIntent.getStringExtra("orderId"));
        assertEquals(Model.TO_PAY, o.status);
        // The stored address id is the one picked from the list, not the default shown first.
        assertEquals("502", o.addrId);
        assertEquals("3", o.ordWay);
        // totalPrice carries the order's payment with two decimals, e.g. a payment of 5600.0 reads
        // "5600.00", so the test builds the same string to compare.
        assertEquals(String.format("%.2f", o.payment), payIntent.getStringExtra("totalPrice"));

        PayActivity pay = follow(payIntent);
        assertEquals(payIntent.getStringExtra("totalPrice"), text(pay, R.id.tv_price));
        click(pay, R.id.ll_pay); // bank card is the default
        Intent web = nextStarted(pay);
        assertEquals(PayWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(pay.isFinishing());
        PayWebActivity page = follow(web);
        // Opening the bank page alone neither closes it nor pays: the order stays TO_PAY until the
        // form is posted.
        assertFalse(page.isFinishing());
        assertEquals(Model.TO_PAY, o.status);
        // o is the store's live object, so the status change made by the posted form shows here
        // without reading the order again.
        submitBankPage(web);
        assertEquals(Model.TO_SEND, o.status);
    }

    @Test
    public void offlineOrderNeedsAnAddressAndTheAgreement() {
        login(CUSTOMER, PASSWORD);
        // The same buy intent is followed twice below, so only the store changes made between the
        // attempts decide what each confirm screen shows.
        Intent buy = buyNowIntent("3");
        Model.Address home = server.store().addresses.get(0);
        // With no default address the confirm screen shows the add-address prompt instead, and
        // settlement is refused with a no-address toast.
        home.isDefault = false;
        ConfirmOrderActivity confirm = follow(buy);
        final View add = confirm.findViewById(R.id.tv_add_address);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.getVisibility() == View.VISIBLE;
            }
        });
        click(confirm, R.id.settlement);
        assertEquals("还未选择收货地址", toast());

        home.isDefault = true;
        confirm = follow(buy);
        waitText(confirm, R.id.tv_name, "张三");
        // buyNowIntent prices the product at 2800.0 and three are bought: 3 × 2800 = 8400.00.
        assertEquals("￥8400.00", text(confirm, R.id.all_cost));
        click(confirm, R.id.settlement);
        dialogClick("确定");
        // The agreement is a PopupWindow, not a Dialog, so it is reached through the application
        // shadow's latest popup rather than ShadowDialog.
        View agreement = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View ok = agreement.findViewById(R.id.btn_confirm);
        // The confirm button stays disabled until the agreement checkbox is ticked.
        assertFalse(ok.isEnabled());
        agreement.findViewById(R.id.cb_box).performClick();
        assertTrue(ok.isEnabled());
        assertTrue(ok.performClick());
        Intent orders = nextStarted(confirm);
        assertEquals("订单提交成功", toast());
        assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(2, orders.getIntExtra("pos", 0));
        // Without online payment the order skips TO_PAY, and the count typed on the product screen
        // reaches the stored item.
        Model.Order o = server.store().ordersOf("101").get(0);
        assertEquals(Model.TO_SEND, o.status);
        assertEquals("1", o.ordWay);
        assertEquals("0", o.ordStype);
        assertEquals(3.0, o.items.get(0).count, 0.001);
    }

    @Test
    public void payByWeChatAlipayLeaveAndExpiry() {
        login(CUSTOMER, PASSWORD);
        Model.Order o = server.store().order("9008");
        // The order's own expireTime goes into the "time" extra, so this screen starts with time
        // left.
        PayActivity pay = start(PayActivity.class, payIntent(o, o.expireTime));
        click(pay, R.id.rb_weixin);
        assertEquals("微信支付", text(pay, R.id.tv_pay_type));
        click(pay, R.id.ll_pay);
        // The test environment has no WeChat app, so that option can only end in the not-installed
        // toast.
        assertEquals("没有安装微信,请先安装微信!", toast());

        // Alipay's stand-in answers unpaid (user cancelled): back to the to-pay tab, the order still to pay
        click(pay, R.id.rb_zhifubao);
        click(pay, R.id.ll_pay);
        waitToast("您已取消支付");
        assertToPayTab(nextStarted(pay));
        assertTrue(pay.isFinishing());
        // The recorded request shows the pay call reached the server even though the screen
        // reports a cancel.
        assertEquals("alipay", server.store().lastPayRequest().channel);
        assertEquals(Model.TO_PAY, o.status);

        // leaving asks first
        pay = start(PayActivity.class, payIntent(o, o.expireTime));
        pay.onBackPressed();
        // "继续支付" only closes the dialog and keeps the screen; the second back press is then
        // answered with "确认离开", which leaves for the to-pay tab.
        dialogClick("继续支付");
        assertFalse(pay.isFinishing());
        pay.onBackPressed();
        dialogClick("确认离开");
        assertToPayTab(nextStarted(pay));
        assertTrue(pay.isFinishing());

        // the pay time runs out while the screen is open: the order is cancelled
        pay = start(PayActivity.class, payIntent(o, System.currentTimeMillis() + 3000));
        // The expiry lies 3000 ms ahead: after 2 s of main-looper time the order is still TO_PAY;
        // after another 2 s (4 s in all) it has passed and the screen cancels the order.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Model.TO_PAY, o.status);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitToast("订单已取消");
        assertTrue(pay.isFinishing());
        assertEquals(Model.CLOSED, o.status);

        // an order already past its time is cancelled at once
        Model.Order late = server.store().order("9009");
        ShadowToast.reset(); // the toast above reads the same
        // An expiry 1000 ms in the past cancels at start, without advancing the clock.
        pay = start(PayActivity.class, payIntent(late, System.currentTimeMillis() - 1000));
        waitToast("订单已取消");
        assertTrue(pay.isFinishing());
        assertEquals(Model.CLOSED, late.status);
    }

    // ------------------------------------------------------------------ withdrawal cards

    @Test
    public void withdrawalCardBindUnbindAndWithdraw() {
        login(CUSTOMER, PASSWORD);
        ManagePayActivity manage = start(ManagePayActivity.class);
        click(manage, R.id.ll_quxian);
        BindListActivity list = follow(nextStarted(manage));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycleView);
        // Checks the seeded card is listed before a second one is added.
        rowWith(rows, "中国农业银行");

        // bind: bank, city from the picker, card number
        click(list, R.id.views_title_right);
        Intent bindIntent = nextStarted(list);
        BindActivity bind = follow(bindIntent);
        final Spinner banks = (Spinner) bind.findViewById(R.id.tv_bank);
        // The bank spinner fills asynchronously; waiting for all seven entries makes
        // setSelection(3) land on the bank stored as "CCB".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banks.getAdapter() != null && banks.getAdapter().getCount() == 7;
            }
        });
        banks.setSelection(3);
        type(bind, R.id.et_bank_number, "6217000011112222333");
        click(bind, R.id.tv_bank_city);
        // Confirming the city popup's default choice fills the city text; the store records it as
        // prov 330000 and area 330100.
        popupClick("确定");
        assertEquals("浙江省杭州市", text(bind, R.id.tv_bank_city));
        click(bind, R.id.tv_confirm);
        dialogClick("确定");
        waitToast("绑卡成功");
        returnResult(list, bindIntent, bind);
        // The withdrawal screens use the true list and the payment screens the false one; the
        // seeded card stays at index 0, so the new card is at index 1.
        Model.Card added = server.store().cardsOf("1", true).get(1);
        assertEquals("CCB", added.bankId);
        assertEquals("330000", added.prov);
        assertEquals("330100", added.area);
        View row = rowWith(rows, "中国建设银行");

        // withdraw from the new card
        assertTrue(row.performClick());
        // A withdrawal row opens a dialog offering both withdraw ("取现") and unbind ("解绑").
        dialogClick("取现");
        FetchActivity fetch = follow(nextStarted(list));
        // Waiting for the balance text makes sure the account has loaded before an amount is
        // typed.
        waitText(fetch, R.id.tv_count, "1000.0");
        assertEquals("正常", text(fetch, R.id.tv_status));
        assertEquals("中国建设银行", text(fetch, R.id.tv_bank));
        type(fetch, R.id.et_count, "250.5");
        click(fetch, R.id.tv_confirm);
        dialogClick("确定");
        waitToast("提现申请已提交");
        assertTrue(fetch.isFinishing());
        // Submitting debits the balance at once: 1000.0 − 250.5 = 749.5.
        assertEquals(749.5, server.store().account(CUSTOMER).balance, 0.001);
        assertEquals(added.id, server.store().withdrawals.get(0).cardId);

        // unbind it with the SMS code
        assertTrue(rowWith(rows, "中国建设银行").performClick());
        dialogClick("解绑");
        Intent unbindIntent = nextStarted(list);
        UnBindActivity unbind = follow(unbindIntent);
        assertEquals("取现卡", text(unbind, R.id.tv_bind));
        type(unbind, R.id.et_phone, CUSTOMER);
        click(unbind, R.id.tv_send_auth);
        // Once the button counts down the send request has been answered, so lastSmsCode holds the
        // code just sent.
        waitCountdown(unbind);
        type(unbind, R.id.et_auth, server.store().lastSmsCode().code);
        click(unbind, R.id.tv_confirm);
        dialogClick("确定");
        waitToast("解绑成功");
        returnResult(list, unbindIntent, unbind);
        // The store drops the card at once, while the list refreshes asynchronously and so is
        // polled.
        assertEquals(1, server.store().cardsOf("1", true).size());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter().getItemCount() == 1;
            }
        });
    }

    @Test
    public void withdrawalCardScreensRefuseBadInput() {
        login(CUSTOMER, PASSWORD);
        Model.Card card = server.store().cardsOf("1", true).get(0);
        // Builds the card entity a list row would pass in "data", from the seeded card, so the
        // unbind and withdraw screens open without the list.
        CardEntity e = new CardEntity();
        e.setBankId(card.bankId);
        e.setBankName("中国农业银行");
        e.setBindCardId(card.id);
        e.setCardNo(card.cardNo);
        e.setType("储蓄卡");
        e.setBindType(2);

        BindActivity bind = start(BindActivity.class);
        // Checks run in order: card number first, then the bank's location.
        click(bind, R.id.tv_confirm);
        assertEquals("请填写银行卡号", toast());
        type(bind, R.id.et_bank_number, "6217000011112222333");
        click(bind, R.id.tv_confirm);
        assertEquals("请选择开户行所在地", toast());

        UnBindActivity unbind = start(UnBindActivity.class, intent(UnBindActivity.class, e));
        click(unbind, R.id.tv_send_auth);
        assertEquals("请填写手机号", toast());
        type(unbind, R.id.et_phone, CUSTOMER);
        click(unbind, R.id.tv_confirm);
        assertEquals("请填写验证码", toast());
        click(unbind, R.id.tv_send_auth);
        waitCountdown(unbind);
        String code = server.store().lastSmsCode().code;
        // Chooses a code sure to differ from the one sent: "111111" if the sent code is "000000",
        // otherwise "000000".
        type(unbind, R.id.et_auth, code.equals("000000") ? "111111" : "000000");
        click(unbind, R.id.tv_confirm);
        dialogClick("确定");
        waitToast("验证码错误");
        // A wrong code keeps the screen open and the card bound.
        assertFalse(unbind.isFinishing());
        assertEquals(1, server.store().cardsOf("1", true).size());

        FetchActivity fetch = start(FetchActivity.class, intent(FetchActivity.class, e));
        waitText(fetch, R.id.tv_count, "1000.0");
        click(fetch, R.id.tv_confirm);
        assertEquals("请填写提现金额", toast());
        // A lone "." counts as no amount, giving the same toast as an empty field.
        type(fetch, R.id.et_count, ".");
        // The previous toast reads the same, so without clearing it the next assertion would pass
        // even if no new toast appeared.
        ShadowToast.reset();
        click(fetch, R.id.tv_confirm);
        assertEquals("请填写提现金额", toast());
        type(fetch, R.id.et_count, "0");
        click(fetch, R.id.tv_confirm);
        assertEquals("金额不能为零", toast());
        // One cent above the 1000.0 balance is refused.
        type(fetch, R.id.et_count, "1000.01");
        click(fetch, R.id.tv_confirm);
        assertEquals("余额不足", toast());
        // None of the refused attempts reached the account.
        assertEquals(1000.0, server.store().account(CUSTOMER).balance, 0.001);
    }

    // ------------------------------------------------------------------ payment cards

    @Test
    public void paymentCardBindWithCodeThenUnbind() throws Exception {
        login(CUSTOMER, PASSWORD);
        ManagePayActivity manage = start(ManagePayActivity.class);
        click(manage, R.id.ll_zhifu);
        BindPayListActivity list = follow(nextStarted(manage));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycleView);
        rowWith(rows, "中国工商银行");

        click(list, R.id.views_title_right);
        BindPayActivity bind = follow(nextStarted(list));
        ((Spinner) bind.findViewById(R.id.tv_bank)).setSelection(5);
        type(bind, R.id.et_bank_number, "6225880011223344");
        final BindPayActivity b = bind;
        // The city picker is opened only after the tips view has gone, as in the other card forms.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return b.findViewById(R.id.tipsView).getVisibility() == View.GONE;
            }
        });
        click(bind, R.id.tv_bank_city);
        popupClick("确定");
        click(bind, R.id.tv_send_auth);
        assertEquals("请填写手机号", toast());
        type(bind, R.id.et_phone, CUSTOMER);
        click(bind, R.id.tv_send_auth);
        waitCountdown(bind);
        assertEquals("bind", server.store().lastSmsCode().purpose);
        type(bind, R.id.et_auth, server.store().lastSmsCode().code);
        click(bind, R.id.tv_confirm);
        dialogClick("确定");
        // Binding a payment card leads to the same bank page as a payment; the stored card has
        // stats "0" until the form is posted, then "1".
        Intent web = nextStarted(bind);
        assertEquals(PayWebActivity.class.getName(), web.getComponent().getClassName());
        follow(web);
        Model.Card card = server.store().cardsOf("1", false).get(1);
        assertEquals("CMB", card.bankId);
        assertEquals("0", card.stats);
        submitBankPage(web);
        assertEquals("1", card.stats);

        // unbind the seeded card
        assertTrue(rowWith(rows, "中国工商银行").performClick());
        Intent unbindIntent = nextStarted(list);
        UnBindActivity unbind = follow(unbindIntent);
        assertEquals("支付卡", text(unbind, R.id.tv_bind));
        type(unbind, R.id.et_phone, CUSTOMER);
        click(unbind, R.id.tv_send_auth);
        waitCountdown(unbind);
        assertEquals("unbind", server.store().lastSmsCode().purpose);
        type(unbind, R.id.et_auth, server.store().lastSmsCode().code);
        click(unbind, R.id.tv_confirm);
        dialogClick("确定");
        waitToast("解绑成功");
        returnResult(list, unbindIntent, unbind);
        assertEquals(1, server.store().cardsOf("1", false).size());
        // The card that is left must still be listed.
        rowWith(rows, "招商银行");
    }

    // ------------------------------------------------------------------ add an item to a customer order

    @Test
    public void dealerAddsAnItemToAnOrderOnTheWay() {
        login(DEALER, PASSWORD);
        // Builds the entity the customer order list would pass to the detail screen.
        CusOrderEntity order = new CusOrderEntity();
        order.setOrderID("9004");
        order.setStatus(2);
        order.setOrderNum("DD9004");
        order.setDeliverName("张三");
        CusOrderDetailActivity detail = start(CusOrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CusOrderDetailActivity.class).putExtra("data", order));
        click(detail, R.id.views_title_right);
        Intent addIntent = nextStarted(detail);
        // The add screen gets only the order id, as a string extra.
        assertEquals("9004", addIntent.getStringExtra("data"));

        // the dealer's catalogue is empty at first: the tips view offers a retry
        List<Model.Category> mine = new ArrayList<Model.Category>();
        // Categories of vender "11" are taken off it for now, so the dealer's first catalogue
        // request returns nothing and the tips view shows.
        for (Model.Category c : server.store().categories.values()) {
            if ("11".equals(c.venderId)) {
                c.venderId = "";
                mine.add(c);
            }
        }
        AddOrderActivity add = follow(addIntent);
        final View tips = add.findViewById(R.id.tipsView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tips.getVisibility() == View.VISIBLE;
            }
        });
        // Restored before the retry tap, so the second request returns the full catalogue.
        for (Model.Category c : mine) {
            c.venderId = "11";
        }
        assertTrue(tips.performClick());
        final Spinner names = (Spinner) add.findViewById(R.id.sp_name);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names.getAdapter() != null && names.getAdapter().getCount() > 0;
            }
        });
        // The tips view hides once the catalogue has arrived.
        assertEquals(View.GONE, tips.getVisibility());
        ((Spinner) add.findViewById(R.id.sp_type)).setSelection(0);
        names.setSelection(1);
        // Idling runs the spinner's selection callbacks, so the selected row and the unit text
        // match index 1 before they are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String product = ((TextView) names.getSelectedView().findViewById(R.id.tv_name)).getText().toString();
        assertEquals("单位：吨", text(add, R.id.tv_weight_unit));

        type(add, R.id.et_singlePrice, "2950");
        click(add, R.id.views_title_right);
        // A price without a weight is refused.
        assertEquals("请完善信息", toast());
        type(add, R.id.et_weight, "1.5");
        click(add, R.id.views_title_right);
        // The total is worked out before saving: 2950 × 1.5 = 4425.00.
        assertEquals("4425.00", text(add, R.id.et_totalPrice));
        waitToast("修改成功");
        returnResult(detail, addIntent, add);
        // The new item returns to the detail screen in the result intent's "data" extra.
        OrderItem item = (OrderItem) Shadows.shadowOf(add).getResultIntent().getSerializableExtra("data");
        assertEquals(product, item.getProductName());
        assertEquals("4425.00", item.getTotalPrice());
        assertEquals(2, server.store().order("9004").items.size());
        // The order now has two items, and its total including the new 4425.00 item is 10225; the
        // detail screen reloads to show it.
        assertEquals(10225.0, server.store().order("9004").ordPrices, 0.001);
        waitText(detail, R.id.tv_total_price, "10225.00");
    }

    // ------------------------------------------------------------------ helpers

    /** Opens product 3001 as the home list does, buys it now with this count: the intent it starts. */
    private static Intent buyNowIntent(String count) {
        // Fills the entity like a home-list row: product 3001 at 2800.0, which the confirm screen
        // multiplies by the typed count.
        CartEntity e = new CartEntity();
        e.setProductId("3001");
        e.setSellerId("11");
        e.setSellerName("华农饲料有限公司");
        e.setShopId("21");
        e.setProductName("华农育肥1号");
        e.setProductPrice(2800.0);
        GoodsDetailActivity goods = start(GoodsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class).putExtra("data", e));
        type(goods, R.id.tv_count, count);
        click(goods, R.id.tv_buy);
        return nextStarted(goods);
    }

    private static Intent payIntent(Model.Order o, long time) {
        // Builds what the confirm screen passes on: the order id, the payment with two decimals,
        // and "time" as the expiry in milliseconds.
        return new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("orderId", o.id)
                .putExtra("totalPrice", String.format("%.2f", o.payment)).putExtra("time", time);
    }

    private static void assertToPayTab(Intent next) {
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra falls back to 0 here, so a missing "pos" fails instead of passing.
        assertEquals(1, next.getIntExtra("pos", 0));
    }

    private static Intent intent(Class<?> cls, CardEntity card) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("data", card);
    }

    /** Waits until the code has been sent: the send button counts down ("60s"). */
    private static void waitCountdown(final Activity a) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matches digits followed by "s", e.g. "60s" or "9s", which the button shows only
                // after sending.
                return text(a, R.id.tv_send_auth).matches("\\d+s");
            }
        });
    }

    /** Taps the button with this text in the dialog shown last that has it. */
    private static void dialogClick(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Goes from the newest dialog back; dismissed dialogs stay in getShownDialogs, so only
        // those still showing are searched.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            View v = d.isShowing() ? findText(d.getWindow().getDecorView(), text) : null;
            if (v != null) {
                assertTrue(v.performClick());
                return;
            }
        }
        // Fails the test when no showing dialog has such a button.
        throw new AssertionError("no dialog button " + text);
    }

    private static View findContaining(View v, String text) {
        // Depth-first in child order, matching on substring, so the first TextView whose text
        // contains the words is returned, even if it holds more.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findContaining(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Waits for a list row showing this text and returns it. */
    private static View rowWith(final RecyclerView rv, final String text) {
        // A one-element array lets the anonymous Callable hand the found row back, since it can
        // only use final locals.
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Lays the list out on every poll so rows bound since the last poll become
                // children; there is no break, so the last matching child is kept.
                layout(rv, 1080, 4000);
                for (int i = 0; i < rv.getChildCount(); i++) {
                    if (findContaining(rv.getChildAt(i), text) != null) {
                        row[0] = rv.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** Taps the button with this text in the popup window shown last. */
    private static void popupClick(String text) {
        PopupWindow w = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        View v = findText(w.getContentView(), text);
        assertNotNull(v);
        assertTrue(v.performClick());
    }

    /** Hands the finished child's result to the parent that started it for a result. */
    private static void returnResult(Activity parent, Intent started, Activity child) {
        // The result code and intent are only final once the child has finished, so an open child
        // fails here.
        assertTrue(child.isFinishing());
        Shadows.shadowOf(parent).receiveResult(started, Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
    }

    /** The user completes the bank's page: it gets the form PayWebActivity posts from its PayParams. */
    private static void submitBankPage(Intent web) throws Exception {
        // Reads the PayParams the starting screen put into "data".
        PayParams p = web.getParcelableExtra("data");
        // Fields are joined as key=value pairs with "&" and sent as the form body.
        String form = "cmd_id=" + p.getCmdId() + "&mer_cust_id=" + p.getMerCustId() + "&version=" + p.getVersion()
                + "&check_value=" + p.getSignParams();
        HttpURLConnection c = (HttpURLConnection) new URL(p.getUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = c.getOutputStream();
        os.write(form.getBytes(StandardCharsets.UTF_8));
        os.close();
        // getResponseCode sends the request; anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cardFormsWithoutBankAreasKeepTheCityPickerClosed() {
        login(CUSTOMER, PASSWORD);
        // For this test the area list comes back empty, so the forms have no locations to offer.
        server.register("npay/kh_area_list.json", new Endpoint() {
            public Object handle(Request req, Store st) {
                return new ArrayList<Object>();
            }
        });
        BankEntity bank = new BankEntity();
        bank.setValue("ICBC");
        ArrayList<BankEntity> banks = new ArrayList<BankEntity>(Collections.singletonList(bank));
        // One withdrawal form and one payment form; the payment form gets a single bank through
        // its "data" extra.
        Activity[] forms = {start(BindActivity.class), start(BindPayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BindPayActivity.class).putExtra("data", banks))};
        for (final Activity f : forms) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return f.findViewById(R.id.tipsView).getVisibility() == View.GONE;
                }
            });
            click(f, R.id.tv_bank_city);
            PopupWindow w = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // getLatestPopupWindow gives null if no popup was ever shown, which also counts as
            // closed.
            assertTrue(w == null || !w.isShowing());
            type(f, R.id.et_bank_number, "6217000011112222333");
            click(f, R.id.tv_confirm);
            // With no location to pick, confirm passes the number check and stops at the location.
            assertEquals("请选择开户行所在地", toast());
        }
    }
}
