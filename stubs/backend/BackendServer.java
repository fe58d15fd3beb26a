package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers every call the app makes (POST, query parameters, JSON answers), JDK only.
 *
 * Rules it keeps:
 * - Users live in memory: password, group, email, expiry (UTC "yyyy-MM-dd HH:mm:ss"), the
 *   day of the last sign-in, rate flags, own invite code.
 * - It hands out no time: only updateUserinfo, which the app's own WlwxUser.updateTime calls,
 *   sets an expiry (expiration_data and type, or duration).
 * - register refuses a taken name; type=default (the device account) answers its existing account
 *   when the password matches. New accounts start in group free, expired at the moment they register.
 * - login and userinfo check the password; a refused login gives a code.
 * - signin: code 200 once a UTC day, 201 after that.
 * - rate-reward marks the account as rated. sendmail answers for known names or emails only.
 * - checkInviteCode: another user's code, once per user; the inviter's count rises.
 * - timecard refuses every card, as a licence server would.
 * - server-line gives the server of a known region_code. appConfig gives the config values and
 *   all lines of the data file, with the user's invite values. param-value(s) give latestVersion
 *   and cfgVersion (set them with config.put, or key=value arguments).
 * - verify and verify-google-iap answer unpaid: there is no store here.
 *
 * Run: java -cp target/classes backend.BackendServer PORT [key=value ...]
 */
public class BackendServer {
    private static final long DAY = 24L * 3600 * 1000;

    public final Map<String, String> config = new LinkedHashMap<>();
    private final List<String[]> regions = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    static class User {
        String name, password, email = "", group = "free", signedDay = "", inviteCode, invitedBy;
        long expiry;
        int rate, rateEnable = 1, invitedCount;
    }

