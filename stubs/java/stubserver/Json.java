/* Stand-in for the app's backend server (not served by any registry here): reply-building helpers. */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers to build replies. Ids, counts and codes go out as JSON strings (the app turns every
 * JSON number into a double before reading it with optString); numbers only where the app reads
 * them with optInt/optDouble/optLong.
 */
final class Json {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** An ordered JSON object from key, value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        }
        return m;
    }

    static List<Object> list() {
        return new ArrayList<Object>();
    }

    /** Money with two decimals, e.g. "2800.00". */
    static String money(double v) {
        return String.format(Locale.US, "%.2f", round2(v));
    }

    static double round2(double v) {
        return new BigDecimal(Double.toString(v)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A quantity as short text: 2.0 gives "2", 2.5 gives "2.5". */
    static String num(double v) {
        BigDecimal b = new BigDecimal(Double.toString(v)).stripTrailingZeros();
        if (b.scale() < 0) {
            b = b.setScale(0);
        }
        return b.toPlainString();
    }

    /** A number above zero, else a Failure with the message. */
    static double positive(String s, String message) throws Failure {
        double v;
        try {
            v = Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new Failure(message);
        } catch (NullPointerException e) {
            throw new Failure(message);
        }
        if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) {
            throw new Failure(message);
        }
        return v;
    }

    static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    static String day(long ms) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(ms));
    }

    static boolean digits(String s, int min, int max) {
        if (s == null || s.length() < min || s.length() > max) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** A card number as shown in lists: first 4 and last 4 digits. */
    static String maskCard(String no) {
        if (no == null || no.length() <= 8) {
            return no;
        }
        return no.substring(0, 4) + " **** **** " + no.substring(no.length() - 4);
    }

    /** One page of a list (0-based page number). */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = page * size;
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }
}
