/*
 * Reads the material pre-download start and end times from the Redis CONFIG hash, where each is
 * stored as BaseCode JSON. A missing entry falls back to 00:00:00 for the start or 23:59:59 for
 * the end.
 */
package com.talberel.base.util;

import com.alibaba.fastjson.JSON;
import com.talberel.base.enumType.EnumBaseCodeType;
import com.talberel.config.entity.BaseCode;
import com.talberel.config.enumModel.EnumBusinessConfig;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 物料预下发时间段，格式为 开始时间-结束时间
 */
@Component
public class PlanPreDownLoadUtil {
    @Autowired
    private RedisUtil redisUtil;

    public String getPreDownLoadTime(){
        Object startTimeObj = redisUtil.hget(EnumBaseCodeType.CONFIG.getType(), EnumBusinessConfig.MATERIAL_DOWNLOAD_START_TIME.getCode());
        String downStartTime = "00:00:00";

        if (Optional.ofNullable(startTimeObj).isPresent()){
            // The entry is parsed as JSON and its codeValue is used unchanged; no check is made on
            // the time format.
            BaseCode baseCode = JSON.parseObject(String.valueOf(startTimeObj), BaseCode.class);
            downStartTime = baseCode.getCodeValue();
        }

        Object endTimeObj = redisUtil.hget(EnumBaseCodeType.CONFIG.getType(), EnumBusinessConfig.MATERIAL_DOWNLOAD_END_TIME.getCode());
        String downEndTime = "23:59:59";
        if (Optional.ofNullable(endTimeObj).isPresent()){
            BaseCode baseCode = JSON.parseObject(String.valueOf(endTimeObj), BaseCode.class);
            downEndTime = baseCode.getCodeValue();
        }


        // With no entries this gives 00:00:00-23:59:59; with only a start of 08:00:00 it gives
        // 08:00:00-23:59:59.
        return String.join("-", downStartTime, downEndTime);
    }


}
