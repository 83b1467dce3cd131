/*
 * Checks whether any of a package's signing certificates has an MD5 digest equal to a fixed
 * lowercase hex constant.
 */
package com.tapsdk.tapad;

import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureVerifier {
    // 微信正式版签名的 MD5
    private static final String WECHAT_SIGNATURE_MD5 = "18c867f0717aa67b2ab7347505ba07ed";

    public static boolean verify(Signature[] signatures) {
        // A null array gives false, and an empty array also gives false because the loop never
        // matches.
        if (signatures == null) {
            return false;
        }
        for (Signature signature : signatures) {
            // Calling equals on the constant lets a null digest result compare as false without a
            // NullPointerException.
            if (WECHAT_SIGNATURE_MD5.equals(md5(signature.toByteArray()))) {
                return true;
            }
        }
        return false;
    }

    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0 to 255 and written as two lowercase hex digits, so the
                // 16 digest bytes give 32 characters; for example, byte -1 becomes "ff" and byte
                // 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A null digest never equals the constant, so verify returns false when MD5 is
            // unavailable.
            return null;
        }
    }
}
