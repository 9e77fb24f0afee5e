/*
 * Runs a loopback HTTP server that answers JSON requests from a DEX web page, pairs that page with
 * the wallet, and then forwards its trading commands to the DEX engine. listen() restores any
 * saved pairing, binds a port and starts an accept thread. That thread hands each socket to a
 * worker pool, where serve() parses the request, checks Host and Origin, and passes it to
 * respond() through engine.call. Wallet UI actions such as accepting, refusing or disconnecting,
 * together with engine events handled in engineChanged and watchTrade, change the same pairing,
 * token and flag fields, and each change is reported to the Listener. close() stops the accept
 * loop and the pool.
 */
package com.m2049r.xmrwallet.dex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local bridge that lets a DEX web page drive this wallet: a tiny HTTP server on
 * localhost. The page pairs once (the wallet shows a code, the user checks it and
 * approves), then gets a bearer token it reuses.
 *
 * Only /v1/hello and /v1/pair are callable without a token, and pairing always ends
 * in the wallet. Only listed origins (and, when enabled, local pages) are answered,
 * and the Host header must name this loopback port. The token is kept only as its
 * SHA-256 and must come from the paired origin.
 */
final class DexBridge implements DexEngine.Listener {

    /**
     * Callbacks into the wallet UI, made after the bridge changes state; the kind passed to
     * attention ("pair", "keys", "approve", "xmz-return") tells which decision the user is asked
     * for.
     */
    interface Listener {
        /** Connection, status, or preference changed: (re)render. */
        void bridgeChanged();

        /** The page needs a human decision only the wallet can make. */
        void attention(String kind, String title, String text);

        /** The page asks for XMZ to be sent to the trading address; the amount may be empty. */
        void xmzAddRequested(String address, String match);
    }

    /** A pending (not yet accepted) connection request from a page. */
    static final class Pairing {
        /**
         * Random handle of 32 hex characters (16 bytes from randomHex); the page polls with GET
         * /v1/pair?id=…, and acceptPairing and refusePairing match on it.
         */
        String id;
        /**
         * The Origin header of the POST /v1/pair request; once accepted, it becomes the only
         * origin whose token is honoured.
         */
        String origin;
        /** EVM trade account, hex; may be empty for a SOL-only page. */
        String account;
        /** SOL trade account, base58; may be empty for an EVM-only page. */
        String solAccount;
        /**
         * Six decimal digits, zero padded, shown both to the page and in the wallet notice so the
         * user can compare them before accepting.
         */
        String code;
    }

    private static final Pattern LOCAL_ORIGIN =
            Pattern.compile("\\Ahttp://(localhost|127\\.0\\.0\\.1)(:[0-9]{1,5})?\\z");
    /**
     * Offer ids for /v1/take: "0x" followed by exactly 64 hex digits.
     */
    private static final Pattern ID = Pattern.compile("\\A0x[0-9a-fA-F]{64}\\z");
    /**
     * Amount for /v1/xmz-add: one to nine integer digits, optionally followed by a dot and one to
     * eight decimals. "12.5" passes; "1e3", ".5" and "-1" are rejected.
     */
    private static final Pattern MONERO = Pattern.compile("\\A[0-9]{1,9}(\\.[0-9]{1,8})?\\z");
    /** Cap on the request head and on the request body. */
    private static final int MAX_BODY = 65536;

