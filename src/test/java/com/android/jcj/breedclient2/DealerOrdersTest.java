/*
 * Robolectric tests that log in as a dealer and walk the customer-orders screens against a stub
 * server, whose store the tests read and change directly to act as the server side. They cover the
 * tab lists with paging and pull-to-refresh, and the order detail's deliver, arrive and cancel
 * actions. They also cover the add-item screen and refusals from client checks and from the
 * server. openOrders and openRow reach the list and a detail screen by tapping laid-out rows, and
 * returnTo hands a finished detail's result back so the list reloads. waitRows polls by counting
 * rows that hold an order number. Dialog buttons are found by their text in shown dialogs, a photo
 * is a noisy JPEG written where the camera intent asks, and location is a fake last-known fix.
 */
package com.android.jcj.breedclient2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.CusOrderActivity;
import com.android.jcj.breedclient2.activitys.CusOrderDetailActivity;
import com.android.jcj.breedclient2.activitys.PersonalActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.PushDao;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.entitys.ConversationEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubserver.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives bitmaps real pixels, which assertStamped reads from the uploaded picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealerOrdersTest extends AppTestBase {

    /** Personal tab -> customer orders: badge reset, pages of 8, load more, tabs, pull to refresh. */
    @Test
    public void customerOrderTabsPageRefreshAndResetBadge() {
        login(DEALER, PASSWORD);
        // Seeds a push record of type 4 with badge 5 for the dealer; opening customer orders must
        // reset it to 0.
        ConversationEntity badge = new ConversationEntity();
        badge.setPushType(4);
        badge.setBadgeNumber(5);
        badge.setUserID(MyApplication.USER_ID);
        PushDao.getInstance().insert(badge);
        PersonalActivity personal = start(PersonalActivity.class);
        click(personal, R.id.rl_custom_order);
        CusOrderActivity orders = follow(nextStarted(personal));
        assertEquals(0, PushDao.getInstance().queryByPushType(4, MyApplication.USER_ID).getBadgeNumber());

        // The first page holds 8 rows; scrolling to the last row loads another, and the wait for
        // 13 means a second page of 5.
        RecyclerView all = waitRows(orders, 8);
        assertEquals("待付款", rowText(all, 0, R.id.tv_status));
        all.scrollToPosition(all.getAdapter().getItemCount() - 1);
        waitRows(orders, 13);

        click(orders, R.id.tv_order_toSend);
        RecyclerView toSend = waitRows(orders, 3);
        assertEquals("待发货", rowText(toSend, 2, R.id.tv_status));
        // Changing 9006 in the store makes the next load of the to-send tab drop from 3 rows to 2,
        // proving the pull really reloads.
        server.store().orders.get("9006").status = Model.TO_TAKE;
        pullToRefresh(toSend);
        waitRows(orders, 2);

        click(orders, R.id.tv_order_done);
        RecyclerView done = waitRows(orders, 4);
        // A delivered order's row shows a toast instead of opening a detail.
        assertTrue(done.getChildAt(0).performClick());
        waitToast("订单已送达，不得修改");
    }

    /** To-send order -> detail -> deliver (shipOrder); the list reloads without it. */
    @Test
    public void deliverOrderFromDetail() {
        CusOrderActivity orders = openOrders(R.id.tv_order_toSend, 3);
        CusOrderDetailActivity detail = openRow(orders, 0);
        // Row 0 of the to-send tab is order 9007, so the detail's number must equal that order's
        // code in the store.
        assertEquals(server.store().orders.get("9007").code, text(detail, R.id.tv_order_number));
        waitItems(detail, 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_deliver).getVisibility());
        click(detail, R.id.tv_deliver);
        tapDialog("确定");
        waitToast("发货成功");
        // The store shows the status the server set for the delivery.
        assertEquals(Model.TO_TAKE, server.store().orders.get("9007").status);
        returnTo(orders, detail);
        // After the result is returned, the to-send tab reloads without 9007: 3 rows become 2.
        waitRows(orders, 2);
    }

    /**
     * Order on the way: add an item, edit a weight, pick a pay way (a cancelled sheet keeps it), take a
     * photo (stamped, compressed), arrive -> uploadAndroid + saveOrder; the order leaves the list.
     */
    @Test
    public void arriveWithAddedItemWeightPayWayAndPhoto() throws Exception {
        // The fix is set before the detail opens; its coordinates come back later as the order's
        // lon and lat.
        setLocation();
        CusOrderActivity orders = openOrders(R.id.tv_order_take, 3);
        CusOrderDetailActivity detail = openRow(orders, 1); // 9004: 2 t at 2900
        waitItems(detail, 1);
        // 2 t at 2900 gives 5800.0.
        assertEquals("5800.0", text(detail, R.id.tv_total_price));

        click(detail, R.id.views_title_right);
        Intent addRequest = nextStarted(detail);
        final Activity add = follow(addRequest);
        waitProducts(add);
        type(add, R.id.et_singlePrice, "3000");
        type(add, R.id.et_weight, "1.5");
        click(add, R.id.views_title_right);
        waitToast("修改成功");
        // Hands the add screen's result to the detail screen, as the system would when the add
        // screen finishes.
        shadowOf(detail).receiveResult(addRequest, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitItems(detail, 2);
        // 5800 + 3000 × 1.5 = 5800 + 4500 = 10300.00, shown with two decimals after the recount.
        assertEquals("10300.00", text(detail, R.id.tv_total_price));

        layout(detail);
        ViewGroup list = (ViewGroup) detail.findViewById(R.id.listview);
        // Tapping the first item's weight opens a dialog with an etName field; weight 3 gives 3 ×
        // 2900 + 4500 = 13200.00.
        assertTrue(list.getChildAt(0).findViewById(R.id.et_weight).performClick());
        TextView field = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etName);
        field.setText("3");
        tapDialog("完成");
        assertEquals("13200.00", text(detail, R.id.tv_total_price));

        click(detail, R.id.tv_pay_method);
        tapDialog("银行转账");
        // Opening the pay sheet again and cancelling must keep the earlier choice.
        click(detail, R.id.tv_pay_method);
        tapDialog("取消");
        assertEquals("银行转账", text(detail, R.id.tv_pay_method));

        // The returned file is the stamped copy; its size is compared with the upload below.
        File shot = takePhoto(detail);
        click(detail, R.id.tv_status);
        tapDialog("确定");
        waitToast("订单已送达");
        assertTrue(detail.isFinishing());

        Model.Order o = server.store().orders.get("9004");
        assertEquals(Model.DONE, o.status);
        assertEquals(4, o.payWay);
        // The saved account equals the total shown on the screen.
        assertEquals(13200.0, o.account, 0.001);
        // Strings taken from the fix in setLocation: longitude 120.17, latitude 30.25.
        assertEquals("120.17", o.lon);
        assertEquals("30.25", o.lat);
        assertEquals(2, o.items.size());
        // The first item is the one whose weight was edited to 3.
        assertEquals(3.0, o.items.get(0).count, 0.001);
        assertEquals(1, o.photos.size());
        // The first upload in the store is taken as the photo; being smaller than the stamped file
        // shows it was compressed before sending.
        Model.Upload up = server.store().uploads.values().iterator().next();
        assertTrue("compressed", up.data.length < shot.length());
        assertStamped(ImageIO.read(new ByteArrayInputStream(up.data)));

        returnTo(orders, detail);
        waitRows(orders, 2);
    }

    /** Cancel an order on the way (updateOrder); it leaves the list as closed. */
    @Test
    public void cancelOrderFromDetail() {
        CusOrderActivity orders = openOrders(R.id.tv_order_take, 3);
        // Row 2 of the to-take tab is order 9012.
        CusOrderDetailActivity detail = openRow(orders, 2); // 9012
        waitItems(detail, 1);
        click(detail, R.id.tv_cancel);
        tapDialog("确定");
        waitToast("订单已取消");
        // The store holds CLOSED after the cancel, and the list then loses the row.
        assertEquals(Model.CLOSED, server.store().orders.get("9012").status);
        returnTo(orders, detail);
        waitRows(orders, 2);
    }

    /** The checks before a photo and an arrival, a refused arrival, and an order paid online. */
    @Test
    public void detailRefusesPhotoAndArrivalWithoutWhatTheyNeed() throws Exception {
        CusOrderActivity orders = openOrders(R.id.tv_order_take, 3);
        CusOrderDetailActivity detail = openRow(orders, 1);
        waitItems(detail, 1);
        layout(detail);
        ViewGroup grid = (ViewGroup) detail.findViewById(R.id.gridview);
        // The last grid child is the add tile; with no location fix yet, taking a photo is
        // refused.
        assertTrue(grid.getChildAt(grid.getChildCount() - 1).performClick());
        waitToast("位置获取失败，请稍后重试");
        click(detail, R.id.tv_status);
        // Arrival is refused while no photo has been added.
        waitToast("请拍照上传");

        setLocation();
        // A new detail screen is opened, so it starts after the fix is set.
        detail = openRow(orders, 1);
        waitItems(detail, 1);
        takePhoto(detail);
        // Emptying the total makes the arrival fail its price check, and the screen then writes
        // 5800.00 back.
        type(detail, R.id.tv_total_price, "");
        click(detail, R.id.tv_status);
        waitToast("价格计算失败，请稍后重试");
        assertEquals("5800.00", text(detail, R.id.tv_total_price));
        // The store change makes the server refuse the arrival after the dialog is confirmed, so
        // the detail stays open.
        server.store().orders.get("9004").status = Model.CLOSED;
        click(detail, R.id.tv_status);
        tapDialog("确定");
        waitToast("订单当前状态不能确认送达");
        assertFalse(detail.isFinishing());

        // Row 0 is 9005; an order paid online shows a fixed pay label that has no click listener,
        // so performClick returns false.
        CusOrderDetailActivity paid = openRow(orders, 0); // 9005, paid online
        waitItems(paid, 2);
        assertEquals("线上已支付", text(paid, R.id.tv_pay_method));
        assertFalse(paid.findViewById(R.id.tv_pay_method).performClick());
    }

    /** Server refusals: an empty tab, a missing order (retry on the tips view), a refused delivery. */
    @Test
    public void serverRefusalsShowAndRetry() {
        final CusOrderActivity orders = openOrders(R.id.tv_order_toSend, 3);
        // Removing 9007 before the detail loads makes the server report it missing, so the tips
        // view shows the error.
        Model.Order gone = server.store().orders.remove("9007");
        CusOrderDetailActivity detail = openRow(orders, 0);
        final View tips = detail.findViewById(R.id.tipsView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tips.getVisibility() == View.VISIBLE && tipsShows(tips, "订单不存在");
            }
        });
        server.store().orders.put("9007", gone);
        // With the order back in the store, tapping the tips view retries the load, which then
        // shows the item and hides the tips.
        assertTrue(tips.performClick());
        waitItems(detail, 1);
        assertEquals(View.GONE, tips.getVisibility());

        // gone is the same object held in the store, so this status change is what the server sees
        // on the delivery.
        gone.status = Model.CLOSED;
        click(detail, R.id.tv_deliver);
        tapDialog("确定");
        waitToast("订单当前状态不能发货");
        assertFalse(detail.isFinishing());

        // Closing every to-take order leaves that tab empty, so its list holds one child: the tips
        // view.
        for (Model.Order o : server.store().orders.values()) {
            if (o.status == Model.TO_TAKE) {
                o.status = Model.CLOSED;
            }
        }
        click(orders, R.id.tv_order_take);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView take = shownList(orders);
                layout(take, 480, 6000);
                return take.getChildCount() == 1 && tipsShows(take.getChildAt(0), "暂无订单");
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    private CusOrderActivity openOrders(int tab, int rows) {
        // Waits for the default tab's first 8 rows before switching, so the tab tap doesn't race
        // the first load.
        login(DEALER, PASSWORD);
        PersonalActivity personal = start(PersonalActivity.class);
        click(personal, R.id.rl_custom_order);
        CusOrderActivity orders = follow(nextStarted(personal));
        waitRows(orders, 8);
        click(orders, tab);
        waitRows(orders, rows);
        return orders;
    }

    private static CusOrderDetailActivity openRow(CusOrderActivity orders, int row) {
        RecyclerView list = shownList(orders);
        // Laid out 6000 px tall so every row is attached; row is then a child index.
        layout(list, 480, 6000);
        assertTrue(list.getChildAt(row).performClick());
        return follow(nextStarted(orders));
    }

    /** Hands the detail's result to the list screen, as the system does when it finishes. */
    private static void returnTo(CusOrderActivity orders, Activity detail) {
        ShadowActivity d = shadowOf(detail);
        // A detail screen must finish with RESULT_OK; its own intent is passed as the request, as
        // if the list had started it.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, d.getResultCode());
        shadowOf(orders).receiveResult(detail.getIntent(), d.getResultCode(), d.getResultIntent());
    }

    private static void setLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, then a network-provider fix with an address extra
        // is set as the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.17);
        fix.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putString("address", "浙江省杭州市西湖区");
        fix.setExtras(extras);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** Add tile -> 拍照 -> the camera writes a real picture at EXTRA_OUTPUT -> result 3023; returns the stamped copy. */
    private static File takePhoto(final CusOrderDetailActivity detail) throws Exception {
        final ViewGroup grid = (ViewGroup) detail.findViewById(R.id.gridview);
        layout(detail);
        // The add tile is the grid's last child; the count before the photo lets the wait below
        // see one new tile.
        final int before = grid.getChildCount();
        assertTrue(grid.getChildAt(before - 1).performClick());
        tapDialog("拍照");
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The detail must start the capture with request code 3023 and say where to write the
        // picture.
        assertEquals(3023, camera.requestCode);
        File out = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        BufferedImage img = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(7);
        for (int y = 0; y < 900; y++) {
            for (int x = 0; x < 1200; x++) {
                // A seeded grey noise from 0x808080 to 0xBFBFBF (levels 128 to 191) gives the same
                // picture on each run.
                img.setRGB(x, y, 0x808080 + r.nextInt(0x40) * 0x10101);
            }
        }
        assertTrue(ImageIO.write(img, "jpg", out));
        // No data intent is returned, since the picture is already at the EXTRA_OUTPUT path.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                layout(detail);
                return grid.getChildCount() == before + 1;
            }
        });
        // The stamped copy is read from the app's image folder under the name test.jpg.
        return new File(FileUtil.getAppSdcardDateFolder(MyApplication.FILE_FLAG + "/images"), "test.jpg");
    }

    /** The stamp darkens a band along the bottom of the picture. */
    private static void assertStamped(BufferedImage img) {
        // Width 1200 shows the upload kept the photo's full width.
        assertEquals(1200, img.getWidth());
        double top = brightness(img, 0, 100);
        double bottom = brightness(img, img.getHeight() - 20, img.getHeight());
        // The bottom 20 rows must average under 80% of the top 100; with noise averaging about
        // 159.5, the bottom must fall below about 127.6.
        assertTrue("stamp band " + top + " / " + bottom, bottom < top * 0.8);
    }

    private static double brightness(BufferedImage img, int y0, int y1) {
        double sum = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 600; x < 1200; x += 3) {
                // Samples every third pixel of the right half; & 0xff takes the blue channel,
                // which equals the grey level in the noise.
                sum += img.getRGB(x, y) & 0xff;
                n++;
            }
        }
        return sum / n;
    }

    private static void layout(Activity a) {
        layout(a.getWindow().getDecorView(), 480, 6000);
    }

    private static void waitItems(final Activity detail, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AdapterView<?> list = (AdapterView<?>) detail.findViewById(R.id.listview);
                // The adapter is null until the detail's items arrive, so both checks are needed.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    /** The list of the tab now shown. */
    private static RecyclerView shownList(CusOrderActivity a) {
        // Returns the list of the first visible child of the frame, and fails if no tab is
        // visible.
        ViewGroup frame = (ViewGroup) a.findViewById(R.id.frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                return (RecyclerView) v.findViewById(R.id.recycleView);
            }
        }
        throw new AssertionError("no tab shown");
    }

    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Waits until the shown tab holds exactly this many order rows. */
    private static RecyclerView waitRows(final CusOrderActivity a, final int count) {
        // A one-slot array lets the callable hand back the list it found on the final poll.
        final RecyclerView[] list = new RecyclerView[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list[0] = shownList(a);
                layout(list[0], 480, 6000);
                int n = 0;
                for (int i = 0; i < list[0].getChildCount(); i++) {
                    // Only children holding an order number count, so a tips or footer row doesn't
                    // add to the total.
                    if (list[0].getChildAt(i).findViewById(R.id.tv_order_number) != null) {
                        n++;
                    }
                }
                return n == count;
            }
        });
        return list[0];
    }

    /** Drags the list's SwipeRefreshLayout down and lets it go. */
    private static void pullToRefresh(RecyclerView list) {
        // The list's parent is taken as the refresh layout; the drag goes down from y 20 to 1200
        // in steps of 60, then lifts at t + 1300.
        View swipe = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 1200; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        // The spinner's end, which calls the refresh listener, comes from drawing the window (none here):
        // end it as a frame would.
        ViewGroup g = (ViewGroup) swipe;
        for (int i = 0; i < g.getChildCount(); i++) {
            // Calls View's non-public onAnimationEnd by reflection on every animating child, which
            // runs the refresh listener.
            if (g.getChildAt(i).getAnimation() != null) {
                try {
                    Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(g.getChildAt(i));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Searches depth-first for a TextView whose whole text equals the message.
     */
    private static boolean tipsShows(View tips, String message) {
        if (tips instanceof TextView) {
            return message.equals(((TextView) tips).getText().toString());
        }
        if (tips instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) tips;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (tipsShows(g.getChildAt(i), message)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the button of the dialog shown last that reads this text. */
    private static void tapDialog(final String label) {
        final View[] button = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // All shown dialogs still showing are scanned; a later match replaces an earlier
                // one, so the last match in the list is the one tapped.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing()) {
                        View b = findClickableText(d.getWindow().getDecorView(), label);
                        if (b != null) {
                            button[0] = b;
                        }
                    }
                }
                return button[0] != null;
            }
        });
        assertTrue(button[0].performClick());
        // Runs the main looper so the click's effects settle before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findClickableText(View v, String label) {
        // Only clickable TextViews whose text matches exactly count; the first one found
        // depth-first is returned.
        if (v instanceof TextView && v.isClickable() && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findClickableText(g.getChildAt(i), label);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * A price that is no number asks for the fields again; a category with no products drops the
     * product picked before, so the save asks for one instead of sending it under the new category.
     */
    @Test
    public void addItemRefusesUnreadablePriceAndEmptyCategory() throws Exception {
        final stubserver.Endpoint inner = endpoint("app/dealer/1/recCateMajorList.json");
        // Wraps the real category endpoint and appends category 99 with an empty product list to
        // its output.
        server.register("app/dealer/1/recCateMajorList.json", new stubserver.Endpoint() {
            @SuppressWarnings("unchecked")
            public Object handle(stubserver.Request req, stubserver.Store st) throws stubserver.Failure {
                java.util.List<Object> out = (java.util.List<Object>) inner.handle(req, st);
                java.util.Map<String, Object> empty = new java.util.HashMap<String, Object>();
                empty.put("cateId", "99");
                empty.put("cateName", "空分类");
                empty.put("majorlist", new java.util.ArrayList<Object>());
                out.add(empty);
                return out;
            }
        });
        CusOrderActivity orders = openOrders(R.id.tv_order_take, 3);
        CusOrderDetailActivity detail = openRow(orders, 1);
        waitItems(detail, 1);
        click(detail, R.id.views_title_right);
        final Activity add = follow(nextStarted(detail));
        waitProducts(add);
        // "." is not a number, so the save must ask for the fields again and the add screen must
        // stay open.
        type(add, R.id.et_singlePrice, ".");
        type(add, R.id.et_weight, "1.5");
        click(add, R.id.views_title_right);
        waitToast("请完善信息");
        assertFalse(add.isFinishing());

        // Clears earlier toasts, so the wait below sees only the toast from this second save.
        ShadowToast.reset();
        AdapterView<?> cate = (AdapterView<?>) add.findViewById(R.id.sp_type);
        // The last category is the empty one added above.
        cate.setSelection(cate.getAdapter().getCount() - 1);
        layout(add);
        shadowOf(Looper.getMainLooper()).idle();
        type(add, R.id.et_singlePrice, "3000");
        click(add, R.id.views_title_right);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("请完善信息", ShadowToast.getTextOfLatestToast());
        // 9004 still has its single item, so nothing was saved under the empty category.
        assertEquals(1, server.store().orders.get("9004").items.size());
    }

    /** Waits until the add-item screen's product spinner holds the category's products. */
    private static void waitProducts(final Activity add) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                layout(add);
                AdapterView<?> name = (AdapterView<?>) add.findViewById(R.id.sp_name);
                // The product spinner fills after its category loads; an empty or null adapter
                // keeps the wait going.
                return name.getAdapter() != null && name.getAdapter().getCount() > 0;
            }
        });
        layout(add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recreated customer orders screen (e.g. turned) shows one tab's list, not a new one over the old. */
    @Test
    public void recreatedCustomerOrdersShowOneTab() {
        login(DEALER, PASSWORD);
        PersonalActivity personal = start(PersonalActivity.class);
        click(personal, R.id.rl_custom_order);
        // Built through a controller so that recreate() can be called on the same screen.
        ActivityController<CusOrderActivity> c = Robolectric.buildActivity(CusOrderActivity.class, nextStarted(personal)).setup();
        RecyclerView all = waitRows(c.get(), 8);
        all.scrollToPosition(all.getAdapter().getItemCount() - 1);
        waitRows(c.get(), 13);
        c.recreate();
        waitRows(c.get(), 8);
        // After recreate, the frame must hold one tab list rather than a new one added over the
        // old.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.frame)).getChildCount());
    }
}
