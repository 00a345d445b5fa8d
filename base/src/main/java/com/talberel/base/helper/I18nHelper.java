/*
 * Moves translation text between the application's message properties files and an Excel sheet,
 * and packages a workbook as a download. For export, buildExportData reads each language's
 * properties file into key/value pairs and lines them up into rows. buildInputStream serializes an
 * HSSFWorkbook into memory, and buildResponseEntity wraps a stream with download headers. For
 * import, readExcelFile parses a fixed spreadsheet into I18NExcel rows, and createResources writes
 * one new properties file per language from them. Every path is relative to the working directory,
 * so the files are found only when it contains src/main/resources.
 */
package com.talberel.base.helper;

import com.talberel.base.bo.I18N;
import com.talberel.base.bo.I18NExcel;
import com.talberel.wbs.utils.ExcelUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class I18nHelper {
    public static Logger logger = LoggerFactory.getLogger(I18nHelper.class);
    /**
     * Language selectors for createNewResourceFile; each one picks which I18NExcel value is
     * written after the key.
     */
    private static final int zh = 1;
    private static final int en = 2;
    private static final int pt = 3;
    private static final int fr = 4;
    private static final int pl = 5;
    private static final int i18nkey = 0;

    /**
     * languageArray must include cn, en, pt, fr and pl, because the code fetches each of those
     * lists and a missing one is null. Rows follow the Chinese file's line order, and the other
     * languages are matched by position, not by key, so the i-th entry of every file must be the
     * same key. Column 1 comes from the MessageSource for Locale.CHINA rather than from the file
     * text, and column 3 is left blank.
     */
    public static String[][] buildExportData(String[] languageArray, MessageSource messageSource) {
        Map<String, List<I18N>> allMsg = new HashMap<String, List<I18N>>();
        for (String item : languageArray) {
            String fileName = "src/main/resources/i18n/" + getResourceFileName(item);
            allMsg.put(item, getI18NObject(fileName));
        }
        List<I18N> cnList = allMsg.get("cn");
        String[][] content = new String[cnList.size()][7];
        for (int i = 0; i < cnList.size(); i++) {
            content[i][0] = cnList.get(i).getKey();
            content[i][1] = messageSource.getMessage(cnList.get(i).getKey(), null, Locale.CHINA);
            content[i][2] = buildLangMsg(allMsg, "en", i);
            content[i][3] = "";
            content[i][4] = buildLangMsg(allMsg, "pt", i);
            content[i][5] = buildLangMsg(allMsg, "fr", i);
            content[i][6] = buildLangMsg(allMsg, "pl", i);
        }
        return content;
    }

    /**
     * A code that matches none of the cases falls back to the English file.
     */
    private static String getResourceFileName(String lang) {
        switch (lang) {
            case "en":
                return "messages_en_US.properties";
            case "cn":
                return "messages_zh_CN.properties";
            case "pt":
                return "messages_pt.properties";
            case "fr":
                return "messages_fr.properties";
            case "pl":
                return "messages_pl.properties";
            default:
                return "messages_en_US.properties";
        }
    }

    /**
     * Returns an empty string when this language's file has fewer entries than row i, for example
     * a two-entry file asked for row 5.
     */
    private static String buildLangMsg(Map<String, List<I18N>> allMsg, String lang, int i) {
        List<I18N> langList = allMsg.get(lang);
        if (langList.size() > i) {
            return langList.get(i).getValue();
        }
        return "";
    }

    /**
     * A missing file gives an empty list. Blank lines and lines starting with # are skipped. Every
     * other line is split at its first =, so a=b=c gives key a and value b=c, and a line with no =
     * gets an empty value; keys and values are not trimmed. If reading fails partway, the pairs
     * read so far are returned and the failing line is logged.
     */
    private static List<I18N> getI18NObject(String filename) {
        File file = new File(filename);
        List<I18N> i18NList = new ArrayList<I18N>();
        if (!file.exists()) {
            return i18NList;
        }
        BufferedReader in = null;
        String line = null;
        try {
            in = new BufferedReader(new FileReader(file));
            while ((line = in.readLine()) != null) {
                if (StringUtils.isNotBlank(line) && !line.startsWith("#")) {
                    String[] message = line.split("=", 2);
                    i18NList.add(new I18N(message[0], message.length > 1 ? message[1] : ""));
                }
            }
        } catch (Exception e) {
            logger.error("getI18NObject have one exception and line:" + line);
            logger.error("getI18NObject have one exception", e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                logger.error("getI18NObject have one exception", e);
            }
        }
        return i18NList;
    }

    /**
     * Writes the whole workbook to a byte buffer and returns a ByteArrayInputStream over a copy of
     * those bytes. Closing a ByteArrayInputStream has no effect, so the returned stream can still
     * be read after the finally block. If writing fails, null is returned.
     */
    public static InputStream buildInputStream(HSSFWorkbook wb) {
        ByteArrayOutputStream output = null;
        InputStream inputStream = null;
        try {
            output = new ByteArrayOutputStream();
            wb.write(output);
            inputStream = new ByteArrayInputStream(output.toByteArray());
            output.flush();
        } catch (Exception e) {
            logger.error("buildInputStream have one exception", e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                logger.error("buildInputStream have one exception", e);
            }
        }
        return inputStream;
    }

    /**
     * The content type comes from the text after the last dot, lower-cased: report.XLS maps to
     * application/vnd.ms-excel. A name with no dot uses the whole name as its suffix and falls
     * back to application/x-download.
     */
    public static ResponseEntity<byte[]> buildResponseEntity(InputStream is, String filename) throws Exception {
        logger.info(">>>>>>>>>>>>>>>>>>>>开始下载文件>>>>>>>>>>");
        HttpHeaders header = new HttpHeaders();

        String fileSuffix = filename.substring(filename.lastIndexOf('.') + 1);
        fileSuffix = fileSuffix.toLowerCase();
        Map<String, String> arguments = new HashMap<>();
        arguments.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        arguments.put("xls", "application/vnd.ms-excel");
        String contentType = arguments.get(fileSuffix);
        header.add("Content-Type", StringUtils.isNotEmpty(contentType) ? contentType : "application/x-download");

        // available() is read before toByteArray drains the stream, so Content-Length holds the
        // full size; for a ByteArrayInputStream that is the count of remaining bytes.
        if (is != null && is.available() != 0) {
            header.add("Content-Length", String.valueOf(is.available()));
            header.add("Content-Disposition", "attachment;filename*=utf-8'zh_cn'" + URLEncoder.encode(filename, "UTF-8"));
            byte[] bs = IOUtils.toByteArray(is);
            logger.info(">>>>>>>>>>>>>>>>>>>>结束下载文件-有记录>>>>>>>>>>");
            logger.info(">>>>>>>>>>结束导出excel>>>>>>>>>>");
            return new ResponseEntity<byte[]>(bs, header, HttpStatus.OK);
        } else {
            String string = "数据为空";
            header.add("Content-Length", "0");
            header.add("Content-Disposition", "attachment;filename*=utf-8'zh_cn'" + URLEncoder.encode(filename, "UTF-8"));
            logger.info(">>>>>>>>>>>>>>>>>>>>结束下载文件-无记录>>>>>>>>>>");
            logger.info(">>>>>>>>>>结束导出excel>>>>>>>>>>");
            return new ResponseEntity<byte[]>(string.getBytes(), header, HttpStatus.OK);
        }

    }


    /**
     * Each spreadsheet row needs at least six cells. Cells 0 to 5 are passed in order to the
     * I18NExcel constructor, and a shorter row throws IndexOutOfBoundsException.
     */
    public static List<I18NExcel> readExcelFile() {
        List<I18NExcel> list = new ArrayList<I18NExcel>();
        List<List<String>> dataList = parseExcel();
        if (dataList != null) {
            for (List<String> lines : dataList) {
                list.add(new I18NExcel(lines.get(0), lines.get(1), lines.get(2), lines.get(3), lines.get(4), lines.get(5)));
            }
        }
        return list;
    }

    /**
     * A missing file or a read failure gives an empty list instead of an exception, and either
     * case is only logged.
     */
    private static List<List<String>> parseExcel() {
        String excelFilePath = "src/main/resources/i18n.xls";
        List<List<String>> dataList = new ArrayList<List<String>>();
        File file = new File(excelFilePath);
        if (!file.exists()) {
            logger.info("the file is not exist,and path:" + excelFilePath);
            return dataList;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            dataList = ExcelUtil.read(is);
        } catch (Exception e) {
            logger.error("parseExcel have one exception", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    is = null;
                    logger.error("parseExcel have one exception", e);
                }
            }
        }
        return dataList;
    }

    /**
     * Writes six files with a _new suffix next to the existing bundles, so those bundles are left
     * as they are. The default messages_new file reuses the English values.
     */
    public static void createResources(List<I18NExcel> listData) {
        String cnfile = "src/main/resources/i18n/messages_zh_CN_new.properties";
        createNewResourceFile(cnfile, listData, zh);

        String enFile = "src/main/resources/i18n/messages_en_US_new.properties";
        createNewResourceFile(enFile, listData, en);

        String defaultFile = "src/main/resources/i18n/messages_new.properties";
        createNewResourceFile(defaultFile, listData, en);

        String ptFile = "src/main/resources/i18n/messages_pt_new.properties";
        createNewResourceFile(ptFile, listData, pt);

        String frFile = "src/main/resources/i18n/messages_fr_new.properties";
        createNewResourceFile(frFile, listData, fr);

        String plFile = "src/main/resources/i18n/messages_pl_new.properties";
        createNewResourceFile(plFile, listData, pl);


    }

    /**
     * Builds one key=value line per row for the chosen language; a null value is written as the
     * text null through string concatenation. trim removes the final newline. An unknown language
     * code appends nothing, and the empty result makes writeStringToFile skip the file.
     */
    private static void createNewResourceFile(String dest, List<I18NExcel> listData, int language) {
        StringBuffer sb = new StringBuffer();
        try {
            for (I18NExcel i18n : listData) {
                switch (language) {
                    case zh:
                        sb.append(i18n.getKey() + "=" + i18n.getZhValue() + "\n");
                        break;
                    case en:
                        sb.append(i18n.getKey() + "=" + i18n.getEnValue() + "\n");
                        break;
                    case pt:
                        sb.append(i18n.getKey() + "=" + i18n.getPtValue() + "\n");
                        break;
                    case fr:
                        sb.append(i18n.getKey() + "=" + i18n.getFrValue() + "\n");
                        break;
                    case pl:
                        sb.append(i18n.getKey() + "=" + i18n.getPlValue() + "\n");
                        break;
                }
            }
            String allLine = sb.toString().trim();
            writeStringToFile(dest, allLine);
        } catch (Exception e) {
            logger.error("createNewResourceFile have one exception", e);
        }
    }

    /**
     * Empty content writes nothing and leaves any existing file unchanged. createNewFile throws if
     * the parent directory is missing, and FileUtils.writeStringToFile without a charset uses the
     * platform default encoding.
     */
    private static void writeStringToFile(String dest, String allLine) throws IOException {
        if (!StringUtils.isEmpty(allLine)) {
            File destFile = new File(dest);
            if (destFile.exists()) {
                FileUtils.writeStringToFile(destFile, "");
            } else {
                destFile.createNewFile();
            }
            FileUtils.writeStringToFile(destFile, allLine);
        }
    }

}
