/*
 * Converts 16 bytes of entropy into a 12-word phrase and back, using a 4-bit SHA-256 checksum, and
 * derives a 64-byte seed from a phrase with PBKDF2-HMAC-SHA512. words and entropy are inverses for
 * the same 2048-entry list, in the BIP-39 layout. seed works on the phrase text alone and does not
 * check it against any list.
 */
package com.m2049r.xmrwallet.dex;

import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class DexMnemonic {
    private DexMnemonic() {
    }

    // 128 bits of entropy plus 4 checksum bits, split into 12 word indices of 11 bits each
    static String words(byte[] entropy, List<String> list) throws Exception {
        // 16 bytes give 128 bits, and 2048 = 2^11, so every 11-bit index lands inside the list.
        if (entropy.length != 16 || list.size() != 2048)
            throw new IllegalArgumentException("entropy");
        byte[] check = MessageDigest.getInstance("SHA-256").digest(entropy);
        // The 17 bytes hold 136 bits, but only the first 132 (12 × 11) are read, so only the top 4
        // bits of the checksum byte reach the last word.
        byte[] bits = Arrays.copyOf(entropy, 17);
        bits[16] = check[0];
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            int index = 0;
            for (int j = 0; j < 11; j++) {
                int bit = i * 11 + j;
                // Bits are read most significant first. For example, i = 1, j = 0 gives bit 11,
                // which is in byte 1 at shift 7 - 3 = 4.
                index = (index << 1) | ((bits[bit / 8] >> (7 - bit % 8)) & 1);
            }
            if (i > 0)
                out.append(' ');
            out.append(list.get(index));
        }
        Arrays.fill(bits, (byte) 0);
        return out.toString();
    }

    // returns null for unknown words or a wrong checksum
    static byte[] entropy(String phrase, List<String> list) throws Exception {
        // Case is folded and any run of whitespace splits once. A blank phrase trims to "", splits
        // into one empty part and fails the count check.
        String[] parts = phrase.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (parts.length != 12 || list.size() != 2048)
            return null;
        byte[] bits = new byte[17];
        for (int i = 0; i < 12; i++) {
            // The list must be in the same order that words used, because each index is its
            // position in the list.
            int index = list.indexOf(parts[i]);
            if (index < 0)
                return null;
            for (int j = 0; j < 11; j++) {
                int bit = i * 11 + j;
                if ((index >> (10 - j) & 1) != 0)
                    bits[bit / 8] |= 1 << (7 - bit % 8);
            }
        }
        byte[] entropy = Arrays.copyOf(bits, 16);
        byte[] check = MessageDigest.getInstance("SHA-256").digest(entropy);
        // Only bits 128–131 come from the phrase and the low 4 bits of byte 16 stay zero, so both
        // sides are masked with 0xf0.
        boolean valid = (bits[16] & 0xf0) == (check[0] & 0xf0);
        Arrays.fill(bits, (byte) 0);
        if (!valid) {
            Arrays.fill(entropy, (byte) 0);
            return null;
        }
        return entropy;
    }

    // PBKDF2-HMAC-SHA512 with salt "mnemonic", a single block and 2048 rounds
    static byte[] seed(String phrase) throws Exception {
        // NFKD normalization makes composed and decomposed forms of the same text give the same
        // password bytes.
        byte[] password = Normalizer.normalize(phrase, Normalizer.Form.NFKD).getBytes("UTF-8");
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(password, "HmacSHA512"));
        mac.update("mnemonic".getBytes("UTF-8"));
        // Block index 1 in big-endian is appended to the salt to form U1. One block is enough
        // because HMAC-SHA512 already yields 64 bytes.
        mac.update(new byte[]{0, 0, 0, 1});
        byte[] U = mac.doFinal();
        byte[] result = U.clone();
        // Each later round feeds the previous U back in and XORs it into the result. Together with
        // U1 this makes 2048 rounds.
        for (int i = 1; i < 2048; i++) {
            U = mac.doFinal(U);
            for (int j = 0; j < result.length; j++)
                result[j] ^= U[j];
        }
        Arrays.fill(password, (byte) 0);
        Arrays.fill(U, (byte) 0);
        return result;
    }
}
