/* Stand-in for the app's backend server (not served by any registry here): notices, messages, advice and uploads. */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import stubserver.Model.Advice;
import stubserver.Model.Company;
import stubserver.Model.Message;
import stubserver.Model.Notice;
import stubserver.Model.Upload;

/** Notices with read flags, system messages, advice (questions and answers) and file uploads. */
final class InfoApi implements Endpoint {

    static final String NOTICES = "app/1/cmsArticleList.json";
    static final String NOTICE_READ = "app/1/cmsArticleUpdate.json";
    static final String MESSAGES = "app/1/comMessList.json";
    static final String ADVICE = "app/1/comProblemList.json";
    static final String ADVICE_ADD = "app/1/comProblemInsert.json";
    static final String UPLOAD = "app/1/uploadAndroid.json";
    static final String UPLOAD_BASE = "app/addlsBase.json";

    static void register(StubServer server) {
        InfoApi api = new InfoApi();
        for (String p : new String[]{NOTICES, NOTICE_READ, MESSAGES, ADVICE, ADVICE_ADD, UPLOAD, UPLOAD_BASE}) {
            server.register(p, api);
        }
    }

    @Override
    public Object handle(Request req, Store st) throws Failure {
        String p = req.path;
        if (NOTICES.equals(p)) {
            return notices(req, st);
        } else if (NOTICE_READ.equals(p)) {
            return noticeRead(req, st);
        } else if (MESSAGES.equals(p)) {
            return messages(req, st);
        } else if (ADVICE.equals(p)) {
            return advice(req, st);
        } else if (ADVICE_ADD.equals(p)) {
            return adviceAdd(req, st);
        } else if (UPLOAD.equals(p) || UPLOAD_BASE.equals(p)) {
            return upload(req, st);
        }
        throw new Failure("未知接口");
    }

