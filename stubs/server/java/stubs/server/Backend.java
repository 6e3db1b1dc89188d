// Stand-in for the app's backend logic and state (users, OTPs, balances, transactions), answering
// the ten API calls from the catalogue file; also the ledger the calling server stand-in charges.
package stubs.server;

import com.google.gson.*;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Pattern;

class Backend implements CallLedger {
    static final class User {
        final String userId;
        String num;
        int balance;
        boolean paid;
        User(String id, int balance) { userId = id; this.balance = balance; }
    }

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
    private final SecureRandom random = new SecureRandom();
    private JsonObject cat = new JsonObject();
    private JsonObject config;
    private final Map<String, User> byId = new HashMap<>(), byNum = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, JsonObject> txns = new LinkedHashMap<>();
    private final List<JsonObject> contacts = new ArrayList<>(), callErrors = new ArrayList<>();
    private int seq = 1000;

    synchronized void load(JsonObject catalogue) { cat = catalogue; reset(); }

    synchronized void reset() {
        config = cat.getAsJsonObject("app_configurations").deepCopy();
        byId.clear(); byNum.clear(); otps.clear(); txns.clear(); contacts.clear(); callErrors.clear();
    }

    JsonObject catalogue() { return cat; }

    synchronized JsonObject handle(String call, JsonObject req) {
        switch (call) {
            case "appInit": return appInit(req);
            case "getOtp": return getOtp(req);
            case "accountInit": return accountInit(req);
            case "requestAppData": return requestAppData(req);
            case "getPacks": return getPacks(req);
            case "initiateTransaction": return initiateTransaction(req);
            case "completePayment": return completePayment(req);
            case "checkBalance": return checkBalance(req);
            case "submitCallError": return submitCallError(req);
            case "contactUs": return contactUs(req);
            default: return null;
        }
    }

    // ---- the ten calls ----

    private JsonObject appInit(JsonObject req) {
        if (str(req, "calling_code").isEmpty()) return failed("We could not tell your country. Please check your SIM card and try again.");
        User guest = str(req, "mcc").isEmpty() ? null : newUser();
        JsonObject r = ok();
        r.add("appData", appData(guest, "en", false));
        r.addProperty("otpVendor", str(cat, "otpVendor"));
        r.add("otherOptions", cat.get("otherOptions").deepCopy());
        if (guest != null) r.addProperty("userId", guest.userId);
        return r;
    }

    private JsonObject getOtp(JsonObject req) {
        String digits = decodeDigits(str(req, "msisdn")).replaceFirst("^0+", "");
        if (digits.length() < 5) return failed("Please enter a valid mobile number");
        String num = str(req, "cc_code").replaceAll("\\D", "") + digits;
        if (!otps.containsKey(num) || bool(req, "resendOtp")) {
            String otp = String.format("%04d", random.nextInt(10000));
            otps.put(num, otp);
            StandInServer.log("SMS to +" + num + ": your verification code is " + otp);
        }
        JsonObject r = ok();
        r.addProperty("otpVendor", str(cat, "otpVendor"));
        r.addProperty("normalizedNum", num);
        User u = byNum.get(num);
        if (u != null) {
            r.addProperty("userId", u.userId);
            r.add("appData", appData(u, "en", false));
        }
        return r;
    }

    private JsonObject accountInit(JsonObject req) {
        String num = decodeDigits(str(req, "msisdn"));
        if (num.isEmpty()) return failed("Invalid mobile number");
        String otp = str(req, "otp");
        if (otp.isEmpty() || !otp.equals(otps.get(num))) return failed("The OTP you entered is incorrect");
        otps.remove(num);
        User guest = byId.get(str(req, "userid"));
        if (guest != null && guest.num != null) guest = null;
        User u = byNum.get(num);
        if (u == null) {
            u = guest != null ? guest : newUser();
            u.num = num;
            byNum.put(num, u);
        } else if (guest != null) {
            u.balance += guest.balance;
            byId.remove(guest.userId);
        }
        JsonObject r = ok();
        r.addProperty("userId", u.userId);
        r.add("appData", appData(u, "en", false));
        r.add("app_configurations", configFor(u));
        r.add("impulsePack", one(cat.get("impulsePack")));
        r.add("freeTrial", one(cat.get("freeTrial")));
        if (!str(req, "pack_id").isEmpty()) {
            JsonObject t = transaction(u, req);
            if ("success".equals(str(t, "status"))) t.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        }
        return r;
    }

    private JsonObject requestAppData(JsonObject req) {
        User u = byId.get(str(req, "userId"));
        if (u == null) return remove();
        JsonObject r = ok();
        r.add("appData", appData(u, str(req, "requested_language"), true));
        return r;
    }

