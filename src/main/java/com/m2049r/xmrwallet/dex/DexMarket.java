/*
 * Keeps the DEX trading state for one chain: trade folders read from disk, the listings last
 * fetched from the relays, and at most one helper job at a time. Each command (refreshListings,
 * post, take, cancel, withdraw, report, step) checks its input, builds a request with base and
 * usually tickConfig, and hands it to run. run marks the market busy and gives the helper finish
 * as its callback. finish clears busy, applies the answer according to the remembered command and
 * folder, and notifies the listener, while status turns everything into JSON for the bridge.
 * setMainWallet must be called before any command that needs a tick, or that command returns
 * false.
 */
package com.m2049r.xmrwallet.dex;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DEX state: the folders of our trades — a maker's listing or a taker's take — each carrying its
 * own offer facts, the listings last read from the relays, and the one helper job allowed to run
 * at a time.
 */
final class DexMarket {

    /**
     * Callbacks to the owner. marketChanged fires after any visible change; agreed fires when a
     * serve or take answer reports the trade as taken or agreed.
     */
    interface Listener {
        void marketChanged();

        void agreed(DexMarket market, String folder);
    }

    final long chainId;
    final String rpc;
    final File tradesDir;
    private final List<String> relays;
    /**
     * Added to helper requests only when non-empty.
     */
    private final String localContract;
    private final DexHelper helper;
    private final Listener listener;

    /**
     * Null until setMainWallet; while null, tickConfig returns null and every command that needs a
     * tick is refused.
     */
    private JSONObject mainWallet;

    /** Folders we know about; kind offer = a maker's listing, kind take = our take. */
    private final List<Folder> folders = new ArrayList<>();
    /**
     * Signed envelopes keyed by listing id, filled only from the last successful listings answer.
     * take looks the id up here, so only a listing received from the relays can be taken.
     */
    private final Map<String, JSONObject> signed = new HashMap<>();

    // Current status; shown by the bridge.
    private JSONArray listings = new JSONArray();
    /**
     * Result of the last withdraw; it is emptied when a new withdraw starts so an old result is
     * not shown meanwhile.
     */
    private JSONObject withdrawal = new JSONObject();
    /**
     * "ready" before the first job, "running" while one runs, then "ok", "refused" (an answer
     * without ok) or "failed" (no answer, or an answer that could not be read).
     */
    private String state = "ready";
    private String error = "";
    /**
     * command and folder are set by run and read by finish to decide how to apply the answer; with
     * one job at a time they always describe the latest job.
     */
    private String command = "";
    private String folder = "";
    private String solAccount = "";
    // A helper job is running.
    private boolean busy;
    // Round-robin index over the open folders.
    private int next;

    /**
     * One trade folder on disk. scanFolders derives its state from marker files, and finish may
     * change it in memory after a helper answer.
     */
    private static final class Folder {
        String path;
        String kind; // offer | take
        String state; // open | renewed | withdrawn | agreed | expired | refused | cancelled
        String detail = ""; // why it is in that state
        JSONObject listing; // signed listing
        String listingId;
        boolean renew;
    }

    /**
     * Prepares the trades directory and scans it, so the folder list reflects disk as soon as the
     * market exists.
     */
    DexMarket(long chainId, String rpc, File tradesDir, List<String> relays,
              String localContract, DexHelper helper, Listener listener) {
        this.chainId = chainId;
        this.rpc = rpc;
        this.tradesDir = tradesDir;
        this.relays = relays;
        this.localContract = localContract;
        this.helper = helper;
        this.listener = listener;
        DexFiles.privateDir(tradesDir);
        scanFolders();
    }

    void setMainWallet(JSONObject mainWallet) {
        this.mainWallet = mainWallet;
    }

    boolean busy() {
        return busy;
    }

    void setSolAccount(String solAccount) {
        this.solAccount = solAccount;
    }

    String coin() {
        return DexConfig.coin(chainId);
    }

