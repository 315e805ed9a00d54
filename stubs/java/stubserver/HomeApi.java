/* Stand-in for the app's backend server (not served by any registry here): banners, categories and products. */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Model.Account;
import stubserver.Model.Banner;
import stubserver.Model.Category;
import stubserver.Model.Company;
import stubserver.Model.Product;
import stubserver.Model.Vender;

/** Endpoints of the catalogue, each for the company of the user id it is given. */
final class HomeApi implements Endpoint {

    static final String BANNERS = "app/1/sysParamList.json";
    static final String CATEGORIES = "app/1/cateGoryList.json";
    static final String INDEX_PRODUCTS = "app/1/indexProduct.json";
    static final String MORE_PRODUCTS = "app/1/MoreProduct.json";
    static final String MORE_CATEGORIES = "app/1/indexMoreCate.json";
    static final String PRODUCT = "app/1/indexByIdProduct.json";
    static final String DEALER = "app/1/findDealerByCus.json";
    /** Tiles the home grid shows before its own "more" tile. */
    static final int GRID = 7;

    static void register(StubServer server) {
        HomeApi api = new HomeApi();
        for (String p : new String[]{BANNERS, CATEGORIES, INDEX_PRODUCTS, MORE_PRODUCTS, MORE_CATEGORIES, PRODUCT,
                DEALER}) {
            server.register(p, api);
        }
    }

    @Override
    public Object handle(Request req, Store st) throws Failure {
        String p = req.path;
        if (BANNERS.equals(p)) {
            return banners(req, st);
        } else if (CATEGORIES.equals(p)) {
            return categories(req, st);
        } else if (INDEX_PRODUCTS.equals(p)) {
            return indexProducts(req, st);
        } else if (MORE_PRODUCTS.equals(p)) {
            return moreProducts(req, st);
        } else if (MORE_CATEGORIES.equals(p)) {
            return moreCategories(req, st);
        } else if (PRODUCT.equals(p)) {
            return product(req, st);
        } else if (DEALER.equals(p)) {
            return dealer(req, st);
        }
        throw new Failure("未知接口");
    }

    private Object banners(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        List<Object> out = Json.list();
        for (Banner b : st.banners) {
            if (b.venderId.length() == 0 || b.venderId.equals(c.venderId)) {
                out.add(Json.obj("id", b.id, "image", b.image));
            }
        }
        if (out.isEmpty()) {
            throw new Failure("暂无广告");
        }
        return out;
    }

    private List<Category> categoriesOf(String venderId, Store st) {
        List<Category> out = new ArrayList<Category>();
        for (Category c : st.categories.values()) {
            if (c.venderId.equals(venderId)) {
                out.add(c);
            }
        }
        return out;
    }

    /** The first categories of the company: [{id, cateName, col1 (icon path)}]. */
    private Object categories(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        List<Category> all = categoriesOf(c.venderId, st);
        if (all.isEmpty()) {
            throw new Failure("暂无商品分类");
        }
        List<Object> out = Json.list();
        for (Category cat : all.subList(0, Math.min(GRID, all.size()))) {
            out.add(Json.obj("id", cat.id, "cateName", cat.name, "col1", cat.icon));
        }
        return out;
    }

    /** All categories of the company, 8 a page: [{cateId, cateName, col1}]. */
    private Object moreCategories(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        int page = req.page();
        List<Category> part = Json.page(categoriesOf(c.venderId, st), page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "暂无商品分类" : "没有更多分类了");
        }
        List<Object> out = Json.list();
        for (Category cat : part) {
            out.add(Json.obj("cateId", cat.id, "cateName", cat.name, "col1", cat.icon));
        }
        return out;
    }

    /** The company's products in catalogue order, 8 a page. */
    private Object indexProducts(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        List<Product> all = new ArrayList<Product>();
        for (Product p : st.products.values()) {
            if (p.venderId.equals(c.venderId)) {
                all.add(p);
            }
        }
        int page = req.page();
        List<Product> part = Json.page(all, page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "暂无商品" : "没有更多商品了");
        }
        List<Object> out = Json.list();
        for (Product p : part) {
            out.add(productJson(p, st));
        }
        return out;
    }

    /** The products of one category (cateId), 8 a page. */
    private Object moreProducts(Request req, Store st) throws Failure {
        String cateId = req.need("cateId", "请选择商品分类");
        Category cat = st.categories.get(cateId);
        if (cat == null) {
            throw new Failure("商品分类不存在");
        }
        String userId = req.opt("userId");
        if (userId.length() > 0) {
            st.company(userId);
        }
        List<Product> all = new ArrayList<Product>();
        for (Product p : st.products.values()) {
            if (p.cateId.equals(cateId)) {
                all.add(p);
            }
        }
        int page = req.page();
        List<Product> part = Json.page(all, page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "该分类暂无商品" : "没有更多商品了");
        }
        List<Object> out = Json.list();
        for (Product p : part) {
            out.add(productJson(p, st));
        }
        return out;
    }

    /** A product as the home list and the category list read it. */
    static Map<String, Object> productJson(Product p, Store st) {
        Vender v = st.vender(p.venderId);
        return Json.obj("majorId", p.id, "majorName", p.name, "majorProName", p.name, "majorTitle", p.title,
                "majorSprice", p.price, "majorCount", String.valueOf(p.sold),
                "majorWay", unit(p), "majorModel", p.model,
                "majorImg", p.imgs.isEmpty() ? "" : p.imgs.get(0), "cateId", p.cateId,
                "venderId", v.id, "venderName", v.name);
    }

    /** The price unit a product is sold by, as the app shows it. */
    static String unit(Product p) {
        return p.way == 1 ? "元/吨" : "元/袋";
    }

    /** majorId; RESULT {img:[paths], comIntegral, graphics (detail picture path), ...}. */
    private Object product(Request req, Store st) throws Failure {
        Product p = st.product(req.need("majorId", "请选择商品"));
        List<Object> imgs = Json.list();
        imgs.addAll(p.imgs);
        Map<String, Object> m = productJson(p, st);
        m.put("img", imgs);
        m.put("comIntegral", String.valueOf(p.integral));
        m.put("graphics", p.graphics == null || p.graphics.length() == 0 ? "暂无图文详情" : p.graphics);
        return m;
    }

    /** The dealer of the customer's company: RESULT {id (the dealer's user id), name}. */
    private Object dealer(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        for (Company d : st.companies.values()) {
            Account a = d.account;
            if ("2".equals(a.userType) && d.venderId.equals(c.venderId) && d != c) {
                return Json.obj("id", d.userId, "name", a.name, "photo", a.photo);
            }
        }
        throw new Failure("暂无可联系的经销商");
    }
}