    private final DexEngine engine;
    private final File settings;
    private final Listener listener;
    /**
     * Source of the token, the pairing id and the six-digit code.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Four worker threads serve accepted sockets, so at most four connections are handled at once
     * and further sockets wait in the executor queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Volatile because close() sets it on another thread, while the accept loop reads it to tell a
     * shutdown apart from an ordinary accept failure.
     */
    private volatile boolean closed;
    /**
     * Null until listen() binds a port; port() reports 0 while it is null.
     */
    private ServerSocket server;
    // state, persisted (token as hash, origin plus accounts), memory only otherwise
    private byte[] tokenHash;
    /**
     * The paired origin, empty when no page is connected; an authenticated request must carry
     * exactly this Origin.
     */
    private String origin = "";
    private String account = "";
    private String solAccount = "";
    /**
     * Holds at most one pending request. Its expiry is checked lazily against pairExpires in
     * pairing() and in the /v1/pair handlers.
     */
    private Pairing pairing;
    /**
     * Epoch seconds, set to the creation time plus 180.
     */
    private long pairExpires;
    /**
     * The outcome of the last decided pairing, kept until the next POST /v1/pair clears it.
     * pairResultToken holds the plaintext token only until the page reads it once.
     */
    private String pairResult = "";
    private String pairResultId = "";
    private String pairResultToken = "";
    /**
     * Millisecond timestamp shared by /v1/unlock, /v1/xmz-add and /v1/xmz-return, so a call to any
     * one of them blocks all three for three seconds.
     */
    private long lastAsk;
    /**
     * Set once engineChanged has raised the locked-keys notice and never reset here, so that
     * notice appears once per bridge object.
     */
    private boolean warnedLocked;
    private boolean keysWanted;
    private boolean returnWanted;
    /**
     * Trade ids already announced for approval and already paid out; checking against them limits
     * each action to once per trade id across repeated engine events.
     */
    private String announcedTrade = "";
    private String paidTrade = "";

    DexBridge(final DexEngine engine, final File settings, final Listener listener) {
        this.engine = engine;
        this.settings = settings;
        this.listener = listener;
    }

    /** Port this bridge listens on, 0 when it could not bind. */
    int port() {
        return server == null ? 0 : server.getLocalPort();
    }

    boolean connected() {
        // A page counts as connected whenever a token hash is held, whether restored from settings
        // or set by acceptPairing; no open socket is implied.
        return tokenHash != null;
    }

    String origin() {
        return origin;
    }

    String account() {
        return account;
    }

    String solAccount() {
        return solAccount;
    }

    Pairing pairing() {
        // a request that nobody answered in time is dead: clean it up when looked at
        if (pairing != null && System.currentTimeMillis() / 1000 > pairExpires) {
            pairing = null;
        }
        return pairing;
    }

    boolean keysWanted() {
        return keysWanted;
    }

    void dismissKeys() {
        // Notifies only when the flag actually changes, so repeated dismissals cause no redraws.
        if (keysWanted) {
            keysWanted = false;
            listener.bridgeChanged();
        }
    }

    /** The payout destination for a chain: the SOL account on Solana, the EVM account otherwise. */
    String payoutAccount(final long chainId) {
        // When the chosen account is empty, callers get "" and treat it as having no destination.
        return DexConfig.solana(chainId) ? solAccount : account;
    }

    private boolean originAllowed(final String origin) {
        // A missing Origin header arrives here as "" and is refused before the list is consulted.
        if (origin.isEmpty()) {
            return false;
        }
        // Exact string comparison: scheme, host and port must match a listed origin character for
        // character.
        for (final String trusted : DexConfig.origins()) {
            if (trusted.equals(origin)) {
                return true;
            }
        }
        // local pages only when enabled, and only plain http on the loopback
        return DexConfig.localPages() && LOCAL_ORIGIN.matcher(origin).matches();
    }

    /**
     * Loads the saved connection and binds the bridge on localhost, trying the ports
     * from 38471 on. False when already listening or when no port could be bound.
     */
    boolean listen() {
        // A second call reloads nothing and starts no second accept thread.
        if (this.server != null) {
            return false;
        }
        // A null result leaves the bridge unpaired, with the empty defaults.
        final JSONObject saved = DexFiles.readJson(settings, 4096);
        if (saved != null) {
            final byte[] tokenHash = DexFiles.unhex(saved.optString("tokenHash"));
            final String origin = saved.optString("origin");
            final String account = saved.optString("account");
            final String solAccount = saved.optString("solAccount");
            // The saved pairing is restored only when every check passes: a 32-byte hash (the
            // SHA-256 size), an origin the current configuration still allows, at least one valid
            // account, and no malformed non-empty account. Otherwise the fields stay empty and the
            // page must pair again.
            if (tokenHash != null && tokenHash.length == 32 && originAllowed(origin) &&
                    (DexConfig.evmAddress(account) || DexConfig.solanaAddress(solAccount)) &&
                    (account.isEmpty() || DexConfig.evmAddress(account)) &&
                    (solAccount.isEmpty() || DexConfig.solanaAddress(solAccount))) {
                this.tokenHash = tokenHash;
                this.origin = origin;
                this.account = account;
                this.solAccount = solAccount;
            }
        }
        for (int i = 0; i < 5 && server == null; i++) {
            try {
                server = new ServerSocket(38471 + i, 16, InetAddress.getByName("127.0.0.1"));
            } catch (final Exception e) {
                server = null;
            }
        }
        if (server == null) {
            return false;
        }
        // The local copy lets the accept thread and the port given to serve refer to the socket
        // bound here.
        final ServerSocket server = this.server;
        final Thread accept = new Thread(() -> {
            // An accept failure while the bridge is open is ignored and the loop tries again.
            // After close() sets closed and closes the socket, the resulting exception ends the
            // loop.
            while (!closed) {
                try {
                    final Socket socket = server.accept();
                    // Each connection goes to the pool together with the bound port, which serve
                    // needs for the Host check.
                    pool.execute(() -> serve(socket, server.getLocalPort()));
                } catch (final Exception e) {
                    if (closed) {
                        break;
                    }
                }
            }
        }, "dex-bridge");
        // A daemon thread, so the accept loop does not keep the process alive.
        accept.setDaemon(true);
        accept.start();
        // From here on engineChanged receives engine events; registration happens only after a
        // successful bind.
        engine.addListener(this);
        return true;
    }

