/*
 * Holds the DEX settings as static lookups keyed by a market id. A market id is a chain id, or
 * 1000000 plus the chain id for a USDT market, and every coin, decimal, network and control-folder
 * helper branches on that id. A system property switches between the mainnet and regtest folders,
 * flags and local-page rule. Overrides reads per-device values from overrides.json and falls back
 * to built-in defaults for each value it lacks.
 */
package com.m2049r.xmrwallet.dex;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The DEX network, its markets and the settings that may be overridden on the device. */
final class DexConfig {
    /**
     * 0x followed by exactly 40 hex digits of either case, anchored at both ends.
     */
    private static final Pattern EVM = Pattern.compile("\\A0x[0-9a-fA-F]{40}\\z");
    private static final Pattern SOLANA = Pattern.compile("\\A[1-9A-HJ-NP-Za-km-z]{32,44}\\z");
    /**
     * Either 0x with 64 lowercase hex digits, or 64 to 88 base58 characters.
     */
    private static final Pattern TX = Pattern.compile(
            "\\A(0x[0-9a-f]{64}|[1-9A-HJ-NP-Za-km-z]{64,88})\\z");
    /**
     * A host made only of letters, digits, dots and hyphens, then a port of up to five digits. The
     * range is checked in daemonAddress.
     */
    private static final Pattern DAEMON = Pattern.compile("\\A[0-9A-Za-z.-]+:([0-9]{1,5})\\z");

    private DexConfig() {
    }

    /**
     * The property is read on every call, so changing it at runtime changes every result that
     * depends on it.
     */
    private static boolean regtest() {
        return "regtest".equals(System.getProperty("dex.network"));
    }

    static String networkFolder() {
        return regtest() ? "regtest" : "mainnet";
    }

    static String networkFlag() {
        return regtest() ? "--regtest" : "";
    }

    static long[] chains() {
        return new long[]{1, 56, 501, 1000501, 1000056};
    }

    /**
     * Only USDT on chains 501 and 56 gets its own market. (501,"USDT") gives 1000501, while
     * (1,"usdt") stays 1.
     */
    static long marketOf(long chainId, String asset) {
        return "usdt".equalsIgnoreCase(asset) && (chainId == 501 || chainId == 56)
                ? 1000000 + chainId : chainId;
    }

    /**
     * Removes the token offset, so 1000501 % 1000000 = 501 and a plain chain id comes back
     * unchanged.
     */
    static long helperChain(long market) {
        return market % 1000000;
    }

    static boolean token(long market) {
        return market == 1000501 || market == 1000056;
    }

    /**
     * Any id not listed, such as 1, falls through to ETH.
     */
    static String coin(long market) {
        if (market == 56) return "BNB";
        if (market == 501) return "SOL";
        if (market == 1000501) return "USDT";
        if (market == 1000056) return "USDT-BSC";
        return "ETH";
    }

    static String pair(long market) {
        return coin(market) + "/XMZ";
    }

    static int decimals(long market) {
        // 501 uses 9 decimals and 1000501 uses 6. Every other id uses 18, including 1000056.
        return market == 501 ? 9 : market == 1000501 ? 6 : 18;
    }

    static String networkName(long market) {
        final long chain = helperChain(market);
        return chain == 56 ? "BNB Smart Chain" : chain == 501 ? "Solana" : "Ethereum";
    }

    /**
     * An unknown market such as 137 gets no prefix and returns "" instead of a bare network
     * folder.
     */
    static String controlNetwork(long market) {
        final String prefix = market == 1 ? "eth-" : market == 56 ? "bnb-" : market == 501 ? "sol-"
                : market == 1000501 ? "sol-usdt-" : market == 1000056 ? "bnb-usdt-" : null;
        return prefix == null ? "" : prefix + networkFolder();
    }

    static boolean solana(long id) {
        return helperChain(id) == 501;
    }

    static boolean evmAddress(String s) {
        return s != null && EVM.matcher(s).matches();
    }

    static boolean solanaAddress(String s) {
        return s != null && SOLANA.matcher(s).matches();
    }

    static boolean address(long chainId, String s) {
        return solana(chainId) ? solanaAddress(s) : evmAddress(s);
    }

    static boolean transactionId(String s) {
        return s != null && TX.matcher(s).matches();
    }

    static boolean daemonAddress(String s) {
        if (s == null) return false;
        final var matcher = DAEMON.matcher(s);
        if (!matcher.matches()) return false;
        // A five-digit port always fits in an int, so parseInt cannot overflow here. Values such
        // as 0 or 99999 pass the pattern but fail the range check.
        final int port = Integer.parseInt(matcher.group(1));
        return port >= 1 && port <= 65535;
    }

    static String defaultDaemon() {
        return "xmz-node.example:18081";
    }

    static String[] origins() {
        return new String[]{"https://dex.example"};
    }

    static boolean localPages() {
        return regtest();
    }

    /** Settings read from overrides.json in the network folder; missing ones stay empty. */
    static final class Overrides {
        final String daemon;
        final String localContract;
        private final Map<Long, String> rpc = new HashMap<>();
        private final List<String> relays = new ArrayList<>();

        /**
         * A missing or unreadable file, or one over the 65536 limit passed to readJson, gives
         * null. An empty object is used instead, so every field falls back to "" or a default.
         */
        Overrides(File root) {
            JSONObject json = DexFiles.readJson(new File(root, "overrides.json"), 65536);
            if (json == null) json = new JSONObject();
            daemon = json.optString("daemon");
            localContract = json.optString("localContract");
            final JSONObject urls = json.optJSONObject("rpc");
            // Keys that are not numbers are skipped instead of failing the whole file.
            for (Iterator<String> keys = urls == null ? null : urls.keys(); keys != null && keys.hasNext(); ) {
                final String key = keys.next();
                try {
                    rpc.put(Long.parseLong(key), urls.optString(key));
                } catch (final NumberFormatException ignored) {
                }
            }
            final JSONArray list = json.optJSONArray("relays");
            for (int i = 0; list != null && i < list.length(); i++) relays.add(list.optString(i));
        }

        String rpcFor(long market) {
            final String url = rpc.get(market);
            // Without an override the URL is built from the lowercased coin, so 1000056 gives
            // ".../usdt-bsc".
            return url != null ? url : "https://rpc.example/" + coin(market).toLowerCase(Locale.ROOT);
        }

        List<String> relaysOrDefault() {
            // Returns a fresh list, so callers can change it without affecting the stored relays.
            // The built-in relay is used only when the file lists none.
            final List<String> out = new ArrayList<>(relays);
            if (out.isEmpty()) out.add("https://relay.example");
            return out;
        }
    }
}
