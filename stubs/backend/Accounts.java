package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import static backend.BackendServer.put;

/**
 * Stand-in for the app's backend (not the real service), the stateful account side of the
 * replacement server. Users, SMS codes, the gold/RMB ledger, the invitation tree with its tribute, task
 * counters and pop-window flags, all in memory and seeded from seed.json. BackendServer owns the HTTP side.
 */
final class Accounts {
    static final int OK = 100, FAIL = 101, QUICK_LOGIN_FAIL = 98, FIRST_LAUNCH = 99;
    private static final String[] GEN = {"one", "two", "three", "four"};
    private static final String[] POPS = {"home_pop_win", "task_pop_win", "disciple_pop_win"};

    static final class User {
        long uid;
        String tel = "", pwd = "", code = "", uname = "", sex = "", birthday = "", head = "", alipay = "",
                realName = "", imei = "", ip = "";
        int isInvited = 1, isRegister = 2, status = 0, gold;
        double balance;
        LocalDateTime registered = LocalDateTime.now();
        Long inviter;               // uid of the master, null if none
        LocalDate joined;           // day the user became a disciple
        boolean virtual, newcomerGold, gotDisciples;
        final Map<String, Integer> pops = new HashMap<>();
        LocalDate day = LocalDate.now();   // day of the counters below
        int read, open;
        long online;
    }

    record Record(long rid, long uid, int type, String name, double num, int gr, int status, LocalDateTime time) {}

    record Tribute(long to, long from, int gen, int gold, LocalDate day) {}

    record Code(String code, long expires) {}

    record Upload(String type, byte[] data) {}

    private final JsonObject seed;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final List<Tribute> tributes = new ArrayList<>();
    private final Map<String, Code> codes = new HashMap<>();       // "phone/purpose" -> code
    private final Map<String, String> lastCode = new HashMap<>();  // phone -> last code issued
    private final Set<String> imeis = new HashSet<>();
    private final List<String> logoutLog = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();           // file name -> bytes
    private final Random random = new SecureRandom();
    private long nextUid, nextRid = 1;

    Accounts(JsonObject seed) {
        this.seed = seed;
        nextUid = seed.get("first_uid").getAsLong();
    }

    /** Answers an account path, or null when the path is not one of these. */
    JsonObject handle(String path, BackendServer.Req q) {
        switch (path) {
            case "/app-api/user/registergetMsg": return sendCode(q, "register");
            case "/app-api/user/logingetMsg": return sendCode(q, "login");
            case "/app-api/user/registerUser": return register(q);
            case "/app-api/user/login-by-password": return loginByPassword(q);
            case "/app-api/user/loginByMsg": return loginByMsg(q);
            case "/app-api/user/updateTelnum": return updateTelnum(q);
            case "/app-api/user/resetPassword": return resetPassword(q);
            case "/app-api/user/updatePassword": return updatePassword(q);
            case "/app-api/user/updateUserInformation": return updateInformation(q);
            case "/app-api/user/updateAlipay": return updateAlipay(q);
            case "/app-api/user/updateHeadPortrait": return updateHeadPortrait(q);
            case "/app-api/user/getAppUserByUid": return appUserByUid(q);
            case "/app-api/user/pay": return pay(q);
            case "/app-api/user/isFirst": return isFirst(q);
            case "/app-api/user/getCumulativeList": return cumulativeList(q);
            case "/app-api/reward/accumulativeReward": return accumulativeReward(q);
            case "/app-api/reward/list": return rewardList(q);
            case "/app-api/reward/goldToRmb": return goldToRmb(q);
            case "/app-api/invitation/beinvitation": return beInvitation(q);
            case "/app-api/invitation/getGiveGold": return giveGold(q);
            case "/app-api/invitation/getIncomeSettlement": return incomeSettlement(q);
            case "/app-api/invitation/getNew": return newDisciples(q);
            case "/app-api/invitation/giveDisciple": return giveDisciple(q);
            case "/app-api/invitation/getDiscipleLevelOneStatic": return discipleLevelOne(q);
            case "/app-api/pop/getPopWin": return getPopWin(q);
            case "/app-api/pop/setPopWin": return setPopWin(q);
            case "/app-api/task/getTaskTemp": return taskTemp(q);
            case "/app-api/task/saveOpenAppCount": return saveCounter(q, "openAppCount");
            case "/app-api/task/saveArticleCount": return saveCounter(q, "readArticleNumbers");
            case "/app-api/task/saveOnlineTime": return saveCounter(q, "onlineTime");
            default: return null;
        }
    }

