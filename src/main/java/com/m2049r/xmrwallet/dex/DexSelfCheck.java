/*
 * Runs a fixed series of checks on the dex risk rules and the key store, and logs PASS or FAIL for
 * each. It ends with a summary line that counts the failures. run works in a scratch folder under
 * the cache directory. It first feeds a signed limits document to DexRisk, then asks DexRisk to
 * refuse or allow trades against that document's limits. It then drives DexKeys through create,
 * lock, unlock and restore. Each check goes through check, which adds to the shared static failure
 * count that run resets at its start.
 */
package com.m2049r.xmrwallet.dex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;

/**
 * Runs the dex risk and key checks inside the app and logs each result.
 */
final class DexSelfCheck {
    private static final String TAG = "DexSelfCheck";
    /**
     * The quotes are backslash-escaped so that, once document() puts this text inside a JSON
     * string value, it parses back into the payload's own JSON text. The checks below rely on
     * these limits: 12024664992833299 per trade, 2500000000000000 XMZ per trade, and expiry at
     * 1795037243.
     */
    private static final String PAYLOAD = "{\\\"expiresAt\\\":1795037243,\\\"issuedAt\\\":1794432443,\\\"maxLtcAtomsPerDay\\\":\\\"120246649928332996\\\",\\\"maxLtcAtomsPerTrade\\\":\\\"12024664992833299\\\",\\\"maxXmzAtomsPerTrade\\\":\\\"2500000000000000\\\",\\\"network\\\":\\\"eth-mainnet\\\",\\\"newTradesEnabled\\\":true,\\\"schema\\\":\\\"monzero-dex-control-v1\\\",\\\"sequence\\\":5}";
    private static final String SIGNATURE = "09d0a6ecd8daee177af7ebf21b84022b7ddbdcb1ceb63c96dc1c93fd4640a09fb1cf196e48e2a6a7943719c424a096152cb244332fd605a651fabf1997460205";
    /**
     * Check time, which falls between the payload's issuedAt of 1794432443 and its expiresAt of
     * 1795037243, so the document counts as current.
     */
    private static final long WHEN = 1794500000L;
    /**
     * Static and shared across calls; run resets it to zero before the first check.
     */
    private static int failures = 0;

    private DexSelfCheck() {
    }

    private static String document(String payload, String signature) {
        return "{\"payload\":\"" + payload + "\",\"signature\":\"" + signature + "\"}";
    }

    /**
     * Logs one result, and counts it when it fails, so that the final RESULT line can report how
     * many checks failed.
     */
    private static void check(String name, boolean passed) {
        if (!passed) ++failures;
        Log.i(TAG, (passed ? "PASS " : "FAIL ") + name);
    }