    /**
     * HASH is 0x plus exactly 64 lowercase hex digits; DIGITS allows 1 to 78 decimal digits,
     * enough for any 256-bit integer; HEX_QTY allows 1 to 64 lowercase hex digits. The \A and \z
     * anchors reject trailing newlines, and uppercase hex fails.
     */
    private static final Pattern HASH = Pattern.compile("\\A0x[0-9a-f]{64}\\z");
    private static final Pattern DIGITS = Pattern.compile("\\A[0-9]{1,78}\\z");
    private static final Pattern HEX_QTY = Pattern.compile("\\A0x[0-9a-f]{1,64}\\z");

    /**
     * Checks shape only: the envelope must have exactly two keys, one being "listing", whose id,
     * pair (one of five), side, hex value, xmz amount, maker address, expiresAt and chainId must
     * all be well formed. The second envelope key is not inspected here.
     */
    private static boolean listingValid(JSONObject s) {
        if (s == null || s.length() != 2) return false;
        JSONObject l = s.optJSONObject("listing");
        if (l == null) return false;
        String pair = l.optString("pair");
        String side = l.optString("side");
        return HASH.matcher(l.optString("id")).matches()
                && ("ETH/XMZ".equals(pair) || "BNB/XMZ".equals(pair)
                || "SOL/XMZ".equals(pair) || "USDT/XMZ".equals(pair)
                || "USDT-BSC/XMZ".equals(pair))
                && (side.equals("sell-xmz") || side.equals("buy-xmz"))
                && HEX_QTY.matcher(l.optString("value")).matches()
                && amountText(l.opt("xmz")) != null
                && DexConfig.evmAddress(l.optString("maker"))
                && l.opt("expiresAt") instanceof Number && l.opt("chainId") instanceof Number;
    }

    // Amounts stay decimal text: only non-negative integers or digit strings pass.
    static String amountText(Object value) {
        // Only Integer and Long count as numbers, so a JSON 1.5 or a value parsed as BigInteger
        // yields null. Examples: 42 gives "42", -3 gives null, "007" passes unchanged with its
        // leading zeros, "12a" gives null.
        if (value instanceof Integer || value instanceof Long) {
            long n = ((Number) value).longValue();
            return n < 0 ? null : String.valueOf(n);
        }
        String cand = value instanceof String ? (String) value : null;
        return cand != null && DIGITS.matcher(cand).matches() ? cand : null;
    }

    static String hexToDecimal(String h) {
        // The 34-character cap means 0x plus at most 32 hex digits, so only values up to 128 bits
        // pass even though HEX_QTY allows 64 digits. Example: "0x1f4" gives "500".
        if (h == null || !HEX_QTY.matcher(h).matches() || h.length() > 34) return null;
        return new BigInteger(h.substring(2), 16).toString();
    }

    /** Units per XMZ shown as a price, with precision adapted to the magnitude. */
    static String priceText(String weiValue, String xmzAtoms, int decimals) {
        // The coin amount is scaled by the chain's decimals and XMZ by 11 places. places is 5
        // minus the order of magnitude, clamped to 0..18, giving about six significant digits.
        // Example: price 2500 has magnitude 3, so places 2 gives "2500.00", trailing zeros are
        // stripped to "2500.", then the dot is dropped. Price 0.0123456789 has magnitude -2, so
        // places 7 gives "0.0123457".
        try {
            double coin = Double.parseDouble(weiValue) / Math.pow(10, decimals);
            double xmz = Double.parseDouble(xmzAtoms) / 1e11;
            if (coin <= 0 || xmz <= 0) return "";
            double price = coin / xmz;
            int magnitude = (int) Math.floor(Math.log10(price));
            int places = Math.max(0, Math.min(18, 5 - magnitude));
            String text = new BigDecimal(price).setScale(places, RoundingMode.HALF_UP).toPlainString();
            // Zeros are stripped only after a dot; with places 0 a price such as 10000000 has no
            // dot and keeps its zeros.
            if (text.contains(".")) text = text.replaceAll("0+\\z", "");
            if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
            return text;
        } catch (Exception ignored) {
            // Unparsable input returns an empty price rather than failing the caller.
            return "";
        }
    }