    /** Tears the bridge down. */
    void close() {
        // Set before the socket is closed so the accept loop reads the resulting exception as
        // shutdown; shutdownNow then interrupts running serve tasks and drops queued ones.
        closed = true;
        try {
            if (server != null) {
                server.close();
            }
        } catch (final Exception e) {
            // nothing left to clean up
        }
        pool.shutdownNow();
    }

    private void save() {
        try {
            // Stores only the hash, never the plaintext token. After a disconnect the hash is
            // written as "", which cannot pass the 32-byte check in listen().
            DexFiles.write(settings, new JSONObject()
                    .put("tokenHash", tokenHash == null ? "" : DexFiles.hex(tokenHash))
                    .put("origin", origin)
                    .put("account", account)
                    .put("solAccount", solAccount)
                    .toString());
        } catch (final Exception e) {
            // the connection merely does not survive this restart
        }
    }

    private static byte[] sha256(final byte[] data) {
        try {
            // Returns the 32-byte digest, or an empty array if the algorithm cannot be obtained.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (final Exception e) {
            return new byte[0];
        }
    }

    /**
     * Returns hex twice as long as the byte count: 32 bytes give the 64-character token, and 16
     * bytes give the 32-character pairing id.
     */
    private String randomHex(final int bytes) {
        final byte[] token = new byte[bytes];
        random.nextBytes(token);
        return DexFiles.hex(token);
    }

    // UI actions; an accepted pairing hands the token to the page once via GET /v1/pair

    boolean acceptPairing(final String id) {
        // Goes through pairing() so an expired request cannot be accepted.
        final Pairing pairing = pairing();
        if (pairing == null || !pairing.id.equals(id)) {
            return false;
        }
        // The plaintext token survives only in pairResultToken until GET /v1/pair hands it out;
        // tokenHash keeps just its digest.
        final String token = randomHex(32);
        tokenHash = sha256(token.getBytes());
        origin = pairing.origin;
        account = pairing.account;
        solAccount = pairing.solAccount;
        pairResult = "accepted";
        pairResultId = id;
        pairResultToken = token; // delivered to the page exactly once with GET /v1/pair
        this.pairing = null;
        save();
        // the token alone does not work without the trading password: say so once
        keysWanted = !engine.keysReady();
        listener.bridgeChanged();
        return true;
    }

    void refusePairing(final String id) {
        // Records the refusal under this id, so the page's next GET /v1/pair reports "refused"
        // without a token.
        if (pairing == null || !pairing.id.equals(id)) {
            return;
        }
        pairResult = "refused";
        pairResultId = id;
        pairResultToken = "";
        pairing = null;
        listener.bridgeChanged();
    }

    void disconnectPage() {
        tokenHash = null;
        // With the hash and origin cleared, every later authenticated request gets 401, and save()
        // persists the empty state so a restart does not restore the pairing.
        account = solAccount = origin = "";
        returnWanted = false;
        keysWanted = false;
        save();
        listener.bridgeChanged();
    }

