/* Stand-in for the app's backend server (not served by any registry here): login, profile, addresses, areas and the points shop. */
package stubserver;

import java.util.List;
import java.util.Map;

import stubserver.Model.Account;
import stubserver.Model.Address;
import stubserver.Model.Area;
import stubserver.Model.Company;
import stubserver.Model.Exchange;
import stubserver.Model.PointProduct;
import stubserver.Model.Vender;

/** Endpoints of the account: login, userInfo, password, addresses, area tree, points shop. */
final class AccountApi implements Endpoint {

    static final String LOGIN = "app/1/login.json";
    static final String USER_INFO = "app/1/userInfo.json";
    static final String MODIFY_PASS = "app/1/userModificationPass.json";
    static final String USER_ADDRESS = "app/1/userAddress.json";
    static final String AREA_LIST = "app/1/selAreaList.json";
    static final String CREATE_ADDRESS = "app/1/createAddress.json";
    static final String DELETE_ADDRESS = "app/1/deleteAddress.json";
    static final String SET_DEFAULT = "app/1/setDefaultAddress.json";
    static final String DEFAULT_ADDR = "app/1/getDefaultAddr.json";
    static final String POINT_PRODUCTS = "app/1/comProductList.json";
    static final String CHANGE_PRODUCT = "app/1/changeProduct.json";

    static void register(StubServer server) {
        AccountApi api = new AccountApi();
        for (String p : new String[]{LOGIN, USER_INFO, MODIFY_PASS, USER_ADDRESS, AREA_LIST, CREATE_ADDRESS,
                DELETE_ADDRESS, SET_DEFAULT, DEFAULT_ADDR, POINT_PRODUCTS, CHANGE_PRODUCT}) {
            server.register(p, api);
        }
    }

    @Override
    public Object handle(Request req, Store st) throws Failure {
        String p = req.path;
        if (LOGIN.equals(p)) {
            return login(req, st);
        } else if (USER_INFO.equals(p)) {
            return userInfo(req, st);
        } else if (MODIFY_PASS.equals(p)) {
            return modifyPass(req, st);
        } else if (USER_ADDRESS.equals(p)) {
            return userAddress(req, st);
        } else if (AREA_LIST.equals(p)) {
            return areaList(st);
        } else if (CREATE_ADDRESS.equals(p)) {
            return createAddress(req, st);
        } else if (DELETE_ADDRESS.equals(p)) {
            return deleteAddress(req, st);
        } else if (SET_DEFAULT.equals(p)) {
            return setDefault(req, st);
        } else if (DEFAULT_ADDR.equals(p)) {
            return defaultAddr(req, st);
        } else if (POINT_PRODUCTS.equals(p)) {
            return pointProducts(req, st);
        } else if (CHANGE_PRODUCT.equals(p)) {
            return changeProduct(req, st);
        }
        throw new Failure("未知接口");
    }

    /** account + password; RESULT {id, name, photo, userType, vender, userList:[{id, vender:{id,name}}]}. */
    private Object login(Request req, Store st) throws Failure {
        String login = req.need("account", "请输入账号");
        String pwd = req.need("password", "密码不能为空");
        Account a = st.account(login);
        if (a == null || !a.password.equals(pwd)) {
            throw new Failure("账号或密码错误");
        }
        if ("C".equals(a.acctStat) || "D".equals(a.acctStat)) {
            throw new Failure("账号已停用，请与管理员联系");
        }
        if (a.companies.isEmpty()) {
            throw new Failure("该账号未关联公司，请与管理员联系");
        }
        a.lastLogin = st.now();
        List<Object> userList = Json.list();
        for (Company c : a.companies) {
            userList.add(Json.obj("id", c.userId, "vender", venderJson(st.vender(c.venderId))));
        }
        Company first = a.companies.get(0);
        return Json.obj("id", first.userId, "loginName", a.account, "name", a.name, "photo", a.photo,
                "tel", a.tel, "userType", a.userType, "vender", venderJson(st.vender(first.venderId)),
                "userList", userList);
    }

    static Map<String, Object> venderJson(Vender v) {
        return Json.obj("id", v.id, "name", v.name);
    }