    // ---------------------------------------------------------------- SMS codes

    private JsonObject sendCode(BackendServer.Req q, String purpose) {
        String tel = q.str("tel_num");
        if (!isPhone(tel)) return fail("phone_invalid");
        if (purpose.equals("register") && byTel(tel) != null) return fail("phone_taken");
        String code = String.format("%06d", random.nextInt(1_000_000));
        long valid = seed.get("sms_valid_minutes").getAsLong() * 60_000;
        codes.put(tel + "/" + purpose, new Code(code, System.currentTimeMillis() + valid));
        lastCode.put(tel, code);
        System.out.println("SMS code for " + tel + " (" + purpose + "): " + code);
        return ok("code_sent");
    }

    /** True (and the code is used up) when code is the valid code of this phone and purpose. */
    private boolean useCode(String tel, String purpose, String code) {
        Code c = codes.get(tel + "/" + purpose);
        if (c == null || !c.code().equals(code) || c.expires() < System.currentTimeMillis()) return false;
        codes.remove(tel + "/" + purpose);
        return true;
    }

    String lastSmsCode(String phone) {
        return lastCode.get(phone);
    }

    // ---------------------------------------------------------------- users

    private JsonObject register(BackendServer.Req q) {
        String tel = q.str("tel_num"), pwd = q.str("pwd");
        if (!isPhone(tel)) return registerFail("phone_invalid");
        if (byTel(tel) != null) return registerFail("phone_taken");
        if (blank(pwd)) return registerFail("pwd_empty");
        if (!useCode(tel, "register", q.str("msg"))) return registerFail("code_wrong");
        User u = newUser(tel, pwd, q);
        Record r = credit(u, "register", rewardNum("register"), 1);
        return put(login(ok("register_ok"), "appuser", u, q), "reward", rewardJson(r));
    }

    /** registerUser reads appuser, reward and globalConfig before its status, so a refusal carries all three (uid 0). */
    private JsonObject registerFail(String msg) {
        JsonObject reward = BackendServer.obj("reward_gr", 0, "reward_num", 0, "reward_type", 0, "reward_type_name", "", "status", 0);
        return BackendServer.obj("status", FAIL, "msg", text(msg), "open_app_interval", seed.get("open_app_interval"),
                "appuser", BackendServer.obj("uid", 0), "reward", reward, "globalConfig", seed.get("globalConfig"));
    }

    private JsonObject loginByPassword(BackendServer.Req q) {
        User u = byTel(q.str("tel_num"));
        if (u == null || u.pwd.isEmpty() || !u.pwd.equals(q.str("password"))) return fail("login_wrong");
        return login(ok("login_ok"), "appUser", u, q);
    }

    /** Quick login: a known phone logs in; an unknown one becomes a new user and gets the register reward. */
    private JsonObject loginByMsg(BackendServer.Req q) {
        String tel = q.str("tel_num");
        if (!isPhone(tel)) return status(QUICK_LOGIN_FAIL, "phone_invalid");
        if (!useCode(tel, "login", q.str("msg"))) return status(QUICK_LOGIN_FAIL, "code_wrong");
        User u = byTel(tel);
        if (u != null) return login(ok("login_ok"), "appuser", u, q);
        u = newUser(tel, "", q);
        Record r = credit(u, "register", rewardNum("register"), 1);
        return put(login(ok("register_ok"), "appuser", u, q), "reward", rewardJson(r));
    }