    private JsonObject getPacks(JsonObject req) {
        User u = byId.get(str(req, "userId"));
        if (u == null) return remove();
        JsonObject r = ok();
        r.add("packs", cat.get("VIP".equalsIgnoreCase(str(req, "sub_status")) ? "vipPasses" : "packs").deepCopy());
        r.addProperty("creditBalance", "Balance: " + u.balance + " mins");
        r.addProperty("distBannerUrl", str(cat, "distBannerUrl"));
        r.addProperty("distTransaction", bool(cat, "distTransaction"));
        r.add("rechargeBalanceAlert", cat.get("rechargeBalanceAlert").deepCopy());
        return r;
    }

    private JsonObject initiateTransaction(JsonObject req) {
        User u = byId.get(str(req, "userid"));
        return u == null ? remove() : transaction(u, req);
    }

    private JsonObject completePayment(JsonObject req) {
        JsonObject t = txns.get(str(req, "orderId"));
        if (t == null) return failed("Unknown transaction " + str(req, "orderId"));
        if (!"pending".equals(str(t, "status"))) return failed("Transaction " + str(t, "transactionId") + " is already " + str(t, "status"));
        String reason = str(req, "reason");
        if (!bool(req, "status") || !reason.startsWith("0:") || str(req, "purchaseToken").isEmpty()) {
            t.addProperty("status", "failed");
            t.addProperty("reason", reason);
            return failed("Payment not completed: " + reason);
        }
        User u = byId.get(str(t, "userId"));
        if (u == null) return failed("Unknown user for transaction " + str(t, "transactionId"));
        int minutes = t.get("minutes").getAsInt();
        u.balance += minutes;
        u.paid = true;
        t.addProperty("status", "paid");
        t.addProperty("purchaseToken", str(req, "purchaseToken"));
        JsonObject r = ok();
        r.addProperty("billingReason", str(t, "pack_name") + " added: " + minutes + " minutes credited. Balance: " + u.balance + " mins");
        return r;
    }

    private JsonObject checkBalance(JsonObject req) {
        User u = byNum.get(decodeDigits(str(req, "msisdn")));
        boolean spent = u != null && u.balance <= 0;
        JsonObject r = ok();
        r.addProperty("showCreditScreen", spent);
        if (spent) r.addProperty("alertMessage", str(cat.getAsJsonObject("rechargeBalanceAlert"), "message"));
        return r;
    }

    private JsonObject submitCallError(JsonObject req) {
        JsonObject e = new JsonObject();
        for (String k : new String[]{"uid", "message", "calling_code"}) e.addProperty(k, str(req, k));
        callErrors.add(e);
        return ok();
    }

    private JsonObject contactUs(JsonObject req) {
        if (!EMAIL.matcher(str(req, "email")).matches()) return failed("Please enter a valid email address");
        if (str(req, "query").trim().isEmpty()) return failed("Please write your query");
        JsonObject m = new JsonObject();
        m.addProperty("msisdn", decodeDigits(str(req, "msisdn")));
        for (String k : new String[]{"email", "query", "userId", "calling_code"}) m.addProperty(k, str(req, k));
        contacts.add(m);
        JsonObject r = ok();
        r.addProperty("message", "Thanks, we will get back to you at " + str(req, "email"));
        return r;
    }

    // ---- pieces ----

    private JsonObject transaction(User u, JsonObject req) {
        JsonObject pack = findPack(str(req, "pack_id"));
        if (pack == null) return failed("Unknown pack " + str(req, "pack_id"));
        JsonArray opts = pack.getAsJsonArray("paymentOptions");
        String type = str(req, "payment_type");
        if (!opts.contains(new JsonPrimitive(type))) type = opts.get(0).getAsString();
        String id = "TXN" + System.currentTimeMillis() % 100000000 + (++seq);
        JsonObject t = new JsonObject();
        t.addProperty("transactionId", id);
        t.addProperty("userId", u.userId);
        t.addProperty("pack_id", str(pack, "pack_id"));
        t.addProperty("pack_name", str(pack, "name"));
        t.addProperty("payment_type", type);
        t.addProperty("minutes", pack.get("minutes").getAsInt());
        t.addProperty("status", "pending");
        txns.put(id, t);
        JsonObject r = ok();
        r.addProperty("transactionId", id);
        r.addProperty("payment_type", type);
        r.addProperty("otpVendor", str(cat, "otpVendor"));
        r.addProperty("commonPaymentGateway", str(config, "commonPaymentGateway"));
        return r;
    }

    private JsonObject findPack(String id) {
        List<JsonElement> all = new ArrayList<>();
        cat.getAsJsonArray("packs").forEach(all::add);
        cat.getAsJsonArray("vipPasses").forEach(all::add);
        all.add(cat.get("impulsePack"));
        all.add(cat.get("freeTrial"));
        for (JsonElement p : all) if (id.equals(str(p.getAsJsonObject(), "pack_id"))) return p.getAsJsonObject();
        return null;
    }

