/*
 * Puts keys with fewer « characters first; for instance "z" sorts before "a«b»", while keys with
 * equal counts fall back to String.compareTo.
 */
package com.talberel.base.swaggerext.utils;

import cn.hutool.core.util.StrUtil;

import java.util.Comparator;

/**
 * @Description: 按 key 中 « 的个数排序，个数相同时按字典序
 */
public class MapKeyComparator implements Comparator<String> {

    @Override
    public int compare(String key1, String key2) {
        int count1 = StrUtil.count(key1, "«");
        int count2 = StrUtil.count(key2, "«");
        if (count1 == count2) {
            return key1.compareTo(key2);
        } else if (count1 > count2) {
            return 1;
        } else {
            return -1;
        }
    }
}
