/*
 * Runs an external program as a one-shot JSON request and response, then posts the parsed answer
 * or null to the given Handler. run stamps a deadline into the request, then moves to a pooled
 * thread. There it starts the program with an emptied environment, writes the request to its stdin
 * and reads stdout up to a byte cap. A guard thread enforces the time limit and another thread
 * drains stderr. The answer is kept only if it is JSON with the expected schema and a boolean ok,
 * and lastFailure records a short reason for a null result.
 */
package com.m2049r.xmrwallet.dex;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class DexHelper {
    interface Done {
        void done(JSONObject response);
    }

    static final String REQUEST_SCHEMA = "monzero-xmz-evm-helper-request-v1";
    static final String RESPONSE_SCHEMA = "monzero-xmz-evm-helper-response-v1";

    private final File program;
    private final File workDir;
    private final Handler handler;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Every run sets this before parsing, so even a successful run leaves text here. Read it only
     * after the callback got null; overlapping runs overwrite each other.
     */
    private volatile String lastFailure = "";

    DexHelper(File program, File workDir, Handler handler) {
        this.program = program;
        this.workDir = workDir;
        this.handler = handler;
    }

    String lastFailure() { return lastFailure; }

    boolean available() { return program.isFile() && program.canExecute(); }

    void shutdown() { pool.shutdownNow(); }

    void run(JSONObject request, long timeoutMs, int maxBytes, Done done) {
        byte[] input;
        try {
            // Tells the helper to finish ten seconds before the kill timer, but never under five
            // seconds. 60000 ms gives 50, and 12000 ms gives 2, which is raised to 5. This changes
            // the caller's request object.
            request.put("deadlineSecs", Math.max(5L, timeoutMs / 1000L - 10L));
            input = request.toString().getBytes("UTF-8");
        } catch (Exception ignored) {
            // The callback still runs on the handler's thread, with null.
            handler.post(() -> done.done(null));
            return;
        }
        pool.execute(() -> {
            Process active = null;
            JSONObject response = null;
            try {
                ProcessBuilder builder = new ProcessBuilder(program.getAbsolutePath());
                builder.directory(workDir);
                // Only LANG=C reaches the helper; nothing from the app's environment is passed on.
                builder.environment().clear();
                builder.environment().put("LANG", "C");
                active = builder.start();
                Process process = active;
                AtomicBoolean timedOut = new AtomicBoolean(false);
                // Kills the helper once the time limit has passed.
                Thread guard = new Thread(() -> {
                    try {
                        Thread.sleep(timeoutMs);
                        // The flag is set before destroy, so the worker can tell a kill by the
                        // timer from an ordinary exit.
                        timedOut.set(true);
                        process.destroy();
                    } catch (InterruptedException ignored) {}
                });
                guard.setDaemon(true);
                guard.start();
                // Drains stderr so the helper never blocks on a full pipe.
                Thread errorReader = new Thread(() -> {
                    try (InputStream stream = process.getErrorStream()) {
                        byte[] chunk = new byte[1024];
                        while (stream.read(chunk) >= 0) {
                        }
                    } catch (Exception ignored) {}
                });
                errorReader.setDaemon(true);
                errorReader.start();
                // Closing stdin after the write gives the helper end-of-input for its request.
                try (OutputStream stdin = process.getOutputStream()) {
                    stdin.write(input);
                }
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                boolean overflow = false;
                try (InputStream stdout = process.getInputStream()) {
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = stdout.read(chunk)) >= 0) {
                        // Stops at the first chunk that would pass maxBytes. The process is then
                        // destroyed so it cannot stay blocked writing to a pipe nobody reads.
                        if (json.size() + count > maxBytes) {
                            overflow = true;
                            break;
                        }
                        json.write(chunk, 0, count);
                    }
                }
                if (overflow) process.destroy();
                int status = process.waitFor();
                guard.interrupt();
                // Picks the reason in this order: timeout, then overflow, then empty output, then
                // an unreadable answer.
                if (timedOut.get()) {
                    lastFailure = "it took longer than " + (timeoutMs / 1000L) + " seconds";
                } else if (overflow) {
                    lastFailure = "its answer was too long";
                } else if (json.size() == 0) {
                    lastFailure = "it stopped without an answer, code " + status;
                } else {
                    lastFailure = "its answer was not understood, code " + status;
                }
                if (!overflow && !timedOut.get()) {
                    response = new JSONObject(new String(json.toByteArray(), "UTF-8").trim());
                    // A reply with another schema, or with ok missing or not a boolean, is
                    // rejected.
                    if (!RESPONSE_SCHEMA.equals(response.optString("schema"))
                            || !(response.opt("ok") instanceof Boolean)) response = null;
                }
            } catch (Exception failed) {
                // An answer that was not JSON keeps the text set before parsing.
                if (active == null) lastFailure = "it could not be started";
                else if (!(failed instanceof JSONException)) lastFailure = "it failed: " + failed;
                response = null;
            } finally {
                // On every path, including exceptions, the request bytes are zeroed and the
                // process is destroyed.
                Arrays.fill(input, (byte) 0);
                if (active != null) active.destroy();
            }
            JSONObject result = response;
            handler.post(() -> done.done(result));
        });
    }
}
