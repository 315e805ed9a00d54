/* Stand-in for the app's backend server (not served by any registry here): payment, bank cards, balance and withdrawal. */
package stubserver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Model.Account;
import stubserver.Model.Area;
import stubserver.Model.Bank;
import stubserver.Model.Card;
import stubserver.Model.Company;
import stubserver.Model.Order;
import stubserver.Model.PayRequest;
import stubserver.Model.SmsCode;
import stubserver.Model.Withdrawal;

/**
 * Payment of online orders (quick pay through the bank page, Alipay, WeChat, UnionPay), payment
 * cards bound with an SMS code, withdrawal cards, balance and withdrawal. SMS codes are made
 * here and kept in Store.smsCodes (Store.lastSmsCode(), Store.smsCode(order_id)).
 */
final class PayApi implements Endpoint {

    static final String BALANCE = "npay/ye_personal_user.json";
    static final String WITHDRAW = "npay/qx_personal_user.json";
    static final String CASH_CARDS = "npay/qxk_personal_user_list.json";
    static final String CASH_BIND = "npay/bkqx_personal_user.json";
    static final String PAY_CARDS = "npay/kj_personal_user_list.json";
    static final String PAY_CARDS_ALL = "npay/kjbk_personal_user_list.json";
    static final String BIND_CODE = "npay/kjdx_personal_user.json";
    static final String BIND = "npay/kj_personal_user.json";
    static final String UNBIND_CODE = "npay/jbdx_personal_user.json";
    static final String UNBIND = "npay/jb_personal_user.json";
    static final String BANKS = "npay/kj_pay_List.json";
    static final String BANK_AREAS = "npay/kh_area_list.json";
    static final String QUICK_PAY = "npay/ptzgjx_app_npay.json";
    static final String NPAY = "npay/app_npay.json";
    /** The bank's page the app's web view posts the quick-pay / card-binding form to. */
    static final String PAY_PAGE = "npay/pay_page.json";
    static final String ALIPAY = "alipay/orderPay.json";
    static final String WXPAY = "wxpay/orderPay.json";
    static final String UNIONPAY = "unionpay/AppConsume.json";
    static final String UNIONPAY_NOTIFY = "ration/unionpay/AppConsume.json";

    /** Endpoints whose callers read a failure as {resp_desc}. */
    private static final Set<String> DESC = new HashSet<String>(Arrays.asList(BALANCE, WITHDRAW, CASH_BIND,
            UNBIND_CODE, UNBIND));

    static void register(StubServer server) {
        PayApi api = new PayApi();
        for (String p : new String[]{BALANCE, WITHDRAW, CASH_CARDS, CASH_BIND, PAY_CARDS, PAY_CARDS_ALL, BIND_CODE,
                BIND, UNBIND_CODE, UNBIND, BANKS, BANK_AREAS, QUICK_PAY, NPAY, PAY_PAGE, ALIPAY, WXPAY, UNIONPAY,
                UNIONPAY_NOTIFY}) {
            server.register(p, api);
        }
    }

    @Override
    public Object handle(Request req, Store st) throws Failure {
        try {
            return route(req, st);
        } catch (Failure f) {
            if (DESC.contains(req.path) && f.getResult() instanceof String) {
                throw new Failure(f.getMessage(), Json.obj("resp_desc", f.getMessage()));
            }
            throw f;
        }
    }

