/*
 * Holds one device log row: time, device, place, department and status text.
 */
package com.talberel.base.entity;

import java.util.Date;

import lombok.Data;

@Data
public class DeviceLog {

    private Date createDate;

    private String deviceName;

    private String placeName;

    private String departmentName;

    private String deviceStatus;
}
