/* Stand-in for the app's backend server (not served by any registry here): a dealer's customer orders. */
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Model.Category;
import stubserver.Model.Company;
import stubserver.Model.Order;
import stubserver.Model.OrderItem;
import stubserver.Model.Product;
import stubserver.Model.Upload;

/**
 * The dealer's side: orders of customers for the dealer's company. to send (1) -> shipOrder ->
 * on the way (2) -> saveOrder (arrived, with photos) -> done (4); updateOrder cancels (3).
 */
final class DealerApi implements Endpoint {

    static final String LIST = "app/dealer/1/dealerOrderList.json";
    static final String ITEMS = "app/dealer/1/dealerOrderDetailList.json";
    static final String ADD_ITEM = "app/dealer/1/saveOrderDetail.json";
    static final String PRODUCTS = "app/dealer/1/recCateMajorList.json";
    static final String ARRIVE = "app/dealer/1/saveOrder.json";
    static final String SHIP = "app/dealer/1/shipOrder.json";
    static final String CANCEL = "app/dealer/1/updateOrder.json";
    static final String UPLOAD = "app/dealer/1/uploadAndroid.json";

    static void register(StubServer server) {
        DealerApi api = new DealerApi();
        for (String p : new String[]{LIST, ITEMS, ADD_ITEM, PRODUCTS, ARRIVE, SHIP, CANCEL, UPLOAD}) {
            server.register(p, api);
        }
    }

    @Override
    public Object handle(Request req, Store st) throws Failure {
        String p = req.path;
        if (LIST.equals(p)) {
            return list(req, st);
        } else if (ITEMS.equals(p)) {
            return items(req, st);
        } else if (ADD_ITEM.equals(p)) {
            return addItem(req, st);
        } else if (PRODUCTS.equals(p)) {
            return products(req, st);
        } else if (ARRIVE.equals(p)) {
            return arrive(req, st);
        } else if (SHIP.equals(p)) {
            return ship(req, st);
        } else if (CANCEL.equals(p)) {
            return cancel(req, st);
        } else if (UPLOAD.equals(p)) {
            return upload(req, st);
        }
        throw new Failure("未知接口");
    }

    /** An order of the dealer's company, else a Failure. */
    private Order order(Request req, Store st, Company dealer) throws Failure {
        Order o = st.order(req.need("ordId", "请选择订单"), "订单不存在");
        if (!o.venderId.equals(dealer.venderId)) {
            throw new Failure("无权操作该订单");
        }
        return o;
    }

