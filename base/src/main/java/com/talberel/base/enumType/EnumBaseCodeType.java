/*
 * Has a single constant; getType returns the Redis key string given to its constructor.
 */
package com.talberel.base.enumType;

/**
 * 基础编码在 redis 中的 hash key
 */
public enum EnumBaseCodeType {

    CONFIG("sims:base_code:config");

    private final String type;

    EnumBaseCodeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
