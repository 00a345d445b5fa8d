/*
 * Checks passwords by computing a keyed hex digest of the password followed by its salt and
 * comparing it with a stored value. The digest uses the text's own UTF-8 bytes as the key, and its
 * algorithm name comes from the decrypted user.decode.HmacMD5 property.
 */
package com.talberel.base.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.digest.HMac;

import com.talberel.wbs.utils.EncryptionUtil;

import java.io.UnsupportedEncodingException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Description :  HMACMD5工具类
 */

@Component
public class HmacMD5Utils {

    @Value("${user.decode.HmacMD5}")
    private String hmacMD5 ;

    public String hMacMd5(String text) throws UnsupportedEncodingException {
        byte[] key =  text.getBytes("UTF-8");

        // 算法名取自解密后的配置，密钥为文本本身
        HMac mac = new HMac(EncryptionUtil.decrypt(hmacMD5), key);
        return mac.digestHex(text);
    }

    /**
     * The salt is appended directly with no separator, so ("ab","c") and ("a","bc") produce the
     * same digest.
     */
    public String hMacMd5(String password, String salt) throws UnsupportedEncodingException {
        return hMacMd5(password + salt);
    }




    /**
     * The comparison ignores case, so a stored hex digest matches whether it is upper- or
     * lower-case.
     */
    public boolean checkPwd(String password, String salt , String dbPassword) throws UnsupportedEncodingException {
        String md5 = hMacMd5(password, salt);
        return StrUtil.equalsIgnoreCase(md5, dbPassword);
    }

    /**
     * Returns a fresh random UUID in its 32-character form without hyphens.
     */
    public static String getSalt() {
        return SecureUtil.simpleUUID();
    }

}
