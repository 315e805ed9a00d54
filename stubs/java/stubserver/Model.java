/* Stand-in for the app's backend server (not served by any registry here): the records it keeps. */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The records of the server's state. Fields are public so tests can read what was stored. */
public final class Model {

    private Model() {
    }

    /** Order status codes as the app's lists use them. */
    public static final int TO_PAY = 0;
    public static final int TO_SEND = 1;
    public static final int TO_TAKE = 2;
    public static final int CLOSED = 3;
    public static final int DONE = 4;

    /** A feed company (seller). */
    public static final class Vender {
        public String id;
        public String name;
    }

    /** A login account; it reaches the server through one Company link per company. */
    public static final class Account {
        public String id;
        public String account;
        public String password;
        public String name;
        /** "1" customer, "2" dealer. */
        public String userType;
        public String tel;
        public String email;
        public String photo;
        public int points;
        public double balance;
        /** N normal, C closed, F frozen, D cancelled. */
        public String acctStat = "N";
        public long lastLogin;
        public final List<Company> companies = new ArrayList<Company>();
    }

    /** An account's link to one company: its id is the app's USER_ID. */
    public static final class Company {
        public String userId;
        public String venderId;
        public Account account;
    }

    public static final class Category {
        public String id;
        public String venderId;
        public String name;
        public String icon;
    }

    public static final class Product {
        public String id;
        public String cateId;
        public String venderId;
        public String name;
        public String title;
        public double price;
        public int sold;
        /** 1 ton, 2 bag. */
        public int way;
        /** 1 cattle feed, 2 sheep feed. */
        public int model;
        /** Points per unit, shown on the product page. */
        public int integral;
        public final List<String> imgs = new ArrayList<String>();
        public String graphics;
    }

    public static final class Banner {
        public String id;
        public String venderId;
        public String image;
    }

    public static final class CartItem {
        public String id;
        public String userId;
        public String productId;
        public String venderId;
        public double price;
        public double num;
        public long added;
    }

    public static final class OrderItem {
        public String id;
        public String detailId;
        public String productId;
        public String cateId;
        public double count;
        public double price;
        public double account;
        public int way;
        public boolean addedByDealer;
    }

    public static final class Order {
        public String id;
        public String code;
        public String userId;
        public String accountId;
        public String venderId;
        public final List<OrderItem> items = new ArrayList<OrderItem>();
        public int status;
        /** Customer's choice: "1" pay on delivery, "3" pay online. */
        public String ordWay;
        /** "0" bought at once, "1" from the cart. */
        public String ordStype;
        /** Dealer's pay way on arrival: 1 cash, 2 card, 4 bank transfer, 5 on credit. */
        public int payWay;
        public String addrId;
        public String recipients;
        public String iphone;
        public String addr;
        public double ordPrices;
        public double payment;
        /** Dealer's final amount on arrival. */
        public double account;
        public String shippId;
        public long createTime;
        /** Epoch ms after which an unpaid online order is cancelled; 0 for offline orders. */
        public long expireTime;
        public long paidTime;
        public String paidBy;
        public long shipTime;
        public long doneTime;
        public long closeTime;
        public String closeReason;
        public boolean pointsGiven;
        public String lon;
        public String lat;
        public final List<String> photos = new ArrayList<String>();
    }

    /** A node of the area tree: level 1 province, 2 city, 3 district, 4 片区 (zone). */
    public static final class Area {
        public String id;
        public String name;
        public int level;
        public Area parent;
        public final List<Area> children = new ArrayList<Area>();
    }

    public static final class Address {
        public String id;
        public String accountId;
        public String recipients;
        public String iphone;
        public String detail;
        /** Id of a level-4 area. */
        public String areaId;
        public boolean isDefault;
    }

    public static final class Notice {
        public String id;
        /** "" for a notice of the platform. */
        public String venderId;
        public String title;
        public String content;
        public long createTime;
        public final Set<String> readBy = new HashSet<String>();
    }

    public static final class Message {
        public String id;
        public String userId;
        public String title;
        public String content;
        public long createTime;
    }

    public static final class Advice {
        public String id;
        public String userId;
        public String venderId;
        public String title;
        public String content;
        public String phone;
        /** Picture paths joined by "|". */
        public String photos;
        public long makeTime;
        /** 1 being handled, 2 answered. */
        public int state;
        public String handleContent;
        public String handleImages;
    }

    public static final class PointProduct {
        public String id;
        public String name;
        public String img;
        public int integral;
        public int stock;
    }

    public static final class Exchange {
        public String id;
        public String accountId;
        public String productId;
        public int num;
        public int points;
        public String addrId;
        public long time;
    }

    public static final class Bank {
        public String id;
        public String label;
        public String value;
    }

    /** A bound bank card: a payment (quick-pay) card, or a withdrawal card when cash is true. */
    public static final class Card {
        public String id;
        public String accountId;
        public boolean cash;
        public String bankId;
        public String cardNo;
        public String mobile;
        public String prov;
        public String area;
        /** 0 debit, 1 credit. */
        public int dcFlag;
        /** "0" waiting for the bank page, "1" usable. */
        public String stats;
        public long bindTime;
    }

    /** An SMS code the server made; tests read code here. */
    public static final class SmsCode {
        public String orderId;
        public String orderDate;
        public String accountId;
        public String mobile;
        public String code;
        /** "bind" (payment card) or "unbind". */
        public String purpose;
        public String cardNo;
        public String bankId;
        public String prov;
        public String area;
        public long expiresAt;
        public boolean used;
        public int tries;
    }

    /** A payment started for an order (quick pay, Alipay, WeChat, UnionPay) or a card-binding page. */
    public static final class PayRequest {
        public String id;
        /** quick, alipay, wechat, union, bind. */
        public String channel;
        public String orderId;
        public String cardId;
        public double amount;
        public String sign;
        public long time;
        public boolean done;
    }

    public static final class Withdrawal {
        public String id;
        public String accountId;
        public String cardId;
        public double amount;
        public long time;
    }

    /** An uploaded file, served back at its path. */
    public static final class Upload {
        public String id;
        public String path;
        public String contentType;
        public byte[] data;
        public String paramType;
        public String orderId;
        public long time;
    }
}
