/*
 * Tests the link's local HTTP bridge through helpers inherited from DexTestBase: startLink, pair,
 * call and http, whose Answer holds status, headers and JSON body. The tests cover pairing,
 * bearer-token access to status, disconnection, single delivery of the token, and the origin and
 * Host checks with their CORS preflight.
 */
package com.m2049r.xmrwallet.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DexBridgeTest extends DexTestBase {

    @Test
    public void pairingHandsTheTokenOutOnceAndOpensStatus() throws Exception {
        startLink();
        // hello needs no token and reports that no page is connected yet.
        Answer hello = call("GET", "/v1/hello", null, null);
        assertEquals(200, hello.status);
        assertFalse(hello.body.getBoolean("connected"));
        // status needs the paired token, so an unpaired request gets 401.
        assertEquals(401, call("GET", "/v1/status", null, null).status);

        String token = pair();
        assertEquals(64, token.length());
        // An id the bridge never issued reads as "expired".
        Answer again = call("GET", "/v1/pair?id=unknown", null, null);
        assertEquals("expired", again.body.getString("state"));
        Answer status = call("GET", "/v1/status", null, token);
        assertEquals(200, status.status);
        assertTrue(status.body.getBoolean("ok"));
        assertEquals(ACCOUNT, status.body.getString("account"));
        assertTrue(status.body.getJSONObject("wallet").has("state"));
        assertEquals(ACCOUNT, call("GET", "/v1/hello", null, token).body.getString("account"));
        assertEquals(401, call("GET", "/v1/status", null, "0".repeat(64)).status);
        // Disconnecting revokes the token, so the same token is refused right after.
        assertTrue(call("POST", "/v1/disconnect", "{}", token).body.getBoolean("ok"));
        assertEquals(401, call("GET", "/v1/status", null, token).status);
    }

    @Test
    public void theTokenIsGivenOnlyOnce() throws Exception {
        startLink();
        Answer asked = call("POST", "/v1/pair", "{\"account\":\"" + ACCOUNT + "\"}", null);
        // A second pair request while one is pending is refused with 429.
        assertEquals(429, call("POST", "/v1/pair", "{\"account\":\"" + ACCOUNT + "\"}", null).status);
        assertEquals("pending", call("GET", "/v1/pair?id=" + asked.body.getString("id"), null, null)
                .body.getString("state"));
        // Pairing is accepted on the engine, the same place the app's own UI actions run.
        engine().call(() -> service().bridge().acceptPairing(asked.body.getString("id")), false);
        Answer first = call("GET", "/v1/pair?id=" + asked.body.getString("id"), null, null);
        // Only the first poll after acceptance carries the token. Later polls report "accepted"
        // without it.
        Answer second = call("GET", "/v1/pair?id=" + asked.body.getString("id"), null, null);
        assertEquals(64, first.body.getString("token").length());
        assertEquals("accepted", second.body.getString("state"));
        assertFalse(second.body.has("token"));
        // An account that is not a full address is rejected with 400.
        assertEquals(400, call("POST", "/v1/pair", "{\"account\":\"0x12\"}", null).status);
    }

    @Test
    public void foreignOriginsAndHostsAreRefusedAndPreflightIsAnswered() throws Exception {
        startLink();
        // A page from a foreign origin gets 403 and no CORS header.
        Answer foreign = http("GET", "/v1/hello", null, null, "https://evil.example", "127.0.0.1:38471");
        assertEquals(403, foreign.status);
        assertFalse(foreign.head.contains("Access-Control-Allow-Origin"));
        // Requests with no Origin, a foreign Host header or a localhost page origin are refused as
        // well.
        assertEquals(403, http("GET", "/v1/hello", null, null, null, "127.0.0.1:38471").status);
        assertEquals(403, http("GET", "/v1/hello", null, null, PAGE, "evil.example:38471").status);
        assertEquals(403, http("GET", "/v1/hello", null, null, "http://localhost:8080", "127.0.0.1:38471").status);

        // The preflight answers 204, echoes the allowed origin and lists the authorization header.
        Answer preflight = http("OPTIONS", "/v1/status", null, null, PAGE, "localhost:38471");
        assertEquals(204, preflight.status);
        assertTrue(preflight.head.contains("Access-Control-Allow-Origin: " + PAGE));
        assertTrue(preflight.head.contains("authorization"));
    }
}