    static void run(Context context) {
        failures = 0;
        try {
            Handler main = new Handler(Looper.getMainLooper());
            Runnable nothing = () -> {
            };
            File dir = new File(context.getCacheDir(), "dex-selfcheck");
            // Deletes the files left by an earlier run, so that ledgers and keys start empty; when
            // the folder does not exist yet, listFiles is null and nothing is deleted.
            for (File stale : dir.listFiles() == null ? new File[0] : dir.listFiles()) stale.delete();
            DexFiles.privateDir(dir);

            DexRisk risk = new DexRisk("9eba2b1784ddfc23f028c03c78f862fecc81af81616722b56e671e6662e0a6fb",
                    new File(dir, "ledger.json"), main, nothing);
            // accept must take the document before any refusal check can pass, since a network
            // with nothing accepted refuses every new trade.
            check("the owner's document is accepted", risk.accept(document(PAYLOAD, SIGNATURE).getBytes("UTF-8"),
                    "eth-mainnet", WHEN));
            check("a trade within the limits may start", risk.refusal("eth-mainnet",
                    "6f666665-722d-4368-9563-6b0000000000", new BigInteger("1000000000000000"),
                    new BigInteger("10000000000000"), WHEN).isEmpty());
            // 12024664992833300 is one atom over maxLtcAtomsPerTrade (12024664992833299), so this
            // must be refused.
            check("a trade over the per-trade limit is refused", !risk.refusal("eth-mainnet",
                    "6f666665-722d-4368-9563-6b0000000000", new BigInteger("12024664992833300"),
                    new BigInteger("10000000000000"), WHEN).isEmpty());
            // 2500000000000001 is one atom over maxXmzAtomsPerTrade.
            check("XMZ over the per-trade limit is refused", !risk.refusal("eth-mainnet",
                    "6f666665-722d-4368-9563-6b0000000000", new BigInteger("1000000000000000"),
                    new BigInteger("2500000000000001"), WHEN).isEmpty());
            // 1795037244 is one second past expiresAt.
            check("after it expires, new trades are refused", !risk.refusal("eth-mainnet",
                    "6f666665-722d-4368-9563-6b0000000000", new BigInteger("1000000000000000"),
                    new BigInteger("10000000000000"), 1795037244L).isEmpty());
            check("a network without a document is refused", !risk.refusal("bnb-mainnet",
                    "6f666665-722d-4368-9563-6b0000000000", BigInteger.ONE, BigInteger.ONE, WHEN).isEmpty());

            // Records ten trades, each at exactly the per-trade limit, which is 120246649928332990
            // atoms in all. That leaves 6 atoms of the daily 120246649928332996, so any further
            // full-size trade that day is over the limit.
            BigInteger total = new BigInteger("12024664992833299");
            boolean filled = true;
            for (int i = 0; i < 10; i++) {
                filled = filled && risk.recordStart("eth-mainnet",
                        String.format("00000000-0000-4000-8000-%012d", i), total, WHEN);
            }
            check("ten trades at the limit are recorded", filled);
            check("the eleventh in a day is refused", !risk.refusal("eth-mainnet",
                    "00000000-0000-4000-8000-000000000099", total, BigInteger.ONE, WHEN + 60).isEmpty());
            // The id ending in 3 was recorded by the loop at i = 3. It must still pass even at a
            // time after expiry, because the rules apply only to trades that have not started.
            check("a trade already started is never blocked", risk.refusal("eth-mainnet",
                    "00000000-0000-4000-8000-000000000003", total, BigInteger.ONE, 1795037244L).isEmpty());
            // WHEN + 86401 is one second more than a day after the recorded starts, so they no
            // longer count against the daily limit.
            check("a day later the limit is free again", risk.refusal("eth-mainnet",
                    "00000000-0000-4000-8000-000000000099", total, BigInteger.ONE, WHEN + 86401).isEmpty());

            // A second ledger that never accepts a document, so the refusal checks below run with
            // no limits document in force.
            DexRisk rejects = new DexRisk("9eba2b1784ddfc23f028c03c78f862fecc81af81616722b56e671e6662e0a6fb",
                    new File(dir, "ledger2.json"), main, nothing);
            // Changing one digit of the per-trade limit alters the signed payload, so the
            // unchanged signature must no longer verify.
            check("a changed payload is refused", !rejects.accept(document(
                    PAYLOAD.replace("12024664992833299", "92024664992833299"), SIGNATURE).getBytes("UTF-8"),
                    "eth-mainnet", WHEN));
            // Only the first byte of the signature differs, "19" instead of "09".
            check("a changed signature is refused", !rejects.accept(document(PAYLOAD,
                    "19" + "d0a6ecd8daee177af7ebf21b84022b7ddbdcb1ceb63c96dc1c93fd4640a09fb1cf196e48e2a6a7943719c424a096152cb244332fd605a651fabf1997460205").getBytes("UTF-8"),
                    "eth-mainnet", WHEN));
            check("a document of another network is refused", !rejects.accept(document(PAYLOAD, SIGNATURE)
                    .getBytes("UTF-8"), "bnb-mainnet", WHEN));
            check("an expired document is refused", !rejects.accept(document(PAYLOAD, SIGNATURE).getBytes("UTF-8"),
                    "eth-mainnet", 1795037244L));
            // 1794432142 is 301 seconds before the payload's issuedAt.
            check("a document from the future is refused", !rejects.accept(document(PAYLOAD, SIGNATURE)
                    .getBytes("UTF-8"), "eth-mainnet", 1794432142L));
            check("with nothing accepted, new trades are refused", !rejects.refusal("eth-mainnet",
                    "6f666665-722d-4368-9563-6b0000000000", BigInteger.ONE, BigInteger.ONE, WHEN).isEmpty());
            // The key differs from the accepting one only in its first byte, so the signature must
            // fail under it.
            check("another key does not accept the owner's document", !new DexRisk(
                    "00" + "ba2b1784ddfc23f028c03c78f862fecc81af81616722b56e671e6662e0a6fb",
                    new File(dir, "ledger3.json"), main, nothing)
                    .accept(document(PAYLOAD, SIGNATURE).getBytes("UTF-8"), "eth-mainnet", WHEN));

            DexKeys keys = new DexKeys(context, dir);
            check("keys are made", keys.create("correct horse") && keys.ready());
            String seed = keys.seedHex();
            String words = keys.words("correct horse");
            // Locking drops the unlocked seed, which the next checks verify through seedHex and
            // ready.
            keys.lock();
            check("locked keys give no seed", keys.seedHex() == null && !keys.ready());
            check("a wrong password does not unlock", !keys.unlock("correct horsf") && !keys.ready()
                    && keys.words("x") == null);
            check("the right password unlocks the same seed", keys.unlock("correct horse") && seed != null
                    && seed.equals(keys.seedHex()));
            check("twelve recovery words", words != null && words.split(" ").length == 12);
            check("keys cannot be made twice", !keys.create("another"));
            // A separate store in its own folder, so that restoring does not clash with the keys
            // already created in dir.
            DexKeys restored = new DexKeys(context, new File(dir, "restored"));
            DexFiles.privateDir(new File(dir, "restored"));
            check("the words restore the same seed", restored.restore(words, "new password")
                    && seed.equals(restored.seedHex()));
            // Twelve repeats of the same word, which restore is expected to refuse on the word
            // checksum.
            check("words with a wrong checksum are refused", !new DexKeys(context,
                    new File(dir, "bad")).restore("abandon abandon abandon abandon abandon abandon"
                    + " abandon abandon abandon abandon abandon abandon", "p"));
            // Leaves both stores locked once the key checks are done.
            keys.lock();
            restored.lock();
        } catch (Throwable t) {
            // Any exception ends the remaining checks and counts as one failure, with the error in
            // the check name.
            check("no error: " + t, false);
        }
        Log.i(TAG, failures == 0 ? "RESULT all checks passed" : "RESULT " + failures + " FAILED");
    }
}
