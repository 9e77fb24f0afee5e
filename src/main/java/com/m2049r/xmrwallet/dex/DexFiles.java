/*
 * Static helpers for the package: owner-only directories, whole-file reads with a size cap, file
 * replacement through a synced temporary copy, lowercase hex encoding and decoding, and conversion
 * between integer smallest-unit strings and decimal text at a given precision. On any failure the
 * readers return null and the writers return false, so callers only check for those values.
 */
package com.m2049r.xmrwallet.dex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class DexFiles {
    private DexFiles() {}

    /**
     * Clears read, write and execute for everyone, then grants them to the owner only. Only
     * directory creation and the owner grants decide the result.
     */
    static boolean privateDir(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        dir.setReadable(false, false);
        dir.setWritable(false, false);
        dir.setExecutable(false, false);
        return dir.setReadable(true, true) && dir.setWritable(true, true) && dir.setExecutable(true, true);
    }

    static byte[] read(File file, int maximum) {
        // The size is checked before allocating, so an oversized file is never loaded and the int
        // cast below stays in range.
        if (!file.isFile() || file.length() > maximum) return null;
        try (InputStream input = new FileInputStream(file)) {
            int length = (int) file.length();
            byte[] out = new byte[length];
            int position = 0;
            // A read may return a short count, so this loops. If the stream ends early, as when
            // the file shrank, the result is null.
            while (position < length) {
                int read = input.read(out, position, length - position);
                if (read < 0) break;
                position += read;
            }
            return position == length ? out : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static byte[] readProc(File file) {
        try (InputStream input = new FileInputStream(file)) {
            byte[] out = new byte[4096];
            // Makes one read of at most 4096 bytes. Anything beyond it is dropped, and reading
            // nothing gives null.
            int read = input.read(out);
            return read > 0 ? Arrays.copyOf(out, read) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static JSONObject readJson(File file, int maximum) {
        byte[] value = read(file, maximum);
        if (value == null) return null;
        try { return new JSONObject(new String(value, "UTF-8")); } catch (Exception ignored) { return null; }
    }

    // Writes to a temporary file first and renames it over the target.
    static boolean write(File file, byte[] value) {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(value);
            output.getFD().sync();
        } catch (Exception ignored) {
            temporary.delete();
            return false;
        }
        // The copy is narrowed to owner read and write before the rename, so the target appears
        // with those permissions. A failed rename removes the temporary copy and leaves the target
        // as it was.
        temporary.setReadable(false, false);
        temporary.setReadable(true, true);
        temporary.setWritable(false, false);
        temporary.setWritable(true, true);
        if (temporary.renameTo(file)) return true;
        temporary.delete();
        return false;
    }

    static boolean write(File file, String value) {
        try { return write(file, value.getBytes("UTF-8")); } catch (Exception ignored) { return false; }
    }

    static String hex(byte[] value) {
        char[] table = "0123456789abcdef".toCharArray();
        char[] out = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            // Writes the high nibble first: 0xA5 gives b>>4 = 10 and b&15 = 5, so "a5".
            int b = value[i] & 0xff;
            out[i * 2] = table[b >> 4];
            out[i * 2 + 1] = table[b & 15];
        }
        return new String(out);
    }

    static byte[] unhex(String value) {
        // Null, odd length or any non-hex character gives null. Either case is accepted, so "0aFf"
        // yields 0x0a, 0xff.
        if (value == null || (value.length() & 1) != 0) return null;
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) return null;
            out[i] = (byte) (high * 16 + low);
        }
        return out;
    }

    static String units(String value, int precision) {
        String digits = value == null || value.isEmpty() ? "0" : value;
        // Left-pads so there is at least one whole digit. ("5", 3) becomes "0005", with whole "0"
        // and fraction "005", so "0.005". ("1500", 3) gives "1" and "500", trimmed to "5", so
        // "1.5".
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() <= precision) padded.insert(0, '0');
        String whole = padded.substring(0, padded.length() - precision);
        String fraction = padded.substring(padded.length() - precision);
        int end = fraction.length();
        while (end > 0 && fraction.charAt(end - 1) == '0') end--;
        fraction = fraction.substring(0, end);
        return fraction.isEmpty() ? whole : whole + "." + fraction;
    }

    static String atomic(String value, int precision) {
        if (value == null) return null;
        // Accepts up to 30 whole digits with an optional point and 1 to 30 fraction digits, so
        // "1." and signs fail.
        Matcher matcher = Pattern.compile("\\A([0-9]{1,30})(\\.([0-9]{1,30}))?\\z")
                .matcher(value.trim());
        if (!matcher.matches()) return null;
        String fraction = matcher.group(3) == null ? "" : matcher.group(3);
        // Extra fraction digits would be lost, so the input is refused rather than rounded.
        if (fraction.length() > precision) return null;
        StringBuilder out = new StringBuilder(matcher.group(1));
        out.append(fraction);
        for (int i = fraction.length(); i < precision; i++) out.append('0');
        // Strips leading zeros but keeps one digit. ("1.5", 3) builds "1500". ("0.005", 3) builds
        // "0005" and ends as "5". Any zero amount ends as "0" and returns null.
        int start = 0;
        while (start < out.length() - 1 && out.charAt(start) == '0') start++;
        value = out.substring(start);
        return "0".equals(value) ? null : value;
    }
}
