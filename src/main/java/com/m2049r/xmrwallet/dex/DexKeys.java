/*
 * Keeps one password-protected secret in trading-keys.json and an in-memory seed derived from it.
 * create draws 16 random bytes, and restore gets them from a word phrase. store encrypts them with
 * AES-GCM under a 32-byte key that DexNative.passwordKey derives from the password and a fresh
 * salt, then writes salt, cost settings, nonce and ciphertext as JSON. unlock decrypts the bytes
 * and turns them into the seed through DexMnemonic; lock later zeroes that seed. Every non-private
 * method except exist is synchronized, so seed and the cached word list are used by one thread at
 * a time.
 */
package com.m2049r.xmrwallet.dex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class DexKeys {
    private static final String SCHEMA = "monzero-android-dex-keys-v1";
    /**
     * These cost settings are written into each new file. open reads them back from the file, so
     * changing them affects only files created afterwards.
     */
    private static final int OPERATIONS = 3;
    private static final int MEMORY_MIB = 64;

    private final Context context;
    private final File file;
    /**
     * Null while locked. It is set only after a successful create, restore or unlock.
     */
    private byte[] seed;
    private List<String> list;

    DexKeys(Context context, File directory) {
        this.context = context.getApplicationContext();
        file = new File(directory, "trading-keys.json");
    }

    boolean exist() { return file.isFile(); }

    synchronized boolean ready() { return seed != null; }

    synchronized String seedHex() { return seed == null ? null : DexFiles.hex(seed); }

    synchronized void lock() {
        if (seed != null) Arrays.fill(seed, (byte) 0);
        seed = null;
    }

    private List<String> wordList() throws Exception {
        if (list != null) return list;
        List<String> value = new ArrayList<>(2048);
        // Skips blank lines and trims entries. Anything other than exactly 2048 words throws, and
        // only a complete list is cached.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("dex/bip39-english.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) if (!line.trim().isEmpty()) value.add(line.trim());
        }
        if (value.size() != 2048) throw new IllegalStateException("word list");
        list = value;
        return value;
    }

    private static byte[] key(String password, byte[] salt, int operations, int memoryMiB) throws Exception {
        byte[] utf8 = password.getBytes("UTF-8");
        // The memory cost is passed as memoryMiB times 1024, so the default 64 becomes 65536.
        byte[] value = DexNative.passwordKey(utf8, salt, memoryMiB * 1024, operations);
        Arrays.fill(utf8, (byte) 0);
        if (value == null || value.length != 32) throw new IllegalStateException("password hash");
        return value;
    }

    synchronized boolean create(String password) {
        // Refuses to overwrite an existing file and rejects a null or empty password.
        if (exist() || password == null || password.isEmpty()) return false;
        SecureRandom random = new SecureRandom();
        byte[] entropy = new byte[16];
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        random.nextBytes(entropy);
        return store(entropy, salt, nonce, random, password);
    }

    synchronized boolean restore(String words, String password) {
        if (exist() || password == null || password.isEmpty()) return false;
        try {
            byte[] entropy = DexMnemonic.entropy(words, wordList());
            if (entropy == null) return false;
            // A phrase that DexMnemonic.entropy rejects returns false without writing anything.
            return store(entropy, new byte[16], new byte[12], new SecureRandom(), password);
        } catch (Exception ignored) {
            return false;
        }
    }

    // Seals the entropy with a password-derived key; the schema name is bound as AAD.
    private boolean store(byte[] entropy, byte[] salt, byte[] nonce, SecureRandom random, String password) {
        byte[] key = null;
        try {
            random.nextBytes(salt);
            random.nextBytes(nonce);
            key = key(password, salt, OPERATIONS, MEMORY_MIB);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(SCHEMA.getBytes("UTF-8"));
            // With a 128-bit tag, the 16 entropy bytes seal to 32 bytes, the length that open
            // demands.
            byte[] sealed = cipher.doFinal(entropy);
            JSONObject json = new JSONObject();
            json.put("schema", SCHEMA);
            json.put("salt", DexFiles.hex(salt));
            json.put("operations", OPERATIONS);
            json.put("memoryMiB", MEMORY_MIB);
            json.put("nonce", DexFiles.hex(nonce));
            json.put("sealed", DexFiles.hex(sealed));
            // The seed is derived before the write but replaces the current one only after the
            // file is written. A failed write zeroes it and keeps the old state.
            byte[] secret = DexMnemonic.seed(DexMnemonic.words(entropy, wordList()));
            if (!DexFiles.write(file, json.toString())) {
                Arrays.fill(secret, (byte) 0);
                return false;
            }
            lock();
            seed = secret;
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // The caller's entropy array is zeroed here, so it cannot be reused after store
            // returns.
            Arrays.fill(entropy, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
        }
    }

    private byte[] open(String password) {
        JSONObject json = DexFiles.readJson(file, 4096);
        byte[] key = null;
        // Reads at most 4096 bytes and requires the matching schema and a non-empty password.
        if (json == null || !SCHEMA.equals(json.optString("schema")) || password == null || password.isEmpty()) return null;
        byte[] salt = DexFiles.unhex(json.optString("salt"));
        byte[] nonce = DexFiles.unhex(json.optString("nonce"));
        byte[] sealed = DexFiles.unhex(json.optString("sealed"));
        int operations = json.optInt("operations");
        int memoryMiB = json.optInt("memoryMiB");
        // Lengths must match what store writes: a 16-byte salt, a 12-byte nonce and 32 sealed
        // bytes.
        if (salt == null || salt.length != 16 || nonce == null || nonce.length != 12 || sealed == null || sealed.length != 32)
            return null;
        try {
            key = key(password, salt, operations, memoryMiB);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(SCHEMA.getBytes("UTF-8"));
            // A wrong password or an altered file fails the GCM tag check and throws, so null is
            // returned.
            return cipher.doFinal(sealed);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (key != null) Arrays.fill(key, (byte) 0);
        }
    }

    synchronized boolean unlock(String password) {
        byte[] entropy = open(password);
        if (entropy == null) return false;
        try {
            byte[] secret = DexMnemonic.seed(DexMnemonic.words(entropy, wordList()));
            // The previous seed is replaced only once the new one is derived; a failure leaves it
            // intact.
            lock();
            seed = secret;
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            Arrays.fill(entropy, (byte) 0);
        }
    }

    synchronized String words(String password) {
        byte[] entropy = open(password);
        if (entropy == null) return null;
        try {
            // Returns the phrase for the stored entropy without changing the unlocked seed.
            return DexMnemonic.words(entropy, wordList());
        } catch (Exception ignored) {
            return null;
        } finally {
            Arrays.fill(entropy, (byte) 0);
        }
    }
}
