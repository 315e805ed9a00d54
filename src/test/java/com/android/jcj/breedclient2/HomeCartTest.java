/*
 * Robolectric tests that drive the home tab, category lists, company grid, product detail and cart
 * screens against a stub server whose store they seed and read back. Each test logs in, starts an
 * activity, polls with waitFor until asynchronous replies have filled the views, then clicks rows
 * or buttons and follows each started intent into the next screen. The stub server's store is
 * shared state: cart lines and products put into it directly show up in the app after a reload,
 * and the app's writes are checked there. Some tests swap an endpoint for a wrapper that calls the
 * endpoint fetched by endpoint(path) and then drops fields or fails a request.
 */
package com.android.jcj.breedclient2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.ConfirmOrderActivity;
import com.android.jcj.breedclient2.activitys.GoodsDetailActivity;
import com.android.jcj.breedclient2.activitys.HomeActivity;
import com.android.jcj.breedclient2.activitys.HomeCompanyActivity;
import com.android.jcj.breedclient2.activitys.HomeDetailActivity;
import com.android.jcj.breedclient2.activitys.MoreSortActivity;
import com.android.jcj.breedclient2.activitys.ShopActivity;
import com.android.jcj.breedclient2.application.CrashHandler;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.utils.FileUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.entitys.CartEntity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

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

/** Catalogue, product detail and cart through the app's screens. */
public class HomeCartTest extends AppTestBase {

