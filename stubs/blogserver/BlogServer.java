// Stand-in for the school blog server, used by the tests and the start; it is not the real server.
package blogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the blog server at api.schoolblog.example, served over HTTP on 127.0.0.1:80 and over
 * HTTPS on 127.0.0.1:443 (the test certificate for that name is in tls.p12, password "blogserver").
 * The JSON API is under /blog/*.json (POST, JSON body), the SOAP services are /ws/sso/user and
 * /ws/install, and every /img/** URL returns the placeholder PNG. All answers are computed from
 * the state loaded from data.json. {@link #reset()} reloads that file.
 */
public final class BlogServer {

    static final String HOST = "http://api.schoolblog.example";
    static final String DEFAULT_AVATAR = HOST + "/img/avatar.png";
    private static final int PORT = 80;
    private static final int TLS_PORT = 443;
    private static final String REGISTRY_KEY = "blogserver.httpserver";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Channel (class id) implied by each list URL; 0 means "all channels". */
    private static final Map<String, Integer> CHANNEL = new HashMap<>();
    /** Role filter for the friend-finder searches; null means every role. */
    private static final Map<String, String> ROLE = new HashMap<>();

    static {
        String[][] ch = {
            {"commonteachstudyarticles", "61"}, {"commonlifeinspirationarticles", "67"},
            {"commonlearnatreadarticles", "92"}, {"commonmanageexplorationarticles", "66"},
            {"megagamearticles", "0"}, {"megagameteacharticles", "61"}, {"megagamelifearticles", "67"},
            {"megagamelearnarticles", "92"}, {"megagamemanagearticles", "66"},
            {"recommendteacharticles", "61"}, {"recommendlifearticles", "67"},
            {"recommendlearnarticles", "92"}, {"recommendmanagearticles", "66"}};
        for (String[] c : ch) CHANNEL.put(c[0] + ".json", Integer.valueOf(c[1]));
        ROLE.put("searchallusers.json", null);
        ROLE.put("searchteachusers.json", "teacher");
        ROLE.put("searchmanageusers.json", "manager");
        ROLE.put("searchlifeusers.json", "life");
        ROLE.put("searchlearnusers.json", "student");
    }

    private static BlogServer instance;

    private final Path dataFile;
    private final byte[] png;
    private JSONObject state;

