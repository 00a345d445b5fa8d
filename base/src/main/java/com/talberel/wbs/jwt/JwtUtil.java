/*
 * Checks and reads JWTs with a secret that Spring injects once into a static field, so the static
 * methods can be called from anywhere once this bean exists.
 */
package com.talberel.wbs.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 校验登录服务签发的 token（HMAC256，密钥为 token.secret）
 */
@Component
public class JwtUtil {

    private static String secret;

    /**
     * Spring calls this setter when it creates the bean, and static callers depend on that having
     * happened first.
     */
    @Value("${token.secret}")
    public void setSecret(String secret) {
        JwtUtil.secret = secret;
    }

    /**
     * 签名正确且未过期时返回 true
     */
    public static boolean verify(String token) {
        try {
            JWT.require(Algorithm.HMAC256(secret)).build().verify(token);
            return true;
        } catch (JWTVerificationException e) {
            return false;
        }
    }

    /**
     * 读取 token 中的信息，无需 secret
     */
    public static String getClaim(String token, String claim) {
        try {
            // Decoding checks neither signature nor expiry, so call verify first when the claim
            // must be relied on; an absent claim makes asString return null.
            return JWT.decode(token).getClaim(claim).asString();
        } catch (JWTDecodeException e) {
            return null;
        }
    }
}
