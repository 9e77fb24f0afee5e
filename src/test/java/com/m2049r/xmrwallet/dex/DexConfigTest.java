/*
 * Checks DexConfig's pure lookups and its overrides file. The network tests set the dex.network
 * property, and an @After hook clears it. The markets test walks the five chains() ids against
 * expected coins, decimals, names and control folders. Other tests check the address, transaction
 * and daemon patterns at their edges. Overrides is read from a temporary folder: first with no
 * file, then with a full file, then with a broken one.
 */
package com.m2049r.xmrwallet.dex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class DexConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The property is global to the JVM, so it is cleared after each test to keep later tests on
     * mainnet.
     */
    @After
    public void mainnet() {
        System.clearProperty("dex.network");
    }

    @Test
    public void theNetworkFollowsTheSystemProperty() {
        assertEquals("mainnet", DexConfig.networkFolder());
        assertEquals("", DexConfig.networkFlag());
        assertFalse(DexConfig.localPages());
        // Checked before the switch so the mainnet folder name is seen, then the eth prefix is
        // checked under regtest.
        assertEquals("sol-usdt-mainnet", DexConfig.controlNetwork(1000501));
        // No reload is needed, because every lookup reads the property again.
        System.setProperty("dex.network", "regtest");
        assertEquals("regtest", DexConfig.networkFolder());
        assertEquals("--regtest", DexConfig.networkFlag());
        assertTrue(DexConfig.localPages());
        assertEquals("eth-regtest", DexConfig.controlNetwork(1));
    }

    @Test
    public void marketsMapToChainsCoinsAndDecimals() {
        assertArrayEquals(new long[]{1, 56, 501, 1000501, 1000056}, DexConfig.chains());
        // The asset match ignores case, and only chains 501 and 56 get a USDT market. Chain 1 and
        // the "native" asset keep the plain chain id.
        assertEquals(1000501, DexConfig.marketOf(501, "USDT"));
        assertEquals(1000056, DexConfig.marketOf(56, "usdt"));
        assertEquals(1, DexConfig.marketOf(1, "usdt"));
        assertEquals(501, DexConfig.marketOf(501, "native"));
        assertEquals(501, DexConfig.helperChain(1000501));
        assertTrue(DexConfig.token(1000056) && !DexConfig.token(56));
        String[] coins = {"ETH", "BNB", "SOL", "USDT", "USDT-BSC"};
        // USDT-BSC keeps 18 decimals, unlike Solana USDT, which uses 6.
        int[] decimals = {18, 18, 9, 6, 18};
        String[] names = {"Ethereum", "BNB Smart Chain", "Solana", "Solana", "BNB Smart Chain"};
        String[] controls = {"eth-", "bnb-", "sol-", "sol-usdt-", "bnb-usdt-"};
        for (int i = 0; i < 5; i++) {
            long market = DexConfig.chains()[i];
            assertEquals(coins[i], DexConfig.coin(market));
            assertEquals(coins[i] + "/XMZ", DexConfig.pair(market));
            assertEquals(decimals[i], DexConfig.decimals(market));
            assertEquals(names[i], DexConfig.networkName(market));
            assertEquals(controls[i] + "mainnet", DexConfig.controlNetwork(market));
        }
        // 137 is not a known market, so there is no control folder.
        assertEquals("", DexConfig.controlNetwork(137));
        assertTrue(DexConfig.solana(1000501) && !DexConfig.solana(56));
    }

    @Test
    public void addressTransactionAndDaemonForms() {
        String evm = "0x52908400098527886E0F7030069857D2E4169EE7";
        String sol = "4Nd1mBQtrMJVYVfKf2PJy9NZUZdTAsp7D4xWLs4gDB4T";
        assertTrue(DexConfig.evmAddress(evm));
        // Dropping one hex digit leaves 39, and dropping the 0x prefix also fails.
        assertFalse(DexConfig.evmAddress(evm.substring(0, 41)));
        assertFalse(DexConfig.evmAddress(evm.substring(2)));
        assertTrue(DexConfig.solanaAddress(sol));
        // '0' is not in the base58 alphabet, and 31 characters is below the minimum of 32.
        assertFalse(DexConfig.solanaAddress(sol.replace('4', '0')));
        assertFalse(DexConfig.solanaAddress(sol.substring(0, 31)));
        // The address check follows the market's helper chain, so a Solana address is valid only
        // for 501 and its USDT market.
        assertTrue(DexConfig.address(501, sol) && DexConfig.address(1000501, sol) && !DexConfig.address(1, sol));
        assertTrue(DexConfig.address(56, evm) && !DexConfig.address(501, evm));
        assertTrue(DexConfig.transactionId("0x" + "ab".repeat(32)));
        // The 0x form accepts lowercase hex only. 88 base58 characters is the upper bound, and 63
        // is one below the lower.
        assertFalse(DexConfig.transactionId("0x" + "AB".repeat(32)));
        assertTrue(DexConfig.transactionId("5".repeat(88)));
        assertFalse(DexConfig.transactionId("5".repeat(63)));
        assertTrue(DexConfig.daemonAddress(DexConfig.defaultDaemon()));
        assertTrue(DexConfig.daemonAddress("127.0.0.1:65535"));
        // Port 0 and port 65536 fall outside the range. An underscore fails the host pattern, and
        // a missing port fails the match.
        assertFalse(DexConfig.daemonAddress("node:0"));
        assertFalse(DexConfig.daemonAddress("node:65536"));
        assertFalse(DexConfig.daemonAddress("node_1:18081"));
        assertFalse(DexConfig.daemonAddress("node"));
        assertArrayEquals(new String[]{"https://dex.example"}, DexConfig.origins());
    }

    @Test
    public void overridesFallBackToTheDefaults() throws Exception {
        File root = folder.getRoot();
        // The folder starts empty, so every value comes from the defaults.
        DexConfig.Overrides none = new DexConfig.Overrides(root);
        assertEquals("", none.daemon);
        assertEquals("", none.localContract);
        assertEquals("https://rpc.example/usdt-bsc", none.rpcFor(1000056));
        assertEquals(List.of("https://relay.example"), none.relaysOrDefault());
        Files.writeString(new File(root, "overrides.json").toPath(), "{\"daemon\":\"127.0.0.1:28081\","
                + "\"localContract\":\"0xc\",\"rpc\":{\"501\":\"http://127.0.0.1:8899\"},"
                + "\"relays\":[\"http://127.0.0.1:1\",\"http://127.0.0.1:2\"]}");
        DexConfig.Overrides set = new DexConfig.Overrides(root);
        assertEquals("127.0.0.1:28081", set.daemon);
        assertEquals("0xc", set.localContract);
        assertEquals("http://127.0.0.1:8899", set.rpcFor(501));
        // Only market 501 is overridden, so market 1 still gets the built-in ETH URL.
        assertEquals("https://rpc.example/eth", set.rpcFor(1));
        assertEquals(Arrays.asList("http://127.0.0.1:1", "http://127.0.0.1:2"), set.relaysOrDefault());
        // The JSON lacks its closing brace, so its empty relay list is never used and the default
        // relay is returned.
        Files.writeString(new File(root, "overrides.json").toPath(), "{\"relays\":[]");
        assertEquals(List.of("https://relay.example"), new DexConfig.Overrides(root).relaysOrDefault());
    }
}
