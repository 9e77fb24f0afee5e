/*
 * Runs one trade at a time through the helper, one command at a time, and keeps the last answer it
 * accepted. `configure` binds a trade directory and wallets. `refresh`, `approve`, `tick` and
 * `payout` each build a request and pass it to `run`, which sets `busy` and hands `finish` to the
 * helper as the callback. `finish` clears `busy`, checks the answer with `snapshotValid` and pins
 * the trade id and commitment from the first valid answer. It rejects later answers for any other
 * pair, and then sends an approval that was queued while a command was in flight. Callers poll
 * `status` after each `Listener.tradeChanged` call, and `release` only frees the directory once
 * the trade is done and nothing is running.
 */
package com.m2049r.xmrwallet.dex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the trade-helper subprocess and parses its answers.  Everything the helper
 * returns is validated against a strict schema before it is used.
 */
final class DexTrade {

    /**
     * `\A` and `\z` anchor the whole input, so a trailing newline fails, and only lower-case hex
     * is accepted.
     */
    private static final Pattern HASH = Pattern.compile(
            "\\A0x[0-9a-f]{64}\\z"
    );

    // A stage name, optionally with one parenthesised outcome.
    private static final Pattern STAGE = Pattern.compile(
            "\\A[A-Za-z]{1,32}(\\([A-Za-z]{1,16}\\))?\\z"
    );

    /**
     * Up to 78 unsigned decimal digits, which is enough for any 256-bit value; signs, hex and
     * empty strings fail.
     */
    private static final Pattern WEI = Pattern.compile(
            "\\A[0-9]{1,78}\\z"
    );

    /**
     * `snapshotValid` rejects an answer that has any top-level key outside this set.
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            "schema", "ok", "role", "stage", "done", "approved", "commitment", "offer",
            "deadlines", "evmTxs", "xmzLock", "xmzSweeps", "awaitingApproval", "account",
            "awaitingFunding", "payout", "progress", "solAccount"
    ));

    private final DexHelper helper;
    private final Listener listener;

    /**
     * An empty trade directory means "not configured"; `configure` and `release` are the only
     * places that change it.
     */
    private String tradeDir = "";
    private String rpc = "";
    /**
     * The trade id and commitment stay empty until the first valid answer, and after that every
     * answer must repeat both.
     */
    private String tradeId = "";
    private String commitment = "";
    private String command = "";
    /**
     * Takes the values "unconfigured", "ready", "running", "ok", "failed", "refused" and
     * "mismatch".
     */
    private String state = "unconfigured";
    private String error = "";
    private boolean awaitingApproval;
    /**
     * Holds a commitment that was confirmed while a command ran; it is empty when nothing is
     * queued.
     */
    private String pendingApproval = "";
    /**
     * Holds the last failed tick message; only a successful tick clears it.
     */
    private String stepError = "";
    /**
     * The last adopted answer, handed out by `snapshot()` as the same object.
     */
    private JSONObject snapshot = new JSONObject();
    private boolean busy;
    /**
     * Only tick answers update this field, and only payout answers update `payout`.
     */
    private JSONObject funding;
    private JSONObject payout;
    private JSONObject mainWallet;
    private JSONObject swapWallet;
    private List<String> relays = new ArrayList<>();

