/*
 * Robolectric tests for OrderActivity, its status tabs of paged order lists, the actions on each
 * order's rows, and OrderDetailActivity. They run against the inherited stub server, whose store
 * holds the orders and whose order-list endpoint some tests wrap. The list is a RecyclerView in
 * whichever fragment in R.id.frame is not hidden. Each order is flattened into rows of type 1
 * (head), 2 (products) and 3 (foot), and the order ids are taken from the head rows. waitOrders is
 * the sync point: its condition wants refreshing stopped and the ids matching in order. row then
 * scrolls and lays out the list so the needed view holder exists.
 */
package com.android.jcj.breedclient2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.GoodsDetailActivity;
import com.android.jcj.breedclient2.activitys.OrderActivity;
import com.android.jcj.breedclient2.activitys.OrderDetailActivity;
import com.android.jcj.breedclient2.activitys.PayActivity;
import com.android.jcj.breedclient2.activitys.PersonalActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.PushDao;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.entitys.CartEntity;
import com.entitys.ConversationEntity;
import com.entitys.OrderEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Endpoint;
import stubserver.Model;
import stubserver.Reply;
import stubserver.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The orders screen, its row actions and the order detail. */
public class OrdersTest extends AppTestBase {

    /** The personal tab's shortcut opens its tab, the badge is reset, tabs and pages load. */
    @Test
    public void ordersScreenOpensAtTabPagesAndResetsBadge() {
        login(CUSTOMER, PASSWORD);
        // A stored badge of push type 3, count 4, for the logged-in user; opening the orders
        // screen should reset it to 0.
        ConversationEntity badge = new ConversationEntity();
        badge.setPushType(3);
        badge.setUserID(MyApplication.USER_ID);
        badge.setBadgeNumber(4);
        PushDao.getInstance().insert(badge);

        PersonalActivity me = start(PersonalActivity.class);
        // The to-pay shortcut opens the to-pay tab, seen from its visible underline while the all
        // tab's underline is gone.
        click(me, R.id.ll_order_toPay);
        OrderActivity orders = follow(nextStarted(me));
        assertEquals(0, PushDao.getInstance().queryByPushType(3, MyApplication.USER_ID).getBadgeNumber());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.line_order_pay).getVisibility());
        assertEquals(View.GONE, orders.findViewById(R.id.line_order_all).getVisibility());
        waitOrders(orders, "9008", "9009");
        View foot = row(orders, "9008", 3);
        assertEquals(View.VISIBLE, foot.findViewById(R.id.iv_order_pay).getVisibility());
        // The foot shows the total to two decimals, built the same way from the store's price; a
        // price of 12.5 shows as 12.50 after the label.
        assertEquals(String.format("合计：¥%.2f", server.store().order("9008").ordPrices), text(foot, R.id.tv_total_price));

        click(orders, R.id.tv_order_all);
        // The all tab's first page holds eight orders; loadMore brings the ninth, 9001.
        waitOrders(orders, "9008", "9009", "9007", "9006", "9005", "9004", "9003", "9002");
        loadMore(orders);
        waitOrders(orders, "9008", "9009", "9007", "9006", "9005", "9004", "9003", "9002", "9001");
        // Each status tab then shows only its own subset.
        click(orders, R.id.tv_order_take);
        waitOrders(orders, "9005", "9004");
        click(orders, R.id.tv_order_done);
        waitOrders(orders, "9003", "9002", "9001");
        click(orders, R.id.tv_order_toSend);
        waitOrders(orders, "9007", "9006");
    }

    /** Pay, cancel, confirm receipt and call from the list rows; orders move between tabs. */
    @Test
    public void rowActionsPayCancelConfirmAndCall() {
        login(CUSTOMER, PASSWORD);
        // pos 0 opens the all tab directly.
        OrderActivity orders = start(OrderActivity.class, new Intent().putExtra("pos", 0));
        waitOrders(orders, "9008", "9009", "9007", "9006", "9005", "9004", "9003", "9002");

        // Pay starts PayActivity with the order id and the store's expiry time for that order.
        assertTrue(row(orders, "9008", 3).findViewById(R.id.iv_order_pay).performClick());
        Intent pay = nextStarted(orders);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("9008", pay.getStringExtra("orderId"));
        assertEquals(server.store().order("9008").expireTime, pay.getLongExtra("time", 0));

        // Cancel is confirmed in a dialog. Once cancelled, 9008 leaves the list, 9001 moves into
        // the first page, and the store marks 9008 CLOSED.
        assertTrue(row(orders, "9008", 3).findViewById(R.id.iv_order_cancel).performClick());
        choose("确认取消该订单吗？", "确定");
        waitToast("订单已取消");
        waitOrders(orders, "9009", "9007", "9006", "9005", "9004", "9003", "9002", "9001");
        assertEquals(Model.CLOSED, server.store().order("9008").status);

        click(orders, R.id.tv_order_take);
        waitOrders(orders, "9005", "9004");
        // Confirming receipt moves 9005 from the to-take tab to the done tab.
        assertTrue(row(orders, "9005", 3).findViewById(R.id.iv_order_confirm).performClick());
        choose("确认收货？", "确定");
        waitToast("确认收货成功");
        waitOrders(orders, "9004");
        click(orders, R.id.tv_order_done);
        waitOrders(orders, "9005", "9003", "9002", "9001");

        click(orders, R.id.tv_order_take);
        waitOrders(orders, "9004");
        // On a shipped order, cancel opens a contact dialog; confirming it starts an intent whose
        // data is the tel: URI checked below.
        assertTrue(row(orders, "9004", 3).findViewById(R.id.iv_order_cancel).performClick());
        choose("订单已发货，请与工作人员进行联系", "确定");
        Intent call = Shadows.shadowOf(orders).getNextStartedActivity();
        assertEquals("tel:13300000000", call.getDataString());
    }

    /** Detail shows address and points, pays with the real expiry, cancels an unpaid order,
     * opens a product with its seller, whose order made there shows in the to-send tab. */
    @Test
    public void orderDetailShowsAddressPaysCancelsAndOpensProduct() {
        login(CUSTOMER, PASSWORD);
        OrderActivity orders = start(OrderActivity.class, new Intent().putExtra("pos", 0));
        waitOrders(orders, "9008", "9009", "9007", "9006", "9005", "9004", "9003", "9002");
        // o is the live store object, so status changes the server makes are seen through it.
        Model.Order o = server.store().order("9008");

        final OrderDetailActivity shown = openDetail(orders, "9008");
        // The detail loads later; a non-empty tv_jifen text is taken as the sign that it has
        // arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(shown, R.id.tv_jifen).length() > 0;
            }
        });
        OrderDetailActivity detail = shown;
        assertEquals(o.code, text(detail, R.id.tv_order_num));
        assertEquals(o.items.size(), ((ListView) detail.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals(o.iphone, text(detail, R.id.tv_tel));
        assertEquals(o.addr, text(detail, R.id.tv_addr));
        // Paying from the detail passes the same expiry and finishes the detail screen.
        click(detail, R.id.iv_order_pay);
        Intent pay = nextStarted(detail);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(o.expireTime, pay.getLongExtra("time", 0));
        assertTrue(detail.isFinishing());

        detail = openDetail(orders, "9008");
        // Cancelling from the detail finishes it with RESULT_OK and closes the order in the store.
        click(detail, R.id.iv_order_cancel);
        choose("确认取消该订单吗？", "确定");
        waitToast("订单已取消");
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(detail).getResultCode());
        assertEquals(Model.CLOSED, o.status);

        detail = openDetail(orders, "9007");
        ListView items = (ListView) detail.findViewById(R.id.listview);
        // Tapping the first product opens a screen whose CartEntity carries the product's venderId
        // from the store as seller id.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent product = nextStarted(detail);
        Model.Product p = server.store().products.get(server.store().order("9007").items.get(0).productId);
        assertEquals(p.venderId, ((CartEntity) product.getSerializableExtra("data")).getSellerId());
        GoodsDetailActivity goods = follow(product);
        // The cart size is read before adding, so the assertion checks exactly one new item.
        int inCart = server.store().cartOf(o.userId).size();
        click(goods, R.id.tv_add_to_car);
        waitToast("加入购物车成功");
        assertEquals(inCart + 1, server.store().cartOf(o.userId).size());

        click(goods, R.id.tv_buy);
        final Activity confirm = follow(nextStarted(goods));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(confirm, R.id.tv_name).length() > 0;
            }
        });
        // Submitting asks for confirmation, then shows an agreement popup; the test ticks its box
        // before pressing confirm.
        click(confirm, R.id.settlement);
        choose("确认提交该订单？", "确定");
        PopupWindow agreement = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((CheckBox) agreement.getContentView().findViewById(R.id.cb_box)).setChecked(true);
        assertTrue(agreement.getContentView().findViewById(R.id.btn_confirm).performClick());
        Intent next = nextStarted(confirm);
        // Placing the order opens the orders screen at pos 2, the to-send tab, headed by the first
        // order in the store's list for that user.
        assertEquals(2, next.getIntExtra("pos", -1));
        OrderActivity toSend = follow(next);
        String made = server.store().ordersOf(o.userId).get(0).id;
        waitOrders(toSend, made, "9007", "9006");
    }

    /** Error paths: an empty tab shows the server's message and retries; a refused cancel and a
     * missing order detail show the server's message; no server shows the network error. */
    @Test
    public void listAndDetailErrors() {
        login("13700000003", "654321");
        // Account 301 starts with an empty to-pay tab (pos 1), so the empty message shows first.
        final OrderActivity orders = start(OrderActivity.class, new Intent().putExtra("pos", 1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "暂无订单".equals(tipText(orders));
            }
        });
        Model.Order o = server.store().order("9011");
        // 9011 becomes payable, expiring in 600000 ms (ten minutes); tapping the tips view reloads
        // and lists it.
        o.status = Model.TO_PAY;
        o.expireTime = System.currentTimeMillis() + 600000;
        tips(orders).performClick();
        waitOrders(orders, "9011");

        o.status = Model.TO_TAKE; // shipped meanwhile
        // The row still shows cancel from the earlier load, but the server refuses it and the
        // status stays TO_TAKE.
        assertTrue(row(orders, "9011", 3).findViewById(R.id.iv_order_cancel).performClick());
        choose("确认取消该订单吗？", "确定");
        waitToast("订单已发货，无法取消");
        assertEquals(Model.TO_TAKE, o.status);

        // With the order removed from the store the detail shows the server's not-found message.
        // Putting it back and tapping the tips view reloads the detail.
        Model.Order gone = server.store().orders.remove("9011");
        final OrderDetailActivity detail = openDetail(orders, "9011");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(detail.findViewById(R.id.tipsView)).contains("订单不存在");
            }
        });
        server.store().orders.put(gone.id, gone);
        detail.findViewById(R.id.tipsView).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(detail, R.id.tv_tel).length() > 0;
            }
        });

        // With the server stopped, switching tabs ends with the network-error message and a
        // stopped refresh.
        server.stop();
        click(orders, R.id.tv_order_all);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "网络异常".equals(tipText(orders)) && !swipe(orders).isRefreshing();
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    private static Fragment shown(OrderActivity a) {
        // Tab pages are fragments in R.id.frame; the one not hidden is the tab on screen, and none
        // visible fails the test.
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f.getId() == R.id.frame && !f.isHidden()) {
                return f;
            }
        }
        throw new AssertionError("no tab shown");
    }

    private static RecyclerView list(OrderActivity a) {
        // The list and swipe layout are looked up in the shown tab on each call, so they follow
        // tab switches.
        return (RecyclerView) shown(a).getView().findViewById(R.id.recycleView);
    }

    private static SwipeRefreshLayout swipe(OrderActivity a) {
        return (SwipeRefreshLayout) shown(a).getView().findViewById(R.id.swipeLayout);
    }

    @SuppressWarnings("unchecked")
    private static List<OrderEntity> rows(OrderActivity a) {
        // The adapter's data is the flattened rows, not one entry per order.
        return ((BaseQuickAdapter<OrderEntity, ?>) list(a).getAdapter()).getData();
    }

    private static List<String> orderIds(OrderActivity a) {
        List<String> ids = new ArrayList<String>();
        for (OrderEntity e : rows(a)) {
            // Only head rows count, so each order id appears once, in list order.
            if (e.getType() == 1) {
                ids.add(e.getOrderID());
            }
        }
        return ids;
    }

    private static void waitOrders(final OrderActivity a, final String... ids) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An old list can still match while a refresh runs, hence both checks. The ids
                // must match in order: waitOrders(a, "9005", "9004") does not match [9004, 9005].
                return !swipe(a).isRefreshing() && orderIds(a).equals(Arrays.asList(ids));
            }
        });
    }

    /** The shown view of an order's row of this type (1 head, 2 product, 3 foot). */
    private static View row(OrderActivity a, String orderId, int type) {
        List<OrderEntity> rows = rows(a);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getType() == type && orderId.equals(rows.get(i).getOrderID())) {
                RecyclerView rv = list(a);
                // Scrolling and then laying out at 480 by 800 creates the holder for position i;
                // unlaid rows have no holder and the lookup returns null.
                rv.scrollToPosition(i);
                layout(rv, 480, 800);
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + type + " of " + orderId);
    }

    /** Scrolls to the end of the list, which asks for the next page. */
    private static void loadMore(OrderActivity a) {
        RecyclerView rv = list(a);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        layout(rv, 480, 800);
    }

    private static OrderDetailActivity openDetail(OrderActivity a, String orderId) {
        // A type 2 row opens the detail, and its intent must carry that same order.
        assertTrue(row(a, orderId, 2).performClick());
        Intent intent = nextStarted(a);
        assertEquals(orderId, ((OrderEntity) intent.getSerializableExtra("data")).getOrderID());
        return follow(intent);
    }

    /** The list's tips view (its message, tapped to retry), or null while rows show. */
    private static View tips(OrderActivity a) {
        RecyclerView rv = list(a);
        layout(rv, 480, 800);
        // When the list is empty or failed, position 0 holds the tips row; with orders shown,
        // position 0 is a head without tipText and null comes back. The text's parent is the view
        // the tests tap to retry.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        View text = h == null ? null : h.itemView.findViewById(R.id.tipText);
        return text == null ? null : (View) text.getParent();
    }

    private static String tipText(OrderActivity a) {
        View tips = tips(a);
        return tips == null ? null : text(tips, R.id.tipText);
    }

    private static List<String> texts(View v) {
        // Collects the text of v and every TextView beneath it, depth first.
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps a button of the shown dialog that says this message. */
    private static void choose(String message, String button) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The newest dialog is searched first so an older one with the same message does not
        // match; the chosen dialog must close after the tap.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            View root = d.getWindow().getDecorView();
            if (d.isShowing() && findText(root, message) != null) {
                assertTrue(findText(root, button).performClick());
                assertFalse(d.isShowing());
                return;
            }
        }
        throw new AssertionError("no dialog " + message);
    }

    /**
     * The order list endpoint's path; tests save its handler and register a wrapper around it.
     */
    private static final String ORDER_LIST = "app/1/findOrderList.json";

    /** A next page lost to a network error shows the footer's retry, which loads it. */
    @Test
    public void loadMoreRetriesAfterNetworkError() throws Exception {
        login(CUSTOMER, PASSWORD);
        final OrderActivity orders = start(OrderActivity.class, new Intent().putExtra("pos", 0));
        waitOrders(orders, "9008", "9009", "9007", "9006", "9005", "9004", "9003", "9002");
        final Endpoint list = endpoint(ORDER_LIST);
        final AtomicInteger calls = new AtomicInteger();
        // Only the first call after registering gets a 502 with an empty body; later calls reach
        // the saved handler, so the retry gets the real page.
        server.register(ORDER_LIST, (req, st) -> calls.getAndIncrement() == 0
                ? Reply.bytes(502, "text/plain", new byte[0]) : list.handle(req, st));
        loadMore(orders);
        // Each check lays the list out again, finds the retry text in the last row and taps it
        // once visible; the tap's result ends the wait.
        waitFor(() -> {
            RecyclerView rv = list(orders);
            layout(rv, 480, 800);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1);
            TextView retry = h == null ? null : findText(h.itemView, "加载失败，请点我重试");
            return retry != null && retry.getVisibility() == View.VISIBLE && h.itemView.performClick();
        });
        // After the retry tap, scrolling to the end again and waiting shows 9001 appended.
        loadMore(orders);
        waitOrders(orders, "9008", "9009", "9007", "9006", "9005", "9004", "9003", "9002", "9001");
    }

    /** An unpaid (cash) order listed in the to-send and to-receive tabs shows cancel, which
     * cancels it. */
    @Test
    public void unpaidOrderInLaterTabsCancels() throws Exception {
        login(CUSTOMER, PASSWORD);
        final Endpoint list = endpoint(ORDER_LIST);
        server.register(ORDER_LIST, (req, st) -> {
            // The request parameters are copied and ordType forced to 0 before the saved handler
            // runs, so every listed order comes back with that type.
            Map<String, String> p = new HashMap<String, String>(req.params());
            p.put("ordType", "0");
            return list.handle(new Request(req.method, req.path, req.host, p, req.files()), st);
        });
        // pos 2 is the to-send tab; 9008 is cancelled there, and 9009 from the to-take tab.
        OrderActivity orders = start(OrderActivity.class, new Intent().putExtra("pos", 2));
        waitOrders(orders, "9008", "9009");
        for (String id : new String[]{"9008", "9009"}) {
            if (id.equals("9009")) {
                click(orders, R.id.tv_order_take);
                waitOrders(orders, "9009");
            }
            assertTrue(row(orders, id, 3).findViewById(R.id.iv_order_cancel).performClick());
            choose("确认取消该订单吗？", "确定");
            final Model.Order o = server.store().order(id);
            // The cancel is checked in the store rather than in the list.
            waitFor(() -> o.status == Model.CLOSED);
        }
    }

    /** In the to-pay tab an order the server has just closed and lists without its seller
     * still shows, and its recycled footer keeps no buttons of the order shown before. */
    @Test
    @SuppressWarnings("unchecked")
    public void closedOrderWithoutSellerInToPayTab() throws Exception {
        login(CUSTOMER, PASSWORD);
        final Endpoint list = endpoint(ORDER_LIST);
        server.register(ORDER_LIST, (req, st) -> {
            // The saved handler's reply is edited in place: 9009 is marked CLOSED and every
            // product loses its vender entry.
            Object out = list.handle(req, st);
            for (Object o : (List<Object>) out) {
                Map<String, Object> order = (Map<String, Object>) o;
                if ("9009".equals(order.get("id"))) {
                    order.put("ordStatus", Model.CLOSED);
                    for (Object p : (List<Object>) order.get("prolist")) {
                        ((Map<String, Object>) p).remove("vender");
                    }
                }
            }
            return out;
        });
        OrderActivity orders = start(OrderActivity.class, new Intent().putExtra("pos", 1));
        waitOrders(orders, "9008", "9009");
        RecyclerView rv = list(orders);
        // With no item cache, scrolled-out holders go straight to the recycled pool, where a
        // footer can be reused for another footer.
        rv.setItemViewCacheSize(0);
        List<OrderEntity> rows = rows(orders);
        int pos = 0;
        while (rows.get(pos).getType() != 3) { // the footer of 9008, alone on a short screen
            pos++;
        }
        rv.scrollToPosition(pos);
        // A layout one pixel high keeps only the scrolled-to row laid out.
        layout(rv, 480, 1);
        View paid = rv.findViewHolderForAdapterPosition(pos).itemView;
        assertEquals(View.VISIBLE, paid.findViewById(R.id.iv_order_cancel).getVisibility());
        // Clearing the pool leaves only 9008's footer there once 9009's head is shown, so 9009's
        // footer has to reuse that view.
        rv.getRecycledViewPool().clear();
        rv.scrollToPosition(pos + 1); // the head of 9009: the footer of 9008 goes to the pool
        layout(rv, 480, 1);
        rv.scrollToPosition(rows.size() - 1); // the footer of 9009
        layout(rv, 480, 1);
        View closed = rv.findViewHolderForAdapterPosition(rows.size() - 1).itemView;
        // Being the same view proves the reuse. The closed order's bottom buttons are hidden, and
        // its company text is empty without a seller.
        assertTrue(closed == paid);
        assertEquals(View.GONE, closed.findViewById(R.id.layout_bottom).getVisibility());
        assertEquals("", text(row(orders, "9009", 1), R.id.tv_company));
    }

    /** A recreated orders screen (e.g. turned) shows one tab, not a new one laid over the restored one. */
    @Test
    public void recreatedOrdersShowOneTab() {
        login(CUSTOMER, PASSWORD);
        PersonalActivity me = start(PersonalActivity.class);
        click(me, R.id.ll_order_toPay);
        // Built through a controller so the activity can be recreated as on a configuration
        // change.
        ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class, nextStarted(me)).setup();
        waitOrders(c.get(), "9008", "9009");
        c.recreate();
        waitOrders(c.get(), "9008", "9009");
        // Counts fragments placed in the frame after recreation; one means the restored tab was
        // kept and no second was added.
        int tabs = 0;
        for (Fragment f : c.get().getFragmentManager().getFragments()) {
            tabs += f.getId() == R.id.frame ? 1 : 0;
        }
        assertEquals(1, tabs);
    }
}
