/*
 * Runs and tracks local wallet RPC processes: one main trading wallet, plus one per trade folder
 * kept in a map keyed by folder path. It drives a helper with JSON requests to open, query and
 * send from the main wallet. start() launches the main process, and waitForLogin checks it every
 * 250 ms until it listens. openWallet then asks the helper to open the wallet, with retries, and
 * on success a 30-second poll keeps calling refresh. The state string, the error and the last
 * wallet answer are shared by these steps, and status() reports them. stop() sets a flag that
 * makes pending checks and answers drop out.
 */
package com.m2049r.xmrwallet.dex;

import android.os.Handler;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class DexWallets {

    /**
     * Called after start, fail, a successful open, and each refresh or send answer, so the caller
     * can read status() again.
     */
    interface Listener {
        void walletsChanged();
    }

    /**
     * Receives a JSON object with url and loginFile, or null when no trade service could be made
     * ready.
     */
    interface Endpoint {
        void ready(JSONObject endpoint);
    }

    private static final String WALLET_NAME = "dex";
    /**
     * ADDRESS needs 90 to 110 ASCII letters or digits and nothing else. ATOMS needs a positive
     * integer of at most 20 digits with no leading zero, so "1500" passes while "0" and "015"
     * fail. TRADE needs "0x" followed by 64 lowercase hex digits.
     */
    private static final Pattern ADDRESS = Pattern.compile("\\A[0-9A-Za-z]{90,110}\\z");
    private static final Pattern ATOMS = Pattern.compile("\\A[1-9][0-9]{0,19}\\z");
    private static final Pattern TRADE = Pattern.compile("\\A0x[0-9a-f]{64}\\z");

    private final File root;
    private final File program;
    private final String daemon;
    private final String networkFlag;
    private final DexHelper helper;
    private final Handler handler;
    private final Listener listener;
    /**
     * The values set here are configured, starting, ready, failed and stopped; start() only
     * proceeds from configured, stopped or failed.
     */
    private String state = "configured";
    private DexWalletRpc main;
    private String error = "";
    /**
     * Set by stop() and cleared by start(); while it is true, pending login checks and open
     * answers return without acting.
     */
    private boolean stopping;
    /**
     * Counts failed open answers since the last success. With ++openTries < 6, the sixth failure
     * in a row calls fail.
     */
    private int openTries;
    /**
     * Helper requests whose answers have not yet arrived; refresh is skipped while this is above
     * zero, and status reports it as busy.
     */
    private int running;
    /**
     * The last ok helper answer; its address, balanceAtoms, unlockedAtoms and height fields are
     * read.
     */
    private JSONObject wallet = new JSONObject();
    private final Map<String, DexWalletRpc> trades = new HashMap<>();
    /**
     * Posts itself again after each refresh, so it repeats every 30 s until removeCallbacks in
     * stop or openWallet.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 30_000L);
        }
    };

    DexWallets(File root, File program, String daemon, String networkFlag, DexHelper helper,
               Handler handler, Listener listener) {
        this.root = root;
        this.program = program;
        this.daemon = daemon;
        this.networkFlag = networkFlag;
        this.helper = helper;
        this.handler = handler;
        this.listener = listener;
    }

    File root() {
        return root;
    }

    boolean ready() {
        return state.equals("ready");
    }

    private File passwordFile() {
        return new File(root, "xmz-wallet.password");
    }

    /**
     * An existing file is kept, so the password stays the same across starts. Otherwise 24 random
     * bytes are written as 48 hex characters. Returns false if the write fails.
     */
    private boolean makePasswordFile() {
        final File file = passwordFile();
        if (file.isFile()) return true;
        final byte[] value = new byte[24];
        new SecureRandom().nextBytes(value);
        return DexFiles.write(file, DexFiles.hex(value));
    }

    /**
     * A null or empty message keeps the previous error text.
     */
    private void fail(String message) {
        state = "failed";
        if (message != null && !message.isEmpty()) error = message;
        listener.walletsChanged();
    }

    boolean start() {
        if (!state.equals("configured") && !state.equals("stopped") && !state.equals("failed")) return false;
        if (!program.isFile() || !helper.available()) {
            fail("This build has no trading programs for this phone.");
            return false;
        }
        if (!DexFiles.privateDir(root) || !makePasswordFile()) {
            fail("The DEX folder could not be created.");
            return false;
        }

        final File prefix = new File(root, "xmz-wallet");
        final int port = DexWalletRpc.keptPort(new File(root, "xmz-wallet.port"),
                DexWalletRpc.freePort());
        main = new DexWalletRpc(prefix, port);
        // State and listener are updated before the process launch, so observers see starting even
        // if the launch fails right after.
        state = "starting";
        error = "";
        stopping = false;
        listener.walletsChanged();
        if (!main.start(program, daemon, networkFlag)) {
            main = null;
            fail("The trading wallet service could not start.");
            return false;
        }
        waitForLogin(main, 0, this::openWallet);
        return true;
    }

    /**
     * Checks every 250 ms. count > 240 ends the wait after about 60 s. For main, a dead or
     * timed-out service calls fail. For trade services, done runs anyway and must check listening
     * itself.
     */
    private void waitForLogin(DexWalletRpc service, int count, Runnable done) {
        handler.postDelayed(() -> {
            // Parsed as stopping || (service != main && !trades.containsValue(service)), so checks
            // end once stop() runs or the service was replaced or released.
            if (stopping || service != main && !trades.containsValue(service)) return;
            if (service.listening()) {
                done.run();
            } else if (!service.running() || count > 240) {
                if (service == main) fail("The trading wallet service did not start.");
                else done.run();
            } else {
                waitForLogin(service, count + 1, done);
            }
        }, 250L);
    }

    /**
     * Null until the wallet was opened, and after stop().
     */
    JSONObject mainEndpoint() {
        return main == null || !ready() ? null : endpoint(main);
    }

    /**
     * Returns null if building the object throws.
     */
    private static JSONObject endpoint(DexWalletRpc service) {
        try {
            return new JSONObject()
                    .put("url", "http://127.0.0.1:" + service.port)
                    .put("loginFile", service.loginFile().getPath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the request in an xmzWallet command for this root folder and passes 120000 and 64 *
     * 1024 (65536) to helper.run. running rises before the call and falls in the answer callback.
     * The return is false when building the JSON throws.
     */
    private boolean runHelper(JSONObject request, DexHelper.Done done) {
        try {
            final JSONObject helperRequest = new JSONObject()
                    .put("schema", DexHelper.REQUEST_SCHEMA)
                    .put("command", "xmzWallet")
                    .put("tradeDir", root.getPath())
                    .put("xmzWallet", request);
            running += 1;
            helper.run(helperRequest, 120_000L, 64 * 1024, answer -> {
                running -= 1;
                done.done(answer);
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private JSONObject walletRequest(String action) throws Exception {
        return new JSONObject()
                .put("wallet", endpoint(main))
                .put("action", action)
                .put("name", WALLET_NAME)
                .put("passwordFile", passwordFile().getPath());
    }

    /**
     * Cuts to 300 characters. An answer without an error field gives "", which fail then ignores.
     */
    private static String shortError(JSONObject answer) {
        final String result = answer == null ? "the helper gave no answer"
                : answer.optString("error");
        return result.length() > 300 ? result.substring(0, 300) : result;
    }

    /**
     * Retries 3 s apart while main is running. The stopping check drops answers that arrive after
     * stop().
     */
    private void openWallet() {
        try {
            runHelper(walletRequest("open"), answer -> {
                if (stopping) return;
                if (answer != null && answer.optBoolean("ok")) {
                    openTries = 0;
                    wallet = answer;
                    state = "ready";
                    error = "";
                    // Removing first keeps a repeated success from leaving two poll loops.
                    handler.removeCallbacks(poll);
                    handler.postDelayed(poll, 30_000L);
                    listener.walletsChanged();
                } else if (main != null && main.running() && ++openTries < 6) {
                    handler.postDelayed(this::openWallet, 3_000L);
                } else {
                    fail(shortError(answer));
                }
            });
        } catch (Exception e) {
            fail("The trading wallet could not be opened.");
        }
    }

    /**
     * Returns false when not ready or a request is in flight, so polls don't stack. A failed
     * answer sets error but keeps the old wallet data.
     */
    boolean refresh() {
        if (!ready() || running > 0) return false;
        try {
            return runHelper(walletRequest("status"), answer -> {
                if (answer != null && answer.optBoolean("ok")) {
                    wallet = answer;
                    error = "";
                } else {
                    error = shortError(answer);
                }
                listener.walletsChanged();
            });
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The address is required and the amount optional. A null or empty amount leaves out the atoms
     * field. True only means the request was handed to the helper; the result arrives through the
     * listener.
     */
    boolean send(String address, String amount) {
        if (!ready() || address == null || !ADDRESS.matcher(address).matches()
                || amount != null && !amount.isEmpty()
                && !ATOMS.matcher(amount).matches()) {
            return false;
        }
        try {
            final JSONObject request = walletRequest("send").put("to", address);
            if (amount != null && !amount.isEmpty()) request.put("atoms", amount);
            return runHelper(request, answer -> {
                if (answer != null && answer.optBoolean("ok")) {
                    wallet = answer;
                    error = "";
                } else {
                    error = shortError(answer);
                }
                listener.walletsChanged();
            });
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * tradeId and the folder are only checked when a new process is needed; the reuse path skips
     * them.
     */
    void tradeService(String tradeDir, String tradeId, Endpoint done) {
        final DexWalletRpc existing = trades.get(tradeDir);
        // A service already running for this folder is reused once it accepts logins; a stopped one
        // is replaced by a new process.
        if (existing != null && existing.running()) {
            waitForLogin(existing, 0,
                    () -> done.ready(existing.listening() ? endpoint(existing) : null));
            return;
        }
        if (tradeId == null || !TRADE.matcher(tradeId).matches()
                || !new File(tradeDir).isDirectory()) {
            done.ready(null);
            return;
        }

        final File prefix = new File(tradeDir, "swap-service");
        final int port = DexWalletRpc.keptPort(new File(tradeDir, "swap-service.port"),
                DexWalletRpc.freePort());
        final DexWalletRpc service = new DexWalletRpc(prefix, port);
        if (!service.start(program, daemon, networkFlag)) {
            done.ready(null);
            return;
        }
        // Stored before the wait, so waitForLogin treats it as live and releaseTradeService can
        // stop it meanwhile.
        trades.put(tradeDir, service);
        waitForLogin(service, 0, () -> {
            if (service.listening()) {
                done.ready(endpoint(service));
            } else {
                // On timeout or exit, the service is dropped from the map and stopped before
                // reporting null.
                trades.remove(tradeDir);
                service.stop();
                done.ready(null);
            }
        });
    }

    void releaseTradeService(String tradeDir) {
        final DexWalletRpc service = trades.remove(tradeDir);
        if (service != null) service.stop();
    }

    /**
     * stopping is set first, so pending callbacks return. The listener is not called here.
     */
    void stop() {
        stopping = true;
        handler.removeCallbacks(poll);
        if (main != null) main.stop();
        main = null;
        for (DexWalletRpc service : trades.values()) service.stop();
        trades.clear();
        state = "stopped";
    }

    String address() {
        return wallet.optString("address");
    }

    String unlockedAtoms() {
        return wallet.optString("unlockedAtoms", "0");
    }

    /**
     * Balances go through DexFiles.units with 11. If building the object throws, an empty object
     * is returned.
     */
    JSONObject status() {
        try {
            return new JSONObject()
                    .put("state", state)
                    .put("error", error)
                    .put("busy", running > 0)
                    .put("address", wallet.optString("address"))
                    .put("balance", DexFiles.units(wallet.optString("balanceAtoms", "0"), 11))
                    .put("unlocked", DexFiles.units(wallet.optString("unlockedAtoms", "0"), 11))
                    .put("height", wallet.optLong("height"))
                    .put("trades", trades.size());
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
