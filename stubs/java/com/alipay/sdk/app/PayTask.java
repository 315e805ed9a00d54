/* Stand-in for the Alipay SDK (not served by any registry here): only the members this app calls. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay app payment. There is no Alipay client or gateway here, so no payment is ever made: every
 * order comes back unpaid with resultStatus "6001" (the user-cancelled result), the memo telling why.
 */
public class PayTask {

    public static final String STATUS_CANCELLED = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays the signed order string; returns resultStatus, result and memo. showPayLoading would
     * show the Alipay loading screen, which does not exist here.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String memo;
        if (activity == null) {
            memo = "no activity to pay from";
        } else if (orderInfo == null || orderInfo.trim().length() == 0 || orderInfo.indexOf('=') < 0) {
            memo = "订单信息无效";
        } else {
            memo = "支付宝服务不可用，订单未支付";
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", STATUS_CANCELLED);
        result.put("result", "");
        result.put("memo", memo);
        return result;
    }
}
