/*
 * Turns a trade snapshot and its amount fields into display text. `stage` maps the snapshot's
 * stage name to a string resource and may append a confirmation counter; it gives a finished
 * "Done(...)" stage its own text and returns any other unknown name unchanged. `coinText` and
 * `xmzText` format amounts through `DexFiles.units`, and they show "?" when a value cannot be
 * read.
 */
package com.m2049r.xmrwallet.dex;

import android.content.Context;

import com.m2049r.xmrwallet.R;

import java.math.BigInteger;
import java.util.Locale;

import org.json.JSONObject;

final class DexText {

    private DexText() {
    }

    static String stage(final Context context, final JSONObject snapshot) {
        final var stage = snapshot.optString("stage");
        // Unknown names fall to 0 here, so both finished stages and unexpected names take the
        // branch below instead of a resource lookup.
        final int resId = switch (stage) {
            case "Start" -> R.string.dex_stage_start;
            case "WaitingForEvmLock" -> R.string.dex_stage_waiting_lock;
            case "LockSent" -> R.string.dex_stage_lock_sent;
            case "XmzLocked" -> R.string.dex_stage_xmz_locked;
            case "ClaimSent" -> R.string.dex_stage_claim_sent;
            case "Sweeping" -> R.string.dex_stage_sweeping;
            case "SweepingBack" -> R.string.dex_stage_sweeping_back;
            case "Ready" -> R.string.dex_stage_ready;
            case "ReadySent" -> R.string.dex_stage_ready_sent;
            case "Locked" -> R.string.dex_stage_locked;
            case "XmzLockSent" -> R.string.dex_stage_xmz_lock_sent;
            case "RefundSent" -> R.string.dex_stage_refund_sent;
            case "WaitingForRefund" -> R.string.dex_stage_waiting_refund;
            default -> 0;
        };
        if (resId == 0) {
            // Finished stages carry no progress counters.
            if (stage.equals("Done(Swapped)")) {
                return context.getString(R.string.dex_stage_done_swapped);
            }
            // The outcome between the parentheses is lower-cased and passed to the shared text, so
            // "Done(Cancelled)" is shown with "cancelled".
            if (stage.startsWith("Done(")) {
                return context.getString(R.string.dex_stage_done_other,
                        stage
                                .substring(5, stage.length() - 1)
                                .toLowerCase(Locale.ROOT));
            }
            return stage;
        }
        var text = context.getString(resId);
        final var progress = snapshot.optJSONObject("progress");
        if (progress != null) {
            // Both "Sweeping" and "SweepingBack" read the xmzSweep counters and every other stage
            // reads xmzLock, so "Locked" with 3 of 10 confirmations becomes its text followed by "
            // (3/10)".
            final var step = progress.optJSONObject(
                    stage.startsWith("Sweeping") ? "xmzSweep" : "xmzLock"
            );
            // A missing counter or a needed count of 0 leaves the text without a suffix.
            if (step != null && step.optLong("needed") > 0)
                text = text + " (" + step.optLong("confirmations") + "/" + step.optLong("needed") + ")";
        }
        return text;
    }

    /**
     * The market comes from the leg's chainId and asset, and it supplies both the decimal count
     * and the coin name.
     */
    static String coinText(final JSONObject leg) {
        final long market = DexConfig.marketOf(leg.optLong("chainId"), leg.optString("asset"));
        try {
            final var value = leg.optString("value");
            // A "0x" prefix is read as hex, so "0x1f" becomes 31; anything else must be a plain
            // decimal integer.
            final var wei = value.startsWith("0x")
                    ? new BigInteger(value.substring(2), 16)
                    : new BigInteger(value);
            return DexFiles.units(wei.toString(), DexConfig.decimals(market))
                    + " " + DexConfig.coin(market);
        } catch (final Exception ignored) {
            return "? " + DexConfig.coin(market);
        }
    }

    static String xmzText(final JSONObject offer) {
        final var atomic = DexMarket.amountText(offer.opt("xmzAmount"));
        // A null amount text from `DexMarket.amountText` is shown as "?"; otherwise the text is
        // formatted with a fixed 11 passed to `DexFiles.units`.
        return (atomic == null ? "?" : DexFiles.units(atomic, 11)) + " XMZ";
    }
}