    /** Company switch, banner, category grid ("more" too) and product list of the home tab. */
    @Test
    public void homeShowsCompanyCatalogueAndOpensItsScreens() {
        login(CUSTOMER, PASSWORD);
        final HomeActivity home = start(HomeActivity.class);
        final AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.gridview);
        final AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.listview);
        final ViewGroup banner = (ViewGroup) home.findViewById(R.id.banner);
        // The grid, list and banner fill from separate replies, so all three counts are polled
        // together; 8 grid cells include the "more" cell at index 7, and 4 dots mean 4 banner
        // pictures.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() == 8 && list.getCount() == 8 && dots(banner) == 4;
            }
        });
        assertEquals("101", MyApplication.USER_ID);
        assertEquals("育肥牛饲料", text(grid.getChildAt(0), R.id.tv_name));
        assertEquals("更多分类", text(grid.getChildAt(7), R.id.tv_name));
        // getView with a null convertView builds a fresh row straight from the adapter, so
        // position 0 is read from the adapter's data rather than from a laid-out child.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("华农育肥1号", text(row, R.id.tv_title));
        assertEquals("类型：牛饲料", text(row, R.id.tv_type));

        // The category cell's intent carries a CartEntity under "data" whose shop id is the
        // category, here "21".
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent it = nextStarted(home);
        assertEquals(HomeDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("21", data(it).getShopId());
        // Position 7 is the "more" cell, which opens the category list instead of a single
        // category.
        grid.performItemClick(grid.getChildAt(7), 7, 7);
        assertEquals(MoreSortActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        list.performItemClick(row, 0, 0);
        it = nextStarted(home);
        assertEquals(GoodsDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("3001", data(it).getProductId());
        assertEquals("11", data(it).getSellerId());

        // The second company of this login: its own user id, banners, categories and products.
        Spinner sp = (Spinner) home.findViewById(R.id.sp_company);
        assertEquals("丰牧饲料有限公司", text(sp.getAdapter().getView(1, null, sp), R.id.tv_name));
        // Selecting the second company switches MyApplication.USER_ID to "102" and reloads; the
        // user id is part of the wait so the counts are not read from the first company's
        // still-shown rows.
        sp.setSelection(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "102".equals(MyApplication.USER_ID) && grid.getCount() == 3 && list.getCount() == 3
                        && dots(banner) == 2;
            }
        });
        assertEquals("牛用精料补充料", text(grid.getChildAt(0), R.id.tv_name));
        assertEquals("丰牧牛用精补料", text(list.getAdapter().getView(0, null, list), R.id.tv_title));
    }

    /** All categories paged, one category's products paged, refreshed and retried. */
    @Test
    public void categoriesAndCategoryProductsPageRefreshAndRetry() throws Exception {
        login(CUSTOMER, PASSWORD);
        // MoreSortActivity reads its CartEntity from the "data" extra, as the other screens here
        // do.
        CartEntity more = new CartEntity();
        more.setGroupName("更多分类");
        Intent it = new Intent().putExtra("data", more);
        final MoreSortActivity sort = start(MoreSortActivity.class, it);
        RecyclerView sorts = (RecyclerView) sort.findViewById(R.id.recycleView);
        // The first page of categories has 8 rows; paging to 10 brings a second page of 2, whose
        // first row is at position 8.
        waitRows(sorts, 8);
        assertEquals("育肥牛饲料", text(row(sorts, 0), R.id.tv_name));
        loadMore(sorts, 10);
        assertEquals("营养舔砖", text(row(sorts, 8), R.id.tv_name));

        row(sorts, 0).performClick();
        it = nextStarted(sort);
        assertEquals("21", data(it).getShopId());
        HomeDetailActivity cat = follow(it);
        RecyclerView products = (RecyclerView) cat.findViewById(R.id.recycleView);
        waitRows(products, 8);
        assertEquals("华农育肥1号", text(row(products, 0), R.id.tv_title));
        assertEquals("元/吨", text(row(products, 0), R.id.tv_priceUnit));
        loadMore(products, 10);
        assertEquals("华农育肥后期料", text(row(products, 9), R.id.tv_title));
        // Scrolls back to the top first, since SwipeRefreshLayout only takes a downward pull while
        // its list cannot scroll further up.
        row(products, 0);
        pull((SwipeRefreshLayout) cat.findViewById(R.id.swipeLayout));
        // Seeing 8 rows again shows the refresh replaced the two pages instead of appending;
        // paging to 10 again shows paging starts over.
        waitRows(products, 8);
        loadMore(products, 10);
        row(products, 9).performClick();
        // Position 9 is the tenth product of category 21, id 3010.
        assertEquals("3010", data(nextStarted(cat)).getProductId());

        // A category the server has no products for: its message on the tips view; a tap retries.
        Model.Product lick = server.store().products.remove("3020");
        row(sorts, 8).performClick();
        HomeDetailActivity empty = follow(nextStarted(sort));
        final RecyclerView none = (RecyclerView) empty.findViewById(R.id.recycleView);
        TextView tips = waitTips(empty, "该分类暂无商品");
        assertEquals(0, ((BaseQuickAdapter) none.getAdapter()).getData().size());
        server.store().products.put(lick.id, lick);
        ((View) tips.getParent()).performClick();
        // After the product is put back, tapping the tips area reloads the category and finds
        // exactly that one product.
        waitRows(none, 1);
        assertEquals("华农营养舔砖", text(row(none, 0), R.id.tv_title));
    }

    /** The company grid, started by intent with a category in productId; paged; cards show their product. */
    @Test
    public void companyGridPagesByIntent() {
        login(CUSTOMER, PASSWORD);
        // Category 21 has 10 products of its own; these two make 12, so they land at positions 10
        // and 11 of the second page.
        addProduct("3101", "自配牛料甲", 1234.5);
        addProduct("3102", "自配牛料乙", 99.0);
        CartEntity c = new CartEntity();
        // The company grid takes its category from productId, not shopId.
        c.setProductId("21");
        HomeCompanyActivity grid = start(HomeCompanyActivity.class, new Intent().putExtra("data", c));
        RecyclerView rv = (RecyclerView) grid.findViewById(R.id.recycleView);
        waitRows(rv, 8);
        loadMore(rv, 12);
        assertEquals("自配牛料甲", text(row(rv, 10), R.id.tv_title));
        // Prices are shown as the double's own text, so 1234.5 stays "1234.5" and 99 shows as
        // "99.0".
        assertEquals("1234.5", text(row(rv, 10), R.id.tv_curPrice));
        assertEquals("自配牛料乙", text(row(rv, 11), R.id.tv_title));
        assertEquals("99.0", text(row(rv, 11), R.id.tv_curPrice));
    }

    /**
     * Product detail with its pictures, text and image/text page; add to cart
     * (and the server's refusal); buy now with its count checks.
     */
    @Test
    public void productDetailAddsToCartAndBuysNow() throws Exception {
        login(CUSTOMER, PASSWORD);
        final HomeActivity home = start(HomeActivity.class);
        final AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 8;
            }
        });
        list.performItemClick(list.getChildAt(0), 0, 0);
        final GoodsDetailActivity detail = follow(nextStarted(home));
        // The points text is awaited as the sign that the detail reply is bound; the other fields
        // are read only after it.
        waitText(detail, R.id.tv_jifen, "10");
        assertEquals("华农育肥1号", text(detail, R.id.tv_title));
        assertEquals("2800.0", text(detail, R.id.tv_curPrice));
        assertEquals("华农饲料有限公司", text(detail, R.id.tv_sellName));
        assertEquals("已售：320", text(detail, R.id.tv_sellCount));
        assertEquals(2, dots((ViewGroup) detail.findViewById(R.id.banner)));

        // Drag up to the image/text page: its picture is downloaded and cached.
        final File images = new File(FileUtil.getAppSdcardDateFolder("images"));
        // The first page of the drag layout is a ScrollView; scrolling it to its end lets the
        // upward drag move the layout to the second page instead of scrolling the first.
        ScrollView first = (ScrollView) ((ViewGroup) detail.findViewById(R.id.draglayout)).getChildAt(0);
        first.scrollTo(0, 100000);
        dragUp(detail.findViewById(R.id.draglayout));
        // Exactly one non-empty file in the images folder is the cached picture of the image/text
        // page.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                File[] f = images.listFiles();
                return f != null && f.length == 1 && f[0].length() > 0;
            }
        });
        assertNotNull(((ViewGroup) detail.findViewById(R.id.second)).findViewById(R.id.iv_image));

        // From an empty count, minus gives "1"; then 3, plus, plus, minus gives 4, which is what
        // the cart line must hold.
        type(detail, R.id.tv_count, "");
        click(detail, R.id.iv_minue);
        assertEquals("1", text(detail, R.id.tv_count));
        type(detail, R.id.tv_count, "3");
        click(detail, R.id.iv_plus);
        click(detail, R.id.iv_plus);
        click(detail, R.id.iv_minue);
        click(detail, R.id.tv_add_to_car);
        waitToast("加入购物车成功");
        List<Model.CartItem> cart = server.store().cartOf("101");
        assertEquals(1, cart.size());
        assertEquals(4.0, cart.get(0).num, 0);
        // A count of 0 is refused on add-to-cart with its own toast, and the server cart is left
        // as it was.
        type(detail, R.id.tv_count, "0");
        click(detail, R.id.tv_add_to_car);
        waitToast("购买数量不合法");

        // The count is still "0" from the line above, so buy-now gives the zero message before the
        // empty one.
        click(detail, R.id.tv_buy);
        waitToast("数量不得为零");
        type(detail, R.id.tv_count, "");
        click(detail, R.id.tv_buy);
        waitToast("数量不得为空");
        type(detail, R.id.tv_count, "2");
        click(detail, R.id.tv_buy);
        // Buy-now starts the order screen with ordStype 0 and a two-entry list: the first entry
        // carries seller 11 and the second the product count "2".
        Intent it = nextStarted(detail);
        assertEquals(0, it.getIntExtra("ordStype", -1));
        ArrayList<?> items = (ArrayList<?>) it.getSerializableExtra("data");
        assertEquals(2, items.size());
        assertEquals("11", ((CartEntity) items.get(0)).getSellerId());
        assertEquals("2", ((CartEntity) items.get(1)).getProductCount());
        ConfirmOrderActivity confirm = follow(it);
        // 2 × 2800 gives the total ￥5600.00.
        assertEquals("￥5600.00", text(confirm, R.id.all_cost));
    }

    /**
     * The cart tab: empty cart message and retry, select rows / sellers / all with the total,
     * settle (none chosen, then chosen), edit a count, delete, open product and seller.
     */
    @Test
    public void cartSelectsEditsDeletesAndSettles() {
        login(CUSTOMER, PASSWORD);
        final ShopActivity shop = start(ShopActivity.class);
        // An empty cart shows its tips message and hides the bottom bar as INVISIBLE.
        TextView tips = waitTips(shop, "暂无购物车信息");
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.llayout_bottom).getVisibility());
        // These lines go straight into the store, not through the app; the tips tap below reloads
        // the cart and picks them up.
        putInCart("3001", 2);
        putInCart("3013", 1);
        putInCart("3022", 1);
        ((View) tips.getParent()).performClick();
        RecyclerView rv = (RecyclerView) shop.findViewById(R.id.recycleView);
        waitRows(rv, 5); // seller 11, 3001, 3013, seller 12, 3022
        assertEquals(View.VISIBLE, shop.findViewById(R.id.llayout_bottom).getVisibility());
        assertEquals("华农饲料有限公司", text(row(rv, 0), R.id.shop_name));
        assertEquals("华农育肥1号", text(row(rv, 1), R.id.product_name));
        assertEquals("￥2800.00", text(row(rv, 1), R.id.product_price));

        // Settling with nothing checked only toasts and starts nothing.
        click(shop, R.id.settlement);
        waitToast("请选择商品");
        // Checking 3001 (2 × 2800) gives ￥5600.00 and a count of 1; the seller box stays unchecked
        // because 3013 is not checked yet.
        row(rv, 1).findViewById(R.id.child_checkBox).performClick();
        total(shop, "￥5600.00", 1);
        assertFalse(checked(rv, 0, R.id.group_checkBox));
        // Adding 3013 raises the total by 3300 to ￥8900.00, and the seller box checks itself once
        // both of its rows are checked.
        row(rv, 2).findViewById(R.id.child_checkBox).performClick();
        total(shop, "￥8900.00", 2);
        assertTrue(checked(rv, 0, R.id.group_checkBox));
        assertFalse(((CheckBox) shop.findViewById(R.id.all_check)).isChecked());
        // Checking seller 12's box adds 3022 (2700), giving ￥11600.00; every product is now
        // checked, so the all box checks too.
        row(rv, 3).findViewById(R.id.group_checkBox).performClick();
        total(shop, "￥11600.00", 3);
        assertTrue(((CheckBox) shop.findViewById(R.id.all_check)).isChecked());
        // Clicking the checked all box clears every row, giving ￥0.00 and a count of 0.
        click(shop, R.id.all_check);
        total(shop, "￥0.00", 0);
        // Checking seller 11's box checks only its two rows (8900); seller 12's product at row 4
        // stays unchecked.
        row(rv, 0).findViewById(R.id.group_checkBox).performClick();
        total(shop, "￥8900.00", 2);
        assertFalse(checked(rv, 4, R.id.child_checkBox));

        // Edit the seller's counts: a leading 0 is refused, 3 is sent when editing ends.
        row(rv, 0).findViewById(R.id.group_edit).performClick();
        assertEquals(shop.getString(R.string.complete), text(row(rv, 0), R.id.group_edit));
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.layout_edit).getVisibility());
        TextView count = (TextView) row(rv, 1).findViewById(R.id.edit_product_count);
        // The count field must hold focus so that clearing the focus below ends the edit of this
        // row.
        assertTrue(count.requestFocus());
        count.setText("0");
        waitToast("数量不合法");
        count.setText("3");
        count.clearFocus();
        row(rv, 0).findViewById(R.id.group_edit).performClick();
        // After the server stores 3, the total becomes 3 × 2800 + 3300 = 11700.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the total is redone when the server's answer arrives
                return server.store().cartOf("101").get(0).num == 3.0
                        && "￥11700.00".equals(text(shop, R.id.all_cost));
            }
        });
        total(shop, "￥11700.00", 2);

        // Delete a product after confirming.
        row(rv, 0).findViewById(R.id.group_edit).performClick();
        row(rv, 2).findViewById(R.id.child_delete).performClick();
        clickText(ShadowDialog.getLatestDialog(), "确定");
        waitToast("删除成功");
        assertEquals(4, rows(rv));
        total(shop, "￥8400.00", 1);
        assertEquals(2, server.store().cartOf("101").size());
        // Leaves edit mode before settling.
        row(rv, 0).findViewById(R.id.group_edit).performClick();

        click(shop, R.id.settlement);
        Intent it = nextStarted(shop);
        // Settling from the cart uses ordStype 1, where buy-now used 0.
        assertEquals(1, it.getIntExtra("ordStype", -1));
        ArrayList<?> items = (ArrayList<?>) it.getSerializableExtra("data");
        assertEquals(2, items.size());
        assertEquals("3001", ((CartEntity) items.get(1)).getProductId());
        assertEquals("￥8400.00", text((Activity) follow(it), R.id.all_cost));

        // A product row opens its detail, which is loaded by its own request and awaited by title.
        row(rv, 1).performClick();
        it = nextStarted(shop);
        assertEquals(GoodsDetailActivity.class.getName(), it.getComponent().getClassName());
        Activity product = follow(it);
        waitText(product, R.id.tv_title, "华农育肥1号");
        assertEquals("类型：牛饲料", text(product, R.id.tv_type));
        assertEquals("元/吨", text(product, R.id.tv_priceUnit));
        assertEquals("华农饲料有限公司", text(product, R.id.tv_sellName));
        // The seller's area opens its category screen.
        row(rv, 0).findViewById(R.id.shop_layout).performClick();
        HomeDetailActivity seller = follow(nextStarted(shop));
        RecyclerView products = (RecyclerView) seller.findViewById(R.id.recycleView);
        waitRows(products, 1); // the category of the seller's cart lines: 23
        assertEquals("华农高产奶牛料", text(row(products, 0), R.id.tv_title));
        assertEquals("华农饲料有限公司", text(row(products, 0), R.id.tv_sellName));

        // The server no longer has the line: its message is shown and the row stays.
        server.store().cart.remove(server.store().cartOf("101").get(0));
        row(rv, 0).findViewById(R.id.group_edit).performClick();
        row(rv, 1).findViewById(R.id.child_delete).performClick();
        clickText(ShadowDialog.getLatestDialog(), "确定");
        waitToast("购物车中没有该商品");
        assertEquals(4, rows(rv));
    }

    // ------------------------------------------------------------------ helpers

    private void putInCart(String productId, double num) {
        // Builds a cart line from the store's product, copying its seller and price; the line
        // belongs to user "101", the id this login gets.
        Model.Product p = server.store().products.get(productId);
        Model.CartItem c = new Model.CartItem();
        // Ids and the added time come from the store, so lines sort and number as the server's own
        // would.
        c.id = server.store().nextId();
        c.userId = "101";
        c.productId = p.id;
        c.venderId = p.venderId;
        c.price = p.price;
        c.num = num;
        c.added = server.store().now();
        server.store().cart.add(c);
    }

    /** A product of the server's category 21 (seller 11). */
    private void addProduct(String id, String name, double price) {
        Model.Product p = new Model.Product();
        p.id = id;
        p.cateId = "21";
        p.venderId = "11";
        p.name = name;
        p.title = name;
        p.price = price;
        p.way = 1;
        p.model = 1;
        server.store().products.put(p.id, p);
    }

    /**
     * Every screen here passes its CartEntity under the "data" extra.
     */
    private static CartEntity data(Intent it) {
        return (CartEntity) it.getSerializableExtra("data");
    }

    /** Waits for the list's tips view to show the text; returns its text view. */
    private static TextView waitTips(final Activity a, final String want) {
        // isShown is required so that a hidden tips view still holding old text does not end the
        // wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView t = (TextView) a.findViewById(R.id.tipText);
                return t != null && t.isShown() && want.equals(t.getText().toString());
            }
        });
        return (TextView) a.findViewById(R.id.tipText);
    }

    /** The banner's indicator dots (one per picture). */
    private static int dots(ViewGroup banner) {
        // The indicator dots are the children of the banner's second child, one per picture.
        return ((ViewGroup) banner.getChildAt(1)).getChildCount();
    }

    private static void total(Activity shop, String cost, int n) {
        // Checks both the total and the settle label, whose number is the count of checked product
        // rows.
        assertEquals(cost, text(shop, R.id.all_cost));
        assertEquals("结算(" + n + ")", text(shop, R.id.settlement));
    }

    private static boolean checked(RecyclerView rv, int pos, int id) {
        return ((CheckBox) row(rv, pos).findViewById(id)).isChecked();
    }

    private static int rows(RecyclerView rv) {
        // Counts the adapter's data, so rows scrolled out of view count and the load-more footer
        // does not.
        return ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData().size();
    }

    private static void waitRows(final RecyclerView rv, final int n) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(rv) == n;
            }
        });
    }

    /** The laid-out row at an adapter position (scrolled into view first). */
    private static View row(final RecyclerView rv, final int pos) {
        // scrollToPosition only asks for a layout; the holder appears after the next layout pass,
        // hence the wait.
        rv.scrollToPosition(pos);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rv.findViewHolderForAdapterPosition(pos) != null;
            }
        });
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Scrolls to the footer, which asks for the next page, until n rows are shown. */
    private static void loadMore(final RecyclerView rv, final int n) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls to the last item, which is the footer; every arriving page
                // moves the footer down, so the scroll is redone until n rows are loaded.
                rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
                return rows(rv) == n;
            }
        });
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due, such as
        // animations and posted callbacks.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A finger pulling the list down from its top. The widget then starts the refresh from its
     * spinner's view-animation end callback, which Robolectric never makes: the test makes it.
     */
    private static void pull(SwipeRefreshLayout v) throws Exception {
        // All events share down time t; moves go from y 40 to 880 in steps of 40, at t+10 to
        // t+220, and the finger lifts at y 900 at t+300.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 900; y += 40) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 4, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(v.isRefreshing());
        // mListener is private, so reflection fetches the listener and calls onRefresh, as the
        // animation end callback would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
    }

    /** A finger dragging the page up by most of its height. */
    private static void dragUp(View v) {
        // With a height of 1000, the finger starts at y 990 and each of 20 moves lifts it by i ×
        // 980 / 20, so the last move reaches y 10, where it is released.
        long t = SystemClock.uptimeMillis();
        int h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, h - 10, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100,
                    h - 10 - i * (h - 20) / 20, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 10, 0));
        // Idles a second so the layout's page switch and anything it starts can run.
        idleFor(1000);
    }

    private static void clickText(Dialog d, String label) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches any view containing the text, case-insensitively, so only an
        // exact match is clicked.
        d.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (label.equals(((TextView) v).getText().toString())) {
                assertTrue(v.performClick());
                return;
            }
        }
        // No view with exactly this text means the dialog lacks that button, and the test fails
        // here.
        throw new AssertionError("no button " + label);
    }

    /** The image/text page keeps its default picture when the download fails or is no picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes (or refuses) picture bytes as a device does
    public void picturePageSurvivesFailedAndUndecodableDownloads() {
        login(CUSTOMER, PASSWORD);
        // asked counts requests for the picture; the one-slot array lets the handler lambda see
        // the answer change between openings.
        final AtomicInteger asked = new AtomicInteger();
        final byte[][] answer = new byte[1][];
        server.register("img/detail/3001.png", (req, st) -> {
            asked.incrementAndGet();
            // With no answer set, the picture request fails with a 500 and an empty body.
            return answer[0] == null ? Reply.bytes(500, "text/plain", new byte[0])
                    : Reply.bytes(200, "image/png", answer[0]);
        });
        final File images = new File(FileUtil.getAppSdcardDateFolder("images"));
        final HomeActivity home = start(HomeActivity.class);
        openPicturePage(home);
        // The first opening must reach the server once; the idle lets the failed download be
        // handled.
        waitFor(() -> asked.get() == 1);
        idleFor(500);
        // These bytes are not a PNG, so native graphics mode refuses to decode them as a device
        // would.
        answer[0] = "no picture".getBytes();
        openPicturePage(home);
        // The refused bytes are still cached as one file.
        waitFor(() -> images.list() != null && images.list().length == 1);
        idleFor(500);
        // The third opening is served from the cache, so asked stays at 2.
        openPicturePage(home); // now from the cache
        // An empty or missing crash folder means none of the three openings ended in a crash.
        File[] crashes = CrashHandler.getInstance().getCrashDir().listFiles();
        assertEquals(0, crashes == null ? 0 : crashes.length);
        assertEquals(2, asked.get());
    }

    /**
     * Opens product 3001's detail from the home list and drags to its image/text page, as
     * productDetailAddsToCartAndBuysNow does.
     */
    private static void openPicturePage(final HomeActivity home) {
        final AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 8);
        list.performItemClick(list.getChildAt(0), 0, 0);
        GoodsDetailActivity detail = follow(nextStarted(home));
        waitText(detail, R.id.tv_jifen, "10");
        ((ViewGroup) detail.findViewById(R.id.draglayout)).getChildAt(0).scrollTo(0, 100000);
        dragUp(detail.findViewById(R.id.draglayout));
    }

    /**
     * A seller without a cart list leaves the others shown; a product without pictures opens;
     * an unreadable cart reply ends on the tips view.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void cartAndDetailTakeRepliesWithPartsMissing() throws Exception {
        login(CUSTOMER, PASSWORD);
        putInCart("3001", 1);
        putInCart("3022", 1);
        // One-slot array, so the wrapper below can see the flag change after the first load.
        final boolean[] noCate = {false};
        final Endpoint cart = endpoint("app/1/findOrdCartList.json");
        server.register("app/1/findOrdCartList.json", new Endpoint() {
            public Object handle(Request req, Store st) throws Failure {
                List<Map<String, Object>> out = (List<Map<String, Object>>) cart.handle(req, st);
                // cartList is always removed from the first seller; with the flag set it is put
                // back with its first line missing "cate".
                Object list = out.get(0).remove("cartList");
                if (noCate[0]) {
                    ((List<Map<String, Object>>) list).get(0).remove("cate");
                    out.get(0).put("cartList", list);
                }
                return out;
            }
        });
        final Endpoint product = endpoint("app/1/indexByIdProduct.json");
        server.register("app/1/indexByIdProduct.json", new Endpoint() {
            public Object handle(Request req, Store st) throws Failure {
                Map<String, Object> m = (Map<String, Object>) product.handle(req, st);
                // The product reply loses its "img" field, so the detail opens with no pictures.
                m.remove("img");
                return m;
            }
        });
        ShopActivity shop = start(ShopActivity.class);
        RecyclerView rv = (RecyclerView) shop.findViewById(R.id.recycleView);
        // Seller 11 has no line list, so only its own row is shown, then seller 12 and its
        // product.
        waitRows(rv, 3); // seller 11 without its list, seller 12, 3022
        assertEquals("丰牧牛用精补料", text(row(rv, 2), R.id.product_name));
        row(rv, 2).performClick();
        GoodsDetailActivity detail = follow(nextStarted(shop));
        waitText(detail, R.id.tv_jifen, "10");

        // With the flag set, a fresh cart screen gets lines without "cate" and ends on the network
        // error message.
        noCate[0] = true;
        waitTips(start(ShopActivity.class), "网络异常");
    }

    /** A next page of the cart or of a category lost to the network is asked again from the footer. */
    @Test
    public void lostNextPagesAreAskedAgain() throws Exception {
        login(CUSTOMER, PASSWORD);
        for (int i = 1; i <= 7; i++) {
            putInCart("300" + i, 1);
        }
        final int[] asked = {0, 0}; // next-page requests of the cart, of the category
        loseFirstNextPage("app/1/findOrdCartList.json", asked, 0);
        loseFirstNextPage("app/1/MoreProduct.json", asked, 1);
        ShopActivity shop = start(ShopActivity.class);
        final RecyclerView rv = (RecyclerView) shop.findViewById(R.id.recycleView);
        waitRows(rv, 8); // seller 11 and 7 products: a full page
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll taps the footer; two next-page requests mean the first was lost and
                // the second asked again.
                row(rv, rv.getAdapter().getItemCount() - 1).performClick();
                return asked[0] == 2;
            }
        });

        row(rv, 0).findViewById(R.id.shop_layout).performClick();
        HomeDetailActivity cat = follow(nextStarted(shop));
        final RecyclerView products = (RecyclerView) cat.findViewById(R.id.recycleView);
        waitRows(products, 8);
        // The category's first next page is lost too; tapping the footer until 10 rows shows the
        // retry brought the second page.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                row(products, products.getAdapter().getItemCount() - 1).performClick();
                return rows(products) == 10;
            }
        });
        assertEquals(2, asked[1]);
    }

    private void loseFirstNextPage(String path, final int[] asked, final int i) throws Exception {
        final Endpoint inner = endpoint(path);
        server.register(path, new Endpoint() {
            public Object handle(Request req, Store st) throws Failure {
                // Page "0" is the first page and is passed through uncounted; every other page is
                // counted, and only the first of them gets a 500 with an empty body.
                if (!"0".equals(req.get("page")) && asked[i]++ == 0) {
                    return Reply.bytes(500, "text/plain", new byte[0]);
                }
                return inner.handle(req, st);
            }
        });
    }
}
