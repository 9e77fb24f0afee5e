/*
 * Fetches signed per-market operator control documents, verifies and stores them, and uses them
 * together with a local ledger of started trades to decide whether a new trade may begin. watch
 * starts one background download per market and a repeating ten-minute poll; results come back
 * through the handler, where accept/check validate them into documents or errors, and changed is
 * run after each result. limits reports the current state for display, refusal checks one proposed
 * trade against the per-trade and 24-hour limits, and recordStart adds the trade to the ledger
 * file that later refusal calls sum over. Markets ending in "-regtest" skip all document checks.
 */
package com.m2049r.xmrwallet.dex;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Signed operator control documents and the local record of started trades used to enforce trade limits. */
final class DexRisk {
    /**
     * Decimal atom strings without leading zeros, at most 19 digits, so each one parses into a
     * BigInteger no longer than a long.
     */
    private static final Pattern ATOMS = Pattern.compile("\\A(?:0|[1-9][0-9]{0,18})\\z");
    private static final Pattern HEX128 = Pattern.compile("\\A[0-9a-f]{128}\\z");
    private static final Pattern UUID = Pattern.compile("\\A[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\z");
    /**
     * Upper bound for the numeric payload fields; integer rejects anything larger.
     */
    private static final BigInteger MAX_SAFE = BigInteger.valueOf(9007199254740991L);
    /**
     * MAX_AGE, RETENTION and DAY are in seconds: 30 days, 7 days and 1 day.
     */
    private static final long MAX_AGE = 30L * 24 * 60 * 60;
    private static final long RETENTION = 7L * 24 * 60 * 60;
    private static final long DAY = 24 * 60 * 60;
    private final byte[] publicKey; private final Handler handler; private final Runnable changed;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final File ledgerFile; private final Map<String, JSONObject> documents = new HashMap<>();
    /**
     * errors holds the latest rejection reason per market; polled is the set of watched markets
     * that the poll refetches.
     */
    private final Map<String, String> errors = new HashMap<>(); private final Map<String, Boolean> polled = new HashMap<>();
    private boolean stopped;

    DexRisk(String keyHex, File ledger, Handler handler, Runnable changed) {
        byte[] key = DexFiles.unhex(keyHex);
        // A key that is missing, not hex or not 32 bytes is stored as null, and check then rejects
        // every document with "no control key configured".
        publicKey = key == null || key.length != 32 ? null : key; ledgerFile = ledger; this.handler = handler; this.changed = changed;
    }

    static boolean documentRequired(String market) { return !market.endsWith("-regtest"); }

    void watch(String market) {
        if (!documentRequired(market) || polled.containsKey(market)) return;
        // Only the first watched market schedules the poll; later markets join the loop because
        // poll iterates polled.
        boolean first = polled.isEmpty(); polled.put(market, true); fetch(market);
        if (first) handler.postDelayed(poll, 600000L);
    }
    void stop() { stopped = true; handler.removeCallbacks(poll); network.shutdownNow(); }
    private final Runnable poll = new Runnable() { public void run() {
        for (String market : polled.keySet()) fetch(market); handler.postDelayed(this, 600000L); } };