    private Object route(Request req, Store st) throws Failure {
        String p = req.path;
        if (BALANCE.equals(p)) {
            return balance(req, st);
        } else if (WITHDRAW.equals(p)) {
            return withdraw(req, st);
        } else if (CASH_CARDS.equals(p)) {
            return cashCards(req, st);
        } else if (CASH_BIND.equals(p)) {
            return cashBind(req, st);
        } else if (PAY_CARDS.equals(p)) {
            return payCards(req, st, true);
        } else if (PAY_CARDS_ALL.equals(p)) {
            return payCards(req, st, false);
        } else if (BIND_CODE.equals(p)) {
            return bindCode(req, st);
        } else if (BIND.equals(p)) {
            return bind(req, st);
        } else if (UNBIND_CODE.equals(p)) {
            return unbindCode(req, st);
        } else if (UNBIND.equals(p)) {
            return unbind(req, st);
        } else if (BANKS.equals(p)) {
            return banks(st);
        } else if (BANK_AREAS.equals(p)) {
            return bankAreas(st);
        } else if (QUICK_PAY.equals(p)) {
            return quickPay(req, st);
        } else if (NPAY.equals(p)) {
            return npay(req, st);
        } else if (PAY_PAGE.equals(p)) {
            return payPage(req, st);
        } else if (ALIPAY.equals(p)) {
            return alipay(req, st);
        } else if (WXPAY.equals(p)) {
            return wxpay(req, st);
        } else if (UNIONPAY.equals(p)) {
            return unionpay(req, st);
        } else if (UNIONPAY_NOTIFY.equals(p)) {
            return unionNotify(req, st);
        }
        throw new Failure("未知接口");
    }

    private static Account account(Request req, Store st) throws Failure {
        return st.company(req.get("user_id")).account;
    }

    // ------------------------------------------------------------------ balance and withdrawal

    /** RESULT {balance, acct_stat}. */
    private Object balance(Request req, Store st) throws Failure {
        Account a = account(req, st);
        return Json.obj("balance", Json.round2(a.balance), "acct_stat", a.acctStat, "user_id", req.opt("user_id"));
    }

    /** trans_amt, cash_bind_card_id, user_id: takes the amount from the balance to the card. */
    private Object withdraw(Request req, Store st) throws Failure {
        Account a = account(req, st);
        Card card = card(st, a, req.need("cash_bind_card_id", "请选择取现银行卡"), Boolean.TRUE);
        double amt = Json.round2(Json.positive(req.opt("trans_amt"), "提现金额不合法"));
        if (!"N".equals(a.acctStat)) {
            throw new Failure("账户状态异常，无法提现");
        }
        if (amt > Json.round2(a.balance)) {
            throw new Failure("余额不足");
        }
        a.balance = Json.round2(a.balance - amt);
        Withdrawal w = new Withdrawal();
        w.id = st.nextId();
        w.accountId = a.id;
        w.cardId = card.id;
        w.amount = amt;
        w.time = st.now();
        st.withdrawals.add(w);
        st.addMessage(req.opt("user_id"), "提现申请已提交",
                "提现￥" + Json.money(amt) + "至" + Json.maskCard(card.cardNo) + "，余额￥" + Json.money(a.balance) + "。");
        return Json.obj("resp_desc", "提现申请已提交", "balance", a.balance, "trans_amt", Json.money(amt));
    }

    // ------------------------------------------------------------------ cards

    private Card card(Store st, Account a, String id, Boolean cash) throws Failure {
        for (Card c : st.cards) {
            if (c.id.equals(id) && c.accountId.equals(a.id) && (cash == null || c.cash == cash.booleanValue())) {
                return c;
            }
        }
        throw new Failure("银行卡不存在");
    }

    private Map<String, Object> cardJson(Card c, Store st) {
        Bank b = st.bank(c.bankId);
        return Json.obj(c.cash ? "cashBindCardId" : "bindCardId", c.id, "bankId", c.bankId,
                "bankName", b == null ? "" : b.label, "cardNo", Json.maskCard(c.cardNo), "dcFlag", c.dcFlag,
                "stats", c.stats);
    }

    /** Withdrawal cards: [{bankId, cashBindCardId, cardNo, dcFlag, stats}]. */
    private Object cashCards(Request req, Store st) throws Failure {
        Account a = account(req, st);
        List<Card> cards = st.cardsOf(a.id, true);
        if (cards.isEmpty()) {
            throw new Failure("暂无取现银行卡，请先绑卡");
        }
        List<Object> out = Json.list();
        for (Card c : cards) {
            out.add(cardJson(c, st));
        }
        return out;
    }

    /** Payment cards: {card_list:[{bankId, bindCardId, cardNo, dcFlag, stats}]} (or the bare list). */
    private Object payCards(Request req, Store st, boolean wrapped) throws Failure {
        Account a = account(req, st);
        List<Card> cards = st.cardsOf(a.id, false);
        if (cards.isEmpty()) {
            throw new Failure("暂无支付银行卡，请先绑卡");
        }
        List<Object> list = Json.list();
        for (Card c : cards) {
            list.add(cardJson(c, st));
        }
        return wrapped ? Json.obj("card_list", list) : list;
    }