    /** (Re)reads the trade folders from disk. */
    void scanFolders() {
        // Rebuilds the list from scratch, so states set only in memory by finish (for example
        // expired) fall back to what the marker files say on the next scan.
        folders.clear();
        // list returns null when the directory is missing or unreadable, which leaves the list
        // empty.
        String[] names = tradesDir.list();
        if (names == null) return;
        // Sorting keeps folder order stable between scans, which the round-robin in step relies
        // on.
        Arrays.sort(names);
        for (String name : names) {
            File dir = new File(tradesDir, name);
            if (!dir.isDirectory()) continue;
            boolean isOffer = new File(dir, "listing.json").isFile();
            boolean isTake = new File(dir, "take.json").isFile();
            if (!isOffer && !isTake) continue;
            // A folder holding both files is treated as an offer.
            File source = new File(dir, isOffer ? "listing.json" : "take.json");
            JSONObject root = DexFiles.readJson(source, 65536);
            JSONObject signed = root == null ? null : root.optJSONObject("listing");
            if (!listingValid(signed)) continue; // not a trade folder — ignore
            Folder fo = new Folder();
            fo.path = dir.getPath();
            fo.kind = isOffer ? "offer" : "take";
            fo.listing = signed;
            fo.listingId = signed.optJSONObject("listing").optString("id");
            boolean journal = new File(dir, "journal.json").isFile();
            // Precedence, lowest first: journal or a non-null takenBy on an offer means agreed,
            // otherwise open; a cancelled or abandoned marker overrides that; a renewed marker
            // overrides everything. Withdrawn and refused apply only while still open, and refused
            // only to takes. Example: a folder with a journal and a renewed marker ends up
            // renewed.
            fo.state = journal ? "agreed"
                    : isOffer && root.has("takenBy") && !root.isNull("takenBy")
                    ? "agreed" : "open";
            if (new File(dir, "cancelled").exists() || new File(dir, "abandoned").exists())
                fo.state = "cancelled";
            fo.renew = isOffer && new File(dir, "renew").exists();
            if (new File(dir, "renewed").exists()) fo.state = "renewed";
            File notice = new File(dir, "withdrawn");
            if ("open".equals(fo.state) && notice.isFile()) {
                fo.state = "withdrawn";
                byte[] bytes = DexFiles.read(notice, 400);
                String why = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
                // The reason text is read with a 400 bound and kept to at most 200 characters.
                fo.detail = why.length() > 200 ? why.substring(0, 200) : why;
            }
            File refused = new File(dir, "refused");
            if ("open".equals(fo.state) && !isOffer && refused.isFile()) {
                fo.state = "refused";
                byte[] bytes = DexFiles.read(refused, 400);
                String why = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
                fo.detail = why.length() > 200 ? why.substring(0, 200) : why;
            }
            folders.add(fo);
        }
    }

    /** Agreed folders that have not finished yet. */
    List<String> agreedFolders() {
        List<String> out = new ArrayList<>();
        for (Folder fo : folders) {
            if (fo.state.equals("agreed")
                    && !new File(fo.path, "finished").exists())
                out.add(fo.path);
        }
        return out;
    }

    /** True when one of our trade folders is open. */
    boolean hasOpenOffer() {
        for (Folder fo : folders)
            if (fo.state.equals("open")) return true;
        return false;
    }

    /**
     * Every request carries schema, command, tradeDir and relays. With no folder the trades root
     * is sent, which the listings and withdraw commands use.
     */
    private JSONObject base(String command, String tradeDir) throws Exception {
        JSONObject request = new JSONObject()
                .put("schema", DexHelper.REQUEST_SCHEMA)
                .put("command", command)
                .put("tradeDir", tradeDir != null && !tradeDir.isEmpty() ? tradeDir
                        : tradesDir.getPath()) // root when no trade folder is given
                .put("relays", new JSONArray(relays));
        if (!localContract.isEmpty()) request.put("localContract", localContract);
        return request;
    }

