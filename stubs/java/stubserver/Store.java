/* Stand-in for the app's backend server (not served by any registry here): the state it keeps. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.Model.Account;
import stubserver.Model.Address;
import stubserver.Model.Advice;
import stubserver.Model.Area;
import stubserver.Model.Bank;
import stubserver.Model.Banner;
import stubserver.Model.Card;
import stubserver.Model.CartItem;
import stubserver.Model.Category;
import stubserver.Model.Company;
import stubserver.Model.Exchange;
import stubserver.Model.Message;
import stubserver.Model.Notice;
import stubserver.Model.Order;
import stubserver.Model.OrderItem;
import stubserver.Model.PayRequest;
import stubserver.Model.PointProduct;
import stubserver.Model.Product;
import stubserver.Model.SmsCode;
import stubserver.Model.Upload;
import stubserver.Model.Vender;
import stubserver.Model.Withdrawal;

/**
 * Everything the server knows, seeded from the class-path resource stubserver/seed.json.
 * Collections are public so tests can read what the app stored; endpoints change them while
 * holding this object's lock.
 */
public final class Store {

    public static final String SEED = "stubserver/seed.json";
    /** Rows per page of the lists the app pages by 8. */
    public static final int PAGE = 8;
    /** Unpaid online orders are cancelled after this time. */
    public static final long PAY_WINDOW_MS = 30L * 60L * 1000L;
    /** SMS codes are valid this long. */
    public static final long SMS_VALID_MS = 5L * 60L * 1000L;

