/* Stand-in for the app's backend server (not served by any registry here): a parsed request. */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A request as the endpoints see it: method, path without the leading "/", the parameters of
 * the query string, of an application/x-www-form-urlencoded body and the text parts of a
 * multipart/form-data body, and the file parts (bytes kept).
 */
public final class Request {

    public final String method;
    /** Path without the leading "/", e.g. "app/1/login.json". */
    public final String path;
    /** Value of the Host header ("127.0.0.1:PORT"), used to build absolute URLs. */
    public final String host;
    private final Map<String, String> params;
    private final List<Part> files;

    /** A file part of a multipart body. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public Request(String method, String path, String host, Map<String, String> params, List<Part> files) {
        this.method = method;
        this.path = path;
        this.host = host;
        this.params = params;
        this.files = files;
    }

    /** The parameter or null. */
    public String get(String key) {
        return params.get(key);
    }

    /** The trimmed parameter, "" when absent. */
    public String opt(String key) {
        String v = params.get(key);
        return v == null ? "" : v.trim();
    }

    /** The trimmed parameter; a Failure with the given message when absent or empty. */
    public String need(String key, String message) throws Failure {
        String v = opt(key);
        if (v.length() == 0) {
            throw new Failure(message);
        }
        return v;
    }

    /** 0-based page number, 0 when absent or not a number. */
    public int page() {
        try {
            int p = Integer.parseInt(opt("page"));
            return p < 0 ? 0 : p;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    public List<Part> files() {
        return Collections.unmodifiableList(files);
    }

    /** "http://HOST" as the client reached this server. */
    public String base() {
        return "http://" + host;
    }

    // ------------------------------------------------------------------ parsing

    static Request parse(String method, String rawPath, String rawQuery, String host, String contentType,
                         InputStream body) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        List<Part> files = new ArrayList<Part>();
        if (rawQuery != null) {
            parseForm(rawQuery, params);
        }
        byte[] data = readAll(body);
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (data.length > 0) {
            if (ct.startsWith("multipart/")) {
                String boundary = boundary(contentType);
                if (boundary != null) {
                    parseMultipart(data, boundary, params, files);
                }
            } else if (ct.startsWith("application/x-www-form-urlencoded") || ct.length() == 0) {
                parseForm(new String(data, StandardCharsets.UTF_8), params);
            }
        }
        String path = decode(rawPath == null ? "" : rawPath);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new Request(method, path, host, params, files);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!into.containsKey(k)) {
                into.put(k, v);
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n]+)");

    static String boundary(String contentType) {
        Matcher m = BOUNDARY.matcher(contentType);
        return m.find() ? m.group(1).trim() : null;
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, List<Part> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            int h = indexOf(body, headEnd, start);
            if (h >= 0 && h <= end) {
                String headers = new String(body, start, h - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, Math.min(h + 4, end), end);
                Matcher nm = NAME.matcher(headers);
                String name = nm.find() ? nm.group(1) : "";
                Matcher fm = FILE_NAME.matcher(headers);
                String fileName = fm.find() ? fm.group(1) : null;
                Matcher tm = PART_TYPE.matcher(headers);
                String type = tm.find() ? tm.group(1).trim() : null;
                if (fileName == null) {
                    if (!params.containsKey(name)) {
                        params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                } else {
                    files.add(new Part(name, fileName, type, data));
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
