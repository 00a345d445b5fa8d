/*
 * Holds shared string constants, here a Redis key prefix.
 */
package com.talberel.wbs.constant;

public class Constants {

    /** 用户重复登录校验缓存前缀 */
    public static final String USER_REPEAT_LOGIN = "sims:repeat_login";
}