    private Object userInfo(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        Account a = c.account;
        return Json.obj("id", c.userId, "loginName", a.account, "name", a.name, "tel", a.tel, "email", a.email,
                "photo", a.photo, "userType", a.userType, "vender", venderJson(st.vender(c.venderId)));
    }

    private Object modifyPass(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        String pwd = req.need("pwd", "新密码不能为空");
        if (pwd.length() < 6) {
            throw new Failure("新密码不能少于6位");
        }
        if (pwd.equals(c.account.password)) {
            throw new Failure("新密码不能与旧密码相同");
        }
        c.account.password = pwd;
        return "密码修改成功，请重新登录";
    }

    // ------------------------------------------------------------------ addresses

    private Object userAddress(Request req, Store st) throws Failure {
        Account a = st.company(req.get("userId")).account;
        List<Address> list = st.addressesOf(a.id);
        if (list.isEmpty()) {
            throw new Failure("暂无收货地址");
        }
        List<Object> out = Json.list();
        for (Address ad : list) {
            out.add(addressJson(ad, st));
        }
        return out;
    }

    /** {id, addr (street), addrStatus "1"/"0", iphone, recipients, country:[{type 2/3/4,id,name}], city:{id,name} (zone)}. */
    static Map<String, Object> addressJson(Address ad, Store st) {
        List<Object> country = Json.list();
        Map<String, Object> zone = Json.obj("id", "", "name", "");
        Area a = st.areas.get(ad.areaId);
        if (a != null) {
            for (Area x : st.areaPath(a)) {
                if (x.level <= 3) {
                    country.add(Json.obj("type", x.level + 1, "id", x.id, "name", x.name));
                } else {
                    zone = Json.obj("id", x.id, "name", x.name);
                }
            }
        }
        return Json.obj("id", ad.id, "addr", ad.detail, "addrStatus", ad.isDefault ? "1" : "0", "iphone", ad.iphone,
                "recipients", ad.recipients, "areaId", ad.areaId, "country", country, "city", zone);
    }

    /** [{id,name,shi:[{id,name,qu:[{id,name,pq:[{id,name}]}]}]}]. */
    private Object areaList(Store st) {
        List<Object> out = Json.list();
        for (Area prov : st.provinces) {
            List<Object> shi = Json.list();
            for (Area city : prov.children) {
                List<Object> qu = Json.list();
                for (Area dist : city.children) {
                    List<Object> pq = Json.list();
                    for (Area zone : dist.children) {
                        pq.add(Json.obj("id", zone.id, "name", zone.name));
                    }
                    qu.add(Json.obj("id", dist.id, "name", dist.name, "pq", pq));
                }
                shi.add(Json.obj("id", city.id, "name", city.name, "qu", qu));
            }
            out.add(Json.obj("id", prov.id, "name", prov.name, "shi", shi));
        }
        return out;
    }

    /** Adds (addrId "") or edits an address; areaId is the zone (片区) id. RESULT {id}. */
    private Object createAddress(Request req, Store st) throws Failure {
        Account a = st.company(req.get("userId")).account;
        String recipients = req.need("recipients", "请填写收货人");
        String iphone = req.need("iphone", "请填写联系电话");
        if (!Json.digits(iphone.replace("-", ""), 7, 12)) {
            throw new Failure("联系电话格式不正确");
        }
        String detail = req.need("addr", "请填写详细地址");
        String areaId = req.need("areaId", "请选择所在片区");
        Area zone = st.areas.get(areaId);
        if (zone == null || zone.level != 4) {
            throw new Failure("请选择所在片区");
        }
        String addrId = req.opt("addrId");
        Address ad;
        if (addrId.length() == 0) {
            ad = new Address();
            ad.id = st.nextId();
            ad.accountId = a.id;
            ad.isDefault = st.defaultAddress(a) == null;
            st.addresses.add(ad);
        } else {
            ad = st.address(a, addrId);
        }
        ad.recipients = recipients;
        ad.iphone = iphone;
        ad.detail = detail;
        ad.areaId = areaId;
        return Json.obj("id", ad.id, "addrStatus", ad.isDefault ? "1" : "0");
    }