    DexTrade(final DexHelper helper, final Listener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    boolean configured() {
        return !tradeDir.isEmpty();
    }

    boolean busy() {
        return busy;
    }

    boolean done() {
        return snapshot.optBoolean("done");
    }

    String tradeDir() {
        return tradeDir;
    }

    String tradeId() {
        return tradeId;
    }

    JSONObject snapshot() {
        return snapshot;
    }

    JSONObject offer() {
        return snapshot.optJSONObject("offer");
    }

    boolean hasPayout() {
        return payout != null && payout.length() > 0;
    }

    /**
     * Fails when a trade is already bound, a command runs, either wallet is null or the path is
     * not an existing directory. On success the state becomes "ready".
     */
    boolean configure(
            final String tradeDir,
            final String evmRpc,
            final JSONObject main,
            final JSONObject swap
    ) {
        // Once a trade is configured or a command runs, its directory may not be replaced.
        if (configured() || busy || main == null || swap == null
                || !new File(tradeDir).isDirectory())
            return false;
        this.tradeDir = tradeDir;
        this.rpc = evmRpc;
        this.mainWallet = main;
        this.swapWallet = swap;
        this.state = "ready";
        listener.tradeChanged();
        return true;
    }

    /**
     * This returns true when nothing is bound. It refuses while busy or before the snapshot says
     * done, and otherwise clears all per-trade fields but keeps the relays.
     */
    boolean release() {
        if (!configured()) return true;
        if (busy || !done()) return false;
        this.tradeDir = "";
        this.rpc = "";
        this.tradeId = "";
        this.commitment = "";
        this.command = "";
        this.error = "";
        this.stepError = "";
        this.pendingApproval = "";
        this.snapshot = new JSONObject();
        this.awaitingApproval = false;
        this.funding = null;
        this.payout = null;
        this.mainWallet = null;
        this.swapWallet = null;
        this.state = "unconfigured";
        listener.tradeChanged();
        return true;
    }

    /** Mark a not-yet-approved trade as abandoned so the helper skips it from now on. */
    boolean abandon() {
        final var stage = snapshot.optString("stage");
        // This is only allowed before approval and while the stage is Start or WaitingForEvmLock.
        if (!configured() || busy || snapshot.optBoolean("approved")
                || (!stage.equals("Start") && !stage.equals("WaitingForEvmLock")))
            return false;
        final var marker = new File(tradeDir, "abandoned");
        // If the marker cannot be written, nothing in memory changes.
        if (!DexFiles.write(marker, "abandoned before approval\n"))
            return false;
        try {
            // `release` refuses unless `done()` is true, so the local snapshot is marked done
            // before it is called.
            snapshot.put("done", true);
        } catch (final Exception ignored) {
        }
        return release();
    }

    void setRelays(final List<String> relays) {
        this.relays = new ArrayList<>(relays);
    }

    /**
     * Every command shares this envelope; `tradeDir` and the relay list are read when the request
     * is built.
     */
    private JSONObject request(final String command) throws Exception {
        return new JSONObject()
                .put("schema", DexHelper.REQUEST_SCHEMA)
                .put("command", command)
                .put("tradeDir", tradeDir)
                .put("relays", new JSONArray(relays));
    }

    /**
     * A null seed yields null, and `tick` and `payout` then return false without starting
     * anything. The account index is always 0.
     */
    private JSONObject tickConfig(final String walletSeedHex) throws Exception {
        if (walletSeedHex == null) return null;
        return new JSONObject()
                .put("evmRpc", rpc)
                .put("walletSeedHex", walletSeedHex)
                .put("accountIndex", 0)
                .put("mainWallet", mainWallet)
                .put("swapWallet", swapWallet);
    }

    /**
     * A status request; like every command, true only means it was started, not that it succeeded.
     */
    boolean refresh() {
        try {
            return run(request("status"));
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Both must be non-empty and equal, so an approval can't be sent before the first valid answer
     * has set a commitment.
     */
    boolean approve(final String commitment) {
        // A stale dialog confirmed now must not sign for a different negotiation.
        if (this.commitment.isEmpty() || !this.commitment.equals(commitment))
            return false;
        // A confirmation arriving while a command runs is queued and sent once the
        // pending answer has been adopted.
        if (busy) {
            // `finish` sends this once the running command's answer is adopted, or drops it on
            // failure.
            pendingApproval = commitment;
            listener.tradeChanged();
            return true;
        }
        try {
            return run(request("approve").put("commitment", commitment));
        } catch (final Exception e) {
            return false;
        }
    }

    boolean tick(final String walletSeedHex) {
        try {
            final JSONObject config = tickConfig(walletSeedHex);
            return config != null && run(request("tick").put("tick", config));
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * A payout is only requested after the trade is done, and only to an address valid for the
     * offer's chainId.
     */
    boolean payout(final String walletSeedHex, final String address) {
        final var offer = offer();
        if (!done() || offer == null
                || !DexConfig.address(offer.optLong("chainId"), address)) {
            return false;
        }
        try {
            final JSONObject config = tickConfig(walletSeedHex);
            return config != null && run(request("payout")
                    .put("tick", config)
                    .put("payoutAddress", address));
        } catch (final Exception ignored) {
            return false;
        }
    }

    private boolean run(final JSONObject request) {
        // A command is refused while another runs or when no trade is bound, so at most one
        // request is ever in flight.
        if (busy || !configured() || !helper.available()) {
            return false;
        }
        command = request.optString("command");
        busy = true;
        state = "running";
        error = "";
        // Tick gets 300000 ms and all other commands get 30000 ms; `finish` receives the answer,
        // or null when none is valid.
        helper.run(
                request,
                command.equals("tick") ? 300000L : 30000L,
                65536,
                this::finish
        );
        listener.tradeChanged();
        return true;
    }

    /**
     * Checks the whole answer before any of it is adopted. Any unknown key, malformed hash,
     * address or counter makes it false.
     */
    private static boolean snapshotValid(final JSONObject snapshot) {
        final var keys = snapshot.keys();
        while (keys.hasNext()) {
            if (!ALLOWED.contains(keys.next()))
                return false;
        }
        final var offer = snapshot.optJSONObject("offer");
        if (offer == null || !HASH.matcher(offer.optString("tradeId")).matches())
            return false;
        final long chainId = offer.optLong("chainId");
        if (snapshot.has("progress") && !snapshot.isNull("progress")) {
            // At most two counter pairs, named xmzLock and xmzSweep.
            final var progress = snapshot.optJSONObject("progress");
            // A present "progress" must be an object with at most two entries.
            if (progress == null || progress.length() > 2)
                return false;
            final var names = progress.keys();
            while (names.hasNext()) {
                final var name = names.next();
                final var step = progress.optJSONObject(name);
                if (!(name.equals("xmzLock") || name.equals("xmzSweep"))
                        || step == null || step.length() != 2)
                    return false;
                // The -1 defaults make a missing or non-numeric counter fail. Needed must be
                // 1–1000 and confirmations may not exceed it, so 5/3 fails and 3/5 passes.
                final long confirmations = step.optLong("confirmations", -1);
                final long needed = step.optLong("needed", -1);
                if (confirmations < 0 || needed < 1 || needed > 1000 || confirmations > needed)
                    return false;
            }
        }
        if (snapshot.has("account") && !DexConfig.evmAddress(snapshot.optString("account"))) {
            return false;
        }
        // A Solana account is only accepted when the offer's chain is a Solana chain.
        if (snapshot.has("solAccount")
                && (!DexConfig.solana(chainId)
                || !DexConfig.solanaAddress(snapshot.optString("solAccount")))) {
            return false;
        }
        if (snapshot.has("awaitingFunding") && !snapshot.isNull("awaitingFunding")) {
            final var needed = snapshot.optJSONObject("awaitingFunding");
            // This needs exactly the three wei strings and nothing more.
            if (needed == null || needed.length() != 3)
                return false;
            for (final var key : new String[]{"neededWei", "haveWei", "missingWei"}) {
                if (!WEI.matcher(needed.optString(key)).matches())
                    return false;
            }
        }
        if (snapshot.has("payout")) {
            final var payout = snapshot.optJSONObject("payout");
            // The object has exactly three keys: either "to", "tx" and "amountWei" for a sent
            // payout, or "to", "sent" = false and a string "reason".
            if (payout == null || payout.length() != 3
                    || !DexConfig.address(chainId, payout.optString("to"))) {
                return false;
            }
            if (payout.has("tx")) {
                if (!DexConfig.transactionId(payout.optString("tx"))
                        || !WEI.matcher(payout.optString("amountWei")).matches()) {
                    return false;
                }
            } else if (!Boolean.FALSE.equals(payout.opt("sent"))
                    || !(payout.opt("reason") instanceof String)) {
                return false;
            }
        }
        final String role = snapshot.optString("role");
        // "done" and "approved" must be real booleans, so a string "true" fails, and
        // "awaitingApproval" may be absent.
        return (role.equals("owner") || role.equals("claimer"))
                && STAGE.matcher(snapshot.optString("stage")).matches()
                && snapshot.opt("done") instanceof Boolean
                && snapshot.opt("approved") instanceof Boolean
                && HASH.matcher(snapshot.optString("commitment")).matches()
                && snapshot.optJSONObject("evmTxs") != null
                && (!snapshot.has("awaitingApproval")
                || snapshot.opt("awaitingApproval") instanceof Boolean);
    }

    private void finish(final JSONObject answer) {
        // `busy` is cleared first so that the `refresh` and `approve` calls below can start a new
        // command.
        busy = false;
        if (answer == null || !answer.optBoolean("ok")) {
            // The queued confirmation is dropped along with the failed answer.
            pendingApproval = "";
            state = answer == null ? "failed" : "refused";
            String message = answer == null
                    ? "no valid answer from the helper (" + helper.lastFailure() + ")"
                    : answer.optString("error");
            // The message is cut to 300 characters before it is stored.
            if (message.length() > 300)
                message = message.substring(0, 300);
            error = message;
            // After a failed tick, `refresh` starts a status request, so `state` soon shows
            // "running" and then the status outcome, while `stepError` keeps the tick's message.
            if (command.equals("tick")) {
                // Keep the step failure visible on its own and fetch the current status.
                stepError = message;
                listener.tradeChanged();
                refresh();
                return;
            }
            listener.tradeChanged();
            return;
        }
        final var offer = answer.optJSONObject("offer");
        final String newId = offer == null ? "" : offer.optString("tradeId");
        final String newCommitment = answer.optString("commitment");
        // The first valid answer pins the trade id and commitment. A later answer with another id
        // or commitment, or one that fails validation, leaves the snapshot untouched.
        if (!snapshotValid(answer)
                || (!tradeId.isEmpty()
                && (!newId.equals(tradeId) || !newCommitment.equals(commitment)))) {
            // A different trade, or malformed output: never adopt either.
            pendingApproval = "";
            state = "mismatch";
            error = "the helper answered for another trade";
            listener.tradeChanged();
            return;
        }
        tradeId = newId;
        commitment = newCommitment;
        snapshot = answer;
        // Only a tick answer can set `awaitingApproval`; the answer to any other command clears
        // it.
        awaitingApproval = command.equals("tick") && answer.optBoolean("awaitingApproval");
        if (command.equals("tick")) {
            funding = answer.optJSONObject("awaitingFunding");
            stepError = "";
        }
        if (command.equals("payout")) {
            payout = answer.optJSONObject("payout");
        }
        state = "ok";
        listener.tradeChanged();

        // Send a queued confirmation now; approve() drops it if the commitment moved.
        if (!pendingApproval.isEmpty()) {
            // The queue is emptied before `approve`, which now compares against the newly adopted
            // commitment; if the commitment moved, the approval fails and the state becomes
            // "refused".
            final var waiting = pendingApproval;
            pendingApproval = "";
            // An answer that already carries the approval must not be signed a second time.
            if (snapshot.optBoolean("approved"))
                return;
            if (!approve(waiting)) {
                state = "refused";
                error = "the approval could not be sent";
                listener.tradeChanged();
            }
        }
    }

    boolean awaitingApproval() {
        // The prompt is hidden once the snapshot is approved or a confirmation is already queued.
        return awaitingApproval && !snapshot.optBoolean("approved")
                && pendingApproval.isEmpty();
    }

    String commitment() {
        return commitment;
    }

    /**
     * This combines the trade fields with the caller's `startRefusal`, uses empty objects in place
     * of null funding or payout, and returns an empty object if building it throws.
     */
    JSONObject status(final String startRefusal) {
        try {
            return new JSONObject()
                    .put("configured", configured())
                    .put("busy", busy)
                    .put("state", state)
                    .put("error", error)
                    .put("tradeId", tradeId)
                    .put("commitment", commitment)
                    .put("awaitingApproval", awaitingApproval)
                    .put("snapshot", snapshot)
                    .put("approvalPending", !pendingApproval.isEmpty())
                    .put("stepError", stepError)
                    .put("account", snapshot.optString("account"))
                    .put("solAccount", snapshot.optString("solAccount"))
                    .put("awaitingFunding", funding == null ? new JSONObject() : funding)
                    .put("payout", payout == null ? new JSONObject() : payout)
                    .put("startRefusal", startRefusal);
        } catch (final Exception e) {
            return new JSONObject();
        }
    }

    /**
     * This is called after every change to the trade's fields or state.
     */
    interface Listener {
        void tradeChanged();
    }
}