    boolean returnWanted() {
        return returnWanted;
    }

    void askReturn() {
        // Sets the same flag that /v1/xmz-return sets, here from the wallet side.
        returnWanted = true;
        listener.bridgeChanged();
    }

    void dismissReturn() {
        if (returnWanted) {
            returnWanted = false;
            listener.bridgeChanged();
        }
    }

    @Override
    public void engineChanged() {
        // The keys request counts as answered as soon as the engine reports its keys ready.
        if (keysWanted && engine.keysReady()) {
            keysWanted = false; // the request has been answered
        }
        if (!warnedLocked && engine.tradeWaitsForKeys()) {
            // warn only once
            warnedLocked = true;
            keysWanted = true;
            listener.attention("keys", "A trade is waiting for your trading password",
                    "Tap to unlock your trading keys so the trade can continue.");
        }
        // Trades are watched only while a page is connected, because a payout needs a connected
        // account.
        if (tokenHash != null) {
            watchTrade();
        }
        listener.bridgeChanged();
    }

    /**
     * Follows the engine's trade: announces a trade waiting for approval once, and
     * pays a finished trade out to the connected account for its chain once.
     */
    private void watchTrade() {
        // Both the snapshot and a tradeId must be present; otherwise there is no trade to act on.
        final JSONObject status = engine.tradeStatus();
        final JSONObject trade = status.optJSONObject("snapshot");
        final String id = status.optString("tradeId");
        if (id.isEmpty() || trade == null) {
            return;
        }
        if (engine.awaitingApproval() && !announcedTrade.equals(id)) {
            // the amounts get reviewed in the wallet itself
            announcedTrade = id;
            listener.attention("approve", "A trade is waiting for your approval",
                    "Check the amounts in your Monzero wallet and approve the trade there.");
        }
        // pay out only a finished, idle trade with no payout yet and no open offer;
        // a failed attempt gets retried on the next engine event
        final JSONObject payout = status.optJSONObject("payout");
        if (trade.optBoolean("done") && !status.optBoolean("busy") && !paidTrade.equals(id)
                && (payout == null || payout.length() <= 0) && !engine.hasOpenOffer()) {
            // The offer's chainId picks the destination: a chain for which DexConfig.solana is
            // true pays to solAccount, any other pays to account. A missing offer leaves the
            // destination empty.
            final JSONObject offer = trade.optJSONObject("offer");
            final String to = offer == null ? "" : payoutAccount(offer.optLong("chainId"));
            // without a destination nothing is paid and nothing is remembered for this trade
            if (!to.isEmpty() && engine.payoutTrade(to)) {
                // The id is remembered only after payoutTrade reports success, so a false result
                // leaves the trade eligible on the next event.
                paidTrade = id;
            }
        }
    }

    /**
     * Picks the fields out of a status object for the page, as an explicit whitelist:
     * not "everything except the negative list", so that if the engine gains a field
     * something in it somewhere does not reach the page by accident.
     */
    private static JSONObject pick(final JSONObject in, final String... keys) throws Exception {
        // Keys missing from the input are left out rather than set to null, and a null input gives
        // an empty object. Nested values under a listed key are copied whole.
        final JSONObject out = new JSONObject();
        if (in != null) {
            for (final String key : keys) {
                if (in.has(key)) {
                    out.put(key, in.get(key));
                }
            }
        }
        return out;
    }

    /** The page-facing view of the engine status, limited to whitelisted fields. */
    private JSONObject statusFor() throws Exception {
        // Each market is copied under its own chain key, keeping only the listed fields.
        final JSONObject markets = engine.marketStatus();
        final JSONObject marketsOut = new JSONObject();
        final Iterator<String> names = markets.keys();
        while (names.hasNext()) {
            final String chain = names.next();
            final JSONObject market = markets.optJSONObject(chain);
            marketsOut.put(chain, pick(market, "coin", "chainId", "decimals", "configured", "busy",
                    "state", "mine", "message", "error", "withdrawal"));
        }
        final JSONObject tradeIn = engine.tradeStatus();
        final JSONObject trade = pick(tradeIn, "configured", "busy", "state", "tradeId", "commitment",
                "awaitingApproval", "awaitingFunding", "startRefusal", "error", "payout",
                "account", "solAccount");
        // The snapshot is filtered separately because "snapshot" is not in the trade whitelist
        // above.
        trade.put("snapshot", pick(tradeIn.optJSONObject("snapshot"), "stage", "role", "done", "offer",
                "evmTxs", "xmzSweeps", "approved", "progress", "deadlines"));
        // Besides the wallet view, the reply carries the connected accounts and a fixed list of
        // feature tags.
        return new JSONObject()
                .put("wallet", pick(engine.walletStatus(), "state", "balance", "unlocked", "address",
                        "keysReady", "keysExist", "keysBusy", "tradeAccount", "solTradeAccount",
                        "error"))
                .put("markets", marketsOut)
                .put("trade", trade)
                .put("account", account)
                .put("solAccount", solAccount)
                .put("features", new JSONArray().put("partial").put("long-offers")
                        .put("renew").put("usdt-v2"));
    }