    /** Notices of the user's company and of the platform, newest first, 8 a page. */
    private Object notices(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        List<Notice> all = new ArrayList<Notice>();
        for (Notice n : st.notices) {
            if (n.venderId.length() == 0 || n.venderId.equals(c.venderId)) {
                all.add(n);
            }
        }
        Collections.sort(all, new Comparator<Notice>() {
            @Override
            public int compare(Notice a, Notice b) {
                return Long.compare(b.createTime, a.createTime);
            }
        });
        int page = req.page();
        List<Notice> part = Json.page(all, page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "暂无公告" : "没有更多公告了");
        }
        List<Object> out = Json.list();
        for (Notice n : part) {
            out.add(Json.obj("id", n.id, "title", n.title, "content", n.content, "createDate", Json.date(n.createTime),
                    "readFlag", n.readBy.contains(c.userId) ? 1 : 0,
                    "vender", AccountApi.venderJson(st.vender(n.venderId))));
        }
        return out;
    }

    /** notifyId, userId: marks the notice read for that user. */
    private Object noticeRead(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        String id = req.need("notifyId", "请选择公告");
        for (Notice n : st.notices) {
            if (n.id.equals(id) && (n.venderId.length() == 0 || n.venderId.equals(c.venderId))) {
                n.readBy.add(c.userId);
                return "已读";
            }
        }
        throw new Failure("公告不存在");
    }

    /** System messages of the user, newest first, 8 a page: [{id, mtitle, content, createDate}]. */
    private Object messages(Request req, Store st) throws Failure {
        Company c = st.company(req.get("userId"));
        List<Message> all = new ArrayList<Message>();
        for (Message m : st.messages) {
            if (m.userId.equals(c.userId)) {
                all.add(m);
            }
        }
        Collections.sort(all, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                int r = Long.compare(b.createTime, a.createTime);
                return r != 0 ? r : Integer.parseInt(b.id) - Integer.parseInt(a.id);
            }
        });
        int page = req.page();
        List<Message> part = Json.page(all, page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "暂无消息" : "没有更多消息了");
        }
        List<Object> out = Json.list();
        for (Message m : part) {
            out.add(Json.obj("id", m.id, "mtitle", m.title, "content", m.content, "createDate", Json.date(m.createTime)));
        }
        return out;
    }

    /** cusId, page: the user's questions, newest first, 8 a page. */
    private Object advice(Request req, Store st) throws Failure {
        Company c = st.company(req.opt("cusId").length() > 0 ? req.get("cusId") : req.get("userId"));
        List<Advice> all = new ArrayList<Advice>();
        for (Advice a : st.advice) {
            if (a.userId.equals(c.userId)) {
                all.add(a);
            }
        }
        Collections.sort(all, new Comparator<Advice>() {
            @Override
            public int compare(Advice a, Advice b) {
                return Long.compare(b.makeTime, a.makeTime);
            }
        });
        int page = req.page();
        List<Advice> part = Json.page(all, page, Store.PAGE);
        if (part.isEmpty()) {
            throw new Failure(page == 0 ? "暂无问题反馈" : "没有更多了");
        }
        List<Object> out = Json.list();
        for (Advice a : part) {
            out.add(Json.obj("id", a.id, "title", a.title, "content", a.content, "phone", a.phone,
                    "vender", AccountApi.venderJson(st.vender(a.venderId)), "photos", a.photos,
                    "makeDate", Json.date(a.makeTime), "state", a.state, "handleContent", a.handleContent,
                    "handleImages", a.handleImages));
        }
        return out;
    }

    /** cusId (or userId), title, content, phone, photos ("p1|p2" from uploadAndroid): a new question. */
    private Object adviceAdd(Request req, Store st) throws Failure {
        Company c = st.company(req.opt("cusId").length() > 0 ? req.get("cusId") : req.get("userId"));
        String content = req.need("content", "请填写问题描述");
        String title = req.opt("title");
        if (title.length() == 0) {
            title = content.length() > 12 ? content.substring(0, 12) : content;
        }
        String phone = req.opt("phone").length() > 0 ? req.opt("phone") : c.account.tel;
        String photos = req.opt("photos");
        for (String path : photos.split("\\|")) {
            if (path.length() > 0 && !st.uploads.containsKey(path)) {
                throw new Failure("图片不存在，请重新上传");
            }
        }
        Advice a = new Advice();
        a.id = st.nextId();
        a.userId = c.userId;
        a.venderId = c.venderId;
        a.title = title;
        a.content = content;
        a.phone = phone;
        a.photos = photos;
        a.makeTime = st.now();
        a.state = 1;
        a.handleContent = "";
        a.handleImages = "";
        st.advice.add(a);
        return "提交成功";
    }

    /** Multipart upload (param_type part and file parts): RESULT = the stored paths joined by "|". */
    private Object upload(Request req, Store st) throws Failure {
        if (req.files().isEmpty()) {
            throw new Failure("请选择图片");
        }
        StringBuilder paths = new StringBuilder();
        for (Request.Part part : req.files()) {
            if (part.data.length == 0) {
                continue;
            }
            String ext = "bin";
            String name = part.fileName == null ? "" : part.fileName;
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && dot < name.length() - 1) {
                ext = name.substring(dot + 1).toLowerCase();
            }
            Upload u = keep(st, part.data, ext, part.contentType, req.opt("param_type"));
            if (paths.length() > 0) {
                paths.append('|');
            }
            paths.append(u.path);
        }
        if (paths.length() == 0) {
            throw new Failure("图片内容为空");
        }
        return Reply.ok(paths.toString(), "上传成功");
    }

    /** Keeps an uploaded file; it is served back at the returned path. */
    static Upload keep(Store st, byte[] data, String ext, String contentType, String paramType) {
        Upload u = new Upload();
        u.id = st.nextId();
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N') {
            ext = "png";
            contentType = "image/png";
        } else if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            ext = "jpg";
            contentType = "image/jpeg";
        }
        u.path = "/upload/" + u.id + "." + ext;
        u.contentType = contentType == null ? "application/octet-stream" : contentType;
        u.data = data;
        u.paramType = paramType;
        u.time = st.now();
        st.uploads.put(u.path, u);
        return u;
    }
}