    /** A request that can't be served; answered as {"code":0,"error":msg,"result":msg}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String msg) { super(msg, null, false, false); }
    }

    /** An HTTP answer. */
    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply text(int status, String type, String s) { return new Reply(status, type, s.getBytes(StandardCharsets.UTF_8)); }
    }

    private BlogServer(Path dataFile, byte[] png) {
        this.dataFile = dataFile;
        this.png = png;
    }

    // ------------------------------------------------------------------------------------------
    // Public API

    /**
     * Starts the server once per JVM and returns the running instance. If another copy of this
     * class (another class loader, e.g. a Robolectric sandbox) runs the listener, the listener is
     * taken over and this copy's state answers from now on.
     */
    public static synchronized BlogServer start() {
        if (instance != null) {
            if (System.getProperties().get(REGISTRY_KEY + ".owner") != instance) instance.listen();
            return instance;
        }
        Path data = locate("data.json");
        byte[] img;
        try {
            img = Files.readAllBytes(data.resolveSibling("avatar.png"));
        } catch (IOException e) {
            throw new UncheckedIOException("blogserver: avatar.png missing next to " + data, e);
        }
        BlogServer s = new BlogServer(data, img);
        s.reset();
        s.listen();
        instance = s;
        return s;
    }

    /** Serves this copy's state on both ports, starting the listeners if no copy has yet. */
    private void listen() {
        synchronized (System.getProperties()) {
            for (int port : new int[] {PORT, TLS_PORT}) {
                Object running = System.getProperties().get(REGISTRY_KEY + "." + port);
                if (running instanceof HttpServer) {
                    HttpServer http = (HttpServer) running;
                    try { http.removeContext("/"); } catch (IllegalArgumentException ignored) { }
                    http.createContext("/", this::handle);
                    continue;
                }
                try {
                    InetSocketAddress at = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
                    HttpServer http = port == TLS_PORT ? https(at) : HttpServer.create(at, 64);
                    http.createContext("/", this::handle);
                    http.setExecutor(Executors.newFixedThreadPool(8, r -> {
                        Thread t = new Thread(r, "blogserver");
                        t.setDaemon(true);
                        return t;
                    }));
                    http.start();
                    System.getProperties().put(REGISTRY_KEY + "." + port, http);
                } catch (BindException e) {
                    throw new UncheckedIOException("blogserver: 127.0.0.1:" + port + " is in use", e);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            System.getProperties().put(REGISTRY_KEY + ".owner", this);
        }
    }

    /** An HTTPS listener that shows the certificate in tls.p12. */
    private static HttpsServer https(InetSocketAddress at) throws IOException {
        char[] password = "blogserver".toCharArray();
        try (InputStream in = Files.newInputStream(locate("tls.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(at, 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("blogserver: bad tls.p12: " + e.getMessage(), e);
        }
    }

    /** Reloads data.json, discarding every change made since. */
    public synchronized void reset() {
        try {
            state = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("blogserver: bad " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /** The live state (same layout as data.json); changes made here are served at once. */
    public synchronized JSONObject data() {
        return state;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP plumbing

    /** stubs/blogserver/{@code name} under the working directory (the project directory). */
    private static Path locate(String name) {
        Path p = Paths.get(System.getProperty("user.dir", "."), "stubs/blogserver", name).toAbsolutePath();
        if (Files.isRegularFile(p)) return p;
        throw new IllegalStateException("blogserver: " + p + " not found (run from the project directory)");
    }

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply r;
            try {
                r = route(method, path, body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = Reply.text(500, "text/plain; charset=utf-8", "server error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean noBody = r.body.length == 0;
            ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
            if (!noBody) ex.getResponseBody().write(r.body);
        } catch (IOException e) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, String body) {
        if (path.startsWith("/blog/") && path.endsWith(".json")) {
            if (!method.equals("POST")) return Reply.text(405, "text/plain", "POST only");
            JSONObject answer;
            synchronized (this) { answer = api(path.substring(6), body); }
            if (answer == null) return Reply.text(404, "text/plain", "no such endpoint: " + path);
            return Reply.text(200, "application/json; charset=utf-8", answer.toString());
        }
        if (path.equals("/ws/sso/user") || path.equals("/ws/install")) {
            if (!method.equals("POST")) return Reply.text(405, "text/plain", "POST only");
            synchronized (this) { return soap(path, body); }
        }
        if (method.equals("GET") && path.startsWith("/img/")) return new Reply(200, "image/png", png);
        return Reply.text(404, "text/plain", "not found: " + path);
    }

    // ------------------------------------------------------------------------------------------
    // JSON API

    private JSONObject api(String name, String body) {
        JSONObject q;
        try {
            q = new JSONObject(body.trim());
        } catch (JSONException e) {
            return err("The request is not a JSON object");
        }
        try {
            return dispatch(name, q);
        } catch (Fail f) {
            return err(f.getMessage());
        } catch (JSONException e) {
            return err("Bad request: " + e.getMessage());
        }
    }

    private JSONObject dispatch(String name, JSONObject q) throws JSONException {
        if (CHANNEL.containsKey(name)) {
            int cls = q.optInt("classid", CHANNEL.get(name));
            if (name.startsWith("common")) {
                boolean best = q.optInt("isbest", 0) == 1;
                session(q);
                return articles(q, a -> cls(a) == cls && (!best || a.optInt("isbest") == 1));
            }
            String flag = name.startsWith("megagame") ? "megagame" : "recommend";
            session(q);
            return articles(q, a -> a.optInt(flag) == 1 && (cls == 0 || cls(a) == cls));
        }
        if (ROLE.containsKey(name)) return searchRoleUsers(q, ROLE.get(name));
        switch (name) {
            case "updateversion.json": return updateVersion(q);
            case "user.json": {
                JSONObject me = login(q);
                return ok().put("userinfo", renderUser(me, me));
            }
            case "getusercommentandrecommendnum.json": {
                JSONObject me = loginAs(q, "currentuserid");
                return ok().put("commentnum", me.optInt("commentnum")).put("recommendnum", me.optInt("recommendnum"))
                        .put("messagenum", me.optInt("messagenum"));
            }
            case "updateusercommentnum.json": loginAs(q, "currentuserid").put("commentnum", 0); return ok();
            case "updateusermessagenum.json": loginAs(q, "currentuserid").put("messagenum", 0); return ok();
            case "updateuserrecommendnum.json": loginAs(q, "currentuserid").put("recommendnum", 0); return ok();
            case "suggestion.json": return suggestion(q);
            case "newarticles.json": return articles(q, a -> true);
            case "userandfriendarticles.json": {
                session(q);
                JSONObject u = needUser(q.optLong("userid"));
                return articles(q, a -> author(a) == id(u) || contains(u.optJSONArray("friends"), author(a)));
            }
            case "friendarticles.json": {
                session(q);
                JSONObject u = needUser(q.optLong("userid"));
                return articles(q, a -> contains(u.optJSONArray("friends"), author(a)));
            }
            case "userarticles.json": {
                session(q);
                JSONObject u = needUser(q.optLong("userid"));
                long sub = q.optLong("subjectid", 0);
                return articles(q, a -> author(a) == id(u) && (sub == 0 || a.optLong("subjectid") == sub));
            }
            case "hotdayaticles.json": return hot(q, 1);
            case "hotmonthaticles.json": return hot(q, 30);
            case "recommendarticles.json": {
                if (!q.has("userid")) {
                    session(q);
                    return articles(q, a -> a.optInt("recommend") == 1);
                }
                JSONObject me = loginAs(q, "userid");
                return articles(q, a -> author(a) == id(me) && goodCount(id(a)) > 0);
            }
            case "searcharticles.json": {
                session(q);
                String kw = q.optString("title", "").trim().toLowerCase(Locale.ROOT);
                return articles(q, a -> kw.isEmpty() || articleText(a).contains(kw));
            }
            case "article.json": {
                session(q);
                JSONObject a = needArticle(q.optLong("logid"));
                a.put("readercount", a.optInt("readercount") + 1);
                return ok().put("article", renderArticle(a));
            }
            case "articlecomments.json": {
                session(q);
                long logid = id(needArticle(q.optLong("logid")));
                return ok().put("comments", page(sorted("comments", c -> c.optLong("logid") == logid), q,
                        c -> renderComment(c)));
            }
            case "userallcomments.json": return userComments(q, true, true);
            case "userreceivecomments.json": return userComments(q, true, false);
            case "usercomments.json": return userComments(q, false, true);
            case "usermessages.json": {
                JSONObject me = loginAs(q, "id");
                return ok().put("messages", page(sorted("messages", m -> m.optLong("touserid") == id(me)), q,
                        this::renderMessage));
            }
            case "savecomment.json": return saveComment(q);
            case "replycomment.json": return replyComment(q);
            case "recommendarticle.json": return like(q);
            case "saveusermessage.json": return leaveMessage(q);
            case "getuserbyid.json": {
                JSONObject viewer = session(q);
                return ok().put("userinfo", renderUser(needUser(q.optLong("id")), viewer));
            }
            case "getuserbynickname.json": {
                JSONObject viewer = session(q);
                String nick = q.optString("nickname", "");
                JSONObject u = null;
                for (JSONObject x : list("users")) if (x.optString("nickname").equals(nick)) u = x;
                if (u == null) for (JSONObject x : list("users")) if (x.optString("nickname").equalsIgnoreCase(nick.trim())) u = x;
                if (u == null) throw new Fail("No user is called " + nick);
                return ok().put("userinfo", renderUser(u, viewer));
            }
            case "searchusers.json": {
                JSONObject viewer = session(q);
                String kw = q.optString("title", "").trim().toLowerCase(Locale.ROOT);
                return users(q, viewer, u -> kw.isEmpty() || userText(u).contains(kw));
            }
            case "getfriendusers.json": {
                JSONObject viewer = session(q);
                JSONObject u = needUser(q.optLong("id"));
                return users(q, viewer, x -> contains(u.optJSONArray("friends"), id(x)));
            }
            case "getuserblogtypes.json": {
                session(q);
                JSONObject u = needUser(q.optLong("id"));
                JSONArray subjects = new JSONArray();
                JSONArray own = u.optJSONArray("subjects");
                for (int i = 0; own != null && i < own.length(); i++) {
                    JSONObject s = own.getJSONObject(i);
                    subjects.put(new JSONObject().put("id", s.getLong("id")).put("name", s.getString("name")));
                }
                return ok().put("subjects", subjects);
            }
            case "addfrienduser.json": return follow(q, true);
            case "deletefrienduser.json": return follow(q, false);
            default: return null;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 1);
    }

    private static JSONObject err(String msg) {
        try {
            return new JSONObject().put("code", 0).put("error", msg).put("result", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- sessions ----------------------------------------------------------------------------

    /** validateCode issued at SSO sign-in: derived from login name and password. */
    private static String codeFor(JSONObject user) {
        return md5("schoolblog-sso:" + user.optString("username") + ":" + md5(user.optString("password"))).substring(0, 16);
    }

    /** The signed-in user named by identity/code, null for a guest (no identity); fails on a bad code. */
    private JSONObject session(JSONObject q) {
        String identity = q.optString("identity", "");
        if (identity.isEmpty()) return null;
        JSONObject u = userByName(identity);
        if (u == null || !codeFor(u).equals(q.optString("code", ""))) {
            throw new Fail("Your login has expired, please sign in again");
        }
        return u;
    }

    private JSONObject login(JSONObject q) {
        JSONObject u = session(q);
        if (u == null) throw new Fail("Please sign in first");
        return u;
    }

    /** Signed-in user, who must also be the user named by the request field {@code key}. */
    private JSONObject loginAs(JSONObject q, String key) {
        JSONObject me = login(q);
        if (!q.has(key)) throw new Fail("Missing field " + key);
        if (q.optLong(key, -1) != id(me)) throw new Fail("The user id does not match the signed-in user");
        return me;
    }

    // ---- article lists -------------------------------------------------------------------------

    private JSONObject articles(JSONObject q, Predicate<JSONObject> filter) throws JSONException {
        return ok().put("articles", page(sorted("articles", filter), q, this::renderArticle));
    }

    /** Hot ranking: articles of the last {@code days} days before the newest article, by score. */
    private JSONObject hot(JSONObject q, int days) throws JSONException {
        session(q);
        LocalDateTime newest = null;
        for (JSONObject a : list("articles")) {
            LocalDateTime t = time(a);
            if (t != null && (newest == null || t.isAfter(newest))) newest = t;
        }
        LocalDateTime from = newest == null ? null : newest.minusDays(days);
        List<JSONObject> hot = sorted("articles", a -> from != null && time(a) != null && !time(a).isBefore(from));
        hot.sort(Comparator.comparingInt((JSONObject a) -> -score(a)).thenComparingLong(a -> -id(a)));
        return ok().put("articles", page(hot, q, this::renderArticle));
    }

    /** Hot score: readers + 10 per like + 5 per comment. */
    private int score(JSONObject a) {
        return a.optInt("readercount") + 10 * goodCount(id(a)) + 5 * commentCount(id(a));
    }

    private String articleText(JSONObject a) {
        JSONObject u = user(author(a));
        return (a.optString("title") + "\n" + a.optString("summary") + "\n" + a.optString("content").replaceAll("<[^>]*>", " ")
                + "\n" + (u == null ? "" : u.optString("nickname"))).toLowerCase(Locale.ROOT);
    }

    // ---- comments and messages -----------------------------------------------------------------

    private JSONObject userComments(JSONObject q, boolean received, boolean sent) throws JSONException {
        session(q);
        JSONObject u = user(q.optLong("userid"));
        if (u == null) {
            for (JSONObject x : list("users")) if (x.optString("nickname").equals(q.optString("nickname"))) u = x;
        }
        if (u == null) throw new Fail("This user does not exist");
        long uid = id(u);
        Predicate<JSONObject> f = c -> {
            long by = c.optLong("userid");
            JSONObject a = article(c.optLong("logid"));
            boolean onMine = a != null && author(a) == uid && by != uid;
            return (received && onMine) || (sent && by == uid);
        };
        return ok().put("comments", page(sorted("comments", f), q, this::renderComment));
    }

    private JSONObject saveComment(JSONObject q) throws JSONException {
        JSONObject me = login(q);
        JSONObject a = needArticle(q.optLong("logid"));
        String text = q.optString("content", "").trim();
        if (text.isEmpty()) throw new Fail("The comment is empty");
        if (a.optInt("isEncomment", 1) != 1) throw new Fail("Comments are closed for this article");
        addComment(me, a, text, 0, q);
        return ok();
    }

    private JSONObject replyComment(JSONObject q) throws JSONException {
        JSONObject me = loginAs(q, "userid");
        JSONObject orig = find("comments", q.optLong("id"));
        if (orig == null) throw new Fail("The comment you reply to does not exist");
        JSONObject a = needArticle(orig.optLong("logid"));
        String text = q.optString("content", "").trim();
        if (text.isEmpty()) throw new Fail("The reply is empty");
        if (a.optInt("isEncomment", 1) != 1) throw new Fail("Comments are closed for this article");
        addComment(me, a, text, id(orig), q);
        long to = orig.optLong("userid");
        if (to != 0 && to != id(me) && to != author(a)) bump(to, "commentnum");
        return ok();
    }

    private void addComment(JSONObject me, JSONObject a, String text, long replyTo, JSONObject q) throws JSONException {
        JSONObject c = new JSONObject()
                .put("id", nextId("comments")).put("logid", id(a)).put("userid", id(me))
                .put("nickname", me.optString("nickname")).put("content", text).put("addtime", now())
                .put("datafrom", dataFrom(q)).put("isguest", 0).put("replyto", replyTo).put("ip", q.optString("ip", ""));
        state.getJSONArray("comments").put(c);
        if (author(a) != id(me)) bump(author(a), "commentnum");
    }

    private JSONObject like(JSONObject q) throws JSONException {
        JSONObject me = loginAs(q, "userid");
        JSONObject a = needArticle(q.optLong("logid"));
        for (JSONObject l : list("likes")) {
            if (l.optLong("logid") == id(a) && l.optLong("userid") == id(me)) {
                throw new Fail("You have already liked this article");
            }
        }
        state.getJSONArray("likes").put(new JSONObject().put("id", nextId("likes")).put("logid", id(a))
                .put("userid", id(me)).put("authorid", author(a)).put("addtime", now()));
        if (author(a) != id(me)) bump(author(a), "recommendnum");
        return ok();
    }

    private JSONObject leaveMessage(JSONObject q) throws JSONException {
        JSONObject me = login(q);
        JSONObject to = needUser(q.optLong("userid"));
        String text = q.optString("content", "").trim();
        if (text.isEmpty()) throw new Fail("The message is empty");
        state.getJSONArray("messages").put(new JSONObject()
                .put("id", nextId("messages")).put("touserid", id(to)).put("userid", id(me))
                .put("username", me.optString("nickname")).put("title", q.optString("title", ""))
                .put("content", text).put("addtime", now()).put("datafrom", dataFrom(q))
                .put("isguest", 0).put("ishide", 0).put("site", me.optString("site")).put("ip", q.optString("ip", "")));
        if (id(to) != id(me)) bump(id(to), "messagenum");
        return ok();
    }

    private JSONObject suggestion(JSONObject q) throws JSONException {
        JSONObject me = session(q);
        String raw = q.optString("content", "");
        JSONObject inner;
        try {
            inner = new JSONObject(raw);
        } catch (JSONException e) {
            inner = new JSONObject().put("content", raw);
        }
        String text = inner.optString("content", "").trim();
        if (text.isEmpty()) throw new Fail("The feedback is empty");
        state.getJSONArray("feedback").put(new JSONObject().put("id", nextId("feedback"))
                .put("userid", me == null ? 0 : id(me)).put("contact", inner.optString("contact", ""))
                .put("email", inner.optString("email", "")).put("qq", inner.optString("qq", ""))
                .put("content", text).put("raw", raw).put("addtime", now()));
        return ok();
    }

    private JSONObject updateVersion(JSONObject q) throws JSONException {
        int mark = q.optInt("mark", 0);
        int latest = state.optInt("latestversion", 0);
        if (latest > mark) return ok().put("url", state.optString("updateurl"));
        return err("You already have the latest version");
    }

    // ---- users and friends -------------------------------------------------------------------

    private JSONObject searchRoleUsers(JSONObject q, String role) throws JSONException {
        JSONObject viewer = session(q);
        long searcher = q.optLong("id", 0);
        String kw = q.optString("title", "").trim().toLowerCase(Locale.ROOT);
        return users(q, viewer, u -> id(u) != searcher && (role == null || role.equals(u.optString("role")))
                && (kw.isEmpty() || userText(u).contains(kw)));
    }

    private JSONObject users(JSONObject q, JSONObject viewer, Predicate<JSONObject> f) throws JSONException {
        return ok().put("users", page(sorted("users", f), q, u -> renderUser(u, viewer)));
    }

    private static String userText(JSONObject u) {
        return (u.optString("nickname") + "\n" + u.optString("username")).toLowerCase(Locale.ROOT);
    }

    private JSONObject follow(JSONObject q, boolean add) throws JSONException {
        JSONObject me = loginAs(q, "id");
        JSONObject other = needUser(q.optLong("friendid"));
        if (id(other) == id(me)) throw new Fail("You cannot add yourself as a friend");
        JSONArray friends = me.optJSONArray("friends");
        if (friends == null) me.put("friends", friends = new JSONArray());
        int at = indexOf(friends, id(other));
        if (add) {
            if (at >= 0) throw new Fail(other.optString("nickname") + " is already your friend");
            friends.put(id(other));
        } else {
            if (at < 0) throw new Fail(other.optString("nickname") + " is not your friend");
            friends.remove(at);
        }
        return ok();
    }

    // ------------------------------------------------------------------------------------------
    // Rendering (every key the client's parsers read is present)

    private JSONObject renderArticle(JSONObject a) throws JSONException {
        JSONObject u = user(author(a));
        String subject = "";
        JSONArray subs = u == null ? null : u.optJSONArray("subjects");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            if (subs.getJSONObject(i).optLong("id") == a.optLong("subjectid")) subject = subs.getJSONObject(i).optString("name");
        }
        return new JSONObject()
                .put("id", id(a))
                .put("commentcount", commentCount(id(a)))
                .put("addtime", a.optString("addtime"))
                .put("summary", a.optString("summary"))
                .put("goodcount", goodCount(id(a)))
                .put("usericon", u == null ? DEFAULT_AVATAR : u.optString("headimg"))
                .put("readercount", a.optInt("readercount"))
                .put("nickname", a.optString("title"))
                .put("content", a.optString("content"))
                .put("thumbnailpic", a.optString("thumbnailpic"))
                .put("name", u == null ? "" : u.optString("nickname"))
                .put("type", subject)
                .put("userid", author(a))
                .put("isEncomment", a.optInt("isEncomment", 1))
                .put("isSpecial", a.optInt("isSpecial", 0))
                .put("title", a.optString("title"));
    }

    private JSONObject renderUser(JSONObject u, JSONObject viewer) throws JSONException {
        long uid = id(u);
        int logs = 0, msgs = 0, comments = 0;
        for (JSONObject a : list("articles")) if (author(a) == uid) logs++;
        for (JSONObject m : list("messages")) if (m.optLong("touserid") == uid) msgs++;
        for (JSONObject c : list("comments")) {
            JSONObject a = article(c.optLong("logid"));
            if (c.optLong("userid") == uid || (a != null && author(a) == uid)) comments++;
        }
        JSONArray friends = u.optJSONArray("friends");
        boolean followme = viewer != null && contains(viewer.optJSONArray("friends"), uid);
        return new JSONObject()
                .put("id", uid)
                .put("username", u.optString("username"))
                .put("nickname", u.optString("nickname"))
                .put("bigheadimg", u.optString("bigheadimg", DEFAULT_AVATAR))
                .put("headimg", u.optString("headimg", DEFAULT_AVATAR))
                .put("city", u.optString("city"))
                .put("province", u.optString("province"))
                .put("address", u.optString("address"))
                .put("regtime", u.optString("regtime"))
                .put("description", u.optString("description"))
                .put("domain", u.optString("domain"))
                .put("site", u.optString("site"))
                .put("gender", u.optString("gender"))
                .put("visitcount", u.optInt("visitcount"))
                .put("followme", followme)
                .put("logcount", logs)
                .put("messagecount", msgs)
                .put("friends", friends == null ? 0 : friends.length())
                .put("commentcount", comments);
    }

    private JSONObject renderComment(JSONObject c) throws JSONException {
        JSONObject u = user(c.optLong("userid"));
        JSONObject a = article(c.optLong("logid"));
        return new JSONObject()
                .put("id", id(c))
                .put("nickname", u == null ? c.optString("nickname") : u.optString("nickname"))
                .put("headimg", u == null ? DEFAULT_AVATAR : u.optString("headimg"))
                .put("addtime", c.optString("addtime"))
                .put("content", c.optString("content"))
                .put("datafrom", c.optInt("datafrom"))
                .put("isguest", u == null ? 1 : c.optInt("isguest"))
                .put("logid", c.optLong("logid"))
                .put("title", a == null ? "" : a.optString("title"))
                .put("userid", c.optLong("userid"));
    }

    private JSONObject renderMessage(JSONObject m) throws JSONException {
        JSONObject from = user(m.optLong("userid"));
        return new JSONObject()
                .put("id", id(m))
                .put("content", m.optString("content"))
                .put("addtime", m.optString("addtime"))
                .put("isguest", m.optInt("isguest"))
                .put("ishide", m.optInt("ishide"))
                .put("headimg", from == null ? DEFAULT_AVATAR : from.optString("headimg"))
                .put("datafrom", m.optInt("datafrom"))
                .put("title", m.optString("title"))
                .put("site", m.optString("site"))
                .put("userid", m.optLong("userid"))
                .put("username", from == null ? m.optString("username") : from.optString("nickname"));
    }

    // ------------------------------------------------------------------------------------------
    // Paging: newest first; sinceid -> newer than the anchor, maxid -> older than the anchor.

    interface Render { JSONObject apply(JSONObject o) throws JSONException; }

    /** One page of {@code items} (already in display order), by id: both bounds exclusive. */
    private static JSONArray page(List<JSONObject> items, JSONObject q, Render r) throws JSONException {
        long since = q.optLong("sinceid", 0), max = q.optLong("maxid", 0);
        int size = Math.max(1, Math.min(100, q.optInt("pagesize", 20)));
        List<JSONObject> picked = new ArrayList<>();
        for (JSONObject o : items) {
            long id = id(o);
            if ((since <= 0 || id > since) && (max <= 0 || id < max)) picked.add(o);
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < picked.size() && i < size; i++) out.put(r.apply(picked.get(i)));
        return out;
    }

    // ------------------------------------------------------------------------------------------
    // SOAP

    private Reply soap(String path, String xml) {
        String body = element(xml, "Body");
        String op = body == null ? null : firstElement(body);
        StringBuilder out = new StringBuilder();
        if (path.equals("/ws/sso/user") && "ssoLoginRequest".equals(op)) {
            String name = text(body, "username"), pass = text(body, "password");
            JSONObject u = name == null ? null : userByName(name);
            int result = u == null ? -2 : md5(u.optString("password")).equalsIgnoreCase(pass == null ? "" : pass.trim()) ? 1 : 0;
            out.append("<result>").append(result).append("</result>");
            if (result == 1) {
                out.append("<ssousername>").append(esc(u.optString("username"))).append("</ssousername>")
                   .append("<validateCode>").append(codeFor(u)).append("</validateCode>");
            }
            return soapReply("ssoLoginResponse", "http://service.schoolblog.example/sso/user", out);
        }
        if (path.equals("/ws/install") && ("startRequest".equals(op) || "installRequest".equals(op))) {
            String clienttype = text(body, "clienttype");
            int result = clienttype == null || clienttype.trim().isEmpty() ? 0 : 1;
            if (result == 1) {
                try {
                    JSONObject rec = new JSONObject().put("request", op).put("clienttype", clienttype)
                            .put("platform", String.valueOf(text(body, "platform"))).put("addtime", now());
                    if (op.equals("installRequest")) rec.put("imei", String.valueOf(text(body, "imei")));
                    JSONArray installs = state.optJSONArray("installs");
                    if (installs == null) state.put("installs", installs = new JSONArray());
                    installs.put(rec);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            out.append("<result>").append(result).append("</result>");
            return soapReply(op.replace("Request", "Response"), "http://service.schoolblog.example", out);
        }
        String fault = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>Unknown operation "
                + esc(String.valueOf(op)) + " at " + esc(path) + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        return Reply.text(500, "text/xml; charset=utf-8", fault);
    }

    private static Reply soapReply(String op, String ns, CharSequence leaves) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<ns1:" + op + " xmlns:ns1=\"" + ns + "\">" + leaves + "</ns1:" + op + ">"
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        return Reply.text(200, "text/xml; charset=utf-8", xml);
    }

    /** Raw inner XML of the first element with this local name (any prefix), or null. */
    private static String element(String xml, String local) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + local + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + local + "\\s*>",
                Pattern.DOTALL).matcher(xml);
        if (m.find()) return m.group(1);
        if (Pattern.compile("<(?:[\\w.-]+:)?" + local + "(?:\\s[^>]*)?/>").matcher(xml).find()) return "";
        return null;
    }

    /** Unescaped text content of an element, or null when absent. */
    private static String text(String xml, String local) {
        String inner = element(xml, local);
        return inner == null ? null : unesc(inner);
    }

    private static String firstElement(String xml) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?([\\w.-]+)").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String unesc(String s) {
        Matcher m = Pattern.compile("&(amp|lt|gt|quot|apos);").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String rep = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : "'";
            m.appendReplacement(b, Matcher.quoteReplacement(rep));
        }
        m.appendTail(b);
        return b.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------------------------------
    // State helpers

    private List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = state.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    /** Items of a collection that pass the filter, newest (highest id) first. */
    private List<JSONObject> sorted(String key, Predicate<JSONObject> f) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(key)) if (f.test(o)) out.add(o);
        out.sort(Comparator.comparingLong((JSONObject o) -> -id(o)));
        return out;
    }

    private JSONObject find(String key, long id) {
        for (JSONObject o : list(key)) if (id(o) == id) return o;
        return null;
    }

    private long nextId(String key) {
        long max = 0;
        for (JSONObject o : list(key)) max = Math.max(max, id(o));
        return max + 1;
    }

    private JSONObject user(long id) { return id <= 0 ? null : find("users", id); }

    private JSONObject article(long id) { return id <= 0 ? null : find("articles", id); }

    private JSONObject userByName(String name) {
        if (name == null) return null;
        for (JSONObject u : list("users")) if (u.optString("username").equals(name.trim())) return u;
        return null;
    }

    private JSONObject needUser(long id) {
        JSONObject u = user(id);
        if (u == null) throw new Fail("This user does not exist");
        return u;
    }

    private JSONObject needArticle(long id) {
        JSONObject a = article(id);
        if (a == null) throw new Fail("This article does not exist or was deleted");
        return a;
    }

    private void bump(long userId, String counter) throws JSONException {
        JSONObject u = user(userId);
        if (u != null) u.put(counter, u.optInt(counter) + 1);
    }

    private int commentCount(long logid) {
        int n = 0;
        for (JSONObject c : list("comments")) if (c.optLong("logid") == logid) n++;
        return n;
    }

    private int goodCount(long logid) {
        int n = 0;
        for (JSONObject l : list("likes")) if (l.optLong("logid") == logid) n++;
        return n;
    }

    private static long id(JSONObject o) { return o.optLong("id"); }

    private static long author(JSONObject a) { return a.optLong("userid"); }

    private static int cls(JSONObject a) { return a.optInt("classid"); }

    private static LocalDateTime time(JSONObject o) {
        String s = o.optString("addtime", "");
        try {
            return LocalDateTime.parse(s.length() > 16 ? s.substring(0, 16) : s, TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String now() { return LocalDateTime.now().format(TIME); }

    /** 1 = Android client, 2 = iPhone client, 0 = web, as the client labels "datafrom". */
    private static int dataFrom(JSONObject q) {
        String p = q.optString("platform", "").toUpperCase(Locale.ROOT);
        return p.contains("ANDROID") ? 1 : p.contains("IPHONE") || p.contains("IOS") ? 2 : 0;
    }

    private static boolean contains(JSONArray ids, long id) { return indexOf(ids, id) >= 0; }

    private static int indexOf(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optLong(i) == id) return i;
        return -1;
    }

    /** Lowercase hex MD5 of the UTF-8 bytes, as the client's AppUtils.md5(...).toLowerCase(). */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