    private JsonObject login(JsonObject answer, String key, User u, BackendServer.Req q) {
        if (!blank(q.str("user_imei"))) u.imei = q.str("user_imei");
        u.ip = q.ip;
        answer.add("open_app_interval", seed.get("open_app_interval"));
        answer.add(key, userJson(u, q));
        answer.add("globalConfig", seed.get("globalConfig"));
        return answer;
    }

    private User newUser(String tel, String pwd, BackendServer.Req q) {
        User u = new User();
        u.uid = nextUid++;
        u.tel = tel;
        u.pwd = pwd;
        u.imei = blank(q.str("user_imei")) ? "" : q.str("user_imei");
        u.ip = q.ip;
        u.code = newInvitationCode();
        for (String p : POPS) u.pops.put(p, 0);
        users.put(u.uid, u);
        return u;
    }

    private String newInvitationCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(letters.charAt(random.nextInt(letters.length())));
            String code = b.toString();
            if (users.values().stream().noneMatch(u -> u.code.equals(code))) return code;
        }
    }

    private JsonObject updateTelnum(BackendServer.Req q) {
        User u = user(q, "uid");
        String tel = q.str("tel_num"), pwd = q.str("pwd");
        if (u == null) return fail("user_unknown");
        if (!isPhone(tel)) return fail("phone_invalid");
        User owner = byTel(tel);
        if (owner != null && owner != u) return fail("phone_taken");
        if (blank(pwd)) return fail("pwd_empty");
        if (!useCode(tel, "register", q.str("msg"))) return fail("code_wrong");
        u.tel = tel;
        u.pwd = pwd;
        u.isRegister = 2;
        return ok("bind_ok");
    }

    private JsonObject resetPassword(BackendServer.Req q) {
        String tel = q.str("tel_num"), pwd = q.str("pwd");
        User u = isPhone(tel) ? byTel(tel) : null;
        if (u == null) return fail("user_unknown");
        if (blank(pwd)) return fail("pwd_empty");
        if (!useCode(tel, "login", q.str("msg"))) return fail("code_wrong");
        u.pwd = pwd;
        return ok("reset_ok");
    }

    private JsonObject updatePassword(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        if (!u.pwd.equals(Objects.toString(q.str("old_pwd"), ""))) return fail("old_pwd_wrong");
        if (blank(q.str("new_pwd"))) return fail("pwd_empty");
        u.pwd = q.str("new_pwd");
        return ok("update_ok");
    }

    /** Only the keys present are changed (the app sends one of sex / user_birthday / uname per call). */
    private JsonObject updateInformation(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        if (q.str("sex") != null) u.sex = q.str("sex");
        if (q.str("user_birthday") != null) u.birthday = q.str("user_birthday");
        if (q.str("uname") != null) u.uname = q.str("uname");
        return ok("update_ok");
    }

    private JsonObject updateAlipay(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        if (blank(q.str("alipay_num")) || blank(q.str("real_name"))) return fail("alipay_empty");
        u.alipay = q.str("alipay_num");
        u.realName = q.str("real_name");
        return ok("update_ok");
    }

    private JsonObject updateHeadPortrait(BackendServer.Req q) {
        User u = user(q, "uid");
        BackendServer.Part file = q.files.get("uploadFile");
        if (u == null) return fail("user_unknown");
        if (file == null || file.data().length == 0) return fail("upload_empty");
        String name = file.filename() == null ? "" : file.filename();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        String stored = "head-" + u.uid + "-" + (uploads.size() + 1) + ext.replaceAll("[^.a-z0-9]", "");
        uploads.put(stored, new Upload(file.type() == null ? "application/octet-stream" : file.type(), file.data()));
        u.head = "/app-api/upload/" + stored;
        return ok("upload_ok");
    }

    private JsonObject appUserByUid(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        JsonObject inv = reward("invitation");
        return BackendServer.obj("status", OK, "msg", text("ok"), "userBalance", u.balance, "userGold", u.gold,
                "gold_change_rmb", seed.get("gold_change_rmb"), "appUser", userJson(u, q),
                "task", BackendServer.obj("rewardnum", inv.get("reward_num"), "rewardtype", inv.get("reward_gr")));
    }

    private JsonObject userJson(User u, BackendServer.Req q) {
        String time = BackendServer.TIME.format(u.registered);
        return BackendServer.obj("uid", u.uid, "tel_num", u.tel, "pwd", u.pwd, "invitation_code", u.code,
                "is_invited", u.isInvited, "is_register", u.isRegister, "user_status", u.status, "uname", u.uname,
                "sex", u.sex, "user_birthday", u.birthday, "stringuser_birthday", u.birthday,
                "head_portrait", u.head.isEmpty() ? "" : q.base() + u.head, "alipay_num", u.alipay,
                "real_name", u.realName, "weixin_login", "", "user_imei", u.imei, "user_ip", u.ip,
                "registration_time", time, "stringregistration_time", time);
    }

    // ---------------------------------------------------------------- devices

    private JsonObject isFirst(BackendServer.Req q) {
        String imei = q.str("user_imei");
        if (blank(imei)) return fail("imei_missing");
        return imeis.add(imei) ? status(FIRST_LAUNCH, "first_launch") : ok("not_first");
    }

    private JsonObject cumulativeList(BackendServer.Req q) {
        logoutLog.add(BackendServer.TIME.format(LocalDateTime.now()) + " uid=" + q.str("uid") + " imei=" + q.str("user_imei"));
        return ok("ok");
    }

    // ---------------------------------------------------------------- money

    private JsonObject reward(String kind) {
        return seed.getAsJsonObject("rewards").getAsJsonObject(kind);
    }

    private double rewardNum(String kind) {
        return reward(kind).get("reward_num").getAsDouble();
    }

    private Record credit(User u, String kind, double num, int status) {
        JsonObject k = reward(kind);
        return credit(u, k.get("reward_type").getAsInt(), k.get("reward_type_name").getAsString(), num,
                k.get("reward_gr").getAsInt(), status);
    }

    /** Books num gold (gr != 2) or RMB (gr == 2) on the user and records it; negative num is a debit. */
    private Record credit(User u, int type, String name, double num, int gr, int status) {
        if (gr == 2) u.balance = Math.round((u.balance + num) * 100) / 100.0;
        else u.gold += (int) num;
        Record r = new Record(nextRid++, u.uid, type, name, num, gr, status, LocalDateTime.now());
        records.add(r);
        return r;
    }

    private static Number amount(Record r) {
        return r.gr() == 2 ? (Number) r.num() : (Number) (long) r.num();
    }

    private static JsonObject rewardJson(Record r) {
        return BackendServer.obj("reward_gr", r.gr(), "reward_num", amount(r), "reward_type", r.type(),
                "reward_type_name", r.name(), "status", r.status());
    }

    /** A task reward by tid; gold task rewards also pay tribute to the earner's four generations of masters. */
    private JsonObject accumulativeReward(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        for (JsonElement e : seed.getAsJsonArray("globalConfig")) {
            JsonObject t = e.getAsJsonObject();
            if (!t.get("tid").getAsString().equals(q.str("tid"))) continue;
            int gr = t.get("rewardtype").getAsInt() == 2 ? 2 : 1;
            int num = t.get("rewardnum").getAsInt();
            credit(u, t.get("tid").getAsInt(), t.get("tname").getAsString(), num, gr, 1);
            if (gr != 2) payTribute(u, num);
            return ok("reward_ok");
        }
        return fail("task_unknown");
    }

    /** Master of generation g gets (int) (gold * g_coefficient) gold; shares below one gold are dropped. */
    private void payTribute(User from, int gold) {
        User master = from;
        for (int g = 1; g <= 4; g++) {
            master = master.inviter == null ? null : users.get(master.inviter);
            if (master == null) return;
            int share = (int) (gold * global().get(GEN[g - 1] + "_coefficient").getAsDouble());
            if (share <= 0) continue;
            credit(master, "tribute", share, 1);
            tributes.add(new Tribute(master.uid, from.uid, g, share, LocalDate.now()));
        }
    }

    /** Newest first, 10 a page, pageIndex from 0; count = rows in this page. */
    private JsonObject rewardList(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return put(fail("user_unknown"), "rewardList", new JsonArray());
        List<Record> mine = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) if (records.get(i).uid() == u.uid) mine.add(records.get(i));
        int page = Math.max(0, (int) BackendServer.num(q.str("pageIndex"), 0));
        JsonArray rows = new JsonArray();
        for (Record r : mine.subList(Math.min(page * 10, mine.size()), Math.min(page * 10 + 10, mine.size()))) {
            String time = BackendServer.TIME.format(r.time());
            rows.add(BackendServer.obj("rid", r.rid(), "uid", r.uid(), "reward_type", r.type(), "reward_type_name", r.name(),
                    "reward_num", amount(r), "reward_gr", r.gr(), "status", r.status(), "reward_time", time, "stringreward_time", time));
        }
        return put(ok("ok"), "count", rows.size(), "gold_change_rmb", seed.get("gold_change_rmb"), "rewardList", rows);
    }

    /** All the user's gold becomes RMB at gold_change_rmb (RMB per gold coin), rounded to the fen. */
    private JsonObject goldToRmb(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        if (u.gold < 100) return fail("gold_low");
        int gold = u.gold;
        double rmb = Math.round(gold * seed.get("gold_change_rmb").getAsDouble() * 100) / 100.0;
        credit(u, "gold_out", -gold, 1);
        credit(u, "rmb_in", rmb, 1);
        return ok("exchange_ok");
    }

    /** Withdrawal to Alipay: a listed amount, not above the balance; recorded with status 0 (pending payout). */
    private JsonObject pay(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        long money = BackendServer.num(q.str("money"), 0);
        boolean listed = false;
        for (JsonElement e : seed.getAsJsonArray("withdraw_amounts")) listed |= e.getAsLong() == money;
        if (!listed) return fail("pay_amount");
        if (blank(q.str("payaccount")) || blank(q.str("realname"))) return fail("alipay_empty");
        if (money > u.balance) return fail("pay_balance");
        credit(u, "withdraw", -money, 0);
        return ok("pay_ok");
    }

    // ---------------------------------------------------------------- invitations

    private JsonObject global() {
        return seed.getAsJsonObject("global");
    }

    private JsonObject beInvitation(BackendServer.Req q) {
        User u = user(q, "be_invited_id");
        if (u == null) return refuseInvitation("user_unknown");
        String code = Objects.toString(q.str("invitation_code"), "").trim().toUpperCase();
        User master = users.values().stream().filter(m -> m.code.equals(code)).findFirst().orElse(null);
        if (master == null) return refuseInvitation("code_unknown");
        if (master == u) return refuseInvitation("code_own");
        if (u.isInvited != 1) return refuseInvitation("already_invited");
        for (User a = master; a != null; a = a.inviter == null ? null : users.get(a.inviter))
            if (a == u) return refuseInvitation("invite_cycle");
        u.inviter = master.uid;
        u.joined = LocalDate.now();
        u.isInvited = 0;
        master.pops.put("disciple_pop_win", 1);   // a master is past the first-visit disciple gift
        Record r = credit(u, "invitation", rewardNum("invitation"), 1);
        return put(ok("invite_ok"), "reward_gr", r.gr(), "reward_num", r.num());
    }

    /** The app reads reward_gr and reward_num before it checks the status, so a refusal carries them as 0. */
    private JsonObject refuseInvitation(String msg) {
        return put(fail(msg), "reward_gr", 0, "reward_num", 0);
    }

    private List<User> children(List<User> parents) {
        List<User> out = new ArrayList<>();
        for (User c : users.values()) for (User p : parents) if (Objects.equals(c.inviter, p.uid)) out.add(c);
        return out;
    }

    /** The four generations of disciples under u (index 0 = generation 1). */
    private List<List<User>> generations(User u) {
        List<List<User>> gens = new ArrayList<>();
        List<User> cur = List.of(u);
        for (int g = 0; g < 4; g++) gens.add(cur = children(cur));
        return gens;
    }

    private int tributeTo(User to, java.util.function.Predicate<Tribute> which) {
        return tributes.stream().filter(t -> t.to() == to.uid && which.test(t)).mapToInt(Tribute::gold).sum();
    }

    /**
     * iis counts, per generation, the disciples who joined BEFORE today (settled); getNew counts those who joined
     * TODAY. The two sets are disjoint, so the app's sum iis + getNew is the whole tree. *_gold_num is all the
     * tribute ever paid by that generation; *_apprenticeship_num is how many of its disciples have paid tribute,
     * *_apprenticeship_reward the tribute it paid today. disciples lists generation 1 by name for DiscipleActivity.
     */
    private JsonObject incomeSettlement(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        LocalDate today = LocalDate.now();
        List<List<User>> gens = generations(u);
        JsonObject iis = BackendServer.obj("iid", u.uid);
        int total = 0;
        long goldTotal = 0;
        for (int g = 0; g < 4; g++) {
            final int gen = g + 1;
            int settled = (int) gens.get(g).stream().filter(d -> d.joined.isBefore(today)).count();
            int gold = tributeTo(u, t -> t.gen() == gen);
            int active = (int) gens.get(g).stream().filter(d -> tributeTo(u, t -> t.from() == d.uid) > 0).count();
            iis.addProperty(GEN[g] + "_num", settled);
            iis.addProperty(GEN[g] + "_gold_num", gold);
            iis.addProperty(GEN[g] + "_apprenticeship_num", active);
            iis.addProperty(GEN[g] + "_apprenticeship_reward", tributeTo(u, t -> t.gen() == gen && t.day().equals(today)));
            total += settled;
            goldTotal += gold;
        }
        iis.addProperty("disciple_total", total);
        iis.addProperty("gold_total_num", goldTotal);
        JsonArray disciples = new JsonArray();   // every first-generation disciple, today's included
        for (User d : gens.get(0)) disciples.add(BackendServer.obj("name", displayName(d), "dUid", d.uid));
        iis.add("disciples", disciples);
        JsonObject global = global().deepCopy();
        global.add("gold_change_rmb", seed.get("gold_change_rmb"));
        return put(ok("ok"), "global", global, "iis", iis);
    }

    private JsonObject newDisciples(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        List<List<User>> gens = generations(u);
        String[] keys = {"oneNew", "twoNew", "threeNew", "fourNew"};
        JsonObject answer = ok("ok");
        for (int g = 0; g < 4; g++)
            answer.addProperty(keys[g], gens.get(g).stream().filter(d -> d.joined.equals(LocalDate.now())).count());
        return answer;
    }

    /** One-time gift: virtual disciples, 1 in generation 1 and each of them with 2 below, down to 8 in generation 4. */
    private JsonObject giveDisciple(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        if (u.gotDisciples) return fail("already_gifted");
        u.gotDisciples = true;
        List<User> level = List.of(u);
        for (int g = 1; g <= 4; g++) {
            List<User> next = new ArrayList<>();
            for (User master : level) {
                for (int i = 0; i < (g == 1 ? 1 : 2); i++) {
                    User d = new User();
                    d.uid = nextUid++;
                    d.virtual = true;
                    d.uname = seed.get("virtual_disciple_name").getAsString() + d.uid;
                    d.code = newInvitationCode();
                    d.isInvited = 0;
                    d.inviter = master.uid;
                    d.joined = LocalDate.now();
                    users.put(d.uid, d);
                    next.add(d);
                }
            }
            level = next;
        }
        return ok("gift_ok");
    }

    /** The descendants of one of my generation-1 disciples (my generations 2-4) and the tribute each paid me. */
    private JsonObject discipleLevelOne(BackendServer.Req q) {
        User u = user(q, "uid"), d = user(q, "discipleUid");
        if (u == null) return fail("user_unknown");
        if (d == null || !Objects.equals(d.inviter, u.uid)) return fail("disciple_unknown");
        JsonArray list = new JsonArray();
        List<User> level = List.of(d);
        for (int period = 2; period <= 4; period++) {
            level = children(level);
            for (User c : level)
                list.add(BackendServer.obj("name", displayName(c), "dUid", c.uid, "period", period,
                        "contributeNum", tributeTo(u, t -> t.from() == c.uid)));
        }
        return put(ok("ok"), "totalDiscipleNum", list.size(), "discipleLevelOneDetailList", list,
                "introduce", seed.get("disciple_introduce"));
    }

    private static String displayName(User u) {
        if (!u.uname.isEmpty()) return u.uname;
        return u.tel.length() == 11 ? u.tel.substring(0, 3) + "****" + u.tel.substring(7) : String.valueOf(u.uid);
    }

    /** The newcomer reward shown by the home popup, credited once per user. */
    private JsonObject giveGold(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        if (u.newcomerGold) return fail("already_received");
        u.newcomerGold = true;
        credit(u, "newcomer", rewardNum("newcomer"), 1);
        return ok("reward_ok");
    }

    // ---------------------------------------------------------------- pop windows and task counters

    private JsonObject getPopWin(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        JsonObject answer = ok("ok");
        for (String p : POPS) answer.addProperty(p, u.pops.getOrDefault(p, 0));
        return answer;
    }

    private JsonObject setPopWin(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        for (String p : POPS) if (q.str(p) != null) u.pops.put(p, (int) BackendServer.num(q.str(p), 1));
        return ok("ok");
    }

    /** The counters belong to today; the first touch on a new day starts them at 0. */
    private User today(User u) {
        if (!u.day.equals(LocalDate.now())) {
            u.day = LocalDate.now();
            u.read = u.open = 0;
            u.online = 0;
        }
        return u;
    }

    private JsonObject taskTemp(BackendServer.Req q) {
        User u = user(q, "uid");
        if (u == null && !"0".equals(q.str("uid"))) return fail("user_unknown");
        return put(ok("ok"), "readArticleNumbers", u == null ? 0 : today(u).read,
                "openAppCount", u == null ? 0 : today(u).open, "onlineTime", u == null ? 0L : today(u).online);
    }

    /** Sets today's counter to the value the app reports. */
    private JsonObject saveCounter(BackendServer.Req q, String key) {
        User u = user(q, "uid");
        if (u == null) return fail("user_unknown");
        long v = BackendServer.num(q.str(key), -1);
        if (v < 0) return fail("counter_invalid");
        today(u);
        if (key.equals("openAppCount")) u.open = (int) v;
        else if (key.equals("readArticleNumbers")) u.read = (int) v;
        else u.online = v;
        return ok("ok");
    }

    // ---------------------------------------------------------------- helpers

    private User user(BackendServer.Req q, String key) {
        return users.get(BackendServer.num(q.str(key), -1));
    }

    private User byTel(String tel) {
        if (blank(tel)) return null;
        return users.values().stream().filter(u -> u.tel.equals(tel)).findFirst().orElse(null);
    }

    private static boolean isPhone(String tel) {
        return tel != null && tel.matches("1\\d{10}");
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    String text(String key) {
        JsonElement m = seed.getAsJsonObject("messages").get(key);
        return m == null ? key : m.getAsString();
    }

    private JsonObject status(int status, String msg) {
        return BackendServer.obj("status", status, "msg", text(msg));
    }

    private JsonObject ok(String msg) {
        return status(OK, msg);
    }

    private JsonObject fail(String msg) {
        return status(FAIL, msg);
    }
}