    // routing

    private static final class Request {
        /**
         * Header fields default to empty strings, so the comparisons in serve and respond never
         * see null.
         */
        String method = "", path = "", query = "", origin = "", host = "", token = "";
        byte[] body = new byte[0];
        /**
         * Set when the request carries Access-Control-Request-Private-Network; serve then answers
         * with Access-Control-Allow-Private-Network: true.
         */
        boolean preflightPrivate;
    }

    private static final class Reply {
        /**
         * Defaults to 200; ok() keeps that status, while fail() sets an error status with a body
         * of {"ok":false,"error":...}.
         */
        int status = 200;
        JSONObject body;
    }

    private static Reply fail(final int status, final String error) throws Exception {
        final Reply reply = new Reply();
        reply.status = status;
        reply.body = new JSONObject().put("ok", false).put("error", error);
        return reply;
    }

    private static Reply ok(final JSONObject body) {
        final Reply reply = new Reply();
        reply.body = body;
        return reply;
    }

    private String marketMessage() {
        return engine.marketMessage();
    }

    /** Routes one request to its handler. */
    private Reply respond(final Request req) throws Exception {
        JSONObject json;
        try {
            // A body that is not valid JSON is treated as an empty object, so handlers see missing
            // fields and fall back to their defaults or to 400 replies.
            json = req.body.length == 0 ? new JSONObject()
                    : new JSONObject(new String(req.body, "UTF-8"));
        } catch (final Exception e) {
            json = new JSONObject();
        }
        // Authentication needs all three: a stored hash, a non-empty bearer token whose SHA-256
        // matches it under MessageDigest.isEqual, and an Origin equal to the paired one. A correct
        // token sent from another allowed origin is not authenticated.
        final boolean authed = tokenHash != null && !req.token.isEmpty()
                && MessageDigest.isEqual(sha256(req.token.getBytes()), tokenHash)
                && req.origin.equals(origin);
        // Any allowed origin may call hello, but the accounts are revealed only to an
        // authenticated caller.
        if (req.method.equals("GET") && req.path.equals("/v1/hello")) {
            return ok(new JSONObject().put("ok", true).put("app", "monzero-wallet").put("bridge", 1)
                    .put("connected", authed)
                    .put("account", authed ? account : "").put("solAccount", authed ? solAccount : ""));
        }
        if (req.method.equals("POST") && req.path.equals("/v1/pair")) {
            final String account = json.optString("account");
            final String solAccount = json.optString("solAccount");
            // Because && binds tighter than ||, this fails when both accounts are empty or when a
            // non-empty one is malformed. An EVM-only or SOL-only page passes with the other
            // account empty.
            if (account.isEmpty() && solAccount.isEmpty() || !account.isEmpty() && !DexConfig.evmAddress(account) ||
                    !solAccount.isEmpty() && !DexConfig.solanaAddress(solAccount)) {
                return fail(400, "account");
            }
            final long now = System.currentTimeMillis() / 1000;
            // Only one request may wait at a time. A new one is taken once the old has expired,
            // even if pairing() has not yet cleared it.
            if (pairing != null && now <= pairExpires) {
                return fail(429, "another connection request is waiting in the wallet");
            }
            final Pairing request = new Pairing();
            request.id = randomHex(16);
            request.origin = req.origin;
            request.account = account; // the EVM address
            request.solAccount = solAccount;
            // For example, nextInt returning 4217 gives the code "004217".
            request.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            pairing = request;
            pairExpires = now + 180;
            // Clearing the previous result makes an old id read as "expired" from now on.
            pairResult = "";
            pairResultId = "";
            pairResultToken = "";
            listener.bridgeChanged();
            listener.attention("pair", "The DEX web page asks to connect", "Tap to compare the code: " + request.code);
            return ok(new JSONObject().put("ok", true).put("id", request.id).put("code", request.code));
        }
        if (req.method.equals("GET") && req.path.equals("/v1/pair")) {
            // state of a pending pairing: allowed without a token
            String id = "";
            // If several id= parts appear, the last wins; the value is used as given, without URL
            // decoding.
            for (final String part : req.query.split("&")) {
                if (part.startsWith("id=")) {
                    id = part.substring(3);
                }
            }
            // Expiry uses the same whole-second comparison as pairing().
            if (pairing != null && pairing.id.equals(id)) {
                if (System.currentTimeMillis() / 1000 <= pairExpires) {
                    return ok(new JSONObject().put("ok", true).put("state", "pending"));
                }
                pairing = null;
                listener.bridgeChanged();
                return ok(new JSONObject().put("ok", true).put("state", "expired"));
            }
            // A decided id keeps reporting its result; the token is included only on the first
            // read after acceptance.
            if (!id.isEmpty() && id.equals(pairResultId)) {
                final JSONObject reply = new JSONObject().put("ok", true).put("state", pairResult);
                if (pairResult.equals("accepted") && !pairResultToken.isEmpty()) {
                    reply.put("token", pairResultToken);
                    pairResultToken = ""; // once
                }
                return ok(reply);
            }
            // every unknown pairing ID looks like it has expired: no information leaks about IDs
            return ok(new JSONObject().put("ok", true).put("state", "expired"));
        }

        // everything from here on requires the bearer token from the paired origin
        if (!authed) {
            return fail(401, "not connected");
        }

        // Status is the only authenticated GET route; every other authenticated route must be
        // POST.
        if (req.method.equals("GET") && req.path.equals("/v1/status")) {
            return ok(statusFor().put("ok", true));
        }
        if (!req.method.equals("POST")) {
            return fail(404, "unknown");
        }

        switch (req.path) {
            case "/v1/unlock": {
                final long now = System.currentTimeMillis();
                // A shared throttle: a call at t=10000 ms makes any of the three throttled routes
                // return 429 until t=13000.
                if (now - lastAsk < 3000) {
                    return fail(429, "wait a moment");
                }
                lastAsk = now;
                // When the keys are already ready, the call answers at once and no notice is
                // raised.
                if (engine.keysReady()) {
                    return ok(new JSONObject().put("ok", true).put("ready", true));
                }
                keysWanted = true;
                listener.bridgeChanged();
                listener.attention("keys", "Your trading password is needed",
                        "Tap to unlock your trading keys in your Monzero wallet.");
                return ok(new JSONObject().put("ok", true));
            }
            case "/v1/refresh": {
                final String pair = json.optString("pair");
                // Only these three pair strings are passed on to the engine.
                if (!pair.equals("ETH/XMZ") && !pair.equals("BNB/XMZ") && !pair.equals("SOL/XMZ")) {
                    return fail(400, "pair");
                }
                return ok(new JSONObject().put("ok", engine.refreshOffers(pair)));
            }
            case "/v1/offer": {
                // An absent chainId becomes 0. Only side is checked here; the other fields go to
                // postOffer as given, with hours defaulting to 6 and renew to false.
                final long chainId = json.optLong("chainId");
                final String side = json.optString("side");
                if (!side.equals("buy-xmz") && !side.equals("sell-xmz")) {
                    return fail(400, "side");
                }
                final boolean posted = engine.postOffer(chainId, side, json.optString("coin"),
                        json.optString("xmz"), json.optString("minXmz"), json.optInt("hours", 6),
                        json.optBoolean("renew"));
                return ok(new JSONObject().put("ok", posted).put("message", marketMessage()));
            }
            case "/v1/cancel": {
                return ok(new JSONObject().put("ok", engine.cancelOffer(json.optString("folder"))));
            }
            case "/v1/renew": {
                return ok(new JSONObject().put("ok", engine.setOfferRenew(json.optString("folder"), json.optBoolean("on"))));
            }
            case "/v1/take": {
                final String id = json.optString("id");
                // The id must match ID before it reaches takeOffer; anything else gets 400.
                if (!ID.matcher(id).matches()) {
                    return fail(400, "id");
                }
                final boolean taken = engine.takeOffer(id, json.optString("xmz"));
                // The market message is attached only when the take failed.
                return ok(new JSONObject().put("ok", taken).put("message", taken ? "" : marketMessage()));
            }
            case "/v1/abandon": {
                return ok(new JSONObject().put("ok", engine.abandonTrade()));
            }
            case "/v1/return": {
                // the funds go back to the connected account for that chain
                final long chainId = json.optLong("chainId");
                // The destination never comes from the request body; it is always the paired
                // account for that chain.
                final String destination = payoutAccount(chainId);
                if (destination.isEmpty()) {
                    return ok(new JSONObject().put("ok", false)
                            .put("message", "Connect your own wallet for this coin first: the funds go back to it."));
                }
                final boolean sent = engine.returnFunds(chainId, destination);
                return ok(new JSONObject().put("ok", sent).put("message", marketMessage()));
            }
            case "/v1/disconnect": {
                disconnectPage();
                return ok(new JSONObject().put("ok", true));
            }
            case "/v1/xmz-add": {
                // the page only announces a deposit; the wallet itself asks the user to send it
                final long now = System.currentTimeMillis();
                if (now - lastAsk < 3000) {
                    return fail(429, "wait a moment");
                }
                lastAsk = now;
                if (!engine.walletReady()) {
                    return ok(new JSONObject().put("ok", false).put("message",
                            "The trading wallet is still starting."));
                }
                final String addAmount = json.optString("xmz");
                // An empty amount is allowed and is passed to xmzAddRequested as "".
                if (!addAmount.isEmpty() && !MONERO.matcher(addAmount).matches()) {
                    return fail(400, "xmz");
                }
                // The address comes from the engine, never from the page.
                listener.xmzAddRequested(engine.tradingAddress(), addAmount);
                return ok(new JSONObject().put("ok", true));
            }
            case "/v1/xmz-return": {
                final long now = System.currentTimeMillis();
                if (now - lastAsk < 3000) {
                    return fail(429, "wait a moment");
                }
                lastAsk = now;
                if (!engine.walletReady()) {
                    return ok(new JSONObject().put("ok", false).put("message",
                            "The trading wallet is still starting."));
                }
                // This route only sets returnWanted and raises a notice; it moves no funds itself.
                returnWanted = true;
                listener.bridgeChanged();
                listener.attention("xmz-return", "Move XMZ back to your main balance",
                        "Tap to confirm it in your Monzero wallet.");
                return ok(new JSONObject().put("ok", true));
            }
            default:
                return fail(404, "unknown");
        }
    }