    public final Map<String, Vender> venders = new LinkedHashMap<String, Vender>();
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** By user id (the app's USER_ID). */
    public final Map<String, Company> companies = new LinkedHashMap<String, Company>();
    public final Map<String, Category> categories = new LinkedHashMap<String, Category>();
    public final Map<String, Product> products = new LinkedHashMap<String, Product>();
    public final List<Banner> banners = new ArrayList<Banner>();
    public final List<CartItem> cart = new ArrayList<CartItem>();
    public final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    public final Map<String, Area> areas = new LinkedHashMap<String, Area>();
    public final List<Area> provinces = new ArrayList<Area>();
    public final List<Address> addresses = new ArrayList<Address>();
    public final List<Notice> notices = new ArrayList<Notice>();
    public final List<Message> messages = new ArrayList<Message>();
    public final List<Advice> advice = new ArrayList<Advice>();
    public final Map<String, PointProduct> pointProducts = new LinkedHashMap<String, PointProduct>();
    public final List<Exchange> exchanges = new ArrayList<Exchange>();
    public final List<Bank> banks = new ArrayList<Bank>();
    public final List<Card> cards = new ArrayList<Card>();
    public final List<SmsCode> smsCodes = new ArrayList<SmsCode>();
    public final List<PayRequest> payRequests = new ArrayList<PayRequest>();
    public final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
    /** By path ("/upload/..."). */
    public final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();

    /** Quick-pay merchant data from the seed. */
    public String merCustId = "";
    public String payVersion = "";
    private String signKey = "";

    private final Random random = new SecureRandom();
    private int seq = 10000;

    public static Store fromSeed() throws IOException {
        InputStream in = Store.class.getClassLoader().getResourceAsStream(SEED);
        if (in == null) {
            throw new IOException("seed not on the class path: " + SEED);
        }
        try {
            Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
            Store s = new Store();
            s.load(JsonParser.parseReader(r).getAsJsonObject());
            return s;
        } finally {
            in.close();
        }
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public synchronized String nextId() {
        return String.valueOf(++seq);
    }

    // ------------------------------------------------------------------ reads for tests

    /** The account with this login name or phone, or null. */
    public synchronized Account account(String login) {
        for (Account a : accounts.values()) {
            if (login.equals(a.account) || login.equals(a.tel)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Order order(String id) {
        return orders.get(id);
    }

    /** The orders of a user id, newest first. */
    public synchronized List<Order> ordersOf(String userId) {
        List<Order> out = new ArrayList<Order>();
        for (Order o : orders.values()) {
            if (o.userId.equals(userId)) {
                out.add(o);
            }
        }
        Collections.sort(out, NEWEST_ORDER);
        return out;
    }

    public synchronized List<CartItem> cartOf(String userId) {
        List<CartItem> out = new ArrayList<CartItem>();
        for (CartItem c : cart) {
            if (c.userId.equals(userId)) {
                out.add(c);
            }
        }
        return out;
    }

    /** The SMS code made last, or null. */
    public synchronized SmsCode lastSmsCode() {
        return smsCodes.isEmpty() ? null : smsCodes.get(smsCodes.size() - 1);
    }

    /** The SMS code sent with this order_id, or null. */
    public synchronized SmsCode smsCode(String orderId) {
        for (SmsCode c : smsCodes) {
            if (c.orderId.equals(orderId)) {
                return c;
            }
        }
        return null;
    }

    public synchronized List<Card> cardsOf(String accountId, boolean cash) {
        List<Card> out = new ArrayList<Card>();
        for (Card c : cards) {
            if (c.accountId.equals(accountId) && c.cash == cash) {
                out.add(c);
            }
        }
        return out;
    }

    public synchronized List<Address> addressesOf(String accountId) {
        List<Address> out = new ArrayList<Address>();
        for (Address a : addresses) {
            if (a.accountId.equals(accountId)) {
                out.add(a);
            }
        }
        return out;
    }

    public synchronized PayRequest lastPayRequest() {
        return payRequests.isEmpty() ? null : payRequests.get(payRequests.size() - 1);
    }

    // ------------------------------------------------------------------ lookups used by endpoints

    Company company(String userId) throws Failure {
        Company c = userId == null ? null : companies.get(userId.trim());
        if (c == null) {
            throw new Failure("用户不存在，请重新登录");
        }
        return c;
    }

    Company dealer(String userId) throws Failure {
        Company c = company(userId);
        if (!"2".equals(c.account.userType)) {
            throw new Failure("当前账号不是经销商");
        }
        return c;
    }

    Vender vender(String id) {
        Vender v = venders.get(id);
        if (v == null) {
            v = new Vender();
            v.id = id == null ? "" : id;
            v.name = "平台";
        }
        return v;
    }

    Product product(String id) throws Failure {
        Product p = id == null ? null : products.get(id.trim());
        if (p == null) {
            throw new Failure("商品不存在");
        }
        return p;
    }

    Order order(String id, String message) throws Failure {
        Order o = id == null ? null : orders.get(id.trim());
        if (o == null) {
            throw new Failure(message);
        }
        return o;
    }

    Address address(Account a, String id) throws Failure {
        for (Address ad : addresses) {
            if (ad.id.equals(id) && ad.accountId.equals(a.id)) {
                return ad;
            }
        }
        throw new Failure("收货地址不存在");
    }

    Address defaultAddress(Account a) {
        for (Address ad : addresses) {
            if (ad.accountId.equals(a.id) && ad.isDefault) {
                return ad;
            }
        }
        return null;
    }

    Bank bank(String value) {
        for (Bank b : banks) {
            if (b.value.equals(value) || b.id.equals(value)) {
                return b;
            }
        }
        return null;
    }

    /** The areas from the province down to this one. */
    List<Area> areaPath(Area a) {
        List<Area> path = new ArrayList<Area>();
        for (Area x = a; x != null; x = x.parent) {
            path.add(0, x);
        }
        return path;
    }

    /** Province + city + district + zone names, then the street detail. */
    String fullAddress(Address ad) {
        StringBuilder sb = new StringBuilder();
        Area a = areas.get(ad.areaId);
        if (a != null) {
            for (Area x : areaPath(a)) {
                sb.append(x.name);
            }
        }
        sb.append(ad.detail == null ? "" : ad.detail);
        return sb.toString();
    }

    // ------------------------------------------------------------------ shared operations

    /** Cancels unpaid online orders whose pay time is over. Runs before each request. */
    void expireOrders() {
        long now = now();
        for (Order o : orders.values()) {
            if (o.status == Model.TO_PAY && o.expireTime > 0 && now >= o.expireTime) {
                close(o, "超时未支付，订单已取消");
            }
        }
    }

    void close(Order o, String reason) {
        o.status = Model.CLOSED;
        o.closeTime = now();
        o.closeReason = reason;
        addMessage(o.userId, "订单已取消", "您的订单" + o.code + "已取消：" + reason);
    }

    /** Marks an order done, counts its items as sold and credits its points once (10 points a ton, 1 a bag). */
    void finish(Order o) {
        o.status = Model.DONE;
        o.doneTime = now();
        if (!o.pointsGiven) {
            for (OrderItem it : o.items) {
                Product p = products.get(it.productId);
                if (p != null) {
                    p.sold += (int) Math.ceil(it.count);
                }
            }
            Account a = accounts.get(o.accountId);
            if (a != null) {
                a.points += points(o);
            }
            o.pointsGiven = true;
        }
    }

    int points(Order o) {
        double p = 0;
        for (OrderItem it : o.items) {
            p += it.way == 1 ? it.count * 10 : it.count;
        }
        return (int) Math.floor(p + 1e-9);
    }

    void recount(Order o) {
        double sum = 0;
        for (OrderItem it : o.items) {
            sum += it.account;
        }
        o.ordPrices = Json.round2(sum);
    }

    void addMessage(String userId, String title, String content) {
        Message m = new Message();
        m.id = nextId();
        m.userId = userId;
        m.title = title;
        m.content = content;
        m.createTime = now();
        messages.add(m);
    }

    String newOrderCode() {
        return "DD" + Json.day(now()) + nextId();
    }

    /** A 6-digit code. */
    String smsDigits() {
        return String.format("%06d", random.nextInt(1000000));
    }

    String sign(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((text + "&key=" + signKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static final Comparator<Order> NEWEST_ORDER = new Comparator<Order>() {
        @Override
        public int compare(Order a, Order b) {
            int c = Long.compare(b.createTime, a.createTime);
            return c != 0 ? c : b.id.compareTo(a.id);
        }
    };

    // ------------------------------------------------------------------ seed

    private void load(JsonObject seed) {
        long now = now();
        JsonObject merchant = seed.getAsJsonObject("merchant");
        merCustId = str(merchant, "merCustId");
        payVersion = str(merchant, "version");
        signKey = str(merchant, "signKey");

        for (JsonElement e : arr(seed, "venders")) {
            JsonObject o = e.getAsJsonObject();
            Vender v = new Vender();
            v.id = str(o, "id");
            v.name = str(o, "name");
            venders.put(v.id, v);
        }
        for (JsonElement e : arr(seed, "accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = str(o, "id");
            a.account = str(o, "account");
            a.password = str(o, "password");
            a.name = str(o, "name");
            a.userType = str(o, "userType");
            a.tel = str(o, "tel");
            a.email = str(o, "email");
            a.photo = str(o, "photo");
            a.points = o.get("points").getAsInt();
            a.balance = o.get("balance").getAsDouble();
            a.acctStat = str(o, "acctStat");
            for (JsonElement ce : arr(o, "companies")) {
                JsonObject co = ce.getAsJsonObject();
                Company c = new Company();
                c.userId = str(co, "userId");
                c.venderId = str(co, "venderId");
                c.account = a;
                a.companies.add(c);
                companies.put(c.userId, c);
            }
            accounts.put(a.id, a);
        }
        for (JsonElement e : arr(seed, "categories")) {
            JsonObject o = e.getAsJsonObject();
            Category c = new Category();
            c.id = str(o, "id");
            c.venderId = str(o, "venderId");
            c.name = str(o, "name");
            c.icon = str(o, "icon");
            categories.put(c.id, c);
        }
        for (JsonElement e : arr(seed, "products")) {
            JsonObject o = e.getAsJsonObject();
            Product p = new Product();
            p.id = str(o, "id");
            p.cateId = str(o, "cateId");
            p.venderId = categories.get(p.cateId).venderId;
            p.name = str(o, "name");
            p.title = str(o, "title");
            p.price = o.get("price").getAsDouble();
            p.sold = o.get("sold").getAsInt();
            p.way = o.get("way").getAsInt();
            p.model = o.get("model").getAsInt();
            p.integral = o.get("integral").getAsInt();
            for (JsonElement ie : arr(o, "imgs")) {
                p.imgs.add(ie.getAsString());
            }
            p.graphics = str(o, "graphics");
            products.put(p.id, p);
        }
        for (JsonElement e : arr(seed, "banners")) {
            JsonObject o = e.getAsJsonObject();
            Banner b = new Banner();
            b.id = str(o, "id");
            b.venderId = str(o, "venderId");
            b.image = str(o, "image");
            banners.add(b);
        }
        for (JsonElement e : arr(seed, "areas")) {
            provinces.add(area(e.getAsJsonObject(), null, 1));
        }
        for (JsonElement e : arr(seed, "addresses")) {
            JsonObject o = e.getAsJsonObject();
            Address a = new Address();
            a.id = str(o, "id");
            a.accountId = str(o, "accountId");
            a.recipients = str(o, "recipients");
            a.iphone = str(o, "iphone");
            a.detail = str(o, "detail");
            a.areaId = str(o, "areaId");
            a.isDefault = o.get("isDefault").getAsBoolean();
            addresses.add(a);
        }
        for (JsonElement e : arr(seed, "notices")) {
            JsonObject o = e.getAsJsonObject();
            Notice n = new Notice();
            n.id = str(o, "id");
            n.venderId = str(o, "venderId");
            n.title = str(o, "title");
            n.content = str(o, "content");
            n.createTime = now - hours(o) * 3600000L;
            for (JsonElement r : arr(o, "readBy")) {
                n.readBy.add(r.getAsString());
            }
            notices.add(n);
        }
        for (JsonElement e : arr(seed, "messages")) {
            JsonObject o = e.getAsJsonObject();
            Message m = new Message();
            m.id = str(o, "id");
            m.userId = str(o, "userId");
            m.title = str(o, "title");
            m.content = str(o, "content");
            m.createTime = now - hours(o) * 3600000L;
            messages.add(m);
        }
        for (JsonElement e : arr(seed, "advice")) {
            JsonObject o = e.getAsJsonObject();
            Advice a = new Advice();
            a.id = str(o, "id");
            a.userId = str(o, "userId");
            a.venderId = companies.get(a.userId).venderId;
            a.title = str(o, "title");
            a.content = str(o, "content");
            a.phone = str(o, "phone");
            a.photos = str(o, "photos");
            a.makeTime = now - hours(o) * 3600000L;
            a.state = o.get("state").getAsInt();
            a.handleContent = str(o, "handleContent");
            a.handleImages = str(o, "handleImages");
            advice.add(a);
        }
        for (JsonElement e : arr(seed, "pointProducts")) {
            JsonObject o = e.getAsJsonObject();
            PointProduct p = new PointProduct();
            p.id = str(o, "id");
            p.name = str(o, "name");
            p.img = str(o, "img");
            p.integral = o.get("integral").getAsInt();
            p.stock = o.get("stock").getAsInt();
            pointProducts.put(p.id, p);
        }
        for (JsonElement e : arr(seed, "banks")) {
            JsonObject o = e.getAsJsonObject();
            Bank b = new Bank();
            b.id = str(o, "id");
            b.label = str(o, "label");
            b.value = str(o, "value");
            banks.add(b);
        }
        for (JsonElement e : arr(seed, "cards")) {
            JsonObject o = e.getAsJsonObject();
            Card c = new Card();
            c.id = str(o, "id");
            c.accountId = str(o, "accountId");
            c.cash = o.get("cash").getAsBoolean();
            c.bankId = str(o, "bankId");
            c.cardNo = str(o, "cardNo");
            c.mobile = str(o, "mobile");
            c.prov = str(o, "prov");
            c.area = str(o, "area");
            c.dcFlag = o.get("dcFlag").getAsInt();
            c.stats = str(o, "stats");
            c.bindTime = now - hours(o) * 3600000L;
            cards.add(c);
        }
        for (JsonElement e : arr(seed, "orders")) {
            loadOrder(e.getAsJsonObject(), now);
        }
    }

    private void loadOrder(JsonObject o, long now) {
        Order ord = new Order();
        ord.id = str(o, "id");
        ord.userId = str(o, "userId");
        Company c = companies.get(ord.userId);
        ord.accountId = c.account.id;
        ord.status = o.get("status").getAsInt();
        ord.ordWay = str(o, "ordWay");
        ord.ordStype = "1";
        ord.createTime = now - (long) (o.get("hoursAgo").getAsDouble() * 3600000L);
        ord.code = "DD" + Json.day(ord.createTime) + ord.id;
        ord.shippId = "S" + ord.id;
        Address ad = null;
        for (Address a : addresses) {
            if (a.id.equals(str(o, "addrId"))) {
                ad = a;
            }
        }
        ord.addrId = ad.id;
        ord.recipients = ad.recipients;
        ord.iphone = ad.iphone;
        ord.addr = fullAddress(ad);
        for (JsonElement ie : arr(o, "items")) {
            JsonObject io = ie.getAsJsonObject();
            Product p = products.get(str(io, "productId"));
            OrderItem it = new OrderItem();
            it.id = nextId();
            it.detailId = nextId();
            it.productId = p.id;
            it.cateId = p.cateId;
            it.count = io.get("count").getAsDouble();
            it.price = p.price;
            it.account = Json.round2(it.count * it.price);
            it.way = p.way;
            ord.items.add(it);
            if (ord.venderId == null) {
                ord.venderId = p.venderId;
            }
        }
        recount(ord);
        ord.payment = ord.ordPrices;
        ord.account = ord.ordPrices;
        ord.payWay = 1;
        if ("3".equals(ord.ordWay)) {
            ord.expireTime = ord.createTime + PAY_WINDOW_MS;
            if (ord.status != Model.TO_PAY && ord.status != Model.CLOSED) {
                ord.paidTime = ord.createTime + 60000L;
                ord.paidBy = "quick";
            }
        }
        if (ord.status >= Model.TO_TAKE && ord.status != Model.CLOSED) {
            ord.shipTime = ord.createTime + 3600000L;
        }
        if (ord.status == Model.DONE) {
            ord.doneTime = ord.createTime + 7200000L;
            ord.pointsGiven = true;
        }
        if (ord.status == Model.CLOSED) {
            ord.closeTime = ord.createTime + 600000L;
            ord.closeReason = str(o, "closeReason");
        }
        orders.put(ord.id, ord);
    }

    private Area area(JsonObject o, Area parent, int level) {
        Area a = new Area();
        a.id = str(o, "id");
        a.name = str(o, "name");
        a.level = level;
        a.parent = parent;
        areas.put(a.id, a);
        for (JsonElement e : arr(o, "children")) {
            a.children.add(area(e.getAsJsonObject(), a, level + 1));
        }
        return a;
    }

    private static long hours(JsonObject o) {
        JsonElement e = o.get("hoursAgo");
        return e == null ? 0 : e.getAsLong();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
