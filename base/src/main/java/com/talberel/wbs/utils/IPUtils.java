/*
 * Delegates to Hutool's ServletUtil.getClientIP to find the request's client address.
 */
package com.talberel.wbs.utils;

import cn.hutool.extra.servlet.ServletUtil;

import javax.servlet.http.HttpServletRequest;

public class IPUtils {

    /**
     * 客户端 IP，经代理时取转发头中的地址
     */
    public static String getRemoteIpAddr(HttpServletRequest request) {
        return ServletUtil.getClientIP(request);
    }
}
