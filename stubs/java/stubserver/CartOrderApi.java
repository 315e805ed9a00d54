/* Stand-in for the app's backend server (not served by any registry here): the cart and the customer's orders. */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Model.Account;
import stubserver.Model.Address;
import stubserver.Model.CartItem;
import stubserver.Model.Category;
import stubserver.Model.Company;
import stubserver.Model.Order;
import stubserver.Model.OrderItem;
import stubserver.Model.Product;
import stubserver.Model.Vender;

/**
 * Cart (per user id), orders made from it and the customer's side of the order flow:
 * to pay (0) -> to send (1) -> to receive (2) -> done (4); cancelled orders are closed (3).
 */
final class CartOrderApi implements Endpoint {

    static final String CART_ADD = "app/1/saveOrdShopcar.json";
    static final String CART_LIST = "app/1/findOrdCartList.json";
    static final String CART_NUM = "app/1/findOrdShopcarNum.json";
    static final String CART_DEL = "app/1/delOrdCartList.json";
    static final String MAKE_ORDER = "app/1/findOrdCartToOrder.json";
    static final String ORDER_LIST = "app/1/findOrderList.json";
    static final String ORDER_DETAIL = "app/1/findOrdDetail.json";
    static final String CANCEL = "app/1/delOrder.json";
    static final String CONFIRM = "app/1/confirmOrdEntry.json";

    static void register(StubServer server) {
        CartOrderApi api = new CartOrderApi();
        for (String p : new String[]{CART_ADD, CART_LIST, CART_NUM, CART_DEL, MAKE_ORDER, ORDER_LIST, ORDER_DETAIL,
                CANCEL, CONFIRM}) {
            server.register(p, api);
        }
    }

    @Override
    public Object handle(Request req, Store st) throws Failure {
        String p = req.path;
        if (CART_ADD.equals(p)) {
            return cartAdd(req, st);
        } else if (CART_LIST.equals(p)) {
            return cartList(req, st);
        } else if (CART_NUM.equals(p)) {
            return cartNum(req, st);
        } else if (CART_DEL.equals(p)) {
            return cartDel(req, st);
        } else if (MAKE_ORDER.equals(p)) {
            return makeOrder(req, st);
        } else if (ORDER_LIST.equals(p)) {
            return orderList(req, st);
        } else if (ORDER_DETAIL.equals(p)) {
            return orderDetail(req, st);
        } else if (CANCEL.equals(p)) {
            return cancel(req, st);
        } else if (CONFIRM.equals(p)) {
            return confirm(req, st);
        }
        throw new Failure("未知接口");
    }

    // ------------------------------------------------------------------ cart

    private CartItem cartItem(Store st, String userId, String productId) {
        for (CartItem c : st.cart) {
            if (c.userId.equals(userId) && c.productId.equals(productId)) {
                return c;
            }
        }
        return null;
    }

    /** cusId, proId, majorPrice, majorNum, venderId: adds the count to the product's cart row. */
    private Object cartAdd(Request req, Store st) throws Failure {
        Company c = st.company(req.get("cusId"));
        Product p = st.product(req.need("proId", "请选择商品"));
        double num = Json.positive(req.opt("majorNum").length() == 0 ? "1" : req.opt("majorNum"), "购买数量不合法");
        String venderId = req.opt("venderId");
        if (venderId.length() > 0 && !venderId.equals(p.venderId)) {
            throw new Failure("商品与商家不符");
        }
        CartItem it = cartItem(st, c.userId, p.id);
        if (it == null) {
            it = new CartItem();
            it.id = st.nextId();
            it.userId = c.userId;
            it.productId = p.id;
            it.venderId = p.venderId;
            it.added = st.now();
            st.cart.add(it);
        }
        it.num = Json.round2(it.num + num);
        it.price = p.price;
        return "加入购物车成功";
    }