    private Object deleteAddress(Request req, Store st) throws Failure {
        Account a = st.company(req.get("userId")).account;
        Address ad = st.address(a, req.need("addrId", "请选择地址"));
        st.addresses.remove(ad);
        if (ad.isDefault) {
            List<Address> rest = st.addressesOf(a.id);
            if (!rest.isEmpty()) {
                rest.get(0).isDefault = true;
            }
        }
        return "删除成功";
    }

    /** The app sends the address id under the key areaId. */
    private Object setDefault(Request req, Store st) throws Failure {
        Account a = st.company(req.get("userId")).account;
        String id = req.opt("addrId").length() > 0 ? req.opt("addrId") : req.need("areaId", "请选择地址");
        Address ad = st.address(a, id);
        for (Address x : st.addressesOf(a.id)) {
            x.isDefault = x == ad;
        }
        return "设置成功";
    }

    /** RESULT {id, recipients, iphone, addr (full text)}; STATUS 0 when there is none. */
    private Object defaultAddr(Request req, Store st) throws Failure {
        Account a = st.company(req.get("userId")).account;
        Address ad = st.defaultAddress(a);
        if (ad == null) {
            throw new Failure("暂无默认收货地址");
        }
        return Json.obj("id", ad.id, "recipients", ad.recipients, "iphone", ad.iphone, "addr", st.fullAddress(ad),
                "areaId", ad.areaId);
    }

    // ------------------------------------------------------------------ points shop

    /** One element {account: points, prolist: page of 8 [{proId, proName, proImg, proIntegral, stock}]}. */
    private Object pointProducts(Request req, Store st) throws Failure {
        Account a = st.company(req.get("userId")).account;
        List<PointProduct> all = new java.util.ArrayList<PointProduct>(st.pointProducts.values());
        int page = req.page();
        List<PointProduct> part = Json.page(all, page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "暂无积分商品" : "没有更多商品了");
        }
        List<Object> prolist = Json.list();
        for (PointProduct p : part) {
            prolist.add(Json.obj("proId", p.id, "proName", p.name, "proImg", p.img, "proIntegral", p.integral,
                    "stock", String.valueOf(p.stock)));
        }
        List<Object> out = Json.list();
        out.add(Json.obj("account", a.points, "prolist", prolist));
        return out;
    }

    /** Exchanges points for a product: userId, proId, proNum, proJiFen, addrId. */
    private Object changeProduct(Request req, Store st) throws Failure {
        Account a = st.company(req.get("userId")).account;
        PointProduct p = st.pointProducts.get(req.need("proId", "请选择商品"));
        if (p == null) {
            throw new Failure("商品不存在");
        }
        int num;
        try {
            num = Integer.parseInt(req.need("proNum", "请填写兑换数量"));
        } catch (NumberFormatException e) {
            throw new Failure("兑换数量不合法");
        }
        if (num <= 0) {
            throw new Failure("兑换数量不合法");
        }
        int cost = num * p.integral;
        String sent = req.opt("proJiFen");
        if (sent.length() > 0) {
            try {
                if (Math.abs(Double.parseDouble(sent) - cost) > 1e-6) {
                    throw new Failure("兑换积分计算有误");
                }
            } catch (NumberFormatException e) {
                throw new Failure("兑换积分计算有误");
            }
        }
        Address ad = st.address(a, req.need("addrId", "还未选择收货地址"));
        if (p.stock < num) {
            throw new Failure("库存不足");
        }
        if (a.points < cost) {
            throw new Failure("您的积分不足");
        }
        a.points -= cost;
        p.stock -= num;
        Exchange ex = new Exchange();
        ex.id = st.nextId();
        ex.accountId = a.id;
        ex.productId = p.id;
        ex.num = num;
        ex.points = cost;
        ex.addrId = ad.id;
        ex.time = st.now();
        st.exchanges.add(ex);
        st.addMessage(req.get("userId"), "积分兑换成功",
                "您已使用" + cost + "积分兑换" + p.name + "×" + num + "，将寄往" + st.fullAddress(ad));
        return "兑换成功";
    }
}