    /** Checks card number, bank and the bank's province/city; returns the bank. */
    private Bank checkCard(Request req, Store st, Account a, boolean cash) throws Failure {
        String no = req.opt("card_no").replace(" ", "");
        if (!Json.digits(no, 12, 19)) {
            throw new Failure("请填写正确的银行卡号");
        }
        Bank b = st.bank(req.opt("bank_id"));
        if (b == null) {
            throw new Failure("请选择开户银行");
        }
        Area prov = st.areas.get(req.opt("card_prov"));
        Area city = st.areas.get(req.opt("card_area"));
        if (prov == null || city == null || prov.level != 1 || city.parent != prov) {
            throw new Failure("请选择开户行所在地");
        }
        for (Card c : st.cardsOf(a.id, cash)) {
            if (c.cardNo.equals(no)) {
                throw new Failure("该银行卡已绑定");
            }
        }
        return b;
    }

    private Card newCard(Request req, Store st, Account a, Bank b, boolean cash) {
        Card c = new Card();
        c.id = st.nextId();
        c.accountId = a.id;
        c.cash = cash;
        c.bankId = b.value;
        c.cardNo = req.opt("card_no").replace(" ", "");
        c.mobile = req.opt("card_mobile");
        c.prov = req.opt("card_prov");
        c.area = req.opt("card_area");
        c.dcFlag = c.cardNo.length() == 16 ? 1 : 0;
        c.bindTime = st.now();
        st.cards.add(c);
        return c;
    }

    /** Binds a withdrawal card: user_id, card_no, bank_id, card_prov, card_area. RESULT {resp_desc}. */
    private Object cashBind(Request req, Store st) throws Failure {
        Account a = account(req, st);
        Bank b = checkCard(req, st, a, true);
        Card c = newCard(req, st, a, b, true);
        c.stats = "1";
        return Json.obj("resp_desc", "绑卡成功", "cashBindCardId", c.id);
    }

    private static boolean mobile(String m) {
        return Json.digits(m, 11, 11) && m.startsWith("1");
    }

    private SmsCode newCode(Store st, Account a, String mobile, String purpose) {
        SmsCode s = new SmsCode();
        s.orderId = st.nextId() + st.smsDigits().substring(0, 3);
        s.orderDate = Json.day(st.now());
        s.accountId = a.id;
        s.mobile = mobile;
        s.code = st.smsDigits();
        s.purpose = purpose;
        s.expiresAt = st.now() + Store.SMS_VALID_MS;
        st.smsCodes.add(s);
        return s;
    }

    private SmsCode checkCode(Store st, Account a, String orderId, String code, String purpose) throws Failure {
        SmsCode s = orderId.length() == 0 ? null : st.smsCode(orderId);
        if (s == null || !s.accountId.equals(a.id) || !s.purpose.equals(purpose)) {
            throw new Failure("请先获取验证码");
        }
        if (s.used) {
            throw new Failure("验证码已失效，请重新获取");
        }
        if (st.now() > s.expiresAt) {
            throw new Failure("验证码已过期，请重新获取");
        }
        if (s.tries >= 5) {
            throw new Failure("验证码错误次数过多，请重新获取");
        }
        if (code.length() == 0) {
            throw new Failure("请填写验证码");
        }
        if (!code.equals(s.code)) {
            s.tries++;
            throw new Failure("验证码错误");
        }
        s.used = true;
        return s;
    }

    /** Sends the code for binding a payment card: user_id, card_no, bank_id, card_prov, card_area, card_mobile. RESULT {order_id}. */
    private Object bindCode(Request req, Store st) throws Failure {
        Account a = account(req, st);
        Bank b = checkCard(req, st, a, false);
        String m = req.opt("card_mobile");
        if (!mobile(m)) {
            throw new Failure("请填写正确的手机号");
        }
        SmsCode s = newCode(st, a, m, "bind");
        s.cardNo = req.opt("card_no").replace(" ", "");
        s.bankId = b.value;
        s.prov = req.opt("card_prov");
        s.area = req.opt("card_area");
        return Json.obj("order_id", s.orderId, "order_date", s.orderDate);
    }

