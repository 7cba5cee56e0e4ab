/*
 * Replacement for the app's backend (a stand-in: the real one cannot be had). It keeps users,
 * sessions, files, shares and follows in memory, answers the app's HTTP routes, and serves the
 * viewer's socket.io namespaces on the same port. Start: java -jar replacement-server.jar [port]
 */
package com.torvetor.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

public class ReplacementServer {

    static final int PORT = 8089;
    static final String HOST = "127.0.0.1";
    static final int MAX_BODY = 128 * 1024 * 1024;
    static final long DEFAULT_LIFETIME = 12 * 60 * 60 * 1000L;
    static final int HISTORY_PAGE = 20;

    static class User {
        String id, name, username = "", email = "", password, profileId;
        final Set<String> tokens = new HashSet<>();
        final Map<String, JSONObject> devices = new HashMap<>();
    }

    static class FileRec {
        String id, urlId, ownerId, originalName, type, text = "";
        long createdAt, expiry;
        boolean forwardable, blurPreference, isPublic, markedDeleted;
        byte[] content, thumb;
        List<Pages.Page> pages;
    }

    /** A share to one recipient; publicView marks a record of someone opening a public file. */
    static class Share {
        String id, fileId, senderId, recipientId, email, name;
        long createdAt;
        boolean publicView, blurViewer, removed, viewed, recipientDeleted;
    }

    /** Who opens which file through a socket.io namespace handed out by a viewer route. */
    static class View {
        String fileId, userId, shareId;
    }

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Reply {
        int status;
        String type;
        byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, FileRec> files = new LinkedHashMap<>();
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Set<String> follows = new HashSet<>();
    final Map<String, Long> chatDeleted = new HashMap<>();
    final Map<String, View> views = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    SocketIOServer io;

    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        new ReplacementServer().start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }

    void start(int port) {
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(port);
        config.setMaxHttpContentLength(MAX_BODY);
        config.setMaxFramePayloadLength(MAX_BODY);
        config.getSocketConfig().setReuseAddress(true);
        config.setAllowCustomRequests(true);
        io = new SocketIOServer(config);
        // Requests outside /socket.io/ are answered by HttpRoutes, put in front of the socket.io
        // transports of the same pipeline, so both share one port. It comes after the authorize
        // handler, which lets them through and stops its close-after-5-s timer for the connection
        // (before it, kept-alive connections were cut 5 s after they opened, mid-request).
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(AUTHORIZE_HANDLER, "routes", new HttpRoutes());
            }
        });
        io.start();
        System.out.println("Replacement server on http://" + HOST + ":" + port);
    }

    class HttpRoutes extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith("/socket.io/")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            try {
                Reply reply;
                try {
                    reply = handle(req.method().name(), new QueryStringDecoder(req.uri()), req.headers(),
                            req.content().toString(StandardCharsets.UTF_8));
                } catch (Fail e) {
                    reply = text(e.status, e.getMessage());
                } catch (JSONException e) {
                    reply = text(400, e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = text(500, e.toString());
                }
                System.out.println(req.method() + " " + req.uri() + " -> " + reply.status);
                FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.body));
                res.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type);
                res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, reply.body.length);
                if (reply.location != null) {
                    res.headers().set(HttpHeaderNames.LOCATION, reply.location);
                }
                boolean keepAlive = HttpUtil.isKeepAlive(req);
                HttpUtil.setKeepAlive(res, keepAlive);
                if (keepAlive) {
                    ctx.writeAndFlush(res);
                } else {
                    ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
                }
            } finally {
                req.release();
            }
        }
    }

    // ---- routes

    synchronized Reply handle(String method, QueryStringDecoder uri, HttpHeaders headers, String body)
            throws Exception {
        String[] s = uri.path().substring(1).split("/");
        for (int i = 0; i < s.length; i++) {
            s[i] = QueryStringDecoder.decodeComponent(s[i].replace("+", "%2B"));
        }
        String route = method + " " + s[0] + (s.length > 1 ? "/" + s[1] : "");
        JSONObject b = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();

        switch (route) {
            case "POST auth/mobile":
                return json(login(b));
            case "POST user/email":
                return json(signUp(b));
            case "POST user/forgot":
                return forgot(s[2]);
            case "GET user/picture":
                return picture(s[2].replace(".png", ""));
            case "GET file/preview":
                return preview(s[2].replace(".jpg", ""));
            case "GET terms-of-use":
                return page("Terms of use", "<p>Files shared here stay private to the people they are sent to"
                        + " and expire at the time their sender chose.</p>");
            case "GET faq":
                return page("FAQ", "<p>Pick a photo or a file, choose who may see it and for how long, and send it.</p>");
            case "GET aboutus":
                return page("About us", "<p>Private and public sharing of photos, files and notes by expiring links.</p>");
            case "GET privacy-policy":
                return page("Privacy policy", "<p>This server keeps everything in memory only; nothing is"
                        + " written to disk and all data is gone when it stops.</p>");
            default:
                break;
        }
        if (method.equals("GET") && (s[0].equals("click") || (s.length > 2 && s[1].equals("click")))) {
            return click(s[s.length - 1]);
        }
        if (method.equals("GET") && s[0].equals("public") && s.length == 3 && s[1].equals("viewer")) {
            return webViewer(s[2], true);
        }
        if (method.equals("GET") && s[0].equals("viewer") && s.length == 2) {
            return webViewer(s[1], false);
        }

        User me = auth(headers);
        switch (route) {
            case "PUT user/device":
                me.devices.put(s[2], b);
                return json(new JSONObject().put("deviceId", s[2]).put("userId", me.id));
            case "GET user":
                return json(userJson(me).put("emailAddresses", new JSONArray().put(me.email))
                        .put("devices", new JSONObject(me.devices)));
            case "POST user/username":
                return json(setUsername(me, uri.parameters().containsKey("username")
                        ? uri.parameters().get("username").get(0) : null));
            case "GET user/usernames":
                return json(usernames(me, s.length > 2 ? s[2] : ""));
            case "POST user/follow":
                return json(follow(me, s[2], true));
            case "DELETE user/follow":
                return json(follow(me, s[2], false));
            case "GET user/followers":
                return json(followCount(me));
            case "GET dashboard/received-items2":
                return json(received(me));
            case "GET dashboard/shared-items2":
                return json(shared(me));
            case "GET dashboard/shared-items":
                return json(new JSONObject().put("items", shared(me)));
            case "GET dashboard/share-history":
                return json(history(me, s[2], null));
            case "GET dashboard/share-history2":
                return json(history(me, s[2], s[3]));
            case "POST upload":
                return json(upload(me, b));
            case "POST file/thumb":
                return json(thumb(me, b));
            case "PUT share/blur":
                return json(toggle(me, s[2], s[3], "blur", false));
            case "DELETE share/blur":
                return json(toggle(me, s[2], s[3], "blur", true));
            case "PUT share/add":
                return json(toggle(me, s[2], s[3], "removed", false));
            case "DELETE share/remove":
                return json(s.length > 3 ? toggle(me, s[2], s[3], "removed", true) : removeReceived(me, s[2]));
            case "POST viewer/mobile":
                return json(openViewer(me, s[2], false));
            case "POST public/viewer":
                return json(openViewer(me, s[3], true));
            case "PUT chat/viewed":
                return json(markViewed(me, s[2]));
            default:
                break;
        }
        if (method.equals("GET") && s[0].equals("feed")) {
            int pageSize = uri.parameters().containsKey("pageSize")
                    ? Integer.parseInt(uri.parameters().get("pageSize").get(0)) : 200;
            return json(feed(me, s.length > 1 ? Integer.parseInt(s[1]) : 0, pageSize));
        }
        if (method.equals("PUT") && s[0].equals("file") && s.length == 2) {
            return json(updateFile(me, s[1], b));
        }
        if (method.equals("DELETE") && s[0].equals("file") && s.length == 2) {
            return json(deleteFile(me, s[1]));
        }
        if (method.equals("POST") && s[0].equals("share") && s.length == 2) {
            return json(share(me, s[1], b));
        }
        if (method.equals("DELETE") && s[0].equals("chat") && s.length == 2) {
            chatDeleted.put(me.id + " " + s[1], System.currentTimeMillis());
            return json(new JSONObject().put("deleted", s[1]));
        }
        throw new Fail(404, "Not found: " + method + " " + uri.path());
    }

    User auth(HttpHeaders headers) {
        User u = users.get(headers.get("userId"));
        if (u == null || !u.tokens.contains(headers.get("userToken"))) {
            throw new Fail(401, "Please sign in again");
        }
        return u;
    }

    // ---- users

    JSONObject login(JSONObject b) {
        User u;
        if (b.getString("loginType").equals("facebook")) {
            String profileId = b.getString("profileId");
            u = null;
            for (User x : users.values()) {
                if (profileId.equals(x.profileId)) {
                    u = x;
                }
            }
            if (u == null && b.has("email")) {
                u = byEmail(b.getString("email"));
            }
            if (u == null) {
                u = newUser("Facebook user", "", b.optString("email"));
            }
            u.profileId = profileId;
        } else {
            u = byEmail(b.getString("email"));
            if (u == null || u.password == null) {
                throw new Fail(404, "No account uses this e-mail");
            }
            if (!u.password.equals(b.getString("password"))) {
                throw new Fail(403, "Wrong password");
            }
        }
        u.tokens.add(b.getString("userToken"));
        return userJson(u).put("userId", u.id);
    }

    JSONObject signUp(JSONObject b) {
        String username = b.getString("username");
        if (byUsername(username) != null) {
            throw new Fail(409, "This username is already taken");
        }
        if (byEmail(b.getString("email")) != null) {
            throw new Fail(409, "This email is already registered");
        }
        User u = newUser(b.getString("name"), username, b.getString("email"));
        u.password = b.getString("password");
        u.tokens.add(b.getString("userToken"));
        return userJson(u).put("userId", u.id);
    }

    /** New users take over the shares that were sent to their e-mail before they had an account. */
    User newUser(String name, String username, String email) {
        User u = new User();
        u.id = hexId();
        u.name = name;
        u.username = username;
        u.email = email;
        users.put(u.id, u);
        for (Share sh : shares.values()) {
            if (sh.recipientId == null && !email.isEmpty() && email.equalsIgnoreCase(sh.email)) {
                sh.recipientId = u.id;
            }
        }
        return u;
    }

    Reply forgot(String email) {
        User u = byEmail(email);
        if (u == null || u.password == null) {
            throw new Fail(404, "No account uses this e-mail");
        }
        System.out.println("Password reset asked for " + email);
        return json(new JSONObject().put("email", u.email));
    }

    JSONObject setUsername(User me, String username) {
        if (username == null || !username.matches("[A-Za-z0-9]+")) {
            throw new Fail(400, "A username is made of letters and digits");
        }
        User other = byUsername(username);
        if (other != null && other != me) {
            throw new Fail(409, "This username is already taken");
        }
        me.username = username;
        return userJson(me);
    }

    JSONArray usernames(User me, String prefix) {
        JSONArray out = new JSONArray();
        for (User u : users.values()) {
            if (u != me && !u.username.isEmpty()
                    && u.username.toLowerCase().startsWith(prefix.toLowerCase())) {
                out.put(userJson(u));
            }
        }
        return out;
    }

    JSONObject follow(User me, String userId, boolean on) {
        if (!users.containsKey(userId)) {
            throw new Fail(404, "No such user");
        }
        if (on) {
            follows.add(me.id + " " + userId);
        } else {
            follows.remove(me.id + " " + userId);
        }
        return new JSONObject().put("userId", userId).put("isFollowing", on);
    }

    JSONObject followCount(User me) {
        int followers = 0;
        int following = 0;
        for (String f : follows) {
            if (f.endsWith(" " + me.id)) {
                followers++;
            }
            if (f.startsWith(me.id + " ")) {
                following++;
            }
        }
        return new JSONObject().put("followersCount", followers).put("followingCount", following);
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User byUsername(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    // ---- files

    JSONObject upload(User me, JSONObject b) {
        List<User> recipients = new ArrayList<>();
        JSONArray ids = b.optJSONArray("recipients");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            User u = users.get(ids.getString(i));
            if (u == null) {
                throw new Fail(404, "No such user: " + ids.getString(i));
            }
            recipients.add(u);
        }
        FileRec f = new FileRec();
        f.id = hexId();
        f.urlId = token(12);
        f.ownerId = me.id;
        f.originalName = b.getString("fileName");
        f.isPublic = b.optBoolean("isPublic");
        f.createdAt = System.currentTimeMillis();
        f.expiry = f.createdAt + DEFAULT_LIFETIME;
        if (b.has("img")) {
            f.content = decode(b.getString("img"));
            f.type = typeOf(f.originalName, f.content);
        } else {
            f.type = "html";
            f.text = b.getString("htmlVariable");
        }
        files.put(f.id, f);
        for (User u : recipients) {
            shareTo(f, me, u, u.email, u.name, false);
        }
        return fileJson(f);
    }

    JSONObject thumb(User me, JSONObject b) {
        FileRec f = ownFile(me, b.getString("fileId"));
        if (b.has("dataUrl")) {
            f.thumb = decode(b.getString("dataUrl"));
        }
        return fileJson(f);
    }

    Reply preview(String fileId) {
        FileRec f = files.get(fileId);
        byte[] image = f == null ? null : previewImage(f);
        if (image == null) {
            throw new Fail(404, "No preview");
        }
        return new Reply(200, Pages.isPng(image) ? "image/png" : "image/jpeg", image);
    }

    /** The posted thumbnail, else the image itself; none for deleted files, notes and PDFs. */
    static byte[] previewImage(FileRec f) {
        if (f.markedDeleted || f.thumb != null) {
            return f.thumb;
        }
        if (f.content != null && (Pages.isPng(f.content) || Pages.isJpeg(f.content) || Pages.isGif(f.content))) {
            return f.content;
        }
        return null;
    }

    JSONObject updateFile(User me, String fileId, JSONObject b) {
        FileRec f = ownFile(me, fileId);
        if (b.has("expiryDate")) {
            f.expiry = parseDate(b.getString("expiryDate"));
        }
        if (b.has("forwardable")) {
            f.forwardable = b.getBoolean("forwardable");
        }
        if (b.has("blurPreference")) {
            f.blurPreference = b.getBoolean("blurPreference");
        }
        pushState(f.id);
        return fileJson(f);
    }

    JSONObject deleteFile(User me, String fileId) {
        FileRec f = ownFile(me, fileId);
        f.markedDeleted = true;
        f.content = null;
        f.thumb = null;
        f.pages = null;
        pushState(f.id);
        return fileJson(f);
    }

    FileRec ownFile(User me, String fileId) {
        FileRec f = files.get(fileId);
        if (f == null || f.markedDeleted) {
            throw new Fail(404, "No such file");
        }
        if (!f.ownerId.equals(me.id)) {
            throw new Fail(403, "Only the file's owner may change it");
        }
        return f;
    }

    FileRec byUrlId(String urlId) {
        for (FileRec f : files.values()) {
            if (f.urlId.equals(urlId)) {
                return f;
            }
        }
        return null;
    }

    // ---- shares

    JSONArray share(User me, String fileId, JSONObject b) {
        FileRec f = files.get(fileId);
        if (f == null || f.markedDeleted) {
            throw new Fail(404, "No such file");
        }
        if (!f.ownerId.equals(me.id) && (!f.forwardable || directShare(f, me) == null)) {
            throw new Fail(403, "This file may not be forwarded");
        }
        JSONArray list = b.getJSONArray("recipientsSocials");
        boolean byUsername = b.optString("type").equals("username");
        for (int i = 0; byUsername && i < list.length(); i++) {
            if (byUsername(list.getString(i)) == null) {
                throw new Fail(404, "No user has the username " + list.getString(i));
            }
        }
        if (list.length() == 0) {
            throw new Fail(400, "No recipients");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            Share sh;
            if (byUsername) {
                User u = byUsername(list.getString(i));
                sh = shareTo(f, me, u, u.email, u.name, b.optBoolean("blurViewer"));
            } else {
                String email = list.getJSONObject(i).getString("identifier");
                sh = shareTo(f, me, byEmail(email), email, list.getJSONObject(i).optString("name", email),
                        b.optBoolean("blurViewer"));
            }
            out.put(new JSONObject().put("_id", sh.id).put("shareId", sh.id).put("fileId", f.id)
                    .put("urlId", f.urlId).put("email", sh.email).put("createdAt", date(sh.createdAt)));
            System.out.println("Share of " + f.originalName + " to " + sh.email + " (" + sh.name + "): "
                    + b.optString("msg") + " /viewer/" + f.urlId);
        }
        pushState(f.id);
        return out;
    }

    /** One direct share per sender, recipient and file; sharing again revives it. */
    Share shareTo(FileRec f, User sender, User recipient, String email, String name, boolean blur) {
        Share sh = null;
        for (Share x : shares.values()) {
            if (x.fileId.equals(f.id) && x.senderId.equals(sender.id) && !x.publicView
                    && (recipient != null ? recipient.id.equals(x.recipientId)
                    : x.recipientId == null && email.equalsIgnoreCase(x.email))) {
                sh = x;
            }
        }
        if (sh == null) {
            sh = new Share();
            sh.id = hexId();
            sh.fileId = f.id;
            sh.senderId = sender.id;
            sh.recipientId = recipient == null ? null : recipient.id;
            sh.email = email;
            sh.name = name;
            sh.createdAt = System.currentTimeMillis();
            shares.put(sh.id, sh);
        }
        sh.blurViewer = blur;
        sh.removed = false;
        sh.recipientDeleted = false;
        return sh;
    }

    Share directShare(FileRec f, User u) {
        for (Share x : shares.values()) {
            if (x.fileId.equals(f.id) && u.id.equals(x.recipientId) && !x.publicView) {
                return x;
            }
        }
        return null;
    }

    /** Opening a public file is recorded as a share from its owner, listed in its history. */
    Share publicView(FileRec f, User u) {
        for (Share x : shares.values()) {
            if (x.fileId.equals(f.id) && u.id.equals(x.recipientId) && x.publicView) {
                return x;
            }
        }
        Share sh = new Share();
        sh.id = hexId();
        sh.fileId = f.id;
        sh.senderId = f.ownerId;
        sh.recipientId = u.id;
        sh.email = u.email;
        sh.name = u.name;
        sh.createdAt = System.currentTimeMillis();
        sh.publicView = true;
        sh.blurViewer = f.blurPreference;
        shares.put(sh.id, sh);
        return sh;
    }

    JSONObject toggle(User me, String fileId, String shareId, String what, boolean on) {
        Share sh = shares.get(shareId);
        FileRec f = files.get(fileId);
        if (sh == null || f == null || !sh.fileId.equals(fileId)) {
            throw new Fail(404, "No such share");
        }
        if (!f.ownerId.equals(me.id) && !sh.senderId.equals(me.id)) {
            throw new Fail(403, "Only the sender may change this share");
        }
        if (what.equals("blur")) {
            sh.blurViewer = on;
        } else {
            sh.removed = on;
        }
        pushState(f.id);
        return historyEntry(sh, new HashSet<>());
    }

    JSONObject removeReceived(User me, String fileId) {
        int n = 0;
        for (Share x : shares.values()) {
            if (x.fileId.equals(fileId) && me.id.equals(x.recipientId) && !x.publicView) {
                x.recipientDeleted = true;
                n++;
            }
        }
        if (n == 0) {
            throw new Fail(404, "No such received file");
        }
        return new JSONObject().put("fileId", fileId).put("removed", n);
    }

    JSONObject markViewed(User me, String mateId) {
        int n = 0;
        for (Share x : shares.values()) {
            if (x.senderId.equals(mateId) && me.id.equals(x.recipientId) && !x.viewed) {
                x.viewed = true;
                n++;
            }
        }
        return new JSONObject().put("userId", mateId).put("marked", n);
    }

    /** Items of a chat the user deleted are hidden up to the time of deleting (public ones stay). */
    boolean chatHidden(String userId, String mateId, FileRec f, Share sh) {
        Long deleted = chatDeleted.get(userId + " " + mateId);
        return !f.isPublic && deleted != null && sh.createdAt <= deleted;
    }

    // ---- lists

    JSONArray received(User me) {
        List<JSONObject> out = new ArrayList<>();
        for (Share sh : shares.values()) {
            FileRec f = files.get(sh.fileId);
            if (sh.publicView || !me.id.equals(sh.recipientId) || sh.removed || sh.recipientDeleted
                    || chatHidden(me.id, sh.senderId, f, sh)) {
                continue;
            }
            out.add(0, new JSONObject().put("sender", userJson(users.get(sh.senderId)))
                    .put("fileInfo", fileJson(f).put("viewed", sh.viewed)));
        }
        return new JSONArray(out);
    }

    JSONArray shared(User me) {
        List<JSONObject> out = new ArrayList<>();
        for (FileRec f : files.values()) {
            if (!f.ownerId.equals(me.id) || f.markedDeleted) {
                continue;
            }
            JSONArray to = new JSONArray();
            boolean viewed = false;
            for (Share sh : shares.values()) {
                if (sh.fileId.equals(f.id) && sh.senderId.equals(me.id) && !sh.publicView
                        && sh.recipientId != null && !chatHidden(me.id, sh.recipientId, f, sh)) {
                    to.put(userJson(users.get(sh.recipientId)));
                    viewed |= sh.viewed;
                }
            }
            // The owner's list shows a file whose time ran out as deleted (the app calls it expired).
            out.add(0, new JSONObject().put("fileInfo", fileJson(f).put("viewed", viewed)
                    .put("markedDeleted", f.expiry < System.currentTimeMillis())).put("sentToUsers", to));
        }
        return new JSONArray(out);
    }

    /** Shares the owner made (and public views), each with the forwards its recipient made. */
    JSONArray history(User me, String fileId, String after) {
        FileRec f = files.get(fileId);
        if (f == null) {
            throw new Fail(404, "No such file");
        }
        if (!f.ownerId.equals(me.id)) {
            throw new Fail(403, "Only the file's owner may see its history");
        }
        List<Share> top = topShares(f);
        int from = 0;
        if (after != null && !after.equals("0")) {
            from = top.size();
            for (int i = 0; i < top.size(); i++) {
                if (top.get(i).id.equals(after)) {
                    from = i + 1;
                }
            }
        }
        int to = after == null ? top.size() : Math.min(top.size(), from + HISTORY_PAGE);
        JSONArray out = new JSONArray();
        for (Share sh : top.subList(from, to)) {
            Set<String> seen = new HashSet<>();
            seen.add(f.ownerId);
            out.put(historyEntry(sh, seen));
        }
        return out;
    }

    List<Share> topShares(FileRec f) {
        List<Share> top = new ArrayList<>();
        for (Share sh : shares.values()) {
            if (sh.fileId.equals(f.id) && sh.senderId.equals(f.ownerId)) {
                top.add(sh);
            }
        }
        return top;
    }

    JSONObject historyEntry(Share sh, Set<String> seen) {
        User u = sh.recipientId == null ? null : users.get(sh.recipientId);
        JSONArray forwards = new JSONArray();
        if (u != null && seen.add(u.id)) {
            for (Share x : shares.values()) {
                if (x.fileId.equals(sh.fileId) && x.senderId.equals(u.id)) {
                    forwards.put(historyEntry(x, seen));
                }
            }
        }
        return new JSONObject().put("_id", sh.id).put("shareId", sh.id)
                .put("name", u != null ? u.name : sh.name).put("email", u != null ? u.email : sh.email)
                .put("picture", "/user/picture/" + (u != null ? u.id : sh.id) + ".png")
                .put("blurViewer", sh.blurViewer).put("removed", sh.removed)
                .put("viewed", sh.viewed || sh.publicView).put("createdAt", date(sh.createdAt))
                .put("shares", forwards);
    }

    JSONArray feed(User me, int start, int pageSize) {
        List<JSONObject> all = new ArrayList<>();
        for (FileRec f : files.values()) {
            if (f.isPublic && !f.markedDeleted
                    && (f.ownerId.equals(me.id) || follows.contains(me.id + " " + f.ownerId))) {
                all.add(0, fileJson(f).put("owner", userJson(users.get(f.ownerId))));
            }
        }
        return new JSONArray(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + pageSize)));
    }

    // ---- viewer

    /**
     * Checks the requester may open the file, then hands out the socket.io namespaces the app
     * may connect to: /viewer/<urlId>/<tokenId>, /viewer/<urlId>/<last 5 of userId> and, for the
     * owner, /viewer/u/sender/<fileId>.
     */
    JSONObject openViewer(User me, String urlId, boolean publicRoute) {
        FileRec f = byUrlId(urlId);
        if (f == null) {
            throw new Fail(404, "No such file");
        }
        if (f.markedDeleted) {
            throw new Fail(410, "This file was deleted");
        }
        Share sh = null;
        User sender = users.get(f.ownerId);
        boolean owner = f.ownerId.equals(me.id);
        if (!owner) {
            if (f.expiry < System.currentTimeMillis()) {
                throw new Fail(410, "This file has expired");
            }
            if (!publicRoute) {
                sh = directShare(f, me);
            }
            if (sh == null && f.isPublic) {
                sh = publicView(f, me);
            }
            if (sh == null) {
                throw new Fail(403, publicRoute ? "This file is not public" : "You have no permission to view this file");
            }
            if (sh.removed) {
                throw new Fail(403, "Your permission to view this file was removed");
            }
            sh.viewed = true;
            sender = users.get(sh.senderId);
        }
        View v = new View();
        v.fileId = f.id;
        v.userId = me.id;
        v.shareId = sh == null ? null : sh.id;
        String tokenId = token(16);
        addView("/viewer/" + f.urlId + "/" + tokenId, v);
        addView("/viewer/" + f.urlId + "/" + me.id.substring(me.id.length() - 5), v);
        if (owner) {
            addView("/viewer/u/sender/" + f.id, v);
        }
        JSONObject share = new JSONObject().put("fileId", f.id).put("sender", userJson(sender));
        if (sh != null) {
            share.put("_id", sh.id).put("blurViewer", sh.blurViewer);
        }
        return new JSONObject().put("tokenId", tokenId)
                .put("isFollowing", follows.contains(me.id + " " + sender.id))
                .put("share", share).put("file", fileJson(f));
    }

    void addView(String namespace, View v) {
        views.put(namespace, v);
        if (io.getNamespace(namespace) == null) {
            SocketIONamespace ns = io.addNamespace(namespace);
            ns.addConnectListener(client -> connected(namespace, client));
            ns.addEventListener("getFile", Integer.class, (client, index, ack) -> sendPage(namespace, client, index));
        }
    }

    void connected(String namespace, SocketIOClient client) {
        FileRec f;
        synchronized (this) {
            View v = views.get(namespace);
            if (!sendState(v, client)) {
                return;
            }
            f = files.get(v.fileId);
        }
        List<Pages.Page> pages = pages(f);
        Pages.Page first = pages.get(0);
        client.sendEvent("size", Map.of("width", first.width, "height", first.height));
        client.sendEvent("totalPages", String.valueOf(pages.size()));
        client.sendEvent("mobile-stream", Base64.getEncoder().encodeToString(first.png));
    }

    void sendPage(String namespace, SocketIOClient client, int index) {
        FileRec f;
        synchronized (this) {
            View v = views.get(namespace);
            if (!allowed(v)) {
                client.sendEvent("premissionRemoved");
                return;
            }
            f = files.get(v.fileId);
        }
        List<Pages.Page> pages = pages(f);
        if (index >= 0 && index < pages.size()) {
            Pages.Page page = pages.get(index);
            client.sendEvent("size", Map.of("width", page.width, "height", page.height));
            client.sendEvent("mobile-stream", Base64.getEncoder().encodeToString(page.png));
        }
    }

    /** Rendered once per file, outside the server's lock so other requests are not held up. */
    List<Pages.Page> pages(FileRec f) {
        synchronized (f) {
            if (f.pages == null) {
                try {
                    f.pages = Pages.render(f.text, f.originalName, f.content);
                } catch (IOException e) {
                    e.printStackTrace();
                    f.pages = List.of(new Pages.Page(Pages.drawText(f.originalName)));
                }
            }
            return f.pages;
        }
    }

    boolean allowed(View v) {
        FileRec f = files.get(v.fileId);
        if (f == null || f.markedDeleted) {
            return false;
        }
        if (f.ownerId.equals(v.userId)) {
            return true;
        }
        Share sh = shares.get(v.shareId);
        return sh != null && !sh.removed && f.expiry > System.currentTimeMillis();
    }

    /**
     * Sends what the server holds for this viewer's share, or closes the viewer. The state is sent
     * again when the share runs out, so an open viewer closes then.
     */
    boolean sendState(View v, SocketIOClient client) {
        if (!allowed(v)) {
            client.sendEvent("premissionRemoved");
            return false;
        }
        FileRec f = files.get(v.fileId);
        boolean owner = f.ownerId.equals(v.userId);
        client.sendEvent("blurViewerState", !owner && shares.get(v.shareId).blurViewer);
        client.sendEvent("ForwardingStatus", owner || f.forwardable);
        long left = f.expiry - System.currentTimeMillis();
        client.sendEvent("remainingTime", left);
        if (left >= 0) {
            clock.schedule(() -> {
                synchronized (this) {
                    sendState(v, client);
                }
            }, left + 1, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    /** Tells every open viewer of the file what changed. */
    void pushState(String fileId) {
        for (Map.Entry<String, View> e : views.entrySet()) {
            SocketIONamespace ns = io.getNamespace(e.getKey());
            if (e.getValue().fileId.equals(fileId) && ns != null) {
                for (SocketIOClient client : ns.getAllClients()) {
                    sendState(e.getValue(), client);
                }
            }
        }
    }

    // ---- web pages

    Reply click(String urlId) {
        FileRec f = byUrlId(urlId);
        if (f == null) {
            throw new Fail(404, "No such file");
        }
        Reply r = new Reply(302, "text/plain; charset=utf-8", new byte[0]);
        r.location = (f.isPublic ? "/public/viewer/" : "/viewer/") + f.urlId;
        return r;
    }

    Reply webViewer(String urlId, boolean isPublic) {
        FileRec f = byUrlId(urlId);
        if (f == null || f.markedDeleted || (isPublic && !f.isPublic)) {
            throw new Fail(404, "No such file");
        }
        User owner = users.get(f.ownerId);
        String body = "<p>" + esc(owner.name) + " shared " + esc(f.originalName) + " with you."
                + " Open this link on your phone to view it in the app.</p>";
        if (isPublic && previewImage(f) != null) {
            body += "<img src=\"/file/preview/" + f.id + ".jpg\" alt=\"\">";
        }
        return page(f.originalName, body);
    }

    Reply page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    Reply picture(String id) {
        User u = users.get(id);
        Share sh = shares.get(id);
        return new Reply(200, "image/png", Pages.picture(u != null ? u.name : sh != null ? sh.name : ""));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- shapes

    JSONObject userJson(User u) {
        String picture = "/user/picture/" + u.id + ".png";
        JSONObject o = new JSONObject().put("_id", u.id).put("id", u.id).put("name", u.name)
                .put("username", u.username).put("email", u.email).put("picture", picture).put("picUrl", picture);
        if (u.profileId != null) {
            o.put("facebookId", u.profileId).put("profileId", u.profileId);
        }
        return o;
    }

    JSONObject fileJson(FileRec f) {
        return new JSONObject().put("_id", f.id).put("urlId", f.urlId).put("originalName", f.originalName)
                .put("type", f.type).put("createdAt", date(f.createdAt)).put("expiryDate", date(f.expiry))
                .put("forwardable", f.forwardable).put("markedDeleted", f.markedDeleted)
                .put("isPublic", f.isPublic).put("blurPreference", f.blurPreference).put("text", f.text)
                .put("viewed", false).put("count", topShares(f).size());
    }

    static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", String.valueOf(message).getBytes(StandardCharsets.UTF_8));
    }

    static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    static long parseDate(String s) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(s).getTime();
        } catch (ParseException e) {
            throw new Fail(400, "Bad date: " + s);
        }
    }

    /** Base64 with or without a data: prefix, with or without line breaks. */
    static byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
    }

    /** The file name's extension, or what the bytes are when the name has none. */
    static String typeOf(String name, byte[] content) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && dot < name.length() - 1 && !name.substring(dot).contains(" ")) {
            return name.substring(dot + 1).toLowerCase();
        }
        return Pages.isPdf(content) ? "pdf" : Pages.isJpeg(content) ? "jpg" : Pages.isGif(content) ? "gif" : "png";
    }

    String hexId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
