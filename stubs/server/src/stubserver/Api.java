// The backend's logic for StubServer: users, SMS codes, tokens, shops, machines, orders, wallet and
// messages kept in memory, starting from the seed data in seed.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * call checks the token for every path except the login, code and WeChat-config ones, settles that
 * user's due refunds, then dispatches on the path. A Fail from a handler becomes a code 0 reply
 * with its message, and the handlers' replies share the code, msg, data envelope built by ok. The
 * Api's state is reached through the synchronized call, image and lastCode.
 */
class Api {
    static final String WX_APPID = "wx0a1b2c3d4e5f6a7b";
    static final long REFUND_MS = 60_000; // the merchant's stand-in approves a refund after a minute
    private static final SecureRandom RND = new SecureRandom();

    static class User {
        int id;
        String mobile = "", pwd, wx, nickname, avatar = "/img/gray.png", address = "", city = "";
        double money;
        Double lon, lat;
        final List<JSONObject> cars = new ArrayList<>(), coupons = new ArrayList<>(), bills = new ArrayList<>(),
                messages = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    private final JSONObject seed;
    private final List<JSONObject> shops, machines, comments, orders = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>(), pending = new HashMap<>();
    private final Set<String> states = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int seq = 1;
    private String base;

    Api() {
        try (InputStream in = Api.class.getResourceAsStream("/stubserver/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            shops = list(seed.getJSONArray("shops"));
            machines = list(seed.getJSONArray("machines"));
            comments = list(seed.getJSONArray("comments"));
            JSONArray us = seed.getJSONArray("users");
            for (int i = 0; i < us.length(); i++) {
                JSONObject j = us.getJSONObject(i);
                User u = newUser(j.getString("mobile"), j.getString("pwd"));
                u.nickname = j.getString("nickname");
                u.avatar = j.getString("avatar");
                u.address = j.optString("address");
                u.money = j.getDouble("money");
                for (JSONObject c : list(j.getJSONArray("coupons"))) {
                    c.put("id", seq++);
                    u.coupons.add(c);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    synchronized String lastCode(String mobile, String type) {
        return sms.get(mobile + "|" + type);
    }

    synchronized byte[] image(String path) throws IOException {
        if (uploads.containsKey(path)) return uploads.get(path);
        try (InputStream in = Api.class.getResourceAsStream("/stubserver" + path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    synchronized JSONObject call(String path, Map<String, String> p, byte[] file, String token, String base) throws Exception {
        this.base = base;
        try {
            User u = null;
            if (!path.startsWith("/api/UserLogin/") && !path.equals("/api/Common/sendMobileCode")
                    && !path.equals("/api/Common/getWxLoginConfig")) {
                u = token == null ? null : tokens.get(token);
                if (u == null) return o("code", -9999, "msg", token == null || token.isEmpty() ? "请先登录" : "登录已失效，请重新登录", "data", new JSONObject());
                settle(u);
            }
            switch (path) {
                case "/api/Common/sendMobileCode": return sendCode(p);
                case "/api/UserLogin/login": return login(p);
                case "/api/UserLogin/mobileLogin": return mobileLogin(p);
                case "/api/UserLogin/register": return register(p);
                case "/api/UserLogin/findPwd": return findPwd(p);
                case "/api/Common/getWxLoginConfig": return wxConfig();
                case "/api/UserLogin/wxLogin": return wxLogin(p);
                case "/api/Common/uploadImage": return upload(file);
                case "/api/Common/help": return ok(seed.getJSONArray("help"));
                case "/api/User/coordinate": return coordinate(u, p);
                case "/api/User/userInfo": return ok(profile(u));
                case "/api/User/updateUserInfo": return updateUser(u, p);
                case "/api/User/myCar": return ok(arr(u.cars));
                case "/api/User/addCar": return addCar(u, p);
                case "/api/User/delCar": return delCar(u, p);
                case "/api/User/rechargeList": return ok(o("list", seed.getJSONArray("recharge")));
                case "/api/User/recharge": return recharge(p);
                case "/api/User/bill": return ok(page(u.bills, p));
                case "/api/User/message": return ok(page(u.messages, p));
                case "/api/UserCoupon/myCoupon": return ok(page(u.coupons, p));
                case "/api/UserShop/getBanner": return banners();
                case "/api/UserShop/nearbyStore": p.put("sort_type", "1"); return shopList(u, p);
                case "/api/UserShop/carWashList": return shopList(u, p);
                case "/api/UserShop/getCounty": return counties(null);
                case "/api/UserShop/getDistrict": return counties(s(p, "county"));
                case "/api/UserShop/shopDetail": return shopDetail(u, p);
                case "/api/UserShop/commentList": return commentList(p);
                case "/api/UserOrder/carWash": return ok(page(list(machine(p).getJSONArray("meals")), p).getJSONArray("data"));
                case "/api/UserOrder/order": return preview(u, p);
                case "/api/UserOrder/payOrder": return payOrder(u, p);
                case "/api/UserOrder/myOrder": return myOrder(u, p);
                case "/api/UserOrder/detail": return ok(out(order(u, p)));
                case "/api/UserOrder/cancel": return cancel(u, p);
                case "/api/UserOrder/complete": return complete(u, p);
                case "/api/UserOrder/refund": return refund(u, p);
                case "/api/UserOrder/cancelRefund": return cancelRefund(u, p);
                case "/api/UserOrder/del": return del(u, p);
                case "/api/UserOrder/evaluate": return evaluate(u, p);
                case "/api/UserOrder/rePayOrder": return rePay(u, p);
                case "/api/UserOrder/getRefundReason": return ok(seed.getJSONArray("refund_reasons"));
                default: throw new Fail("接口不存在");
            }
        } catch (Fail f) {
            return o("code", 0, "msg", f.getMessage(), "data", new JSONObject());
        }
    }

    // ---- users, codes, sessions ----

    private JSONObject sendCode(Map<String, String> p) {
        String mobile = s(p, "mobile"), type = s(p, "type");
        need(mobile.matches("1\\d{10}"), "请输入正确的手机号");
        need(type.equals("UserRegister") || type.equals("UserMobileLogin") || type.equals("UserFindPwd"), "验证码类型错误");
        if (type.equals("UserRegister")) need(byMobile(mobile) == null, "该手机号已注册");
        else need(byMobile(mobile) != null, "该手机号未注册");
        String code = String.format("%06d", RND.nextInt(1_000_000));
        sms.put(mobile + "|" + type, code);
        pending.put(mobile + "|" + type, code);
        // The code is only printed and kept for lastCode; no SMS is sent.
        System.out.println("[SMS] " + mobile + " " + type + " 验证码: " + code);
        return ok(null);
    }

    private void checkCode(String mobile, String type, String code) {
        need(!code.isEmpty(), "请输入验证码");
        need(code.equals(pending.get(mobile + "|" + type)), "验证码错误");
        pending.remove(mobile + "|" + type);
    }

    private JSONObject login(Map<String, String> p) {
        String mobile = s(p, "mobile"), pwd = s(p, "pwd");
        need(!mobile.isEmpty(), "请输入手机号");
        need(!pwd.isEmpty(), "请输入密码");
        User u = byMobile(mobile);
        need(u != null, "该手机号未注册");
        need(pwd.equals(u.pwd), "密码错误");
        return session(u);
    }

    private JSONObject mobileLogin(Map<String, String> p) {
        User u = byMobile(s(p, "mobile"));
        need(u != null, "该手机号未注册");
        checkCode(u.mobile, "UserMobileLogin", s(p, "code"));
        return session(u);
    }

    private JSONObject register(Map<String, String> p) {
        String mobile = s(p, "mobile"), pwd = s(p, "pwd1");
        need(mobile.matches("1\\d{10}"), "请输入正确的手机号");
        need(byMobile(mobile) == null, "该手机号已注册");
        checkPwd(pwd, s(p, "pwd2"));
        checkCode(mobile, "UserRegister", s(p, "code"));
        User u = newUser(mobile, pwd);
        u.nickname = "用户" + mobile.substring(7);
        return session(u);
    }

    private JSONObject findPwd(Map<String, String> p) {
        User u = byMobile(s(p, "mobile"));
        need(u != null, "该手机号未注册");
        checkPwd(s(p, "pwd1"), s(p, "pwd2"));
        checkCode(u.mobile, "UserFindPwd", s(p, "code"));
        u.pwd = s(p, "pwd1");
        return ok(null);
    }

    private static void checkPwd(String pwd1, String pwd2) {
        need(pwd1.length() >= 6, "密码长度不能少于6位");
        need(pwd1.equals(pwd2), "两次输入的密码不一致");
    }

    private JSONObject wxConfig() {
        String state = hex(8);
        states.add(state);
        return ok(o("appid", WX_APPID, "scope", "snsapi_userinfo", "state", state));
    }

    private JSONObject wxLogin(Map<String, String> p) {
        String code = s(p, "code");
        need(!code.isEmpty(), "微信授权失败");
        need(states.remove(s(p, "state")), "微信登录已失效，请重试");
        User u = null;
        // The code itself serves as the user's identity and is never exchanged for an openid.
        // WeChat OAuth codes are one-time, so each real login brings a new code and creates a new
        // user here.
        for (User x : users) if (code.equals(x.wx)) u = x;
        if (u == null) {
            u = newUser("", null);
            u.wx = code;
            u.nickname = "微信用户" + u.id;
        }
        return session(u);
    }

    private User newUser(String mobile, String pwd) {
        User u = new User();
        u.id = seq++;
        u.mobile = mobile;
        u.pwd = pwd;
        users.add(u);
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : users) if (!mobile.isEmpty() && mobile.equals(u.mobile)) return u;
        return null;
    }

    private JSONObject session(User u) {
        String token = hex(16);
        tokens.put(token, u);
        JSONObject d = profile(u);
        put(d, "token", token);
        return ok(d);
    }

    private JSONObject profile(User u) {
        return o("id", u.id, "nickname", u.nickname, "avatar", abs(u.avatar), "mobile", u.mobile, "money", f2(u.money),
                "address", u.address, "city", u.city, "im_account", "u" + u.id);
    }

    private JSONObject updateUser(User u, Map<String, String> p) {
        if (!s(p, "avatar").isEmpty()) u.avatar = s(p, "avatar");
        if (!s(p, "nickname").isEmpty()) u.nickname = s(p, "nickname");
        if (!s(p, "address").isEmpty()) u.address = s(p, "address");
        return ok(profile(u));
    }

    private JSONObject upload(byte[] file) {
        need(file != null && file.length > 0, "请选择图片");
        String path = "/img/up/" + seq++;
        uploads.put(path, file);
        return ok(arr(List.of(o("src", base + path))));
    }

    private JSONObject coordinate(User u, Map<String, String> p) {
        try {
            u.lon = Double.parseDouble(s(p, "longitude"));
            u.lat = Double.parseDouble(s(p, "latitude"));
        } catch (NumberFormatException e) {
            throw new Fail("定位信息错误");
        }
        u.city = s(p, "city");
        return ok(null);
    }

    private JSONObject addCar(User u, Map<String, String> p) {
        need(!s(p, "brand").isEmpty(), "请输入品牌");
        need(!s(p, "model").isEmpty(), "请输入车型");
        u.cars.add(o("id", seq++, "brand", s(p, "brand"), "model", s(p, "model"), "car_number", s(p, "car_number")));
        return ok(null);
    }

    private JSONObject delCar(User u, Map<String, String> p) {
        need(u.cars.removeIf(c -> c.optString("id").equals(s(p, "id"))), "车辆不存在");
        return ok(null);
    }

    /**
     * Takes no user and credits nothing; the wallet changes only through wallet payments and
     * settled refunds.
     */
    private JSONObject recharge(Map<String, String> p) {
        int money = i(p, "money", 0);
        need(money > 0, "请输入充值金额");
        String no = "R" + stamp() + seq++;
        if (s(p, "pay_type").equals("wxpay")) return ok(o("order_no", no, "pay", wxpay(null)));
        need(s(p, "pay_type").equals("alipay"), "请选择支付方式");
        return ok(o("order_no", no, "pay", alipay(no, money, "钱包充值")));
    }

    /**
     * The prepayid, noncestr and sign are random hex, so the WeChat SDK cannot verify this
     * payment; only the fields' shape matches.
     */
    private static JSONObject wxpay(String device) {
        JSONObject pay = o("appid", WX_APPID, "partnerid", "1900000109", "prepayid", "wx" + hex(14), "package", "Sign=WXPay",
                "noncestr", hex(16), "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", hex(16).toUpperCase());
        if (device != null) put(pay, "device_name", device);
        return pay;
    }

    /**
     * The order string carries a random sign, which Alipay would reject as an RSA2 signature.
     */
    private static JSONObject alipay(String no, double amount, String subject) {
        return o("pay", "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + no
                + "&total_amount=" + f2(amount) + "&subject=" + subject + "&sign_type=RSA2&sign=" + hex(32));
    }

    // ---- shops ----

    private JSONObject banners() {
        JSONArray d = new JSONArray();
        for (JSONObject b : list(seed.optJSONArray("banners"))) d.put(o("img_url", abs(b.optString("img_url"))));
        return ok(d);
    }

    private JSONObject shopList(User u, Map<String, String> p) {
        String search = s(p, "search"), county = s(p, "county"), district = s(p, "district");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : shops) {
            if (!search.isEmpty() && !s.optString("name").contains(search) && !s.optString("address").contains(search)) continue;
            if (!county.isEmpty() && !county.equals(s.optString("county"))) continue;
            if (!district.isEmpty() && !district.equals(s.optString("district"))) continue;
            JSONObject row = o("id", s.optInt("id"), "name", s.optString("name"), "contact_number", s.optString("contact_number"),
                    "address", s.optString("address"), "county", s.optString("county"), "district", s.optString("district"),
                    "distance", u.lat == null ? "" : f2(km(u, s)), "score", score(s), "comment_num", shopComments(s, "a").size(),
                    "door_photo", abs(s.optJSONArray("door_photo").optString(0)));
            rows.add(row);
        }
        int sort = i(p, "sort_type", 0);
        if (sort == 1 && u.lat != null) rows.sort(Comparator.comparingDouble(r -> km(u, shop(r.optString("id")))));
        if (sort == 2) rows.sort(Comparator.comparingDouble(r -> -Double.parseDouble(r.optString("score"))));
        return ok(page(rows, p));
    }

    private JSONObject counties(String county) {
        List<String> names = new ArrayList<>();
        for (JSONObject s : shops) {
            String n = s.optString(county == null ? "county" : "district");
            if ((county == null || county.equals(s.optString("county"))) && !names.contains(n)) names.add(n);
        }
        return ok(arr(names));
    }

    private JSONObject shopDetail(User u, Map<String, String> p) {
        JSONObject s = shop(s(p, "shop_id"));
        need(s != null, "店铺不存在");
        JSONArray photos = new JSONArray(), labels = new JSONArray();
        for (int k = 0; k < s.optJSONArray("door_photo").length(); k++) photos.put(abs(s.optJSONArray("door_photo").optString(k)));
        JSONObject all = seed.optJSONObject("labels");
        for (int k = 0; k < s.optJSONArray("label").length(); k++) {
            String n = s.optJSONArray("label").optString(k);
            labels.put(o("name", n, "image", abs(all.optString(n))));
        }
        List<JSONObject> cs = shopComments(s, "a");
        JSONObject d = o("id", s.optInt("id"), "name", s.optString("name"), "address", s.optString("address"),
                "contact_number", s.optString("contact_number"), "distance", u.lat == null ? "" : f2(km(u, s)),
                "score", score(s), "comment_num", cs.size(), "door_photo", photos, "label", labels,
                "im_account", "shop" + s.optInt("id"), "longitude", s.optDouble("longitude"), "latitude", s.optDouble("latitude"));
        if (!cs.isEmpty()) put(d, "comment", comment(cs.get(0)));
        return ok(d);
    }

    private JSONObject commentList(Map<String, String> p) {
        JSONObject s = shop(s(p, "shop_id"));
        need(s != null, "店铺不存在");
        String type = s(p, "type").isEmpty() ? "a" : s(p, "type");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : shopComments(s, type)) rows.add(comment(c));
        JSONObject d = page(rows, p);
        put(d, "comment_num", o("a", shopComments(s, "a").size(), "h", shopComments(s, "h").size(),
                "z", shopComments(s, "z").size(), "c", shopComments(s, "c").size()));
        put(d, "info", o("name", s.optString("name"), "score", (int) Math.round(Double.parseDouble(score(s)))));
        return ok(d);
    }

    private JSONObject comment(JSONObject c) {
        return o("nickname", c.optString("nickname"), "avatar", abs(c.optString("avatar")), "comment", c.optString("comment"),
                "score", c.optInt("score"), "create_time", c.optString("create_time"));
    }

    /** type a all, h good (4-5), z middle (3), c bad (0-2); newest first. */
    private List<JSONObject> shopComments(JSONObject s, String type) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject c : comments) {
            int sc = c.optInt("score");
            if (c.optInt("shop_id") == s.optInt("id") && (type.equals("a") || type.equals(sc >= 4 ? "h" : sc == 3 ? "z" : "c"))) r.add(c);
        }
        return r;
    }

    private String score(JSONObject s) {
        List<JSONObject> cs = shopComments(s, "a");
        double sum = 0;
        for (JSONObject c : cs) sum += c.optInt("score");
        return String.format(Locale.ROOT, "%.1f", cs.isEmpty() ? 5.0 : sum / cs.size());
    }

    private JSONObject shop(String id) {
        for (JSONObject s : shops) if (s.optString("id").equals(id)) return s;
        return null;
    }

    private static double km(User u, JSONObject s) {
        double la1 = Math.toRadians(u.lat), la2 = Math.toRadians(s.optDouble("latitude"));
        double dLa = la2 - la1, dLo = Math.toRadians(s.optDouble("longitude") - u.lon);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    // ---- machines and orders ----

    private JSONObject machine(Map<String, String> p) {
        for (JSONObject m : machines) if (m.optString("code").equals(s(p, "code"))) return m;
        throw new Fail("无效的设备二维码");
    }

    private JSONObject meal(JSONObject m, Map<String, String> p) {
        for (JSONObject meal : list(m.optJSONArray("meals"))) if (meal.optString("id").equals(s(p, "meal_id"))) return meal;
        throw new Fail("套餐不存在");
    }

    private boolean busy(JSONObject m) {
        for (JSONObject o : orders)
            if (o.optString("code").equals(m.optString("code")) && o.optInt("status") == 2
                    && System.currentTimeMillis() < o.optLong("paid_at") + o.optInt("service_duration") * 60_000L) return true;
        return false;
    }

    private JSONObject preview(User u, Map<String, String> p) {
        JSONObject m = machine(p), meal = meal(m, p);
        return ok(o("meal_id", meal.optInt("id"), "name", meal.optString("name"), "price", meal.optString("price"),
                "time", meal.optInt("time"), "pay_type", arr(List.of("wxpay", "alipay", "wallet")), "type", busy(m) ? 2 : 1,
                "code", m.optString("code"), "code_name", m.optString("code_name"), "pwd", m.optString("pwd"),
                "shop_name", shop(m.optString("shop_id")).optString("name"), "money", f2(u.money)));
    }

    private JSONObject payOrder(User u, Map<String, String> p) {
        JSONObject m = machine(p), meal = meal(m, p);
        need(!busy(m), "设备正在使用");
        String type = s(p, "pay_type");
        need(type.equals("wallet") || type.equals("wxpay") || type.equals("alipay"), "请选择支付方式");
        double price = num(meal.optString("price")), cut = 0;
        JSONObject coupon = null;
        if (!s(p, "coupon_id").isEmpty()) {
            for (JSONObject c : u.coupons) if (c.optString("id").equals(s(p, "coupon_id"))) coupon = c;
            need(coupon != null, "优惠券不存在");
            need(coupon.optInt("status") == 1, "优惠券已使用");
            need(!LocalDate.parse(coupon.optString("expiration_time")).isBefore(LocalDate.now()), "优惠券已过期");
            cut = coupon.optInt("use_type") == 2 ? price : Math.min(price, num(coupon.optString("price")));
        }
        double pay = price - cut;
        need(!type.equals("wallet") || u.money >= pay, "余额不足，请先充值或选择其他支付方式");
        JSONObject shop = shop(m.optString("shop_id"));
        int id = seq++;
        JSONObject o = o("id", id, "order_no", stamp() + id, "uid", u.id, "code", m.optString("code"),
                "m_name", shop.optString("name"), "shop_id", shop.optInt("id"), "meal_id", meal.optInt("id"),
                "meal_name", meal.optString("name"), "meal_img", shop.optJSONArray("door_photo").optString(0),
                "service_duration", meal.optInt("time"), "time", meal.optInt("time"), "total_price", f2(price),
                "coupon_price", f2(cut), "actual_payment", f2(pay), "coupon_id", coupon == null ? "" : coupon.optString("id"),
                "pay_type", type, "status", 1, "is_evaluate", 0, "create_time", now(), "pay_time", "", "after_sales_time", null);
        orders.add(o);
        if (coupon != null) put(coupon, "status", 2);
        JSONObject d = o("order_id", id, "order_no", o.optString("order_no"));
        if (type.equals("wallet")) {
            u.money -= pay;
            if (pay > 0) bill(u, 2, pay);
            set(o, "status", 2, "pay_time", now(), "paid_at", System.currentTimeMillis());
            message(u, o, "支付成功", "订单已支付" + f2(pay) + "元，设备已开启，服务时长" + meal.optInt("time") + "分钟");
            put(d, "pay", new JSONObject());
        } else {
            // An order paid by wxpay or alipay stays at status 1, since nothing here receives a
            // payment notice; it can only be cancelled or asked for again through rePay.
            put(d, "pay", type.equals("wxpay") ? wxpay(m.optString("code_name")) : alipay(o.optString("order_no"), pay, meal.optString("name")));
        }
        return ok(d);
    }

    private JSONObject myOrder(User u, Map<String, String> p) {
        int st = s(p, "status").isEmpty() ? -1 : i(p, "status", -1);
        List<JSONObject> rows = new ArrayList<>();
        for (int k = orders.size() - 1; k >= 0; k--) {
            JSONObject o = orders.get(k);
            int s = o.optInt("status");
            if (o.optInt("uid") != u.id || o.optBoolean("deleted")) continue;
            if (st < 0 || (st == 0 ? s == 3 && o.optInt("is_evaluate") == 1 : st == 4 ? s == 4 || s == 5 : s == st)) rows.add(out(o));
        }
        return ok(page(rows, p));
    }

    private JSONObject order(User u, Map<String, String> p) {
        for (JSONObject o : orders)
            if (o.optString("id").equals(s(p, "order_id")) && o.optInt("uid") == u.id && !o.optBoolean("deleted")) return o;
        throw new Fail("订单不存在");
    }

    private JSONObject out(JSONObject o) {
        try {
            JSONObject r = new JSONObject(o.toString());
            r.put("meal_img", abs(o.optString("meal_img")));
            return r;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject cancel(User u, Map<String, String> p) {
        JSONObject o = order(u, p);
        need(o.optInt("status") == 1, "只有待支付的订单可以取消");
        set(o, "status", 6);
        for (JSONObject c : u.coupons) if (c.optString("id").equals(o.optString("coupon_id"))) put(c, "status", 1);
        message(u, o, "订单已取消", "您的订单已取消");
        return ok(null);
    }

    private JSONObject complete(User u, Map<String, String> p) {
        JSONObject o = order(u, p);
        need(o.optInt("status") == 2, "订单不在服务中，不能结束服务");
        set(o, "status", 3, "is_evaluate", 1, "paid_at", 0);
        message(u, o, "服务已结束", "洗车服务已结束，欢迎评价");
        return ok(null);
    }

    private JSONObject refund(User u, Map<String, String> p) {
        JSONObject o = order(u, p);
        need(o.optInt("status") == 3, "只有已完成的订单可以申请退款");
        boolean reason = false;
        for (JSONObject r : list(seed.optJSONArray("refund_reasons"))) reason |= r.optString("id").equals(s(p, "reasons_id"));
        need(reason, "请选择退款原因");
        set(o, "status", 4, "after_sales_time", now(), "refund_at", System.currentTimeMillis(), "reasons_id", s(p, "reasons_id"),
                "refund_remarks", s(p, "refund_remarks"), "images", s(p, "images"));
        message(u, o, "退款申请已提交", "退款金额" + o.optString("actual_payment") + "元，等待商家处理");
        return ok(null);
    }

    private JSONObject cancelRefund(User u, Map<String, String> p) {
        JSONObject o = order(u, p);
        need(o.optInt("status") == 4, "订单不在退款中");
        set(o, "status", 3, "after_sales_time", null);
        message(u, o, "退款已取消", "您已取消退款申请");
        return ok(null);
    }

    /** The merchant's stand-in: a refund waiting REFUND_MS is approved and the payment goes back to the wallet. */
    private void settle(User u) {
        for (JSONObject o : orders)
            if (o.optInt("uid") == u.id && o.optInt("status") == 4 && System.currentTimeMillis() - o.optLong("refund_at") >= REFUND_MS) {
                set(o, "status", 5);
                u.money += num(o.optString("actual_payment"));
                bill(u, 3, num(o.optString("actual_payment")));
                message(u, o, "退款成功", "退款" + o.optString("actual_payment") + "元已退回钱包");
            }
    }

    private JSONObject del(User u, Map<String, String> p) {
        JSONObject o = order(u, p);
        int s = o.optInt("status");
        need(s == 3 || s == 5 || s == 6, "该订单不能删除");
        set(o, "deleted", true);
        return ok(null);
    }

    private JSONObject evaluate(User u, Map<String, String> p) {
        JSONObject o = order(u, p);
        need(o.optInt("status") == 3 && o.optInt("is_evaluate") == 1, "该订单不能评价");
        need(!s(p, "comment").isEmpty(), "请输入评价内容");
        int score = i(p, "score", 5);
        need(score >= 0 && score <= 5, "评分错误");
        set(o, "is_evaluate", 2);
        comments.add(0, o("shop_id", o.optInt("shop_id"), "nickname", u.nickname, "avatar", u.avatar,
                "comment", s(p, "comment"), "score", score, "create_time", now()));
        message(u, o, "评价成功", "感谢您的评价");
        return ok(null);
    }

    private JSONObject rePay(User u, Map<String, String> p) {
        JSONObject o = order(u, p);
        need(o.optInt("status") == 1, "该订单无需支付");
        return ok(o("order_id", o.optInt("id"), "pay", o.optString("pay_type").equals("wxpay") ? wxpay(null)
                : alipay(o.optString("order_no"), num(o.optString("actual_payment")), o.optString("meal_name"))));
    }

    private void bill(User u, int type, double money) {
        u.bills.add(0, o("type", type, "money", f2(money), "balance", f2(u.money), "create_time", now()));
    }

    private void message(User u, JSONObject order, String title, String content) {
        u.messages.add(0, o("title", title, "order_no", order.optString("order_no"), "content", content, "create_time", now()));
    }

    // ---- helpers ----

    private JSONObject page(List<?> all, Map<String, String> p) {
        int size = Math.max(1, i(p, "size", 10)), pg = Math.max(1, i(p, "page", 1));
        JSONArray d = new JSONArray();
        for (long k = (long) (pg - 1) * size; k < all.size() && k < (long) pg * size; k++) d.put(all.get((int) k));
        return o("data", d, "total", all.size(), "per_page", size, "current_page", pg);
    }

    private String abs(String s) {
        return s.startsWith("/") ? base + s : s;
    }

    static JSONObject ok(Object data) {
        return o("code", 1, "msg", "成功", "data", data == null ? new JSONObject() : data);
    }

    static void need(boolean ok, String msg) {
        if (!ok) throw new Fail(msg);
    }

    static JSONObject o(Object... kv) {
        return set(new JSONObject(), kv);
    }

    static JSONObject set(JSONObject j, Object... kv) {
        for (int k = 0; k < kv.length; k += 2) put(j, (String) kv[k], kv[k + 1]);
        return j;
    }

    static void put(JSONObject j, String key, Object value) {
        try {
            j.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray arr(List<?> items) {
        JSONArray a = new JSONArray();
        for (Object x : items) a.put(x);
        return a;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> r = new ArrayList<>();
        for (int k = 0; a != null && k < a.length(); k++) r.add(a.optJSONObject(k));
        return r;
    }

    static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    static int i(Map<String, String> p, String key, int def) {
        try {
            return (int) Double.parseDouble(s(p, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String f2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String stamp() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    static String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < bytes; k++) b.append(String.format("%02x", RND.nextInt(256)));
        return b.toString();
    }
}