    /**
     * Binds the payment card after the code check: the same keys plus sms_code, order_id. The
     * card is kept (stats "0") and the RESULT {url, sign, version, merCustId, cmdId, params}
     * is the bank page that confirms it (stats "1").
     */
    private Object bind(Request req, Store st) throws Failure {
        Account a = account(req, st);
        Bank b = checkCard(req, st, a, false);
        SmsCode s = st.smsCode(req.opt("order_id"));
        if (s != null && s.cardNo != null && !s.cardNo.equals(req.opt("card_no").replace(" ", ""))) {
            throw new Failure("银行卡号与获取验证码时不一致");
        }
        if (s != null && !s.mobile.equals(req.opt("card_mobile"))) {
            throw new Failure("手机号与获取验证码时不一致");
        }
        checkCode(st, a, req.opt("order_id"), req.opt("sms_code"), "bind");
        Card c = newCard(req, st, a, b, false);
        c.stats = "0";
        PayRequest pr = payRequest(st, "bind", null, 0);
        pr.cardId = c.id;
        return Json.obj("url", req.base() + "/" + PAY_PAGE, "sign", pr.sign, "version", st.payVersion,
                "merCustId", st.merCustId, "cmdId", "UserBindCard", "params", "card_id=" + c.id,
                "bindCardId", c.id);
    }

    /** Sends the code for unbinding: user_id, user_mobile (the account's or a card's phone). RESULT {order_id, order_date}. */
    private Object unbindCode(Request req, Store st) throws Failure {
        Account a = account(req, st);
        String m = req.opt("user_mobile");
        if (!mobile(m)) {
            throw new Failure("请填写正确的手机号");
        }
        boolean known = m.equals(a.tel);
        for (Card c : st.cards) {
            known |= c.accountId.equals(a.id) && m.equals(c.mobile);
        }
        if (!known) {
            throw new Failure("手机号与预留手机号不一致");
        }
        SmsCode s = newCode(st, a, m, "unbind");
        return Json.obj("order_id", s.orderId, "order_date", s.orderDate);
    }

    /**
     * Unbinds a card after the code check: user_id, card_id, sms_code, sms_order_id,
     * sms_order_date, card_mobile, card_buss_type ("2" payment card, "0" withdrawal card). RESULT {resp_desc}.
     */
    private Object unbind(Request req, Store st) throws Failure {
        Account a = account(req, st);
        String type = req.opt("card_buss_type");
        Boolean cash = "2".equals(type) ? Boolean.FALSE : "0".equals(type) ? Boolean.TRUE : null;
        Card c = card(st, a, req.need("card_id", "请选择银行卡"), cash);
        String orderId = req.opt("sms_order_id");
        SmsCode s = st.smsCode(orderId);
        if (s != null && req.opt("sms_order_date").length() > 0 && !s.orderDate.equals(req.opt("sms_order_date"))) {
            throw new Failure("验证码已失效，请重新获取");
        }
        if (s != null && req.opt("card_mobile").length() > 0 && !s.mobile.equals(req.opt("card_mobile"))) {
            throw new Failure("手机号与获取验证码时不一致");
        }
        checkCode(st, a, orderId, req.opt("sms_code"), "unbind");
        st.cards.remove(c);
        return Json.obj("resp_desc", "解绑成功");
    }

    /** [{id, label, value}]. */
    private Object banks(Store st) {
        List<Object> out = Json.list();
        for (Bank b : st.banks) {
            out.add(Json.obj("id", b.id, "label", b.label, "value", b.value));
        }
        return out;
    }

    /** Provinces with their cities: [{id, name, pq:[{id, name}]}]. */
    private Object bankAreas(Store st) {
        List<Object> out = Json.list();
        for (Area prov : st.provinces) {
            List<Object> cities = Json.list();
            for (Area city : prov.children) {
                cities.add(Json.obj("id", city.id, "name", city.name));
            }
            out.add(Json.obj("id", prov.id, "name", prov.name, "pq", cities));
        }
        return out;
    }