    public BackendServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("config")) {
                config.put(f[1], f[2]);
            } else if (f[0].equals("region")) {
                regions.add(f);
            }
        }
    }

    /** Listens on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer("stubs/backend/backend-data.tsv");
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            backend.config.put(kv[0], kv[1]);
        }
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in on http://127.0.0.1:" + port + "/yyl/public/conf/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        parse(body.toString("UTF-8"), p);
        String path = ex.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        Object answer;
        synchronized (this) {
            answer = answer(call, p);
        }
        byte[] out = json(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    Object answer(String call, Map<String, String> p) {
        String name = p.getOrDefault("username", "");
        User user = users.get(name);
        switch (call) {
            case "appConfig":
                return appConfig(user);
            case "param-values":
                return map("result", true, "cfgVersion", Double.parseDouble(config.get("cfgVersion")),
                        "latestVersion", config.get("latestVersion"));
            case "param-value":
                String value = config.get(p.get("key"));
                return value == null ? fail("no such key") : map("result", true, "value", value);
            case "register":
                return register(name, p);
            case "login":
                if (user == null || !user.password.equals(p.get("password"))) {
                    return map("result", false, "message", "用户名或密码错误", "code", 401);
                }
                return map("result", true, "message", "ok");
            case "userinfo":
                if (user == null || !user.password.equals(p.get("password"))) return fail("用户名或密码错误");
                return info(user);
            case "updateUserinfo":
                return update(user, p);
            case "signin":
                if (user == null) return fail("no such user");
                if (user.signedDay.equals(utc(System.currentTimeMillis()).substring(0, 10))) {
                    return map("result", true, "code", 201, "message", "今天已经签到过了");
                }
                user.signedDay = utc(System.currentTimeMillis()).substring(0, 10);
                return map("result", true, "code", 200, "message", "签到成功");
            case "rate-reward":
                if (user == null) return fail("no such user");
                user.rate = 1;
                return info(user);
            case "sendmail":
                for (User u : users.values()) {
                    if (u.name.equals(name) || (!u.email.isEmpty() && u.email.equals(name))) {
                        return map("result", true, "message", "密码已发送到 " + (u.email.isEmpty() ? u.name : u.email));
                    }
                }
                return fail("用户不存在");
            case "checkInviteCode":
                return invite(user, p.getOrDefault("inviteCode", ""));
            case "server-line":
                for (String[] r : regions) {
                    if (r[1].equals(p.get("region_code"))) {
                        return map("result", true, "ip", r[5], "domain", "", "password", r[9],
                                "open_port", Integer.parseInt(r[8]), "serverName", r[2],
                                "port", Integer.parseInt(r[8]), "ss_method", r[10]);
                    }
                }
                return fail("线路不存在");
            case "timecard":
                return fail("无效的时间卡");
            case "verify":
                return map("result", false, "code", 402, "message", "未付款");
            case "verify-google-iap":
                return fail("未付款");
            default:
                return fail("unknown call " + call);
        }
    }

    private Object appConfig(User user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", true);
        for (Map.Entry<String, String> e : config.entrySet()) {
            String v = e.getValue();
            m.put(e.getKey(), v.matches("-?[0-9]+") ? (Object) Long.valueOf(v)
                    : v.matches("-?[0-9]+\\.[0-9]+") ? (Object) Double.valueOf(v)
                    : v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v);
        }
        List<Object> list = new ArrayList<>();
        for (String[] r : regions) {
            list.add(map("region_code", Integer.parseInt(r[1]), "region_name", r[2], "region_name_en", r[3],
                    "country", r[4], "ip", r[5], "type", r[6], "status_code", Integer.parseInt(r[7])));
        }
        m.put("regions", list);
        m.put("invitationCode", user == null ? "" : user.inviteCode);
        m.put("hasInvited", user != null && user.invitedBy != null);
        m.put("invitedCount", user == null ? 0 : user.invitedCount);
        return m;
    }

    private Object register(String name, Map<String, String> p) {
        String password = p.getOrDefault("password", "");
        User user = users.get(name);
        if ("default".equals(p.get("type")) && user != null && user.password.equals(password)) {
            return info(user);
        }
        if (name.isEmpty() || password.isEmpty()) return fail("用户名和密码不能为空");
        if (user != null) return fail("用户名已存在");
        user = new User();
        user.name = name;
        user.password = password;
        user.email = p.getOrDefault("email", "");
        user.expiry = System.currentTimeMillis();
        user.inviteCode = String.format("%06X", random.nextInt(0x1000000));
        users.put(name, user);
        return info(user);
    }

    private Object update(User user, Map<String, String> p) {
        if (user == null) return fail("no such user");
        try {
            if (p.containsKey("expiration_data")) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                user.expiry = f.parse(p.get("expiration_data")).getTime();
                user.group = p.getOrDefault("type", user.group);
            }
        } catch (Exception e) {
            return fail("bad expiration_data");
        }
        if (p.containsKey("duration")) {
            user.expiry = Math.max(user.expiry, System.currentTimeMillis()) + Integer.parseInt(p.get("duration")) * DAY;
        }
        if (p.containsKey("password")) user.password = p.get("password");
        if (p.containsKey("email")) user.email = p.get("email");
        return info(user);
    }

    private Object invite(User user, String code) {
        if (user == null) return fail("no such user");
        if (user.invitedBy != null) return fail("已经填写过邀请码");
        for (User inviter : users.values()) {
            if (inviter != user && inviter.inviteCode.equalsIgnoreCase(code)) {
                user.invitedBy = inviter.name;
                inviter.invitedCount++;
                return map("result", true, "message", "邀请码有效");
            }
        }
        return fail("邀请码无效");
    }

    private Map<String, Object> info(User u) {
        boolean vip = u.group.contains("vip");
        return map("result", true, "message", "ok", "username", u.name, "password", u.password,
                "email", u.email, "groupname", u.group, "vipaccount", vip ? u.name : "",
                "vip_password", vip ? u.password : "", "expirationdate", utc(u.expiry), "score", 0,
                "signed", u.signedDay.equals(utc(System.currentTimeMillis()).substring(0, 10)),
                "rate", u.rate, "rateEnable", u.rateEnable);
    }

    static String utc(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static Map<String, Object> fail(String message) {
        return map("result", false, "message", message);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) o) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(item));
            }
            return sb.append(']').toString();
        }
        if (o instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
        return String.valueOf(o);
    }
}
