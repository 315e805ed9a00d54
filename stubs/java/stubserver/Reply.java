/* Stand-in for the app's backend server (not served by any registry here): a reply body. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A reply other than the plain STATUS 1 envelope: an envelope with its own ERRMSG, a whole JSON body, or bytes. */
public final class Reply {

    final int code;
    final String contentType;
    final Object json;
    final byte[] bytes;

    private Reply(int code, String contentType, Object json, byte[] bytes) {
        this.code = code;
        this.contentType = contentType;
        this.json = json;
        this.bytes = bytes;
    }

    /** {"STATUS":1,"ERRMSG":errmsg,"RESULT":result}. */
    public static Reply ok(Object result, String errmsg) {
        return new Reply(200, null, envelope(1, errmsg, result), null);
    }

    /** {"STATUS":0,"ERRMSG":errmsg,"RESULT":result}. */
    public static Reply fail(Object result, String errmsg) {
        return new Reply(200, null, envelope(0, errmsg, result), null);
    }

    /** A whole JSON body with no envelope (read by the app's CustomObserver). */
    public static Reply body(Object json) {
        return new Reply(200, null, json, null);
    }

    public static Reply bytes(int code, String contentType, byte[] data) {
        return new Reply(code, contentType, null, data);
    }

    public static Reply html(String html) {
        return new Reply(200, "text/html;charset=UTF-8", null, html.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> envelope(int status, String errmsg, Object result) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("STATUS", status);
        m.put("ERRMSG", errmsg == null ? "" : errmsg);
        m.put("RESULT", result == null ? "" : result);
        return m;
    }
}