    private JsonObject appData(User u, String lang, boolean full) {
        JsonObject d = new JsonObject();
        d.add("calloVoices", localized("voices", lang));
        d.add("calloAmbiences", localized("ambiences", lang));
        d.add("calloVoiceEmoticons", localized("emoticons", lang));
        d.add("app_configurations", configFor(u));
        d.add("refer_app_messages", cat.get("refer_app_messages").deepCopy());
        if (full) {
            d.addProperty("isFreeminsUsed", u != null && !u.paid && u.balance <= 0);
            d.add("impulsePack", one(cat.get("impulsePack")));
            d.add("freeTrial", one(cat.get("freeTrial")));
        } else {
            d.add("giftMinutes", cat.get("giftMinutes"));
            d.add("user_message", cat.get("user_message"));
            d.add("rechargeBalanceAlert", cat.get("rechargeBalanceAlert").deepCopy());
        }
        return d;
    }

    private JsonObject configFor(User u) {
        JsonObject c = config.deepCopy();
        if (u != null && u.balance <= 0) c.addProperty("showRechargeBalance", true);
        return c;
    }

    private JsonArray localized(String key, String lang) {
        JsonArray out = cat.getAsJsonArray(key).deepCopy();
        for (JsonElement e : out) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("name") instanceof JsonObject) {
                JsonObject n = o.getAsJsonObject("name");
                o.addProperty("name", n.has(lang) ? str(n, lang) : str(n, "en"));
            }
        }
        return out;
    }

    private User newUser() {
        User u = new User("U" + (++seq) + String.format("%03d", random.nextInt(1000)), cat.get("giftMinutes").getAsInt());
        byId.put(u.userId, u);
        return u;
    }

    private User find(String identity) {
        User u = byNum.get(identity);
        return u != null ? u : byId.get(identity);
    }

    private static JsonArray one(JsonElement e) { JsonArray a = new JsonArray(); a.add(e.deepCopy()); return a; }

    private static JsonObject ok() { JsonObject r = new JsonObject(); r.addProperty("status", "success"); return r; }

    private static JsonObject failed(String reason) {
        JsonObject r = new JsonObject(); r.addProperty("status", "failed"); r.addProperty("reason", reason); return r;
    }

    private static JsonObject remove() {
        JsonObject r = new JsonObject(); r.addProperty("status", "remove");
        r.addProperty("message", "This account is not known here any more; please sign in again."); return r;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    /** Base64 text to the digits it carries; "" when it is not Base64. */
    private static String decodeDigits(String b64) {
        try {
            return new String(Base64.getDecoder().decode(b64.replaceAll("\\s", "")), StandardCharsets.UTF_8).replaceAll("\\D", "");
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // ---- hooks for tests ----

    synchronized String lastOtp(String num) { return otps.get(num); }

    synchronized void setBalanceMinutes(String identity, int minutes) {
        User u = find(identity);
        if (u == null) throw new IllegalArgumentException("no user " + identity);
        u.balance = minutes;
    }

    synchronized int balanceMinutes(String identity) { User u = find(identity); return u == null ? -1 : u.balance; }

    synchronized void setConfig(String key, JsonElement value) { config.add(key, value); }

    synchronized List<JsonObject> contactMessages() { return copies(contacts); }

    synchronized List<JsonObject> callErrors() { return copies(callErrors); }

    synchronized List<JsonObject> transactions() { return copies(txns.values()); }

    private static List<JsonObject> copies(Collection<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }

    // ---- CallLedger ----

    @Override
    public synchronized boolean isKnownDialPrefix(String userPart) {
        if (userPart == null) return false;
        String prank = str(config, "prank_short_code");
        if (!prank.isEmpty() && userPart.startsWith(prank)) return true;
        for (JsonElement v : cat.getAsJsonArray("voices")) {
            String sc = str(v.getAsJsonObject(), "short_code");
            if (userPart.startsWith(str(config, "hmp_short_code") + sc) || userPart.startsWith(str(config, "echo_short_code") + sc)) return true;
        }
        for (JsonElement a : cat.getAsJsonArray("ambiences"))
            if (userPart.startsWith(str(config, "bg_short_code") + str(a.getAsJsonObject(), "short_code"))) return true;
        return false;
    }

    @Override
    public synchronized boolean hasMinutes(String identity) { User u = find(identity); return u != null && u.balance > 0; }

    @Override
    public synchronized void chargeSeconds(String identity, long seconds) {
        User u = find(identity);
        if (u != null && seconds > 0) u.balance = (int) Math.max(0, u.balance - (seconds + 59) / 60);
    }
}
