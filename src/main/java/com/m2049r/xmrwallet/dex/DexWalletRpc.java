/*
 * Starts, tracks and stops a wallet RPC helper process that listens only on loopback. `start`
 * checks the daemon address and private directories, ends any helper left by an earlier run
 * through the pid file, deletes stale login files and checks that the port is free. It then
 * launches the binary with a cleared environment, drains its output on a daemon thread and records
 * its pid beside the directory. `stop` detaches the process at once and then signals it and waits
 * on a background thread, so `start` can run again right away. The login file and pid record are
 * only deleted if the record still names the process that was stopped.
 */
package com.m2049r.xmrwallet.dex;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Owns the private wallet-rpc helper process. */
final class DexWalletRpc {

    final File dir;
    final int port;
    private Process process;

    DexWalletRpc(final File dir, final int port) {
        this.dir = dir;
        this.port = port;
    }

    /** An OS-allocated loopback port, or 0 when there is none to give. */
    static int freePort() {
        // Binding port 0 makes the OS pick a port; the socket is closed on return, so the port is
        // only known free at that moment.
        try (final var socket = new ServerSocket(
                0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (final Exception ignored) {
            return 0;
        }
    }

    /** Whether a loopback port can be bound right now. */
    static boolean portFree(final int port) {
        try {
            new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
            return true;
        } catch (final Exception ignored) {
            return false;
        }
    }

    /** Whether the login file exists and the port accepts a loopback connection. */
    boolean listening() {
        // Both conditions are needed; the connect attempt waits at most 300 ms.
        if (!loginFile().isFile()) return false;
        try (final var socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 300);
            return true;
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * The port kept for this directory: a valid saved one wins, otherwise the chosen one
     * is saved and returned.
     */
    static int keptPort(final File portFile, final int chosen) {
        // A saved "18090" is returned as 18090. A saved "80" or unparseable text is ignored, and
        // the chosen port is written and returned; a chosen 0 is returned but not written.
        final var saved = DexFiles.read(portFile, 16);
        if (saved != null) {
            try {
                final int port = Integer.parseInt(new String(saved).trim());
                if (port > 1024 && port < 65536) return port;
            } catch (final NumberFormatException ignored) {
            }
        }
        if (chosen > 0) DexFiles.write(portFile, String.valueOf(chosen));
        return chosen;
    }

    File loginFile() {
        // The port is part of the name, so each port has its own login file; `start` deletes every
        // such file.
        return new File(dir, "monzero-wallet-rpc." + port + ".login");
    }

    File pidFile() {
        // Kept beside the helper directory, not inside it.
        return new File(dir.getParentFile(), dir.getName() + ".pid");
    }

    synchronized boolean running() {
        if (process == null) return false;
        try {
            // `exitValue` throws while the process is still alive, and that exception is what
            // makes this return true.
            process.exitValue();
            return false;
        } catch (final IllegalThreadStateException alive) {
            return true;
        }
    }

    private static int pidOf(final Process process) {
        // This reads "pid=N" from the process's string form and gives 0 when the text has none.
        final Matcher matcher = Pattern.compile("pid=([0-9]+)").matcher(String.valueOf(process));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * Ends a helper left behind by a process that died without running its cleanup.  Only a
     * process whose command line names the binary and this wallet directory is signalled.
     */
    static void stopLeftover(final File pidFile, final File binary, final File dir) {
        final var saved = DexFiles.read(pidFile, 16);
        if (saved == null) return;
        try {
            final int pid = Integer.parseInt(new String(saved).trim());
            final var cmdline = DexFiles.readProc(new File("/proc/" + pid + "/cmdline"));
            // The helper is only signalled when its command line contains both the binary name and
            // this directory's wallets path, so a reused pid that runs something else is left
            // alone.
            if (pid > 1 && cmdline != null) {
                final var command = new String(cmdline, "UTF-8").replace('\0', '\n');
                if (command.contains(binary.getName())
                        && command.contains(new File(dir, "wallets").getPath())) {
                    // Signal 15 (SIGTERM) comes first, followed by up to 50 × 100 ms = 5 s of
                    // polling `/proc`, and only then a kill.
                    android.os.Process.sendSignal(pid, 15);
                    for (int i = 0; i < 50
                            && new File("/proc/" + pid).exists(); i++) {
                        Thread.sleep(100L);
                    }
                    if (new File("/proc/" + pid).exists())
                        android.os.Process.killProcess(pid);
                }
            }
        } catch (final Exception ignored) {
        }
        // The record is removed whether or not it could be used.
        pidFile.delete();
    }

    synchronized boolean start(
            final File binary,
            final String daemon,
            final String layoutFlag
    ) {
        // This refuses when a process is already held, the port is not positive or the daemon
        // address fails validation.
        if (process != null || port <= 0 || !DexConfig.daemonAddress(daemon))
            return false;
        final var walletDir = new File(dir, "wallets");
        if (!DexFiles.privateDir(dir) || !DexFiles.privateDir(walletDir))
            return false;
        // A leftover helper is ended before the login files are cleared and before the port is
        // checked, because it may still hold that port.
        stopLeftover(pidFile(), binary, dir);

        final var logins = dir.listFiles((parent, name) ->
                name.startsWith("monzero-wallet-rpc.") && name.endsWith(".login")
        );
        if (logins != null) {
            for (final var stale : logins) stale.delete();
        }

        if (!portFree(port))
            return false;
        final List<String> command = new ArrayList<>();
        command.add(binary.getAbsolutePath());
        // Optional extra switch placed right after the binary.
        if (!layoutFlag.isEmpty())
            command.add(layoutFlag);
        command.add("--wallet-dir");
        command.add(walletDir.getPath());
        command.add("--daemon-address");
        command.add(daemon);
        command.add("--rpc-bind-ip");
        command.add("127.0.0.1");
        command.add("--rpc-bind-port");
        command.add(String.valueOf(port));
        command.add("--non-interactive");
        command.add("--max-concurrency");
        command.add("2");
        command.add("--log-file");
        command.add(new File(dir, "rpc.log").getPath());
        command.add("--max-log-file-size");
        command.add("1048576");
        command.add("--max-log-files");
        command.add("2");

        try {
            final var builder = new ProcessBuilder(command);
            builder.directory(dir);
            // The child sees only LANG and HOME; the home is the helper directory.
            builder.environment().clear();
            builder.environment().put("LANG", "C");
            builder.environment().put("HOME", dir.getPath());
            // Stderr is merged into stdout so that the single drainer thread keeps both streams
            // from filling up and blocking the child.
            builder.redirectErrorStream(true);
            process = builder.start();
            // Stdin is closed at once, so the child reads end-of-file.
            process.getOutputStream().close();
            final Process started = process;
            final var drainer = new Thread(() -> {
                try (final var output = started.getInputStream()) {
                    final var ignored = new byte[1024];
                    while (output.read(ignored) >= 0) {
                    }
                } catch (final Exception ignored) {
                }
            });
            // As a daemon thread, the drainer never keeps the app's process alive.
            drainer.setDaemon(true);
            drainer.start();
            final int pid = pidOf(process);
            // When no pid can be parsed, no record is written, and `stop` falls back to `destroy`.
            if (pid > 0) DexFiles.write(pidFile(), String.valueOf(pid));
            return true;
        } catch (final Exception e) {
            process = null;
            return false;
        }
    }

    synchronized void stop() {
        final var helper = process;
        // The field is cleared before signalling, so `running` turns false and a new `start` is
        // allowed at once.
        process = null;
        if (helper == null) return;
        final int pid = pidOf(helper);
        // Signal the exact pid and wait for the exit on a separate thread.
        new Thread(() -> {
            try {
                if (pid > 0) android.os.Process.sendSignal(pid, 15);
                else helper.destroy();
                // This waits up to 100 × 100 ms = 10 s for an exit, then calls `destroy`
                // regardless.
                for (int i = 0; i < 100; i++) {
                    try {
                        helper.exitValue();
                        break;
                    } catch (final IllegalThreadStateException running) {
                        Thread.sleep(100);
                    }
                }
            } catch (final Exception ignored) {
            }
            helper.destroy();
            // The files are left to a helper started here since then: the record names it now.
            final var saved = DexFiles.read(pidFile(), 16);
            // If a newer helper has since written its pid, the record no longer matches and its
            // files are kept.
            if (saved != null && new String(saved).trim().equals(String.valueOf(pid))) {
                loginFile().delete();
                pidFile().delete();
            }
        }).start();
    }
}
