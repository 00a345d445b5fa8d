/*
 * Names configuration entries by code string; the tests use getCode as a field name inside the
 * base-code config hash.
 */
package com.talberel.config.enumModel;

/**
 * 业务配置编码
 */
public enum EnumBusinessConfig {

    /** 物料预下发开始时间 */
    MATERIAL_DOWNLOAD_START_TIME("material_download_start_time"),
    /** 物料预下发结束时间 */
    MATERIAL_DOWNLOAD_END_TIME("material_download_end_time");

    private final String code;

    EnumBusinessConfig(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
