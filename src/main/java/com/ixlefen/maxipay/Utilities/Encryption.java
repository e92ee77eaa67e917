/*
 * Signs a request by taking the HmacSHA256 of a salt keyed with an app key and returning the
 * digest as hex.
 */
package com.ixlefen.maxipay.Utilities;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

    /**
     * The request signature: the HmacSHA256 of the salt under the app key, in hex.
     */
    public static String hmac(String salt, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(salt.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints each byte unsigned as two lowercase digits, so -1 becomes ff and 10
                // becomes 0a, and the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