    /**
     * The cart grouped by seller, 8 sellers a page (Store.PAGE):
     * [{venderId, venderName, cartList:[{cart_id, cate:{id,cateName,vender:{id,name}},
     * detailList:[{majorPrice, majorNum, major:{id, majorProName, majorImg, majorTitle, majorCount}}]}]}].
     */
    private Object cartList(Request req, Store st) throws Failure {
        Company c = st.company(req.get("cusId"));
        Map<String, List<CartItem>> bySeller = new LinkedHashMap<String, List<CartItem>>();
        for (CartItem it : st.cartOf(c.userId)) {
            List<CartItem> l = bySeller.get(it.venderId);
            if (l == null) {
                l = new ArrayList<CartItem>();
                bySeller.put(it.venderId, l);
            }
            l.add(it);
        }
        int page = req.page();
        List<String> sellers = Json.page(new ArrayList<String>(bySeller.keySet()), page, Store.PAGE);
        if (sellers.isEmpty()) {
            throw new Failure(page == 0 ? "暂无购物车信息" : "没有更多了");
        }
        List<Object> out = Json.list();
        for (String vid : sellers) {
            Vender v = st.vender(vid);
            List<Object> cartList = Json.list();
            for (CartItem it : bySeller.get(vid)) {
                Product p = st.products.get(it.productId);
                Category cat = st.categories.get(p.cateId);
                List<Object> details = Json.list();
                details.add(Json.obj("majorPrice", it.price, "majorNum", Json.num(it.num),
                        "major", Json.obj("id", p.id, "majorProName", p.name, "majorName", p.name,
                                "majorImg", p.imgs.isEmpty() ? "" : p.imgs.get(0), "majorTitle", p.title,
                                "majorCount", String.valueOf(p.sold), "majorModel", p.model,
                                "majorWay", HomeApi.unit(p))));
                cartList.add(Json.obj("cart_id", it.id,
                        "cate", Json.obj("id", cat.id, "cateName", cat.name, "vender", AccountApi.venderJson(v)),
                        "detailList", details));
            }
            out.add(Json.obj("venderId", v.id, "venderName", v.name, "cartList", cartList));
        }
        return out;
    }

    /** cusId, pro_nums "productId,count;productId,count;": sets the counts. */
    private Object cartNum(Request req, Store st) throws Failure {
        Company c = st.company(req.get("cusId"));
        String s = req.need("pro_nums", "没有要修改的商品");
        Map<CartItem, Double> changes = new LinkedHashMap<CartItem, Double>();
        for (String entry : s.split(";")) {
            if (entry.trim().length() == 0) {
                continue;
            }
            String[] f = entry.split(",");
            if (f.length < 2) {
                throw new Failure("数量不合法");
            }
            CartItem it = cartItem(st, c.userId, f[0].trim());
            if (it == null) {
                throw new Failure("购物车中没有该商品");
            }
            changes.put(it, Json.positive(f[1], "数量不合法"));
        }
        for (Map.Entry<CartItem, Double> e : changes.entrySet()) {
            e.getKey().num = Json.round2(e.getValue());
        }
        return "修改成功";
    }

    private Object cartDel(Request req, Store st) throws Failure {
        Company c = st.company(req.get("cusId"));
        CartItem it = cartItem(st, c.userId, req.need("proId", "请选择商品"));
        if (it == null) {
            throw new Failure("购物车中没有该商品");
        }
        st.cart.remove(it);
        return "删除成功";
    }

    // ------------------------------------------------------------------ orders