    /**
     * page, userId, userType, ordType ("0" all, "1" to send, "2" on the way, "4" arrived), ordCode
     * and revicerName filters; 8 a page: [{ordId, ordCode, ordStatus, ordTime, recipients, iphone,
     * addr, ordShippId}].
     */
    private Object list(Request req, Store st) throws Failure {
        Company d = st.dealer(req.get("userId"));
        int type;
        try {
            type = Integer.parseInt(req.opt("ordType").length() == 0 ? "0" : req.opt("ordType"));
        } catch (NumberFormatException e) {
            throw new Failure("订单类型不合法");
        }
        String code = req.opt("ordCode");
        String name = req.opt("revicerName");
        List<Order> all = new ArrayList<Order>();
        for (Order o : st.orders.values()) {
            if (!o.venderId.equals(d.venderId)) {
                continue;
            }
            if (type != 0 && o.status != type) {
                continue;
            }
            if (code.length() > 0 && !o.code.contains(code)) {
                continue;
            }
            if (name.length() > 0 && !o.recipients.contains(name)) {
                continue;
            }
            all.add(o);
        }
        java.util.Collections.sort(all, Store.NEWEST_ORDER);
        int page = req.page();
        List<Order> part = Json.page(all, page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "暂无订单" : "没有更多订单了");
        }
        List<Object> out = Json.list();
        for (Order o : part) {
            out.add(Json.obj("ordId", o.id, "ordCode", o.code, "ordStatus", o.status, "ordTime", o.createTime,
                    "recipients", o.recipients, "iphone", o.iphone, "addr", o.addr, "ordShippId", o.shippId,
                    "ordPrices", Json.money(o.ordPrices), "payment", Json.money(o.payment), "ordWay", o.ordWay));
        }
        return out;
    }

    /** [{ordWay}, [items]] with items {ordItemId, ordDetailId, majorProName, majorCateName, majorWeight, majorPrice, majorAccount, majorWay}. */
    private Object items(Request req, Store st) throws Failure {
        Company d = st.dealer(req.get("userId"));
        Order o = order(req, st, d);
        List<Object> items = Json.list();
        for (OrderItem it : o.items) {
            items.add(itemJson(it, st));
        }
        List<Object> out = Json.list();
        out.add(Json.obj("ordWay", Integer.parseInt(o.ordWay), "payWay", o.payWay, "ordStatus", o.status,
                "ordAccount", Json.money(o.account)));
        out.add(items);
        return out;
    }

    static Map<String, Object> itemJson(OrderItem it, Store st) {
        Product p = st.products.get(it.productId);
        Category cat = st.categories.get(it.cateId);
        return Json.obj("ordItemId", it.id, "ordDetailId", it.detailId, "majorId", p.id, "majorProName", p.name,
                "majorCateName", cat.name, "majorWeight", Json.num(it.count), "majorPrice", Json.money(it.price),
                "majorAccount", Json.money(it.account), "majorWay", it.way);
    }

    /** The dealer's categories with their products: [{cateId, cateName, majorlist:[{majorId, majorProName, majorWay}]}]. */
    private Object products(Request req, Store st) throws Failure {
        Company d = st.dealer(req.get("userId"));
        List<Object> out = Json.list();
        for (Category cat : st.categories.values()) {
            if (!cat.venderId.equals(d.venderId)) {
                continue;
            }
            List<Object> majors = Json.list();
            for (Product p : st.products.values()) {
                if (p.cateId.equals(cat.id)) {
                    majors.add(Json.obj("majorId", p.id, "majorProName", p.name, "majorWay", p.way,
                            "majorPrice", Json.money(p.price)));
                }
            }
            if (!majors.isEmpty()) {
                out.add(Json.obj("cateId", cat.id, "cateName", cat.name, "majorlist", majors));
            }
        }
        if (out.isEmpty()) {
            throw new Failure("暂无可追加的商品");
        }
        return out;
    }

    /** Adds an item to an order on the way: userId, ordId, majorId, cateId, majorPrice, majorWeight, majorAccount. */
    private Object addItem(Request req, Store st) throws Failure {
        Company d = st.dealer(req.get("userId"));
        Order o = order(req, st, d);
        if (o.status != Model.TO_TAKE) {
            throw new Failure("只有送货中的订单可以追加商品");
        }
        Product p = st.product(req.need("majorId", "请选择商品"));
        if (!p.venderId.equals(d.venderId)) {
            throw new Failure("商品不属于本经销商");
        }
        String cateId = req.opt("cateId");
        if (cateId.length() > 0 && !cateId.equals(p.cateId)) {
            throw new Failure("商品与分类不符");
        }
        double price = Json.positive(req.opt("majorPrice"), "单价不合法");
        double weight = Json.positive(req.opt("majorWeight"), "数量不合法");
        OrderItem it = new OrderItem();
        it.id = st.nextId();
        it.detailId = st.nextId();
        it.productId = p.id;
        it.cateId = p.cateId;
        it.count = Json.round2(weight);
        it.price = Json.round2(price);
        it.account = Json.round2(price * weight);
        it.way = p.way;
        it.addedByDealer = true;
        o.items.add(it);
        st.recount(o);
        o.account = o.ordPrices;
        return Reply.ok(itemJson(it, st), "追加成功");
    }

    /**
     * Arrival: userId, ordId, ordShippId, ordAccount, ordWay (1 cash, 2 card, 4 transfer, 5 credit),
     * lon, lat, cate_majors "ordItemId,ordDetailId,singlePrice,count,total;". Photos uploaded since
     * the last arrival are attached to the order.
     */
    private Object arrive(Request req, Store st) throws Failure {
        Company d = st.dealer(req.get("userId"));
        Order o = order(req, st, d);
        if (o.status != Model.TO_TAKE) {
            throw new Failure("订单当前状态不能确认送达");
        }
        String shipp = req.opt("ordShippId");
        if (shipp.length() > 0 && !shipp.equals(o.shippId)) {
            throw new Failure("配送单号不符");
        }
        int payWay;
        try {
            payWay = Integer.parseInt(req.need("ordWay", "请选择支付方式"));
        } catch (NumberFormatException e) {
            throw new Failure("支付方式不合法");
        }
        if (payWay != 1 && payWay != 2 && payWay != 4 && payWay != 5) {
            throw new Failure("支付方式不合法");
        }
        double account = Json.positive(req.opt("ordAccount"), "订单金额不合法");
        Map<OrderItem, double[]> changes = new LinkedHashMap<OrderItem, double[]>();
        for (String entry : req.opt("cate_majors").split(";")) {
            if (entry.trim().length() == 0) {
                continue;
            }
            String[] f = entry.split(",", -1);
            if (f.length < 5) {
                throw new Failure("订单明细格式不正确");
            }
            OrderItem it = null;
            for (OrderItem x : o.items) {
                if (x.id.equals(f[0].trim())) {
                    it = x;
                }
            }
            if (it == null) {
                throw new Failure("订单明细不存在");
            }
            changes.put(it, new double[]{Json.positive(f[2], "单价不合法"), Json.positive(f[3], "数量不合法"),
                    Json.positive(f[4], "金额不合法")});
        }
        List<Upload> photos = new ArrayList<Upload>();
        for (Upload u : st.uploads.values()) {
            if (u.orderId == null && "3".equals(u.paramType)) {
                photos.add(u);
            }
        }
        if (photos.isEmpty()) {
            throw new Failure("请拍照上传");
        }
        for (Map.Entry<OrderItem, double[]> e : changes.entrySet()) {
            OrderItem it = e.getKey();
            it.price = Json.round2(e.getValue()[0]);
            it.count = Json.round2(e.getValue()[1]);
            it.account = Json.round2(e.getValue()[2]);
        }
        for (Upload u : photos) {
            u.orderId = o.id;
            o.photos.add(u.path);
        }
        st.recount(o);
        o.account = Json.round2(account);
        o.payWay = payWay;
        o.lon = req.opt("lon");
        o.lat = req.opt("lat");
        st.finish(o);
        st.addMessage(o.userId, "订单已送达", "您的订单" + o.code + "已送达，结算金额￥" + Json.money(o.account) + "。");
        return "订单已送达";
    }

    private Object ship(Request req, Store st) throws Failure {
        Company d = st.dealer(req.get("userId"));
        Order o = order(req, st, d);
        if (o.status != Model.TO_SEND) {
            throw new Failure(o.status == Model.TO_PAY ? "订单尚未支付，不能发货" : "订单当前状态不能发货");
        }
        o.status = Model.TO_TAKE;
        o.shipTime = st.now();
        st.addMessage(o.userId, "订单已发货", "您的订单" + o.code + "已发货，配送单号" + o.shippId + "。");
        return "发货成功";
    }

    private Object cancel(Request req, Store st) throws Failure {
        Company d = st.dealer(req.get("userId"));
        Order o = order(req, st, d);
        if (o.status != Model.TO_TAKE && o.status != Model.TO_SEND) {
            throw new Failure("订单当前状态不能取消");
        }
        st.close(o, "经销商取消");
        return "订单已取消";
    }

    /** photo (Base64 JPEG), param_type: keeps the picture; served back at RESULT.url. */
    private Object upload(Request req, Store st) throws Failure {
        String b64 = req.need("photo", "请选择图片");
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            throw new Failure("图片格式不正确");
        }
        if (data.length == 0) {
            throw new Failure("图片格式不正确");
        }
        Upload u = InfoApi.keep(st, data, "jpg", "image/jpeg", req.opt("param_type"));
        return Reply.ok(Json.obj("id", u.id, "url", u.path), "上传成功");
    }
}
