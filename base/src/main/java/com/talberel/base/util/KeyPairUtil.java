/*
 * Issues short-lived RSA key pairs so a client can encrypt data that only the server can decrypt.
 * generateKeyPair creates a pair, stores both Base64 keys in a Redis hash under keyPair:<uuid>,
 * and returns only the uuid and the public key. decrypt later looks up the private key by that
 * uuid, so it must run before the hash expires or is removed by delKey. encrypt works with any
 * supplied public key and needs no stored state.
 */
package com.talberel.base.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import com.talberel.base.dto.KeyPairDTO;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description :   非对称加密 rsa
 */

@Component
public class KeyPairUtil {

    private static final Logger log = LoggerFactory.getLogger(KeyPairUtil.class);

    @Autowired
    private RedisUtil redisUtil;

    /**
     * 5 * 60 = 300, passed as the lifetime of each stored key-pair hash.
     */
    private static final long EXPIRE_TIME = 5 * 60L ;

    private static final String PRIVATE_KEY = "privateKey";

    private static final String PUBLIC_KEY = "publicKey";

    private static final String REDIS_KEY = "key";

    /**
     * Hash key format: uuid u becomes keyPair:u.
     */
    private static final String REDIS_KEY_PRE = "keyPair:%s";


    public KeyPairDTO generateKeyPair() {
        Map<String, Object> keyPair = new HashMap<>(3);
        RSA rsa = SecureUtil.rsa();
        String publicKeyBase64 = rsa.getPublicKeyBase64();
        String privateKeyBase64 = rsa.getPrivateKeyBase64();
        keyPair.put(PRIVATE_KEY, privateKeyBase64);
        keyPair.put(PUBLIC_KEY, publicKeyBase64);
        // 有效期 5 分钟
        String key = SecureUtil.simpleUUID();
        redisUtil.hmset(getRedisKey(key), keyPair, EXPIRE_TIME);
        log.info("generateKeyPair with key :[{}]", key);
        KeyPairDTO keyPairDTO = new KeyPairDTO();
        keyPairDTO.setKey(key);
        keyPairDTO.setPublicKey(publicKeyBase64);
        // The private key is not put into the returned DTO and stays only in Redis.
        return keyPairDTO;
    }

    public String encrypt(String publicKey, String plainText) {
        // An empty public key or an empty text returns an empty string instead of throwing.
        if (StrUtil.isEmpty(publicKey) || StrUtil.isEmpty(plainText))
            return "";
        // With a null private key, the RSA object holds only the given public key, which is enough
        // to encrypt.
        RSA rsa = SecureUtil.rsa(null, publicKey);
        byte[] encrypt = rsa.encrypt(StrUtil.bytes(plainText, CharsetUtil.CHARSET_UTF_8), KeyType.PublicKey);
        // The ciphertext is returned as Base64 text, which is the form decrypt decodes.
        return StrUtil.str(Base64.encode(encrypt), CharsetUtil.CHARSET_UTF_8);
    }


    public String decrypt(String key, String encrypt){
        String redisKey = getRedisKey(key);
        // If the pair is missing because it expired or was deleted, or if its private key is
        // empty, an error is logged and an empty string is returned.
        if (redisUtil.hHasKey(redisKey, PRIVATE_KEY)) {
            String privateKey = (String) redisUtil.hget(redisKey, PRIVATE_KEY);
            if (StrUtil.isNotEmpty(privateKey)) {
                RSA rsa = SecureUtil.rsa(privateKey, null);
                // The input must be the Base64 text produced by encrypt with the matching public
                // key.
                byte[] decode = Base64.decode(encrypt);
                byte[] decrypt = rsa.decrypt(decode, KeyType.PrivateKey);
                return StrUtil.str(decrypt, CharsetUtil.CHARSET_UTF_8);
            } else {
                log.error(" privateKey of keyPair :[{}]  is null or empty ", key);
            }
            return "";
        } else {
            log.error(" redis has not this keyPair :[{}] ", key);
            return "";
        }
    }

    public String getRedisKey(String key){
        return String.format(REDIS_KEY_PRE, key);
    }


    /**
     * Removes the whole hash, so later decrypt calls with this key log an error and return an
     * empty string.
     */
    public void delKey(String key) {
        redisUtil.del(getRedisKey(key));
    }
}
