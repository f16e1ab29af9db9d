/*
 * Holds the standard Base64 alphabet as a 64-byte array, built once from its UTF-8 encoding when
 * the class loads.
 */
package io.buffer;

import okio.ByteString;

public abstract class Base64 {
    public static final byte[] BASE64;

    static {
        BASE64 = ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").toByteArray();
        ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