    /**
     * cusId, cate_proIds "sellerId_shopId:productId,count,price,cartId;...|shopId:...@...",
     * totalPrice, ordStype ("0" buy now, "1" from the cart), addrId, ordWay ("1" pay on delivery,
     * "3" online). Online: RESULT {id, payment}; on delivery: a message.
     */
    private Object makeOrder(Request req, Store st) throws Failure {
        Company c = st.company(req.get("cusId"));
        Account a = c.account;
        String ordWay = req.need("ordWay", "请选择支付方式");
        if (!"1".equals(ordWay) && !"3".equals(ordWay)) {
            throw new Failure("支付方式不合法");
        }
        Address ad = st.address(a, req.need("addrId", "还未选择收货地址"));
        String spec = req.need("cate_proIds", "请选择商品");
        List<OrderItem> items = new ArrayList<OrderItem>();
        Set<String> cartIds = new HashSet<String>();
        for (String group : spec.split("@")) {
            int u = group.indexOf('_');
            if (u < 0) {
                continue;
            }
            for (String seg : group.substring(u + 1).split("\\|")) {
                int colon = seg.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                for (String entry : seg.substring(colon + 1).split(";")) {
                    if (entry.trim().length() == 0) {
                        continue;
                    }
                    String[] f = entry.split(",", -1);
                    if (f.length < 2) {
                        throw new Failure("订单商品格式不正确");
                    }
                    Product p = st.product(f[0]);
                    OrderItem it = new OrderItem();
                    it.id = st.nextId();
                    it.detailId = st.nextId();
                    it.productId = p.id;
                    it.cateId = p.cateId;
                    it.count = Json.round2(Json.positive(f[1], "购买数量不合法"));
                    it.price = p.price;
                    it.account = Json.round2(it.count * it.price);
                    it.way = p.way;
                    items.add(it);
                    if (f.length > 3 && f[3].trim().length() > 0) {
                        cartIds.add(f[3].trim());
                    }
                }
            }
        }
        if (items.isEmpty()) {
            throw new Failure("请选择商品");
        }
        Order o = new Order();
        o.id = st.nextId();
        o.code = st.newOrderCode();
        o.userId = c.userId;
        o.accountId = a.id;
        o.venderId = st.products.get(items.get(0).productId).venderId;
        o.items.addAll(items);
        o.ordWay = ordWay;
        o.ordStype = "0".equals(req.opt("ordStype")) ? "0" : "1";
        o.addrId = ad.id;
        o.recipients = ad.recipients;
        o.iphone = ad.iphone;
        o.addr = st.fullAddress(ad);
        o.createTime = st.now();
        o.shippId = "S" + o.id;
        o.payWay = 1;
        st.recount(o);
        o.payment = o.ordPrices;
        o.account = o.ordPrices;
        if ("3".equals(ordWay)) {
            o.status = Model.TO_PAY;
            o.expireTime = o.createTime + Store.PAY_WINDOW_MS;
        } else {
            o.status = Model.TO_SEND;
        }
        st.orders.put(o.id, o);
        if ("1".equals(o.ordStype)) {
            Iterator<CartItem> i = st.cart.iterator();
            while (i.hasNext()) {
                CartItem ci = i.next();
                if (!ci.userId.equals(c.userId)) {
                    continue;
                }
                boolean ordered = cartIds.contains(ci.id);
                if (cartIds.isEmpty()) {
                    for (OrderItem it : items) {
                        ordered |= it.productId.equals(ci.productId);
                    }
                }
                if (ordered) {
                    i.remove();
                }
            }
        }
        st.addMessage(c.userId, "订单提交成功", "您的订单" + o.code + "已提交，金额￥" + Json.money(o.payment)
                + ("3".equals(ordWay) ? "，请在30分钟内完成支付。" : "，我们将尽快为您发货。"));
        if ("3".equals(ordWay)) {
            return Reply.ok(Json.obj("id", o.id, "payment", Json.money(o.payment), "ordCode", o.code,
                    "expireTime", o.expireTime), "订单提交成功");
        }
        return "订单提交成功";
    }