    // ------------------------------------------------------------------ paying orders

    private Order payable(Store st, String orderId, String userId) throws Failure {
        Order o = st.order(orderId, "订单不存在");
        if (userId.length() > 0 && !userId.equals(o.userId)) {
            throw new Failure("无权支付该订单");
        }
        if (o.status == Model.CLOSED) {
            throw new Failure("订单已取消");
        }
        if (o.status != Model.TO_PAY) {
            throw new Failure("订单已支付");
        }
        return o;
    }

    private void checkAmount(Request req, Order o) throws Failure {
        String cash = req.opt("cashnum");
        if (cash.length() == 0) {
            return;
        }
        try {
            if (Math.abs(Double.parseDouble(cash) - o.payment) > 0.005) {
                throw new Failure("支付金额与订单金额不符");
            }
        } catch (NumberFormatException e) {
            throw new Failure("支付金额不合法");
        }
    }

    private PayRequest payRequest(Store st, String channel, Order o, double amount) {
        PayRequest pr = new PayRequest();
        pr.id = st.nextId();
        pr.channel = channel;
        pr.orderId = o == null ? null : o.id;
        pr.amount = amount;
        pr.time = st.now();
        pr.sign = st.sign(channel + "|" + pr.orderId + "|" + Json.money(amount) + "|" + pr.id);
        st.payRequests.add(pr);
        return pr;
    }

    private void paid(Store st, Order o, String by) {
        o.status = Model.TO_SEND;
        o.paidTime = st.now();
        o.paidBy = by;
        st.addMessage(o.userId, "支付成功", "您的订单" + o.code + "已支付￥" + Json.money(o.payment) + "，等待发货。");
    }

    /** order_id, user_id: RESULT {cmdId, merCustId, params, url, version, sign} of the bank's quick-pay page. */
    private Object quickPay(Request req, Store st) throws Failure {
        Order o = payable(st, req.need("order_id", "请选择订单"), req.opt("user_id"));
        PayRequest pr = payRequest(st, "quick", o, o.payment);
        return Json.obj("cmdId", "QuickPay", "merCustId", st.merCustId, "version", st.payVersion,
                "url", req.base() + "/" + PAY_PAGE, "sign", pr.sign,
                "params", "order_id=" + o.id + "&ord_amt=" + Json.money(o.payment) + "&pay_id=" + pr.id);
    }

    /**
     * The bank page: cmd_id, mer_cust_id, version, check_value (the sign handed out). Completes
     * the quick payment (order to send) or the card binding (card usable).
     */
    private Object payPage(Request req, Store st) {
        String sign = req.opt("check_value");
        PayRequest pr = null;
        for (PayRequest x : st.payRequests) {
            if (x.sign.equals(sign)) {
                pr = x;
            }
        }
        String cmd = req.opt("cmd_id");
        if (pr == null || !st.merCustId.equals(req.opt("mer_cust_id"))
                || !("bind".equals(pr.channel) ? "UserBindCard" : "QuickPay").equals(cmd)) {
            return Reply.html(page("操作失败", "签名校验失败"));
        }
        if (pr.done) {
            return Reply.html(page("操作失败", "请勿重复提交"));
        }
        if ("bind".equals(pr.channel)) {
            for (Card c : st.cards) {
                if (c.id.equals(pr.cardId)) {
                    c.stats = "1";
                    pr.done = true;
                    return Reply.html(page("绑卡成功", "银行卡 " + Json.maskCard(c.cardNo) + " 已可用于支付"));
                }
            }
            return Reply.html(page("绑卡失败", "银行卡已解绑"));
        }
        Order o = st.orders.get(pr.orderId);
        if (o == null || o.status != Model.TO_PAY) {
            return Reply.html(page("支付失败", o != null && o.status == Model.CLOSED ? "订单已取消" : "订单已支付"));
        }
        pr.done = true;
        paid(st, o, "quick");
        return Reply.html(page("支付成功", "订单 " + o.code + " 已支付 ￥" + Json.money(o.payment)));
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p></body></html>";
    }