    /**
     * Returns null without a seed or main wallet, which callers treat as a refusal. Every call in
     * this class passes null for swapWallet, so the swap wallet equals the main wallet; the
     * account index is fixed at 0.
     */
    JSONObject tickConfig(String seedHex, JSONObject swapWallet) throws Exception {
        if (seedHex == null || mainWallet == null) return null;
        return new JSONObject()
                .put("evmRpc", rpc)
                .put("walletSeedHex", seedHex)
                .put("accountIndex", 0)
                .put("mainWallet", mainWallet)
                .put("swapWallet", swapWallet != null ? swapWallet : mainWallet);
    }

    /** Asks the relays for the current listings. */
    boolean refreshListings(String pair) {
        // Only this chain's own coin paired with XMZ is accepted. The empty folder means finish
        // touches no trade folder for this job.
        if (!pair.equals(coin() + "/XMZ")) return false;
        try {
            return run(base("listings", null).put("pair", pair).put("partial", true),
                    "");
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts posting a listing in a new trade folder. */
    boolean post(String seedHex, String side, String coinValue, String xmzAtoms,
                 String minXmzAtoms, long lifeSeconds, boolean renew) {
        // lifeSeconds must lie in 1..2678400, which is 31 days. Refusals return false without
        // starting a job and without setting error.
        if (busy || !("sell-xmz".equals(side) || "buy-xmz".equals(side))
                || !DIGITS.matcher(coinValue).matches() || !DIGITS.matcher(xmzAtoms).matches()
                || lifeSeconds <= 0 || lifeSeconds > 2678400L
                || minXmzAtoms != null && !DIGITS.matcher(minXmzAtoms).matches()) return false;
        try {
            JSONObject tick = tickConfig(seedHex, null);
            if (tick == null) return false;
            // The folder is only named here from 64 random bits; it enters the list when finish
            // rescans after the post answer.
            String dir = new File(tradesDir, "offer-"
                    + Long.toHexString(new SecureRandom().nextLong())).getPath();
            JSONObject offer = new JSONObject()
                    .put("chainId", DexConfig.helperChain(chainId)).put("side", side)
                    .put("valueWei", coinValue).put("xmzAtoms", xmzAtoms)
                    .put("lifetimeSecs", lifeSeconds);
            if (minXmzAtoms != null) offer.put("minXmzAtoms", minXmzAtoms);
            if (renew) offer.put("renew", true);
            // The pair field is added only for chains DexConfig.token accepts.
            if (DexConfig.token(chainId)) offer.put("pair", DexConfig.pair(chainId));
            return run(base("post", dir).put("tick", tick).put("offer", offer), dir);
        } catch (Exception e) {
            return false;
        }
    }

    /** Sets or clears the renew mark of an open listing of ours. */
    boolean setRenew(String folderPath, boolean renew) {
        // Only open offers can change their mark. Clearing succeeds when the file is already
        // absent or is deleted. No helper job runs, so this works while busy.
        for (Folder fo : folders) {
            if (!fo.path.equals(folderPath) || !"offer".equals(fo.kind)
                    || !"open".equals(fo.state)) continue;
            boolean ok = renew ? DexFiles.write(new File(folderPath, "renew"), "")
                    : !new File(folderPath, "renew").exists()
                    || new File(folderPath, "renew").delete();
            if (ok) {
                fo.renew = renew;
                listener.marketChanged();
            }
            return ok;
        }
        return false;
    }

    /**
     * Linear search over the rows of the last listings answer; returns null when absent. id must
     * be non-null.
     */
    JSONObject listing(String id) {
        for (int i = 0; i < listings.length(); i++) {
            JSONObject l = listings.optJSONObject(i);
            if (l != null && id.equals(l.optString("id"))) return l;
        }
        return null;
    }

    /** Starts taking one of the listed offers (only ones read from the relays). */
    boolean take(String seedHex, String listingId, String amount) {
        // A listing id absent from signed, including one never fetched, is refused before anything
        // else is checked.
        JSONObject signedListing = signed.get(listingId);
        if (amount != null && !DIGITS.matcher(amount).matches()) return false;
        if (busy || signedListing == null) return false;
        // Any existing folder for the listing blocks a new take, including cancelled or refused
        // ones.
        for (Folder fo : folders) // one take of the same listing per wallet
            if (listingId.equals(fo.listingId)) return false;
        try {
            JSONObject tick = tickConfig(seedHex, null);
            if (tick == null) return false;
            // The folder name uses the 16 hex digits after 0x; the id passed HASH when stored in
            // signed, so the substring always fits.
            String dir = new File(tradesDir, "take-" + listingId.substring(2, 18)).getPath();
            JSONObject request = base("take", dir).put("tick", tick)
                    .put("listing", signedListing);
            // xmzAtoms is sent only when an amount is given.
            if (amount != null) request.put("xmzAtoms", amount);
            return run(request, dir);
        } catch (Exception e) {
            return false;
        }
    }

    /** Stops waiting on an open take, or has the helper cancel an open listing of ours. A take
     *  that already has a journal is refused. */
    boolean cancel(String seedHex, String folderPath) {
        // An open take is abandoned locally, with no helper job: the abandoned marker makes later
        // scans report it as cancelled. It is refused while busy, since the running job may be on
        // this folder, and once a journal exists.
        for (Folder fo : folders) {
            if (fo.path.equals(folderPath) && fo.kind.equals("take") && fo.state.equals("open")) {
                if (busy || new File(folderPath, "journal.json").exists()) return false;
                if (!DexFiles.write(new File(folderPath, "abandoned"),
                        "stopped waiting for the maker\n")) return false;
                fo.state = "cancelled";
                listener.marketChanged();
                return true;
            }
        }
        // An open offer is cancelled through the helper; it stays open until finish writes the
        // cancelled marker and rescans.
        for (Folder fo : folders) {
            if (!fo.path.equals(folderPath) || !fo.kind.equals("offer")
                    || !fo.state.equals("open")) continue;
            if (busy) return false;
            try {
                JSONObject tick = tickConfig(seedHex, null);
                return tick != null && run(base("cancel", folderPath)
                        .put("tick", tick), folderPath);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /** Has the helper send the wallet balance to one payout address. */
    boolean withdraw(String seedHex, String payoutAddress) {
        // The payout address must be valid for this chain according to DexConfig.address.
        if (busy || !DexConfig.address(chainId, payoutAddress)) return false;
        try {
            JSONObject tick = tickConfig(seedHex, null);
            if (tick == null) return false;
            withdrawal = new JSONObject();
            return run(base("withdraw", null).put("tick", tick)
                    .put("payoutAddress", payoutAddress)
                    .put("chainId", DexConfig.helperChain(chainId)), "");
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks the helper to report on one of our trade folders. */
    boolean report(String folderPath) {
        // Only paths under the trades directory are accepted, tested as a prefix followed by "/".
        // finish has no case for report, so only state and error change.
        if (busy || !folderPath.startsWith(tradesDir.getPath() + "/")) return false;
        try {
            return run(base("report", folderPath), folderPath);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the next helper step; the helper decides what it is. Round-robin over our open
     * folders, so one hanging peer never starves the others.
     */
    boolean step(String seedHex) {
        // The open list is rebuilt on each call. next advances even when the step is refused
        // later. Example: with three open folders, successive calls pick indexes 0, 1, 2, 0.
        List<Folder> open = new ArrayList<>();
        for (Folder fo : folders) if (fo.state.equals("open")) open.add(fo);
        if (busy || open.isEmpty()) return false;
        Folder fo = open.get(next++ % open.size());
        try {
            JSONObject tick = tickConfig(seedHex, null);
            if (tick == null) return false;
            // An open offer is served; an open take repeats the take command, and the helper
            // decides the next step.
            String command = fo.kind.equals("offer")
                    ? "serve" : "take";
            return run(base(command, fo.path).put("tick", tick), fo.path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * command and folder are set before helper.run because finish reads them to apply the answer.
     */
    private boolean run(JSONObject request, String folderPath) {
        if (busy || !helper.available()) return false;
        command = request.optString("command");
        folder = folderPath;
        busy = true;
        state = "running";
        error = "";
        helper.run(request, 120000L, 8388608, this::finish);
        listener.marketChanged();
        return true;
    }

    /**
     * A null answer means the helper gave no valid answer (state failed); an answer without ok is
     * refused and its error text is kept.
     */
    private void finish(JSONObject answer) {
        busy = false;
        boolean ok = answer != null && answer.optBoolean("ok");
        state = ok ? "ok" : (answer != null ? "refused" : "failed");
        if (ok) {
            try {
                switch (command) {
                    case "listings": {
                        // An ok answer replaces the listings completely, even with an empty list;
                        // a failed refresh keeps the previous ones.
                        signed.clear();
                        listings = new JSONArray();
                        int decimals = DexConfig.decimals(chainId);
                        JSONArray incoming = answer.optJSONArray("listings");
                        for (int i = 0; incoming != null && i < incoming.length(); i++) {
                            JSONObject entry = incoming.optJSONObject(i);
                            JSONObject envelope = entry == null ? null : entry.optJSONObject("signed");
                            if (!listingValid(envelope)) continue;
                            JSONObject offer = envelope.optJSONObject("listing");
                            String coinDigits = hexToDecimal(offer.optString("value"));
                            String xmzDigits = amountText(offer.opt("xmz"));
                            // Entries are dropped when the envelope is malformed or the value
                            // exceeds 128 bits.
                            if (coinDigits == null || xmzDigits == null) continue;
                            String listingId = offer.optString("id");
                            signed.put(listingId, envelope);
                            JSONArray sources = entry.optJSONArray("relays");
                            JSONObject row = new JSONObject()
                                    .put("id", listingId)
                                    .put("pair", offer.optString("pair"))
                                    .put("side", offer.optString("side"))
                                    .put("chainId", offer.optLong("chainId"))
                                    .put("maker", offer.optString("maker"))
                                    .put("valueWei", coinDigits).put("xmzAtoms", xmzDigits)
                                    .put("coin", DexFiles.units(coinDigits, decimals))
                                    .put("xmz", DexFiles.units(xmzDigits, 11))
                                    .put("price", priceText(coinDigits, xmzDigits, decimals))
                                    .put("expiresAt", offer.optLong("expiresAt"))
                                    .put("relays", sources == null ? 0 : sources.length());
                            // Partial listings carry a minimum amount.
                            String minXmz = offer.has("minXmz")
                                    ? amountText(offer.opt("minXmz")) : null;
                            if (minXmz != null) {
                                row.put("minXmzAtoms", minXmz)
                                        .put("minXmz", DexFiles.units(minXmz, 11));
                            }
                            listings.put(row);
                        }
                        break;
                    }
                    case "serve":
                    case "take":
                        // A new take folder is not in the list yet.
                        boolean carried = false;
                        // A fresh take folder is not in the list yet, so a rescan is needed before
                        // the state loop below can find it.
                        for (Folder fo : folders) if (fo.path.equals(folder)) carried = true;
                        if (command.equals("take") && !carried) scanFolders();
                        // Pick up a remainder folder the helper reported.
                        JSONObject remainder = answer.optJSONObject("remainder");
                        if (remainder != null) {
                            String remainderFolder = remainder.optString("folder");
                            carried = false;
                            for (Folder fo : folders)
                                if (fo.path.equals(remainderFolder)) carried = true;
                            if (!carried) scanFolders();
                        }
                        // A renewed listing lives in a fresh folder.
                        JSONObject renewed = answer.optJSONObject("renewed");
                        // The old folder's state is set after any rescan, because a rescan
                        // replaces every Folder object.
                        boolean carriedFresh = renewed != null;
                        if (carriedFresh) scanFolders();
                        boolean agreed = answer.optBoolean("taken") || answer.optBoolean("agreed");
                        // Precedence: agreed, renewed, withdrawn, expired, refused, cancelled;
                        // with none of these flags the state stays as it was. detail is
                        // overwritten on every answer, with "" when no reason is given.
                        for (Folder fo : folders) {
                            if (!fo.path.equals(folder)) continue;
                            if (agreed) fo.state = "agreed";
                            else if (carriedFresh) fo.state = "renewed";
                            else if (answer.optBoolean("offerWithdrawn")) fo.state = "withdrawn";
                            else if (answer.optBoolean("expired")) fo.state = "expired";
                            else if (answer.optBoolean("refusedFinal")) fo.state = "refused";
                            else if (answer.optBoolean("stopped")) fo.state = "cancelled";
                            // A refused string wins; otherwise reason is used only when
                            // offerWithdrawn is set.
                            String why = answer.opt("refused") instanceof String
                                    ? answer.optString("refused")
                                    : answer.optBoolean("offerWithdrawn")
                                    ? answer.optString("reason") : "";
                            fo.detail = why.length() > 200 ? why.substring(0, 200) : why;
                        }
                        if (agreed) {
                            // The folder is copied because the agreed callback may start another
                            // job, which overwrites the folder field. Returning early avoids a
                            // second marketChanged.
                            String agreedFolder = folder;
                            listener.marketChanged();
                            listener.agreed(DexMarket.this, agreedFolder);
                            return;
                        }
                        break;
                    case "cancel":
                        // The write result is ignored; the rescan turns the folder cancelled only
                        // if the marker exists.
                        DexFiles.write(new File(folder, "cancelled"), "");
                        scanFolders();
                        break;
                    case "withdraw": {
                        JSONObject swept = answer.optJSONObject("withdrawn");
                        if (swept != null) withdrawal = swept;
                        else {
                            // A missing withdrawn object is recorded as not sent, with the reason
                            // capped at 200 characters.
                            String why = answer.optString("reason");
                            withdrawal = new JSONObject().put("sent", false)
                                    .put("reason", why.length() > 200 ? why.substring(0, 200) : why);
                        }
                        break;
                    }
                    case "post":
                        scanFolders(); // pick up the new listing folder
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // busy is already cleared, so a malformed answer only marks the job failed.
                state = "failed";
                error = "the helper's answer could not be read";
            }
        } else {
            String text = answer != null ? answer.optString("error")
                    : "no valid answer from the helper (" + helper.lastFailure() + ")";
            // Error text is capped at 300 characters.
            error = text.length() > 300 ? text.substring(0, 300) : text;
            // A post without an answer may still have created its folder, so a rescan picks it up.
            if (answer == null && "post".equals(command))
                scanFolders(); // the listing folder may exist even without an answer
        }
        listener.marketChanged();
    }

    /** Status for the bridge; coin amounts as strings. */
    JSONObject status(String message) {
        // Each folder's listing passed listingValid during the scan, so its inner listing is
        // present.
        try {
            JSONArray mine = new JSONArray();
            int decimals = DexConfig.decimals(chainId);
            for (Folder fo : folders) {
                JSONObject offer = fo.listing.optJSONObject("listing");
                String coinDigits = hexToDecimal(offer.optString("value"));
                String xmzDigits = amountText(offer.opt("xmz"));
                mine.put(new JSONObject()
                        .put("folder", fo.path).put("kind", fo.kind)
                        .put("state", fo.state).put("detail", fo.detail)
                        .put("id", fo.listingId)
                        .put("pair", offer.optString("pair"))
                        .put("side", offer.optString("side"))
                        .put("coin", coinDigits == null ? "" : DexFiles.units(coinDigits, decimals))
                        .put("xmz", xmzDigits == null ? "" : DexFiles.units(xmzDigits, 11))
                        .put("price", coinDigits == null || xmzDigits == null ? ""
                                : priceText(coinDigits, xmzDigits, decimals))
                        .put("expiresAt", offer.optLong("expiresAt"))
                        .put("partial", offer.has("minXmz"))
                        .put("renew", fo.renew));
            }
            // configured is always true here; on a JSON error the whole status is an empty object
            // instead.
            return new JSONObject()
                    .put("configured", true)
                    .put("busy", busy).put("state", state).put("error", error)
                    .put("command", command)
                    .put("listings", listings)
                    .put("mine", mine)
                    .put("withdrawal", withdrawal)
                    .put("chainId", chainId)
                    .put("coin", coin())
                    .put("decimals", decimals)
                    .put("solAccount", solAccount)
                    .put("message", message);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
