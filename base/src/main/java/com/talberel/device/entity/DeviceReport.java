/*
 * Holds one screen report row: code, name, report time and duration, exported as text cells.
 */
package com.talberel.device.entity;

import java.util.Date;

import lombok.Data;

@Data
public class DeviceReport {

    private String screenCode;

    private String screenName;

    private Date reportTime;

    /** 时长（秒） */
    private long duration;
}
