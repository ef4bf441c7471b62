package com.jalralin.driver.helper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * The signature header (and the autocomplete hash): the lower-case hex MD5 of a text that ends
 * with the secret. Callers build the text themselves; ApiClient signs the query text plus the
 * secret, and an empty parameter set is signed as "{}" plus the secret.
 */
public class RequestSigner {

    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The map's own text, e.g. "{tenant_login=t, worker_login=7}", in its iteration order.
     */
    public static String sign(Map<String, String> params, String secret) {
        return sign(String.valueOf(params) + secret);
    }
}
