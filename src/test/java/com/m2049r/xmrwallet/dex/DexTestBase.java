package com.m2049r.xmrwallet.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.m2049r.xmrwallet.AppHost;
import com.m2049r.xmrwallet.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Starts the app's DEX link under AppHost and talks to its bridge over real HTTP. */
@RunWith(RobolectricTestRunner.class)
public abstract class DexTestBase {
    static final String PAGE = "https://dex.example";
    /**
     * The EVM account the page pairs with; payouts and returns are expected to reach it.
     */
    static final String ACCOUNT = "0x1111111111111111111111111111111111111111";
    AppHost host;

    /** Status, headers and JSON body of one bridge answer. */
    static final class Answer {
        int status;
        String head;
        JSONObject body;
    }

    @Before
    public void setUpHost() {
        host = new AppHost();
    }

    @After
    public void closeHost() {
        host.close();
        // Clears any network a subclass set, so the next test starts on the default.
        System.clearProperty("dex.network");
    }

    void waitFor(String what, BooleanSupplier condition, long seconds) {
        assertTrue("waiting for " + what, host.until(condition, seconds));
    }

    File root() {
        // Depends on DexConfig.networkFolder(), so any network property must be set before this is
        // called.
        return new File(new File(host.app.getFilesDir(), "dex"), DexConfig.networkFolder());
    }

    DexService service() {
        return DexService.get();
    }

    DexEngine engine() {
        return service().engine();
    }

    <T> T onEngine(java.util.concurrent.Callable<T> task) {
        // Hands the task to the engine's call method and returns its result; engine-side state in
        // these tests is read this way.
        return engine().call(task, null);
    }

    void startLink() {
        DexService.start(host.app);
        // Waits until the service exists and listens; calls made earlier would fail to connect.
        waitFor("the bridge", () -> service() != null && service().listening(), 30);
    }

    /**
     * Builds one HTTP/1.1 request by hand so a test can set or drop Origin, Authorization and Host
     * freely; a null token sends no Authorization header and a null origin no Origin.
     */
    static Answer http(String method, String path, String body, String token, String origin, String hostHeader)
            throws Exception {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: " + hostHeader + "\r\n");
        if (origin != null) request.append("Origin: ").append(origin).append("\r\n");
        if (token != null) request.append("Authorization: Bearer ").append(token).append("\r\n");
        request.append("Content-Length: ").append(data.length).append("\r\n\r\n");
        // This port must match the bridge's listening port.
        try (Socket socket = new Socket("127.0.0.1", 38471)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // Reads until the server closes the connection; a server that keeps it open runs into
            // the 30-second timeout, which throws.
            in.transferTo(all);
            String text = all.toString(StandardCharsets.UTF_8);
            // Head and body split at the first blank line, and the status code is the second word
            // of the status line, e.g. 200 from "HTTP/1.1 200 OK".
            int split = text.indexOf("\r\n\r\n");
            Answer answer = new Answer();
            answer.head = text.substring(0, split);
            answer.status = Integer.parseInt(answer.head.split(" ")[1]);
            String json = text.substring(split + 4);
            // An empty body becomes an empty JSONObject, so callers can use opt methods without a
            // null check.
            answer.body = json.isEmpty() ? new JSONObject() : new JSONObject(json);
            return answer;
        }
    }

    static Answer call(String method, String path, String body, String token) throws Exception {
        // Every test call comes from PAGE, with the bridge's own address as Host.
        return http(method, path, body, token, PAGE, "127.0.0.1:38471");
    }

    /** Taps the newest request notification, as the user would. */
    void openRequest() throws Exception {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent opens the screen the notification points to; host.step(0)
        // runs before anything reads the top screen.
        shadowOf(manager).getNotification(7102).contentIntent.send();
        host.step(0);
    }

    /** The DEX screen's status text. */
    String status() {
        return ((TextView) host.top().findViewById(R.id.dexStatus)).getText().toString();
    }

    String promptText(int id) {
        // Empty when the top screen is not a prompt, so waits keep polling instead of failing.
        return host.top() instanceof DexPromptActivity
                ? ((TextView) host.top().findViewById(id)).getText().toString() : "";
    }

    /** Pairs the page with the EVM account through the prompt's Accept button; gives the token. */
    String pair() throws Exception {
        Answer asked = call("POST", "/v1/pair", new JSONObject().put("account", ACCOUNT).toString(), null);
        assertEquals(200, asked.status);
        openRequest();
        // The prompt must show the same code the pair request returned.
        waitFor("the pairing prompt", () -> promptText(R.id.dexPromptCode).equals(asked.body.optString("code")), 30);
        assertTrue(host.tap("dexPromptYes"));
        waitFor("the accepted pairing", () -> Boolean.TRUE.equals(onEngine(() -> service().bridge().connected())), 30);
        // The pairing is polled with the id from the first answer and no token; the token comes
        // back once the pairing is accepted.
        Answer result = call("GET", "/v1/pair?id=" + asked.body.optString("id"), null, null);
        assertEquals("accepted", result.body.optString("state"));
        return result.body.optString("token");
    }

    /** Pairs, then puts the keys request that follows aside with "Not now". */
    String pairOnly() throws Exception {
        String token = pair();
        // Matches either the create or the unlock form of the keys prompt.
        waitFor("the keys screen", () -> promptText(R.id.dexPromptTitle).endsWith("trading keys"), 30);
        assertTrue(host.tap("dexPromptLater"));
        waitFor("the closed prompt", () -> !(host.top() instanceof DexPromptActivity), 30);
        return token;
    }
}
