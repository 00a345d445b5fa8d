/*
 * Query filter whose guide status picks the online or the offline report headers.
 */
package com.talberel.device.dto;

import lombok.Data;

@Data
public class DeviceReportDTO {

    /** 1 在线，其它 离线 */
    private Long guideStatus;
}