    /** cusId, page, ordType -1 all (not cancelled), 0 to pay, 1 to send, 2 to receive, 4 done; 8 orders a page (Store.PAGE). */
    private Object orderList(Request req, Store st) throws Failure {
        Company c = st.company(req.get("cusId"));
        int type;
        try {
            type = Integer.parseInt(req.opt("ordType").length() == 0 ? "-1" : req.opt("ordType"));
        } catch (NumberFormatException e) {
            throw new Failure("订单类型不合法");
        }
        List<Order> all = new ArrayList<Order>();
        for (Order o : st.ordersOf(c.userId)) {
            if (type == -1 ? o.status != Model.CLOSED : o.status == type) {
                all.add(o);
            }
        }
        int page = req.page();
        List<Order> part = Json.page(all, page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "暂无订单" : "没有更多订单了");
        }
        List<Object> out = Json.list();
        for (Order o : part) {
            out.add(orderJson(o, st));
        }
        return out;
    }

    /**
     * {id, ordCode, ordStatus, ordPrices, payment, expireTime, majorType, prolist:[{id (product),
     * majorProName, majorTitle, majorImg, majorPrice, col1 (count), majorCount, vender, cate}]}.
     */
    static Map<String, Object> orderJson(Order o, Store st) {
        List<Object> prolist = Json.list();
        int majorType = 0;
        for (OrderItem it : o.items) {
            Product p = st.products.get(it.productId);
            Category cat = st.categories.get(it.cateId);
            if (majorType == 0) {
                majorType = p.model;
            }
            prolist.add(Json.obj("id", p.id, "ordItemId", it.id, "majorProName", p.name, "majorTitle", p.title,
                    "majorImg", p.imgs.isEmpty() ? "" : p.imgs.get(0), "majorPrice", it.price,
                    "col1", Json.num(it.count), "majorCount", String.valueOf(p.sold),
                    "vender", AccountApi.venderJson(st.vender(p.venderId)),
                    "cate", Json.obj("id", cat.id, "cateName", cat.name)));
        }
        return Json.obj("id", o.id, "ordCode", o.code, "ordStatus", o.status, "ordPrices", Json.money(o.ordPrices),
                "payment", Json.money(o.payment), "expireTime", o.expireTime, "majorType", majorType,
                "ordWay", o.ordWay, "createDate", Json.date(o.createTime), "prolist", prolist);
    }

    /** ordId: RESULT {recipients, addr, iphone, pointnum, ...}. */
    private Object orderDetail(Request req, Store st) throws Failure {
        Order o = st.order(req.need("ordId", "请选择订单"), "订单不存在");
        return Json.obj("id", o.id, "ordCode", o.code, "ordStatus", o.status, "recipients", o.recipients,
                "addr", o.addr, "iphone", o.iphone, "pointnum", String.valueOf(st.points(o)),
                "ordPrices", Json.money(o.ordPrices), "payment", Json.money(o.payment), "expireTime", o.expireTime,
                "createDate", Json.date(o.createTime));
    }

    /** ordId: the customer cancels an order not yet shipped (also used when the pay time runs out). */
    private Object cancel(Request req, Store st) throws Failure {
        Order o = st.order(req.need("ordId", "请选择订单"), "订单不存在");
        if (o.status == Model.CLOSED) {
            return "订单已取消";
        }
        if (o.status != Model.TO_PAY && o.status != Model.TO_SEND) {
            throw new Failure("订单已发货，无法取消");
        }
        boolean expired = o.status == Model.TO_PAY && o.expireTime > 0 && st.now() >= o.expireTime;
        st.close(o, expired ? "超时未支付" : "用户取消");
        return "订单已取消";
    }

    /** ordId, userId: the customer confirms receipt of a shipped order. */
    private Object confirm(Request req, Store st) throws Failure {
        Order o = st.order(req.need("ordId", "请选择订单"), "订单不存在");
        String userId = req.opt("userId");
        if (userId.length() > 0 && !userId.equals(o.userId)) {
            throw new Failure("无权操作该订单");
        }
        if (o.status != Model.TO_TAKE) {
            throw new Failure(o.status == Model.DONE ? "订单已完成" : "订单尚未发货，不能确认收货");
        }
        st.finish(o);
        st.addMessage(o.userId, "订单已完成", "您已确认收货，订单" + o.code + "已完成，获得" + st.points(o) + "积分。");
        return "确认收货成功";
    }
}
