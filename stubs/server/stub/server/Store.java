/*
 * Stand-in for the app's backend server (not part of the app): its state, kept in memory.
 */
package stub.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything the stand-in knows. Records are JSONObjects with the field names the app uses.
 * Callers lock the instance around each request; resources are a concurrent map of their own
 * because the short-socket threads use them too.
 */
public class Store {
    private static final Logger logger = Logger.getLogger(Store.class);
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy年MM月dd日");
    private static final SecureRandom random = new SecureRandom();

    /** username (phone) → {username, password, user, persontype, invitecode, idnum, lat, lon, ...} */
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Set<String>> friends = new HashMap<>();
    /** username → remarked username → remark */
    final Map<String, Map<String, String>> remarks = new HashMap<>();
    /** pending friend requests {from, to, time} */
    final List<JSONObject> applies = new ArrayList<>();
    /** chatid → {chatid, type, members:[username…], creator} */
    final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    /** message id → the message push as sent */
    final Map<String, JSONObject> messages = new LinkedHashMap<>();
    /** message id → the members that have not acknowledged it yet */
    final Map<String, Set<String>> unacked = new LinkedHashMap<>();
    /** sos_id → {sos_id, owner, lat, lon, address, time, open, recipients, accepted, refused} */
    final Map<String, JSONObject> sos = new LinkedHashMap<>();
    final List<JSONObject> aeds = new ArrayList<>();
    /** out_trade_no → {out_trade_no, username, price, product, time, paid, paytime, …} */
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    final List<JSONObject> withdrawals = new ArrayList<>();
    final List<JSONObject> categories = new ArrayList<>();
    final List<JSONObject> articles = new ArrayList<>();
    final Map<String, byte[]> resources = new ConcurrentHashMap<>();

    static String now() {
        synchronized (TIME) {
            return TIME.format(new Date());
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(random.nextInt(10));
        }
        return b.toString();
    }

    JSONObject addUser(String username, String password, String name, int persontype) throws Exception {
        JSONObject u = new JSONObject();
        u.put("username", username);
        u.put("password", password);
        u.put("user", name);
        u.put("persontype", persontype);
        u.put("lat", -1.0);
        u.put("lon", -1.0);
        String code;
        do {
            code = (char) ('A' + random.nextInt(26)) + digits(4); // the shape the register form keeps
        } while (findByInviteCode(code) != null);
        u.put("invitecode", code);
        u.put("time", now());
        users.put(username, u);
        return u;
    }

    JSONObject findByInviteCode(String code) {
        for (JSONObject u : users.values()) {
            if (u.optString("invitecode").equalsIgnoreCase(code)) {
                return u;
            }
        }
        return null;
    }

    static Set<String> set(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    String remark(String username, String other) {
        Map<String, String> m = remarks.get(username);
        return m == null ? "" : m.getOrDefault(other, "");
    }

    /** Paid orders of a user, oldest first. */
    List<JSONObject> paidOrders(String username) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : orders.values()) {
            if (o.optString("username").equals(username) && o.optBoolean("paid")) {
                list.add(o);
            }
        }
        return list;
    }

    /** End of membership ("yyyy年MM月dd日"): each paid order adds a year; null if none was paid. */
    String closetime(String username) throws Exception {
        Calendar end = null;
        for (JSONObject o : paidOrders(username)) {
            Calendar start = Calendar.getInstance();
            synchronized (TIME) {
                start.setTime(TIME.parse(o.getString("paytime")));
            }
            if (end != null && end.after(start)) {
                start = end;
            }
            end = (Calendar) start.clone();
            end.add(Calendar.YEAR, 1);
        }
        if (end == null) {
            return null;
        }
        synchronized (DAY) {
            return DAY.format(end.getTime());
        }
    }

    /** Members (persontype 0) need a membership that has not ended; helpers always pass. */
    boolean vipValid(JSONObject u) throws Exception {
        if (u.optInt("persontype") != 0) {
            return true;
        }
        String close = closetime(u.getString("username"));
        if (close == null) {
            return false;
        }
        synchronized (DAY) {
            return !DAY.parse(close).before(DAY.parse(DAY.format(new Date())));
        }
    }

    List<JSONObject> invitees(JSONObject u) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : users.values()) {
            if (o.optString("invitePerson").length() > 0 && o.optString("invitePerson").equalsIgnoreCase(u.optString("invitecode"))) {
                list.add(o);
            }
        }
        return list;
    }

    List<JSONObject> withdrawals(String username) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject w : withdrawals) {
            if (w.optString("username").equals(username)) {
                list.add(0, w);
            }
        }
        return list;
    }

    /** Reads the knowledge data file: categories, articles (each page stored by its fileid) and files. */
    void loadKnowledge(File file) {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray cats = data.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                categories.add(new JSONObject().put("name", cats.getString(i)));
            }
            JSONArray list = data.getJSONArray("articles");
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.getJSONObject(i);
                if (a.has("html")) {
                    resources.put(a.getString("fileid"), a.getString("html").getBytes(StandardCharsets.UTF_8));
                    a.remove("html");
                }
                articles.add(a);
            }
            JSONObject files = data.optJSONObject("files");
            if (files != null) {
                for (java.util.Iterator<String> it = files.keys(); it.hasNext(); ) {
                    String key = it.next();
                    resources.put(key, Base64.getMimeDecoder().decode(files.getString(key)));
                }
            }
            logger.info("knowledge: " + categories.size() + " categories, " + articles.size() + " articles from " + file);
        } catch (Exception e) {
            logger.warn("knowledge data not loaded from " + file + ": " + e);
        }
    }
}
