/*
 * Turns a drawn pattern into the SHA-1 hex string under which it is stored and compared.
 */
package com.welrovan.smart.android.lock.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * A pattern is stored only as the SHA-1 of its cell indexes (row * 3 + column, one byte each).
 */
public class LockPatternUtils {

    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // Cell (1,2) becomes byte 5, so the diagonal (0,0),(1,1),(2,2) hashes the bytes 0, 4
            // and 8; the result is 40 lowercase hex characters.
            bytes[i] = (byte) (cell.row * 3 + cell.column);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
