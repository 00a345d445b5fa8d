/*
 * Runs the full application on a random port and checks the translation and export code. It covers
 * exporting the resource files to a workbook, importing a workbook into new properties files,
 * picking messages from the request's Accept-Language, formatting export rows, building PageHelper
 * ORDER BY clauses and sorting map keys. Tests leave state behind in thread-locals and in the
 * resources folder, so cleanUp resets the request context and the PageHelper page and deletes the
 * generated files after every test.
 */
package com.talberel.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import com.talberel.base.entity.DeviceLog;
import com.talberel.base.entity.SysLog;
import com.talberel.base.helper.ExportLogHelper;
import com.talberel.base.service.I18NService;
import com.talberel.base.service.page.E3Selector;
import com.talberel.base.service.page.PageBaseService;
import com.talberel.base.swaggerext.utils.MapKeyComparator;
import com.talberel.device.dto.DeviceReportDTO;
import com.talberel.device.entity.DeviceReport;
import com.talberel.material.entity.MaterialReport;
import com.talberel.wbs.utils.ExcelUtil;

import com.github.pagehelper.PageHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.ibatis.mapping.ResultFlag;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.defaults.DefaultSqlSessionFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class I18nExportTest {

    /**
     * These paths resolve against the working directory, so they point into the module's resources
     * only when the tests run from the module root.
     */
    private static final File EXCEL = new File("src/main/resources/i18n.xls");
    private static final File PT = new File("src/main/resources/i18n/messages_pt.properties");

    @Autowired
    private I18NService i18NService;

    @AfterEach
    void cleanUp() {
        // The Accept-Language request and the PageHelper page live in thread-locals; without these
        // resets they would carry into the next test on this thread.
        RequestContextHolder.resetRequestAttributes();
        PageHelper.clearPage();
        // Deleting the workbook and the Portuguese file returns buildResource and buildExcel to
        // their no-file state.
        EXCEL.delete();
        PT.delete();
        // Deletes every *_new.properties file an import wrote, so the emptiness check in the
        // import test holds.
        newResources().forEach(File::delete);
    }

    @Test
    void excelExportHoldsEachKeyInChineseAndEnglish() throws Exception {
        // 空值与空行不截断后面的内容
        FileUtils.writeStringToFile(PT, "common.time=\n\ncommon.x=Tempo=1\n", Charset.defaultCharset());
        // Each expected row has seven cells: the key, Chinese, English, and empty strings in the
        // columns where no translation exists.
        byte[] xls = i18NService.buildExcel(new String[]{"cn", "en", "pt", "fr", "pl"}).getBody();
        List<List<String>> rows = ExcelUtil.read(new ByteArrayInputStream(xls));
        // The row count and the rows checked by index pin both the key set and its order, so a
        // change to either shows up here.
        assertEquals(22, rows.size());
        assertEquals(Arrays.asList("common.time", "时间", "Time", "", "", "", ""), rows.get(0));
        // The value from the Portuguese file lands in column 4 and keeps everything after the
        // first '=', so a value containing '=' survives whole.
        assertEquals("Tempo=1", rows.get(1).get(4));
        assertEquals(Arrays.asList("device.offLine.duration", "离线时长", "Offline Duration", "", "", "", ""), rows.get(21));
    }

    @Test
    void excelImportWritesNewResourcesOnlyWhenTheFileExists() throws Exception {
        // With no i18n.xls on disk, buildResource must write no file at all.
        i18NService.buildResource();
        assertTrue(newResources().isEmpty());

        String[][] rows = {{"common.time", "时间", "Time", "Tempo", "Temps", "Czas"}};
        // The column order key, zh, en, pt, fr, pl matches I18NExcel; getHSSFWorkbook writes it as
        // the header, followed by one data row.
        HSSFWorkbook wb = ExcelUtil.getHSSFWorkbook("i18n", new String[]{"key", "zh", "en", "pt", "fr", "pl"}, rows, null);
        try (OutputStream out = new FileOutputStream(EXCEL)) {
            wb.write(out);
        }
        i18NService.buildResource();
        // One row yields six files; the checks below show English feeding both the en_US file and
        // the default messages file, and French feeding its own file.
        assertEquals(6, newResources().size());
        assertEquals("common.time=Time", read("messages_en_US_new.properties"));
        assertEquals("common.time=Time", read("messages_new.properties"));
        assertEquals("common.time=Temps", read("messages_fr_new.properties"));
        // 按平台默认编码写出
        assertEquals(new String("common.time=时间".getBytes(Charset.defaultCharset()), Charset.defaultCharset()),
                read("messages_zh_CN_new.properties"));
    }

    @Test
    void messagesAndHeadersFollowAcceptLanguage() {
        // Each call replaces the request in RequestContextHolder, and the service's language
        // follows that request's header.
        acceptLanguage("zh-CN");
        assertEquals("时间", i18NService.getMessage("common.time"));
        assertArrayEquals(new String[]{"时间", "操作用户", "IP地址", "操作", "操作内容"}, ExportLogHelper.buildHeader(i18NService));
        // With fr requested the expected texts are English, so these keys fall back to English
        // when French is asked for.
        acceptLanguage("fr");
        assertEquals("Time", i18NService.getMessage("common.time"));
        assertArrayEquals(new String[]{"Time", "Device Name", "Place", "Department", "Status"},
                ExportLogHelper.buildDeviceHeader(i18NService));
        assertArrayEquals(new String[]{"Material Name", "Material Duration", "Start Time", "End Time", "Launch Count",
                "Launch Duration", "Launch Devices"}, ExportLogHelper.buildMaterialReportHeader(i18NService));
        // One DTO is reused and only guideStatus changes: 1 gives the Online headers, 0 gives the
        // Offline ones.
        DeviceReportDTO online = new DeviceReportDTO();
        online.setGuideStatus(1L);
        assertArrayEquals(new String[]{"Device Code", "Device Name", "Online Time", "Online Duration"},
                ExportLogHelper.buildDeviceReportHeader(i18NService, online));
        online.setGuideStatus(0L);
        assertArrayEquals(new String[]{"Device Code", "Device Name", "Offline Time", "Offline Duration"},
                ExportLogHelper.buildDeviceReportHeader(i18NService, online));
    }

    @Test
    void exportRowsFormatDatesAndDurations() {
        SysLog sysLog = new SysLog();
        sysLog.setCreateDate(DateUtil.parse("2026-01-02 03:04:05"));
        sysLog.setUserName("alice");
        sysLog.setLoginIp("1.2.3.4");
        sysLog.setEvent("login");
        sysLog.setContent("ok");
        // The date is formatted as yyyy-MM-dd HH:mm:ss; the sixth cell, which no SysLog field
        // fills, is null.
        assertEquals(Arrays.asList("2026-01-02 03:04:05", "alice", "1.2.3.4", "login", "ok", null),
                Arrays.asList(ExportLogHelper.buildExportData(Collections.singletonList(sysLog), i18NService)[0]).subList(0, 6));

        DeviceLog deviceLog = new DeviceLog();
        deviceLog.setDeviceName("screen");
        deviceLog.setPlaceName("hall");
        deviceLog.setDepartmentName("sales");
        deviceLog.setDeviceStatus("online");
        // A DeviceLog with no create date gives null in the time cell, neither a formatted string
        // nor an error.
        assertEquals(Arrays.asList(null, "screen", "hall", "sales", "online"),
                Arrays.asList(ExportLogHelper.buildExportDeviceData(Collections.singletonList(deviceLog), i18NService)[0]).subList(0, 5));

        MaterialReport material = new MaterialReport();
        material.setFileName("a.mp4");
        material.setTotalNum(3);
        material.setTotalDevice(2);
        // Integer counts become decimal strings, and unset string fields stay null.
        assertEquals(Arrays.asList("a.mp4", null, null, null, "3", null, "2"),
                Arrays.asList(ExportLogHelper.buildMaterialReportExportData(Collections.singletonList(material), i18NService)[0]).subList(0, 7));

        DeviceReport report = new DeviceReport();
        report.setScreenCode("S1");
        report.setScreenName("screen");
        report.setReportTime(DateUtil.parse("2026-01-02 03:04:05"));
        report.setDuration(90061);
        // 90061 seconds is 86400 + 3600 + 60 + 1, shown as 1 day, 1 hour, 1 minute; this format
        // drops the leftover second.
        assertEquals(Arrays.asList("S1", "screen", "2026-01-02 03:04:05", "1天1时1分"),
                Arrays.asList(ExportLogHelper.buildDeviceReportExportData(Collections.singletonList(report), i18NService)[0]).subList(0, 4));
        // 3661 is 3600 + 60 + 1, less than a day, so it is shown as hours, minutes and seconds.
        assertEquals("1时1分1秒", ExportLogHelper.secondToHourMinSecond(3661));
    }

    @Test
    void pagingOrdersByMappedColumnsWithSafeDirection() {
        // A small standalone context holds only the SqlSessionFactory with its result map and the
        // paging service, so the ordering logic runs without the web application.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(PagingConfig.class)) {
            DevicePageService service = context.getBean(DevicePageService.class);
            service.pageHelper(1, 10, E3Selector.bulid("deviceName", "asc"));
            // deviceName maps to its column device_name through the result map, and asc becomes
            // upper-case ASC.
            assertEquals("device_name ASC", PageHelper.getLocalPage().getOrderBy());
            service.pageHelper(1, 10, E3Selector.bulid("id", "asc; drop table device"));
            // id maps to device_id; a direction that is not recognised, here text containing a
            // semicolon, falls back to DESC.
            assertEquals("device_id DESC", PageHelper.getLocalPage().getOrderBy());
            service.pageHelper(1, 10, E3Selector.bulid("deviceName", null), Collections.singletonMap("deviceName", "d.name"));
            // An explicit field-to-column map overrides the result map, and a null direction also
            // falls back to DESC.
            assertEquals("d.name DESC", PageHelper.getLocalPage().getOrderBy());
            service.pageHelper(1, 10, E3Selector.bulid("", "ASC"));
            // An empty field name sets no ORDER BY at all.
            assertNull(PageHelper.getLocalPage().getOrderBy());
        }
    }

    @Test
    void mapKeysSortByGuillemetCountThenText() {
        List<String> keys = new ArrayList<>(Arrays.asList("b«c«d", "z", "a«b", "a"));
        keys.sort(new MapKeyComparator());
        // Keys sort first by how many « they contain and then alphabetically within the same
        // count: a and z have none, a«b has one, b«c«d has two.
        assertEquals(Arrays.asList("a", "z", "a«b", "b«c«d"), keys);
    }

    private void acceptLanguage(String language) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Accept-Language", language);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    private static List<File> newResources() {
        // Collects every file an import wrote, recognised by the _new.properties suffix.
        File[] files = new File("src/main/resources/i18n").listFiles((dir, name) -> name.endsWith("_new.properties"));
        return Arrays.asList(files);
    }

    private static String read(String name) throws Exception {
        // Reads with the platform default charset, the charset the import test expects the files
        // to be written in.
        return FileUtils.readFileToString(new File("src/main/resources/i18n", name), Charset.defaultCharset());
    }

    interface DeviceMapper {
    }

    /**
     * An empty subclass binds PageBaseService to DeviceMapper, and that mapper's name prefixes the
     * result map id registered below.
     */
    static class DevicePageService extends PageBaseService<DeviceMapper> {
    }

    static class PagingConfig {

        @Bean
        SqlSessionFactory sqlSessionFactory() {
            Configuration configuration = new Configuration();
            // The id mapping carries the ID flag; the two mappings pair id with device_id and
            // deviceName with device_name, the columns the ordering test expects.
            List<ResultMapping> mappings = Arrays.asList(
                    new ResultMapping.Builder(configuration, "id", "device_id", Long.class)
                            .flags(Collections.singletonList(ResultFlag.ID)).build(),
                    new ResultMapping.Builder(configuration, "deviceName", "device_name", String.class).build());
            // The result map id is the mapper's full class name plus .BaseResultMap, which is
            // where the paging service finds the columns for DeviceMapper.
            configuration.addResultMap(new ResultMap.Builder(configuration,
                    DeviceMapper.class.getName() + ".BaseResultMap", Map.class, mappings).build());
            return new DefaultSqlSessionFactory(configuration);
        }

        @Bean
        DevicePageService devicePageService() {
            return new DevicePageService();
        }
    }
}
