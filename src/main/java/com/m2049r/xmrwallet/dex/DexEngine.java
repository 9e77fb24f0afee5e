package com.m2049r.xmrwallet.dex;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class DexEngine implements DexWallets.Listener, DexMarket.Listener, DexTrade.Listener {
    private static final String OFFER_CHECK_ID = "6f666665-722d-4368-9563-6b0000000000";

    /** An on-chain trade id: 0x and 32 bytes of lowercase hex. */
    private static final Pattern TRADE_ID = Pattern.compile(
            "\\A0x[0-9a-f]{64}\\z");

    /** The smallest part an offer can be sold in: 1 XMZ. */
    private static final BigInteger MIN_FILL = BigInteger.valueOf(100000000000L);

    private final HandlerThread thread;
    private final Handler handler;

    private final File root;
    private final DexConfig.Overrides overrides;
    private final DexHelper helper;
    private final DexKeys keys;
    private final DexWallets wallets;
    private final Map<Long, DexMarket> markets = new LinkedHashMap<>();
    private final DexRisk risk;
    private final DexTrade trade;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean marketsUp, accountsAsked, resumed, stopped;
    private boolean resuming;
    private String marketMessage = "";
    private String startRefusal = "";
    private boolean keysBusy;
    private String keysMessage = "";
    /** Public EVM account derived by the DEX helper from the local trading seed. Not a secret. */
    private String evmAccount = "";
    private String solAccount = "";
    private String reportedTrade = "";
    private final List<String[]> resume = new ArrayList<>(); // [chainId, folder], newest first

    DexEngine(Context context, String daemonAddress) {
        Context app = context.getApplicationContext();
        thread = new HandlerThread("dex-engine");
        thread.start();
        handler = new Handler(thread.getLooper());
        root = new File(new File(app.getFilesDir(), "dex"), DexConfig.networkFolder());
        // The private folder is set up before anything reads or writes under it.
        DexFiles.privateDir(root);
        overrides = new DexConfig.Overrides(root);
        File lib = new File(app.getApplicationInfo().nativeLibraryDir);
        helper = new DexHelper(new File(lib, "libmonzero_dex_helper.so"), root, handler);
        keys = new DexKeys(app, root);
        // Daemon choice: the override first, then the passed address when DexConfig accepts it,
        // otherwise the default.
        String daemon = !overrides.daemon.isEmpty() ? overrides.daemon
                : DexConfig.daemonAddress(daemonAddress) ? daemonAddress
                : DexConfig.defaultDaemon();
        wallets = new DexWallets(root, new File(lib, "libmonzero_wallet_rpc.so"),
                daemon, DexConfig.networkFlag(), helper, handler, this);
        // The risk ledger is kept on disk and records each trade's start before it is approved.
        risk = new DexRisk("9eba2b1784ddfc23f028c03c78f862fecc81af81616722b56e671e6662e0a6fb",
                new File(root, "started-trades.json"), handler, this::changed);
        trade = new DexTrade(helper, this);
        trade.setRelays(overrides.relaysOrDefault());
    }

    void post(Runnable task) {
        handler.post(task);
    }

    /// Runs the task on the engine thread and hands back its answer, or the supplied default
    /// when it fails, cannot be posted or takes longer than 20 seconds.
    <T> T call(Callable<T> task, T fallback) {
        // A call made on the engine thread runs directly. Posting it and waiting would block the
        // thread on its own queue until the timeout, and the default would always come back.
        if (Thread.currentThread() == thread) {
            try {
                return task.call();
            } catch (Exception e) {
                return fallback;
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        // post returns false once the looper is quitting, so calls made after stop() get the
        // default at once.
        if (!handler.post(future)) return fallback;
        try {
            // A timeout does not cancel the task. It may still run on the engine thread after the
            // caller has taken the default.
            return future.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            return fallback;
        }
    }

    void addListener(Listener listener) {
        handler.post(() -> listeners.add(listener));
    }

    private void changed() {
        if (stopped) return;
        // Iterates a copy, so listeners added or cleared while one is called do not break the
        // loop.
        for (Listener listener : new ArrayList<>(listeners)) listener.engineChanged();
    }

    /**
     * Everything runs on the engine thread, so the ledger watches each chain's control network
     * before the wallets start and before the first tick, which comes 5 seconds later.
     */
    void start() {
        handler.post(() -> {
            // The risk ledger watches every chain's control network.
            for (long chain : DexConfig.chains())
                risk.watch(DexConfig.controlNetwork(chain));
            wallets.start();
            handler.postDelayed(ticker, 5000);
        });
    }

    /** A trade is configured, approved and not yet done. */
    boolean tradeRunning() {
        return trade.configured() && !trade.done() && trade.snapshot().optBoolean("approved");
    }

    /** Stops the wallets, ledger, keys and helper on the engine thread, then ends the thread. */
    void stop() {
        // stopped is set first, so callbacks still queued after this do nothing. quitSafely still
        // runs messages already due but drops delayed ones, such as the ticker.
        handler.post(() -> {
            stopped = true;
            handler.removeCallbacks(ticker);
            wallets.stop();
            risk.stop();
            keys.lock();
            helper.shutdown();
            listeners.clear();
            thread.quitSafely();
        });
    }

    @Override
    public void walletsChanged() {
        // Markets are built once, the first time the wallets report ready, because they need the
        // main wallet endpoint.
        if (wallets.ready() && !marketsUp) setUpMarkets();
        changed();
    }

    JSONObject walletStatus() {
        JSONObject status = wallets.status();
        try {
            status.put("keysReady", keys.ready()).put("keysBusy", keysBusy)
                    .put("keysExist", keys.exist()).put("tradeAccount", evmAccount)
                    .put("keysMessage", keysMessage);
            // The Solana account is only added once it is known.
            if (!solAccount.isEmpty()) status.put("solTradeAccount", solAccount);
        } catch (Exception ignored) {
        }
        return status;
    }

    /** The trading keys are unlocked: offers can be posted and replies prepared. */
    boolean keysReady() {
        return keys.ready();
    }

    boolean keysExist() {
        return keys.exist();
    }

    boolean keysBusy() {
        return keysBusy;
    }

    String keysMessage() {
        return keysMessage;
    }

    /** Opens the trading keys, creating them the first time. The work runs on its own thread. */
    boolean unlockKeys(String password) {
        // Refused while a key operation is running, for an empty or null password, or when already
        // unlocked.
        if (keysBusy || password == null || password.isEmpty() || keys.ready()) return false;
        keysBusy = true;
        keysMessage = "";
        changed();
        // Whether to create or unlock is decided before the worker starts. The slow key work stays
        // off the engine thread, and its result is applied back on it.
        boolean create = !keys.exist();
        new Thread(() -> {
            boolean ok = create ? keys.create(password) : keys.unlock(password);
            handler.post(() -> {
                keysBusy = false;
                if (!ok) {
                    keysMessage = create ? "The trading keys could not be made."
                            : "That is not the trading password.";
                } else {
                    keysMessage = "";
                    askAccounts();
                    resumeTrades();
                }
                changed();
            });
        }, "dex-keys").start();
        return true;
    }

    /** The recovery words of the trading keys, on demand. */
    String recoveryWords(String password) {
        return keys.words(password);
    }

    /** Asks the helper for the public trading accounts derived from the seed. */
    private void askAccounts() {
        String seedHex = keys.seedHex();
        // Only one accounts request is in flight at a time. The flag is cleared on every result,
        // so stepMarkets asks again while the EVM account is still empty.
        if (seedHex == null || accountsAsked) return;
        accountsAsked = true;
        try {
            // Placeholder endpoints: only the public accounts are read, no wallet is used.
            JSONObject mainWallet = new JSONObject().put("url", "http://127.0.0.1:1");
            JSONObject settings = new JSONObject()
                    .put("evmRpc", "http://127.0.0.1:1").put("walletSeedHex", seedHex)
                    .put("accountIndex", 0).put("mainWallet", mainWallet).put("swapWallet", mainWallet);
            helper.run(new JSONObject().put("schema", DexHelper.REQUEST_SCHEMA)
                    .put("command", "accounts").put("tradeDir", root.getPath())
                    .put("tick", settings), 30000L, 4096, result -> {
                // Clear the flag so a later call can ask again.
                accountsAsked = false;
                if (result != null && result.optBoolean("ok")) {
                    // Each account is kept only if it has a valid address form. An invalid answer
                    // leaves the earlier value in place.
                    if (DexConfig.evmAddress(result.optString("evm")))
                        evmAccount = result.optString("evm");
                    if (DexConfig.solanaAddress(result.optString("sol")))
                        solAccount = result.optString("sol");
                    for (DexMarket m : markets.values()) m.setSolAccount(solAccount);
                    changed();
                }
            });
        } catch (Exception e) {
            accountsAsked = false;
        }
    }

    // --- The trading wallet -------------------------------------------------

    String tradingAddress() {
        return wallets.address();
    }

    String tradingUnlocked() {
        return DexFiles.units(wallets.unlockedAtoms(), 11);
    }

    boolean walletReady() {
        return wallets.ready();
    }

    boolean refreshWallet() {
        return wallets.refresh();
    }

    /** Sends the trading wallet's XMZ to the given address. */
    boolean returnXmz(String destination) {
        return wallets.send(destination, "");
    }

    private void setUpMarkets() {
        // marketsUp is set before the loop, so it stays set even if building a market throws.
        if (marketsUp || !wallets.ready()) return;
        marketsUp = true;
        JSONObject mainWallet = wallets.mainEndpoint();
        for (long chain : DexConfig.chains()) {
            DexMarket market = new DexMarket(chain, overrides.rpcFor(chain),
                    new File(new File(root, "evm-trades"), String.valueOf(chain)),
                    overrides.relaysOrDefault(), overrides.localContract, helper, this);
            market.setMainWallet(mainWallet);
            market.setSolAccount(solAccount);
            markets.put(chain, market);
        }
        resumeTrades();
        changed();
    }

    @Override
    public void marketChanged() {
        changed();
    }

    JSONObject marketStatus() {
        JSONObject out = new JSONObject();
        try {
            for (DexMarket market : markets.values())
                out.put(market.coin(), market.status(marketMessage));
        } catch (Exception ignored) {
        }
        return out;
    }

    /** One line per chain: its trading limits, or why new trades are paused. */
    String limitsText() {
        StringBuilder out = new StringBuilder();
        for (long chain : DexConfig.chains()) {
            JSONObject status = risk.limits(DexConfig.controlNetwork(chain));
            // Chains the ledger returns no limits for get no line.
            if (status == null) continue;
            if (out.length() > 0) out.append('\n');
            out.append(DexConfig.coin(chain)).append(": ");
            if (!status.optBoolean("open")) {
                out.append("new trades paused (").append(status.optString("why")).append(")");
            } else {
                int coinDecimals = DexConfig.decimals(chain);
                out.append("up to ").append(shortUnits(status.optString("perTrade"), coinDecimals))
                        .append(" per trade, ")
                        .append(shortUnits(status.optString("perDay"), coinDecimals))
                        .append(" a day, ")
                        .append(DexFiles.units(status.optString("xmzPerTrade"), 11))
                        .append(" XMZ per trade");
            }
        }
        return out.toString();
    }

    /** A coin amount cut to at most six decimals. */
    private static String shortUnits(String atoms, int decimals) {
        String full = DexFiles.units(atoms, decimals);
        int dot = full.indexOf('.');
        // Cuts extra decimals without rounding: "0.123456789" becomes "0.123456".
        return (dot < 0 || full.length() - dot - 1 <= 6) ? full : full.substring(0, dot + 7);
    }

    String marketMessage() {
        return marketMessage;
    }

    /** Agreements are waiting on the trading keys: the Trade page says what to do. */
    boolean tradeWaitsForKeys() {
        // Only true when keys exist but are locked and some market holds agreed folders.
        if (keys.ready() || !keys.exist()) return false;
        for (DexMarket market : markets.values())
            if (!market.agreedFolders().isEmpty()) return true;
        return false;
    }

    private DexMarket marketFor(String orderDir) {
        for (DexMarket market : markets.values())
            if (orderDir.startsWith(market.tradesDir.getPath() + "/")) return market;
        return null;
    }

    private DexMarket marketForCoin(String coin) {
        for (DexMarket market : markets.values())
            if (market.coin().equals(coin)) return market;
        return null;
    }

    private boolean say(String message) {
        marketMessage = message;
        changed();
        return false;
    }

    /** The risk policy's refusal for one potential fill; empty when it is allowed. */
    private String offerRefusal(long chain, String coinAtoms, String xmzAtoms) {
        String network = DexConfig.controlNetwork(chain);
        if (network.isEmpty()) return "This chain is not supported for trading.";
        try {
            // The fixed check id and zero make this a policy query for a possible fill. Nothing is
            // recorded for a real trade here.
            return risk.refusal(network, OFFER_CHECK_ID,
                    new BigInteger(coinAtoms), new BigInteger(xmzAtoms), 0L);
        } catch (Exception e) {
            return "The amount could not be read.";
        }
    }

    /** Refreshes the listings of a pair now rather than at the next tick. */
    boolean refreshOffers(String pair) {
        int slash = pair.indexOf('/');
        // The coin is the text before the slash, such as "USDT" in "USDT/XMZ". A pair without a
        // slash finds no market.
        DexMarket market = slash < 0 ? null : marketForCoin(pair.substring(0, slash));
        return market != null && market.refreshListings(pair);
    }

    /**
     * Offer to sell XMZ for a coin.
     * <p>
     * @param minXmz the smallest part the offer can be taken in, at least 1 XMZ; empty means
     *               the offer can only be taken whole.
     */
    boolean postOffer(long chain, String side, String coinAmount, String xmzAmount,
                      String minXmz, int hours, boolean renew) {
        String coinAtoms = DexFiles.atomic(coinAmount, DexConfig.decimals(chain));
        String xmzAtoms = DexFiles.atomic(xmzAmount, 11);
        // 744 hours is 31 days. The market gets the lifetime in seconds.
        if (coinAtoms == null || xmzAtoms == null || hours < 1 || hours > 744)
            return say("Check the amounts and how long the offer stays open (1 hour to 31 days).");
        String minAtoms = null;
        if (minXmz != null && !minXmz.trim().isEmpty()) {
            minAtoms = DexFiles.atomic(minXmz.trim(), 11);
            // The part must lie between 1 XMZ and the whole offer, both inclusive.
            if (minAtoms == null || new BigInteger(minAtoms).compareTo(MIN_FILL) < 0
                    || new BigInteger(minAtoms).compareTo(new BigInteger(xmzAtoms)) > 0)
                return say("The smallest part must be at least 1 XMZ and at most the whole offer.");
        }
        String refusal = offerRefusal(chain, coinAtoms, xmzAtoms);
        if (!refusal.isEmpty()) return say(refusal);
        DexMarket market = markets.get(chain);
        if (market == null) return false;
        boolean ok = market.post(keys.seedHex(), side, coinAtoms, xmzAtoms, minAtoms,
                hours * 3600L, renew);
        marketMessage = ok ? "" : "The offer could not be posted now.";
        changed();
        return ok;
    }

    /**
     * Take someone's offer: the whole of it, or for an optional XMZ part.
     * <p>
     * @param xmz the XMZ to take; empty means the whole offer. The coin amount follows from
     *            the offer's rate.
     */
    boolean takeOffer(String orderId, String xmz) {
        for (DexMarket market : markets.values()) {
            JSONObject listing = market.listing(orderId);
            if (listing == null) continue;
            String valueWei = listing.optString("valueWei");
            String filledAtoms = null; // null means the whole offer
            if (xmz != null && !xmz.trim().isEmpty()) {
                String atoms = DexFiles.atomic(xmz.trim(), 11);
                String part = atoms == null ? null : partValue(listing, new BigInteger(atoms));
                if (part == null) {
                    String minXmz = listing.optString("minXmz");
                    return say(minXmz.isEmpty() ? "This offer can only be taken whole."
                            : "Take at least " + minXmz + " XMZ and at most "
                            + listing.optString("xmz") + " XMZ, leaving none or at least "
                            + minXmz + " XMZ.");
                }
                // Taking exactly the whole listing leaves filledAtoms null, so the full value is
                // used.
                if (!atoms.equals(listing.optString("xmzAtoms"))) {
                    filledAtoms = atoms;
                    valueWei = part;
                }
            }
            // A part-fillable listing taken whole still passes its full XMZ amount as the filled
            // part.
            if (filledAtoms == null && listing.has("minXmzAtoms"))
                filledAtoms = listing.optString("xmzAtoms");
            String pair = listing.optString("pair");
            // USDT pairs are checked against the chain's USDT market.
            long versusChain = "USDT/XMZ".equals(pair) || "USDT-BSC/XMZ".equals(pair)
                    ? DexConfig.marketOf(listing.optLong("chainId"), "usdt")
                    : listing.optLong("chainId");
            String refusal = offerRefusal(versusChain, valueWei,
                    filledAtoms == null ? listing.optString("xmzAtoms") : filledAtoms);
            if (!refusal.isEmpty()) return say(refusal);
            boolean ok = market.take(keys.seedHex(), orderId, filledAtoms);
            marketMessage = ok ? "" : "The offer could not be taken now.";
            changed();
            return ok;
        }
        return false;
    }

    /** The coin amount a taker pays for a part of a listing, or null when the part is unfillable.
     *  The result rounds up when the listing sells XMZ. */
    static String partValue(JSONObject listing, BigInteger xmz) {
        try {
            BigInteger whole = new BigInteger(listing.optString("xmzAtoms"));
            BigInteger full = new BigInteger(listing.optString("valueWei"));
            if (xmz.equals(whole)) return full.toString();
            if (!listing.has("minXmzAtoms")) return null;
            BigInteger min = new BigInteger(listing.optString("minXmzAtoms"));
            if (xmz.compareTo(min) < 0 || xmz.compareTo(whole) >= 0
                    || whole.subtract(xmz).compareTo(min) < 0) return null;
            // Example: whole 7, minimum 2, value 100, taking 3 gives 300 / 7 = 42 remainder 6.
            // That is 43 when the listing sells XMZ and 42 otherwise.
            BigInteger[] quotient = full.multiply(xmz).divideAndRemainder(whole);
            boolean ceiling = listing.optString("side").equals("sell-xmz")
                    && quotient[1].signum() != 0;
            return (ceiling ? quotient[0].add(BigInteger.ONE) : quotient[0]).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** A null id finds no market and changes nothing. */
    boolean setOfferRenew(String orderId, boolean renew) {
        DexMarket market = orderId == null ? null : marketFor(orderId);
        return market != null && market.setRenew(orderId, renew);
    }

    boolean cancelOffer(String orderId) {
        DexMarket market = orderId == null ? null : marketFor(orderId);
        return market != null && market.cancel(keys.seedHex(), orderId);
    }

    /** Sends the selected chain's trade account funds back to the given address. */
    boolean returnFunds(long chain, String destination) {
        DexMarket market = markets.get(chain);
        if (market == null || !keys.ready()) return false;
        // Funds stay put while any configured trade is not done, even one not yet approved.
        if (trade.configured() && !trade.done())
            return say("A trade is running: its account needs its funds until it finishes.");
        boolean ok = market.withdraw(keys.seedHex(), destination.trim());
        marketMessage = ok ? "" : "The funds could not be sent back now.";
        changed();
        return ok;
    }

    boolean hasOpenOffer() {
        for (DexMarket market : markets.values()) if (market.hasOpenOffer()) return true;
        return false;
    }

    // --- Ticking ------------------------------------------------------------

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (stopped) return;
            stepMarkets();
            stepTrade();
            // The ticker reschedules itself every 20 seconds until stopped.
            handler.postDelayed(this, 20000);
        }
    };

    private void stepMarkets() {
        if (!keys.ready()) return;
        if (evmAccount.isEmpty()) askAccounts();
        for (DexMarket market : markets.values()) {
            // A market still handling its last step is skipped until the next tick.
            if (market.busy()) continue;
            market.step(keys.seedHex());
        }
    }

    // --- The active trade ---------------------------------------------------

    @Override
    public void tradeChanged() {
        // A finished resume trade hands over to the next pending one.
        if (resuming && trade.configured() && !trade.busy() && trade.snapshot().has("stage")) {
            if (trade.done()) handler.post(this::nextResume);
            else { resuming = false; resume.clear(); }
        }
        changed();
    }

    JSONObject tradeStatus() {
        return trade.status(startRefusal);
    }

    /** The configured trade waits for approval. */
    boolean awaitingApproval() {
        return trade.configured() && trade.awaitingApproval();
    }

    JSONObject tradeSnapshot() {
        return trade.snapshot();
    }

    String tradeCommitment() {
        return trade.commitment();
    }

    /** Set when the last attempt to start a trade was refused. */
    String startRefusal() {
        return startRefusal;
    }

    /** The risk ledger's id for a trade: the first 16 bytes of the on-chain trade id in
     *  UUID form, or null when the id is malformed. */
    private static String ledgerId(String tradeId) {
        if (tradeId == null || !TRADE_ID.matcher(tradeId).matches()) return null;
        StringBuilder raw = new StringBuilder(tradeId.substring(2, 34));
        raw.insert(8, '-');
        raw.insert(13, '-');
        raw.insert(18, '-');
        raw.insert(23, '-');
        return raw.toString();
    }

    private boolean refuse(String why) {
        startRefusal = why;
        changed();
        return false;
    }

    /** Approve the agreed trade once the risk policy allows it and its start is recorded. */
    boolean approveTrade(String commitment) {
        JSONObject offer = trade.offer();
        if (offer == null || trade.tradeId().isEmpty()) return false;
        long chain = DexConfig.marketOf(offer.optLong("chainId"),
                offer.optString("asset"));
        String network = DexConfig.controlNetwork(chain);
        if (network.isEmpty()) return refuse("This chain is not supported for trading.");
        BigInteger value, xmz;
        try {
            String raw = offer.optString("value");
            // The value may be 0x-prefixed hex or plain decimal.
            value = raw.startsWith("0x") ? new BigInteger(raw.substring(2), 16)
                    : new BigInteger(raw);
            xmz = new BigInteger(DexMarket.amountText(offer.opt("xmzAmount")));
        } catch (Exception e) {
            return refuse("The trade amount could not be read.");
        }
        String id = ledgerId(trade.tradeId());
        if (id == null)
            return refuse("The trade identifier could not be read.");
        // The check runs before the start is recorded, and the start is recorded before approval.
        // A trade the ledger cannot record is never approved.
        String refusal = risk.refusal(network, id, value, xmz, 0L);
        if (!refusal.isEmpty()) return refuse(refusal);
        if (!risk.recordStart(network, id, value, 0L))
            return refuse("The trade could not be recorded; not started.");
        startRefusal = "";
        boolean started = trade.approve(commitment);
        // Steps the trade after 1.5 seconds instead of waiting for the 20-second tick.
        if (started) handler.postDelayed(this::stepTrade, 1500);
        return started;
    }

    /** Pays the trade out to the given address when the keys are ready and the trade is idle. */
    boolean payoutTrade(String address) {
        return keys.ready() && !trade.busy() && trade.payout(keys.seedHex(), address);
    }

    /** Tear down the running trade's swap wallet and forget it. */
    boolean abandonTrade() {
        // The folder is read before abandoning, so its swap service can still be released
        // afterwards.
        String tradeDir = trade.tradeDir();
        if (!trade.abandon()) return false;

        if (!tradeDir.isEmpty()) wallets.releaseTradeService(tradeDir);
        startRefusal = "";
        // Rescanning lets the markets see the folder again.
        for (DexMarket market : markets.values()) market.scanFolders();
        changed();
        return true;
    }

    /** Advances the configured trade; a finished one is reported and marked finished once paid out. */
    private void stepTrade() {
        if (!trade.configured()) return;
        if (trade.done()) {
            JSONObject s = trade.snapshot();
            DexMarket market = marketFor(trade.tradeDir());
            // Report a completed claim to the market once per trade.
            if (s.optString("role").equals("claimer")
                    && s.optString("stage").equals("Done(Swapped)")
                    && !reportedTrade.equals(trade.tradeId())
                    && market != null && market.report(trade.tradeDir())) {
                reportedTrade = trade.tradeId();
            }
            File finished = new File(trade.tradeDir(), "finished");
            // The finished marker is written only after a payout exists and the trade is idle.
            if (trade.hasPayout() && !trade.busy() && !finished.exists()) {
                DexFiles.write(finished, "finished\n");
            }
            return;
        }
        if (trade.busy() || !keys.ready()) return;
        trade.tick(keys.seedHex());
    }

    /** Reopens agreed trades left from an earlier run, once, when no trade is configured. */
    private void resumeTrades() {
        // Runs at most once. It needs both the markets and unlocked keys, so it is called from
        // both setUpMarkets and a successful unlock.
        if (resumed || markets.isEmpty() || !keys.ready()) return;
        resumed = true;
        if (trade.configured()) return;
        // Newest first.
        List<Object[]> found = new ArrayList<>();
        for (DexMarket market : markets.values()) {
            for (String folder : market.agreedFolders()) {
                File file = new File(folder, "journal.json");
                // Without a journal the folder's own time is used. A missing file's time of 0
                // sorts it last.
                if (!file.exists()) file = new File(folder);
                found.add(new Object[]{file.lastModified(),
                        String.valueOf(market.chainId), folder});
            }
        }
        Collections.sort(found, (a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        resume.clear();
        for (Object[] one : found) resume.add(new String[]{(String) one[1], (String) one[2]});
        nextResume();
    }

    /** Releases the current trade, marks its folder finished and frees its swap wallet. */
    private boolean releaseTrade() {
        String folder = trade.tradeDir();
        if (!trade.release()) return false;
        if (!folder.isEmpty()) {
            File finished = new File(folder, "finished");
            if (!finished.exists()) DexFiles.write(finished, "finished\n");
            wallets.releaseTradeService(folder);
        }
        return true;
    }

    private void nextResume() {
        // A configured trade must be released before the next one opens. If that fails, resuming
        // stops and the queue is dropped.
        if (trade.configured() && !releaseTrade()) {
            resuming = false;
            resume.clear();
            return;
        }
        while (!resume.isEmpty()) {
            String[] one = resume.remove(0);
            DexMarket market = markets.get(Long.parseLong(one[0]));
            // Folders whose chain has no market are skipped.
            if (market == null) continue;
            resuming = true;
            agreed(market, one[1]);
            return;
        }
        resuming = false;
    }

    // --- DexMarket.Listener --------------------------------------------------

    /**
     * The key exchange finished and the keys are in the trade directory: start its swap
     * wallet and open the trade.
     */
    @Override
    public void agreed(DexMarket market, String tradeDir) {
        if (stopped) return;
        // The listing id comes from the listing or take envelope, whichever is present.
        String tradeId = "";
        // listing.json wins over take.json. The id sits in a nested listing inside the envelope's
        // listing, and each file is read up to 64 KiB.
        for (String name : new String[]{"listing.json", "take.json"}) {
            JSONObject envelope = DexFiles.readJson(new File(tradeDir, name), 64 * 1024);
            JSONObject whole = envelope == null ? null : envelope.optJSONObject("listing");
            JSONObject listing = whole == null ? null : whole.optJSONObject("listing");
            if (listing != null) { tradeId = listing.optString("id"); break; }
        }
        wallets.tradeService(tradeDir, tradeId, swap -> {
            if (stopped) return;
            if (swap == null) {
                say("The trade's swap wallet could not start: " + tradeDir);
                // A swap wallet that fails to start does not stall resuming. The next queued
                // folder is tried.
                if (resuming) handler.post(this::nextResume);
                return;
            }
            // The active trade has to be released first. A done trade that cannot be released yet
            // is retried every 3 seconds. A live one keeps the new agreement waiting for the next
            // start.
            if (trade.configured() && !releaseTrade()) {
                if (trade.done()) {
                    handler.postDelayed(() -> agreed(market, tradeDir), 3000);
                } else {
                    // The new folder's swap wallet waits unused until then, so it is released.
                    if (!tradeDir.equals(trade.tradeDir())) wallets.releaseTradeService(tradeDir);
                    say("Keys agreed for a new trade. Finish the current trade first; the new one opens when the app next starts.");
                }
                return;
            }
            startRefusal = "";
            // Configured, refreshed at once, then first stepped after 2 seconds.
            if (trade.configure(tradeDir, market.rpc, wallets.mainEndpoint(), swap)) {
                trade.refresh();
                handler.postDelayed(this::stepTrade, 2000);
            } else {
                wallets.releaseTradeService(tradeDir);
                say("The agreed trade could not be opened: " + tradeDir);
                if (resuming) handler.post(this::nextResume);
            }
        });
    }

    interface Listener {
        void engineChanged();
    }
}
