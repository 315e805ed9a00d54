/* Stand-in for the report builder of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.g;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON reports for added and removed packages.
 */
public final class h {

    public static final String TYPE_ADDED = "app_add";
    public static final String TYPE_REMOVED = "app_remove";

    private h() {
    }

    /** Report of an added package; app may be null when it can no longer be looked up. */
    public static JSONObject a(String packageName, d.App app) {
        JSONObject report = base(TYPE_ADDED, packageName);
        if (app != null) {
            try {
                report.put("appname", app.name);
                report.put("ver_name", app.versionName);
                report.put("ver_code", app.versionCode);
                report.put("install_time", app.installTime);
            } catch (JSONException e) {
                cn.jiguang.e.d.c("Report", "bad app values: " + e.getMessage());
            }
        }
        return report;
    }

    /** Report of a removed package. */
    public static JSONObject a(String packageName) {
        return base(TYPE_REMOVED, packageName);
    }

    private static JSONObject base(String type, String packageName) {
        JSONObject report = new JSONObject();
        try {
            report.put("type", type);
            report.put("pkg", packageName);
            report.put("itime", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            cn.jiguang.e.d.c("Report", "bad report values: " + e.getMessage());
        }
        return report;
    }
}
