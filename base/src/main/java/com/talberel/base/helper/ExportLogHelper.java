/*
 * Turns system logs, device logs, material reports and device reports into string tables for
 * spreadsheet export, each paired with a header builder that looks up localized column titles
 * through I18NService. A caller builds a header and a data table for the same report, and the two
 * match only by position, so the header's title order must follow the column indices the data
 * builder fills. Dates are written as yyyy-MM-dd HH:mm:ss, and durations in seconds become
 * day/hour/minute text through secondToTime.
 */
package com.talberel.base.helper;

import com.talberel.base.entity.DeviceLog;
import com.talberel.base.entity.SysLog;
import com.talberel.base.service.I18NService;
import com.talberel.device.dto.DeviceReportDTO;
import com.talberel.device.entity.DeviceReport;
import com.talberel.material.entity.MaterialReport;
import com.talberel.wbs.utils.DateUtils;

import java.util.List;

public class ExportLogHelper {

    /**
     * Titles line up with indices 0 to 4 filled by buildExportData: time, user, IP address, event
     * and content.
     */
    public static String[] buildHeader(I18NService service) {
        String common_time = service.getMessage("common.time");
        String operate_user = service.getMessage("operate.user");
        String common_ip_address = service.getMessage("common.ip.address");
        String device_operate = service.getMessage("device.operate");
        String common_operate_content = service.getMessage("common.operate.content");

        return new String[]{common_time, operate_user, common_ip_address, device_operate, common_operate_content};
    }


    /**
     * Follows the column order of buildExportDeviceData: creation time, device name, place,
     * department and status.
     */
    public static String[] buildDeviceHeader(I18NService service) {
        String common_time = service.getMessage("common.time");
        String deviceName = service.getMessage("header.deviceName");
        String placeName = service.getMessage("org.place.root.node");
        String departmentName = service.getMessage("department.departmentName");
        String deviceStatus = service.getMessage("header.status");

        return new String[]{common_time, deviceName, placeName, departmentName, deviceStatus};
    }

    public static String[] buildMaterialReportHeader(I18NService service) {
        String fileName = service.getMessage("material.name");
        String materialTime = service.getMessage("material.time");
        String startTime = service.getMessage("start.time");
        String endTime = service.getMessage("end.time");
        String launchTotal = service.getMessage("launch.total");
        String launchTime = service.getMessage("launch.time");
        String launchDeviceTotal = service.getMessage("launch.device.total");

        return new String[]{fileName, materialTime, startTime, endTime, launchTotal, launchTime, launchDeviceTotal};
    }

    /**
     * Each row gets eleven cells, but only indices 0 to 6 are set, in the order of
     * buildMaterialReportHeader, and the rest stay null. Totals become text by concatenation with
     * an empty string, so a getter that returns a null object prints as null.
     */
    public static String[][] buildMaterialReportExportData(List<MaterialReport> materialReportData, I18NService i18nService) {
        String[][] content = new String[materialReportData.size()][11];
        for (int i = 0; i < materialReportData.size(); i++) {
            MaterialReport materialReport = materialReportData.get(i);
            content[i][0] = materialReport.getFileName();
            content[i][1] = materialReport.getDuration();
            content[i][2] = materialReport.getStartDate();
            content[i][3] = materialReport.getEndDate();
            content[i][4] = materialReport.getTotalNum() + "";
            content[i][5] = materialReport.getTotalDate();
            content[i][6] = materialReport.getTotalDevice() + "";
        }
        return content;
    }


    /**
     * The last two titles depend on the query's guide status: 1 selects the online time and
     * duration titles, and any other value selects the offline ones. guideStatus is unboxed for
     * the comparison, so it must not be null.
     */
    public static String[] buildDeviceReportHeader(I18NService service, DeviceReportDTO deviceReportDTO) {
        String deviceCode = service.getMessage("device.code");
        String deviceTitle = service.getMessage("device.title");
        Long guideStatus = deviceReportDTO.getGuideStatus();
        String deviceOnlineDuration;
        String deviceOnlineTime;
        if (guideStatus == 1) {
            deviceOnlineTime = service.getMessage("device.online.time");
            deviceOnlineDuration = service.getMessage("device.online.duration");
        } else {
            deviceOnlineTime = service.getMessage("device.offLine.time");
            deviceOnlineDuration = service.getMessage("device.offLine.duration");
        }
        return new String[]{deviceCode, deviceTitle, deviceOnlineTime, deviceOnlineDuration};
    }

    /**
     * Fills only the first four cells of each eleven-cell row, matching buildDeviceReportHeader.
     * The duration in seconds is shown through secondToTime, so leftover seconds are dropped.
     */
    public static String[][] buildDeviceReportExportData(List<DeviceReport> deviceReportData, I18NService i18nService) {
        String[][] content = new String[deviceReportData.size()][11];
        for (int i = 0; i < deviceReportData.size(); i++) {
            DeviceReport deviceReport = deviceReportData.get(i);
            content[i][0] = deviceReport.getScreenCode();
            content[i][1] = deviceReport.getScreenName();
            content[i][2] = DateUtils.date2String(deviceReport.getReportTime(), "yyyy-MM-dd HH:mm:ss");
            content[i][3] = secondToTime(deviceReport.getDuration());

        }
        return content;
    }


    /**
     * An empty list gives a zero-row array rather than null. Five of the eleven cells in each row
     * are set.
     */
    public static String[][] buildExportData(List<SysLog> list, I18NService i18nService) {
        String[][] content = new String[list.size()][11];
        for (int i = 0; i < list.size(); i++) {
            SysLog sysLog = list.get(i);
            content[i][0] = DateUtils.date2String(sysLog.getCreateDate(), "yyyy-MM-dd HH:mm:ss");
            content[i][1] = sysLog.getUserName();
            content[i][2] = sysLog.getLoginIp();
            content[i][3] = sysLog.getEvent();
            content[i][4] = sysLog.getContent();

        }
        return content;
    }

    public static String[][] buildExportDeviceData(List<DeviceLog> list, I18NService i18nService) {
        String[][] content = new String[list.size()][11];
        for (int i = 0; i < list.size(); i++) {
            DeviceLog deviceLog = list.get(i);
            content[i][0] = DateUtils.date2String(deviceLog.getCreateDate(), "yyyy-MM-dd HH:mm:ss");
            content[i][1] = deviceLog.getDeviceName();
            content[i][2] = deviceLog.getPlaceName();
            content[i][3] = deviceLog.getDepartmentName();
            content[i][4] = deviceLog.getDeviceStatus();

        }
        return content;
    }

    /**
     * Splits a second count into days, hours and minutes with the 天/时/分 unit characters; the
     * leftover seconds are computed but not printed. For example, 90061 gives 1 day (86400), 1
     * hour (3600), 1 minute (60) and a leftover of 1, and returns 1天1时1分.
     */
    public static String secondToTime(long second) {
        long days = second / 86400; //转换天数
        second = second % 86400; //剩余秒数
        long hours = second / 3600; //转换小时
        second = second % 3600; //剩余秒数
        long minutes = second / 60; //转换分钟
        second = second % 60; //剩余秒数
        return days + "天" + hours + "时" + minutes + "分";
    }

    /**
     * There is no day unit here, so hours can go past 24: 90000 gives 25时0分0秒, and 3725 gives
     * 1时2分5秒.
     */
    public static String secondToHourMinSecond(long second) {
        long hours = second / 3600; //转换小时
        second = second % 3600; //剩余秒数
        long minutes = second / 60; //转换分钟
        second = second % 60; //剩余秒数
        return hours + "时" + minutes + "分" + second + "秒";
    }


}