    private void fetch(String market) {
        if (stopped) return;
        network.execute(() -> {
            byte[] body = null; HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://dex-control.example/dex/control/" + market + ".json").openConnection();
                connection.setConnectTimeout(15000); connection.setReadTimeout(15000); connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() == 200) { ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The size check runs after each write, so reading stops soon after the body
                    // passes 4096 bytes, and such a body is then dropped.
                    try (InputStream input = connection.getInputStream()) { byte[] buffer = new byte[1024]; int n; while ((n = input.read(buffer)) >= 0 && out.size() <= 4096) out.write(buffer, 0, n); }
                    if (out.size() <= 4096) body = out.toByteArray(); }
            } catch (Exception ignored) { } finally { if (connection != null) connection.disconnect(); }
            byte[] fetched = body;
            // State is touched only on the handler's thread, and a result that arrives after stop
            // is discarded.
            handler.post(() -> { if (stopped) return;
                // A failed fetch records an error only when no document is held, so an accepted
                // document stays in use until it expires.
                if (fetched == null) { if (!documents.containsKey(market)) errors.put(market, "control document unreachable"); } else accept(fetched, market, 0);
                changed.run(); });
        });
    }

    private static BigInteger integer(JSONObject object, String key) {
        Object value = object.opt(key); if (!(value instanceof Integer) && !(value instanceof Long)) return null;
        BigInteger result = BigInteger.valueOf(((Number) value).longValue()); return result.signum() < 0 || result.compareTo(MAX_SAFE) > 0 ? null : result;
    }
    private static boolean atoms(JSONObject object, String key) { return object.opt(key) instanceof String && ATOMS.matcher(object.optString(key)).matches(); }

    boolean accept(byte[] body, String market, long now) {
        // A now of zero or less means the current clock; on success the market's old error is
        // cleared.
        String error = check(body, market, now <= 0 ? System.currentTimeMillis() / 1000L : now); if (error != null) { errors.put(market, error); return false; } errors.remove(market); return true;
    }

    private String check(byte[] body, String market, long now) {
        if (publicKey == null) return "no control key configured";
        try {
            if (body.length > 4096) return "malformed control document"; JSONObject outer = new JSONObject(new String(body, "UTF-8"));
            // The outer object must hold exactly two keys, a string payload and a 128-hex-digit
            // signature.
            if (outer.length() != 2 || !(outer.opt("payload") instanceof String)) return "malformed control document";
            String payloadText = outer.getString("payload"), signature = outer.optString("signature"); if (!HEX128.matcher(signature).matches()) return "malformed control document";
            // The signed bytes are the domain text, one byte left at zero as a separator, then the
            // payload text, so a signature made for another purpose cannot match.
            byte[] message = payloadText.getBytes("UTF-8"), domain = "monzero-dex-control-v1".getBytes("UTF-8"), signed = new byte[domain.length + 1 + message.length];
            System.arraycopy(domain, 0, signed, 0, domain.length); System.arraycopy(message, 0, signed, domain.length + 1, message.length);
            if (!DexNative.verify(publicKey, signed, DexFiles.unhex(signature))) return "control signature invalid";
            JSONObject c = new JSONObject(payloadText); BigInteger sequence = integer(c, "sequence"), issuedAt = integer(c, "issuedAt"), expires = integer(c, "expiresAt");
            // Exactly nine payload keys are allowed: schema, network, newTradesEnabled, sequence,
            // issuedAt, expiresAt and the three atom limits.
            if (c.length() != 9 || !"monzero-dex-control-v1".equals(c.optString("schema")) || !(c.opt("newTradesEnabled") instanceof Boolean)
                    || sequence == null || issuedAt == null || expires == null || !atoms(c, "maxLtcAtomsPerTrade") || !atoms(c, "maxXmzAtomsPerTrade") || !atoms(c, "maxLtcAtomsPerDay")) return "malformed control payload";
            if (!market.equals(c.optString("network"))) return "control document is for another network"; long start = issuedAt.longValue(), end = expires.longValue();
            // Example: issuedAt 1000 and expiresAt 1000 + MAX_AGE + 1 is rejected; an issuedAt up
            // to 300 seconds ahead of now is tolerated as clock skew.
            if (end <= start || end - start > MAX_AGE || start > now + 300) return "control document validity window rejected"; if (end <= now) return "control document expired";
            // A lower sequence than the stored one is refused, while an equal sequence replaces
            // it.
            JSONObject previous = documents.get(market); if (previous != null && sequence.longValue() < previous.optLong("sequence")) return "older control document ignored"; documents.put(market, c); return null;
        } catch (Exception malformed) { return "malformed control document"; }
    }

    JSONObject limits(String market) {
        if (!documentRequired(market)) return null;
        JSONObject c = documents.get(market); long now = System.currentTimeMillis() / 1000L;
        try {
            // Returns open false with a reason, or open true with the limits as strings; the catch
            // returns null.
            if (c == null) return new JSONObject().put("open", false).put("why", errors.containsKey(market) ? errors.get(market) : "no control document yet");
            if (c.optLong("expiresAt") <= now) return new JSONObject().put("open", false).put("why", "control document expired");
            if (!c.optBoolean("newTradesEnabled")) return new JSONObject().put("open", false).put("why", "paused by the operator");
            return new JSONObject().put("open", true).put("perTrade", c.optString("maxLtcAtomsPerTrade")).put("perDay", c.optString("maxLtcAtomsPerDay"))
                    .put("xmzPerTrade", c.optString("maxXmzAtomsPerTrade")).put("expiresAt", c.optLong("expiresAt")).put("sequence", c.optLong("sequence"));
        } catch (Exception impossible) { return null; }
    }

    private JSONObject ledger() {
        // A missing file counts as an empty ledger; an unreadable one or one with the wrong schema
        // gives null, which pauses new trades.
        if (!ledgerFile.exists()) return new JSONObject(); JSONObject object = DexFiles.readJson(ledgerFile, 1 << 20);
        return object == null || !"monzero-dex-started-trades-v1".equals(object.optString("schema")) ? null : object;
    }

    /**
     * Returns "" when the trade is allowed and otherwise a message to show the user.
     */
    String refusal(String market, String offerId, BigInteger coinAtoms, BigInteger xmzAtoms, long now) {
        if (now <= 0) now = System.currentTimeMillis() / 1000L; if (offerId == null || !UUID.matcher(offerId).matches()) return "Trade identifier is invalid.";
        JSONObject ledger = ledger(); if (ledger == null) return "The local trade-limit record is unreadable; new trades are paused."; JSONObject trades = ledger.optJSONObject("trades") == null ? new JSONObject() : ledger.optJSONObject("trades");
        // An offer already in the ledger was allowed earlier and is not checked again.
        if (trades.has(offerId)) return ""; if (!documentRequired(market)) return "";
        JSONObject control = documents.get(market); if (control == null) { String error = errors.get(market); return error == null ? "No valid operator control document; new trades are paused." : "New trades are paused: " + error + "."; }
        if (control.optLong("expiresAt") <= now) return "The operator control document expired; new trades are paused."; if (!control.optBoolean("newTradesEnabled")) return "New trades are paused by the operator.";
        // The asset name and decimals come from the market prefix: for example "sol-usdt-..."
        // gives USDT with 6 decimals, "sol-..." SOL with 9, and other markets 18.
        String asset = market.contains("-usdt-") ? "USDT" : market.startsWith("bnb") ? "BNB" : market.startsWith("sol") ? "SOL" : "ETH"; int decimals = market.startsWith("sol-usdt") ? 6 : market.startsWith("sol") ? 9 : 18;
        if (coinAtoms.compareTo(new BigInteger(control.optString("maxLtcAtomsPerTrade"))) > 0) return "This order is above the per-trade limit of " + DexFiles.units(control.optString("maxLtcAtomsPerTrade"), decimals) + " " + asset + " while the DEX is opening. Post a smaller order.";
        if (xmzAtoms.compareTo(new BigInteger(control.optString("maxXmzAtomsPerTrade"))) > 0) return "This order is above the per-trade limit of " + DexFiles.units(control.optString("maxXmzAtomsPerTrade"), 11) + " XMZ while the DEX is opening. Post a smaller order.";
        // Sums coin atoms over trades started within the last DAY, skipping entries for another
        // network and those with bad atom strings; entries without a network count for every
        // market.
        BigInteger total = BigInteger.ZERO; for (Iterator<String> keys = trades.keys(); keys.hasNext(); ) { JSONObject trade = trades.optJSONObject(keys.next());
            if (trade == null) continue; String tradeNetwork = trade.optString("network"); if ((!tradeNetwork.isEmpty() && !tradeNetwork.equals(market)) || now - trade.optLong("startedAt") >= DAY || !ATOMS.matcher(trade.optString("ltcAtoms")).matches()) continue; total = total.add(new BigInteger(trade.optString("ltcAtoms"))); }
        // Example: earlier trades of 300 and 200, a new 600 and a daily limit of 1000 give 1100,
        // so the trade is refused.
        return total.add(coinAtoms).compareTo(new BigInteger(control.optString("maxLtcAtomsPerDay"))) > 0 ? "This trade would exceed the 24-hour " + asset + " limit." : "";
    }

    boolean recordStart(String market, String offerId, BigInteger coinAtoms, long now) {
        // An invalid identifier or unreadable ledger returns false rather than overwriting the
        // file.
        if (now <= 0) now = System.currentTimeMillis() / 1000L; if (offerId == null || !UUID.matcher(offerId).matches()) return false; JSONObject ledger = ledger(); if (ledger == null) return false;
        try { JSONObject previous = ledger.optJSONObject("trades") == null ? new JSONObject() : ledger.optJSONObject("trades"); if (previous.has(offerId)) return true;
            // Each write drops entries older than RETENTION; because RETENTION exceeds DAY, the
            // 24-hour sums in refusal are unaffected.
            JSONObject kept = new JSONObject(); for (Iterator<String> keys = previous.keys(); keys.hasNext(); ) { String id = keys.next(); JSONObject value = previous.optJSONObject(id); if (value != null && now - value.optLong("startedAt") <= RETENTION) kept.put(id, value); }
            kept.put(offerId, new JSONObject().put("ltcAtoms", coinAtoms.toString()).put("startedAt", now).put("network", market));
            // The whole ledger is rewritten with the schema tag that ledger requires, and the
            // result of the write is returned.
            return DexFiles.write(ledgerFile, new JSONObject().put("schema", "monzero-dex-started-trades-v1").put("trades", kept).toString());
        } catch (Exception failed) { return false; }
    }
}
