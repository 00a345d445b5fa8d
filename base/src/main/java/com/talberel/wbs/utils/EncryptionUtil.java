/*
 * Decrypts configuration values: Hutool AES with a fixed key, built once at class load, turns
 * Base64 ciphertext back into text.
 */
package com.talberel.wbs.utils;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.crypto.SecureUtil;

/**
 * 配置项加密：配置文件中保存 AES 密文（Base64）
 */
public class EncryptionUtil {

    private static final byte[] KEY = "talberel-config!".getBytes(CharsetUtil.CHARSET_UTF_8);

    public static String decrypt(String text) {
        return SecureUtil.aes(KEY).decryptStr(text);
    }
}