    /** order_id, pay_type: starts an app payment (pay_type 10 = WeChat). RESULT {order_id, pay_type, prepay_id, trans_amt}. */
    private Object npay(Request req, Store st) throws Failure {
        Order o = payable(st, req.need("order_id", "请选择订单"), "");
        String type = req.need("pay_type", "请选择支付方式");
        PayRequest pr = payRequest(st, "10".equals(type) ? "wechat" : "npay" + type, o, o.payment);
        return Json.obj("order_id", o.id, "pay_type", type, "prepay_id", "wx" + pr.id, "trans_amt", Json.money(o.payment),
                "mer_cust_id", st.merCustId);
    }

    /** Whole body {code, msg, response:{cont:{orderStr}}}. */
    private Object alipay(Request req, Store st) {
        try {
            Order o = payable(st, req.need("ordId", "请选择订单"), req.opt("userId"));
            checkAmount(req, o);
            PayRequest pr = payRequest(st, "alipay", o, o.payment);
            String orderStr = "app_id=" + st.merCustId + "&out_trade_no=" + o.code + "&total_amount="
                    + Json.money(o.payment) + "&subject=" + o.code + "&pay_id=" + pr.id + "&sign=" + pr.sign;
            return Reply.body(Json.obj("code", "10000", "msg", "Success",
                    "response", Json.obj("cont", Json.obj("orderStr", orderStr))));
        } catch (Failure f) {
            return Reply.body(Json.obj("code", "40004", "msg", f.getMessage(),
                    "response", Json.obj("cont", Json.obj("orderStr", ""))));
        }
    }

    /** Whole body {code, msg, response:{cont:{appid, partnerid, prepayid, noncestr, timestamp, package, sign}}}. */
    private Object wxpay(Request req, Store st) {
        try {
            Order o = payable(st, req.need("ordId", "请选择订单"), req.opt("userId"));
            checkAmount(req, o);
            PayRequest pr = payRequest(st, "wechat", o, o.payment);
            return Reply.body(Json.obj("code", "0", "msg", "OK", "response", Json.obj("cont", Json.obj(
                    "appid", st.merCustId, "partnerid", st.merCustId, "prepayid", "wx" + pr.id,
                    "noncestr", pr.sign.substring(0, 16), "timestamp", String.valueOf(pr.time / 1000),
                    "package", "Sign=WXPay", "sign", pr.sign))));
        } catch (Failure f) {
            return Reply.body(Json.obj("code", "1", "msg", f.getMessage(), "response", Json.obj("cont", Json.obj())));
        }
    }

    /** Whole body {code "00", msg, response:{cont: tn, list:[]}}. */
    private Object unionpay(Request req, Store st) {
        try {
            Order o = payable(st, req.need("ordId", "请选择订单"), req.opt("userId"));
            checkAmount(req, o);
            PayRequest pr = payRequest(st, "union", o, o.payment);
            return Reply.body(Json.obj("code", "00", "msg", "成功", "response", Json.obj("cont", "TN" + pr.id,
                    "list", Json.list())));
        } catch (Failure f) {
            return Reply.body(Json.obj("code", "01", "msg", f.getMessage(), "response", Json.obj("cont", "",
                    "list", Json.list())));
        }
    }

    /** UnionPay's result notice: tn, respCode ("00" paid). RESULT {orderId, respCode}. */
    private Object unionNotify(Request req, Store st) throws Failure {
        String tn = req.need("tn", "缺少交易流水号");
        PayRequest pr = null;
        for (PayRequest x : st.payRequests) {
            if ("union".equals(x.channel) && tn.equals("TN" + x.id)) {
                pr = x;
            }
        }
        if (pr == null) {
            throw new Failure("交易流水号不存在");
        }
        String code = req.opt("respCode").length() == 0 ? "00" : req.opt("respCode");
        Order o = st.orders.get(pr.orderId);
        if ("00".equals(code) && !pr.done) {
            if (o.status != Model.TO_PAY) {
                throw new Failure(o.status == Model.CLOSED ? "订单已取消" : "订单已支付");
            }
            pr.done = true;
            paid(st, o, "union");
        }
        return Json.obj("orderId", o.id, "respCode", code, "ordStatus", o.status);
    }
}