    // raw HTTP server on the loopback

    private void serve(final Socket socket, final int port) {
        // try-with-resources closes the socket on every path, including the early returns that
        // send no reply.
        try (Socket s = socket) {
            // A read that stalls for 10 seconds throws, and the exception is swallowed below.
            s.setSoTimeout(10000);
            final InputStream in = s.getInputStream();
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            int headerEnd = -1;
            // Reads until the blank line that ends the head, and gives up silently once more than
            // 65536 bytes have arrived without it; each round rescans the whole buffer.
            while (headerEnd < 0) {
                final int read = in.read(chunk);
                if (read < 0) {
                    return;
                }
                buffer.write(chunk, 0, read);
                if (buffer.size() > MAX_BODY) {
                    return;
                }
                headerEnd = indexOfHeaderEnd(buffer.toByteArray());
            }
            byte[] data = buffer.toByteArray();
            // ISO-8859-1 maps each byte to exactly one char, so offsets in the head string match
            // the byte offsets.
            final String head = new String(data, 0, headerEnd, "ISO-8859-1");
            // Splitting on \n and then trimming each line also drops the \r of CRLF line endings.
            final String[] lines = head.split("\n");
            // For example, "POST /v1/pair?x=1 HTTP/1.1" gives method POST, path /v1/pair and query
            // x=1.
            final String[] first = lines[0].trim().split(" ");
            final Request req = new Request();
            req.method = first.length > 0 ? first[0] : "";
            final String target = first.length > 1 ? first[1] : "";
            final int separator = target.indexOf('?');
            req.path = separator < 0 ? target : target.substring(0, separator);
            req.query = separator < 0 ? "" : target.substring(separator + 1);
            long contentLength = 0;
            for (int i = 1; i < lines.length; i++) {
                final String line = lines[i].trim();
                final int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                // Header names are compared in lower case; if a header is repeated, its last value
                // wins.
                final String name = line.substring(0, colon).toLowerCase(Locale.ROOT);
                final String value = line.substring(colon + 1).trim();
                switch (name) {
                    case "origin":
                        req.origin = value;
                        break;
                    case "host":
                        req.host = value;
                        break;
                    case "authorization":
                        // The "Bearer " prefix is matched case-sensitively; any other scheme
                        // leaves the token empty.
                        if (value.startsWith("Bearer ")) {
                            req.token = value.substring(7).trim();
                        }
                        break;
                    case "access-control-request-private-network":
                        req.preflightPrivate = true;
                        break;
                    case "content-length":
                        try {
                            contentLength = Long.parseLong(value);
                        } catch (final NumberFormatException e) {
                            // A Content-Length that is not a number drops the connection with no
                            // reply.
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Capping the length at 65536 keeps the int cast below in range.
            if (contentLength < 0 || contentLength > MAX_BODY) {
                return;
            }
            // Reads until the whole declared body is present; any bytes beyond it are ignored.
            while (data.length < headerEnd + 4 + contentLength) {
                final int read = in.read(chunk);
                if (read < 0) {
                    return;
                }
                buffer.write(chunk, 0, read);
                data = buffer.toByteArray();
            }
            // For example, with headerEnd 120 and Content-Length 30, the body is bytes 124 through
            // 153.
            req.body = Arrays.copyOfRange(data, headerEnd + 4, (int) (headerEnd + 4 + contentLength));

            // the Host must name this loopback port and the Origin must be allowed
            final boolean allowed = (req.host.equals("127.0.0.1:" + port) || req.host.equals("localhost:" + port)) && originAllowed(req.origin);
            int status;
            byte[] payload;
            if (!allowed) {
                status = 403;
                payload = "{\"ok\":false,\"error\":\"origin\"}".getBytes("UTF-8");
            } else if (req.method.equals("OPTIONS")) {
                status = 204;
                payload = new byte[0];
            } else {
                // respond runs through engine.call; a null result is reported as 503 busy.
                final Reply reply = engine.call(() -> respond(req), null);
                if (reply == null) {
                    status = 503;
                    payload = "{\"ok\":false,\"error\":\"busy\"}".getBytes("UTF-8");
                } else {
                    status = reply.status;
                    payload = reply.body.toString().getBytes("UTF-8");
                }
            }

            final StringBuilder out = new StringBuilder();
            // Only 200 and 204 get their own reason phrase; every other status is sent as "Error".
            out.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : status == 204 ? " No Content" : " Error").append("\r\n");
            // CORS headers are sent only on allowed requests and echo the exact origin, so a
            // browser does not expose a 403 reply to the calling page.
            if (allowed) {
                out.append("Access-Control-Allow-Origin: ").append(req.origin).append("\r\nVary: Origin\r\n");
                out.append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\nAccess-Control-Allow-Headers: content-type, authorization\r\n");
                out.append("Access-Control-Max-Age: 600\r\n");
                if (req.preflightPrivate) {
                    out.append("Access-Control-Allow-Private-Network: true\r\n");
                }
            }
            // Connection: close, so each connection carries exactly one request and one reply.
            out.append("Content-Type: application/json\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: ").append(payload.length).append("\r\n\r\n");
            final OutputStream outputStream = s.getOutputStream();
            outputStream.write(out.toString().getBytes("ISO-8859-1"));
            outputStream.write(payload);
            outputStream.flush();
        } catch (final Exception e) {
            // broken connection: nothing to do at this point for us
        }
    }

    private static int indexOfHeaderEnd(final byte[] data) {
        // Returns the index of the first CR of the CRLFCRLF, so the body starts four bytes later;
        // returns -1 while the head is incomplete.
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }
}
