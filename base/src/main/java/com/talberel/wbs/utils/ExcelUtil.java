/*
 * Writes and reads legacy .xls workbooks with Apache POI. getHSSFWorkbook adds a new sheet holding
 * a header row followed by data rows, and read turns the first sheet back into lists of strings.
 * Both use the same layout, with the header at row 0 and data from row 1, so a sheet written by
 * one can be read back by the other; the tests do exactly this.
 */
package com.talberel.wbs.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;

public class ExcelUtil {

    /**
     * 写一个 sheet：第一行为表头，其后每行一条数据，null 单元格留空
     */
    public static HSSFWorkbook getHSSFWorkbook(String sheetName, String[] header, String[][] content, HSSFWorkbook wb) {
        // Passing an existing workbook adds another sheet to it; passing null starts a new
        // workbook.
        if (wb == null) {
            wb = new HSSFWorkbook();
        }
        HSSFSheet sheet = wb.createSheet(sheetName);
        HSSFRow row = sheet.createRow(0);
        for (int i = 0; i < header.length; i++) {
            row.createCell(i).setCellValue(header[i]);
        }
        for (int i = 0; i < content.length; i++) {
            // Data rows start at index 1 because row 0 holds the header.
            row = sheet.createRow(i + 1);
            for (int j = 0; j < content[i].length; j++) {
                // Null cells are never created, so read later returns an empty string for them.
                if (content[i][j] != null) {
                    row.createCell(j).setCellValue(content[i][j]);
                }
            }
        }
        return wb;
    }

    /**
     * 读第一个 sheet 表头以下的各行，每行取与表头同样多的单元格文本
     */
    public static List<List<String>> read(InputStream is) throws IOException {
        List<List<String>> dataList = new ArrayList<>();
        try (HSSFWorkbook wb = new HSSFWorkbook(is)) {
            HSSFSheet sheet = wb.getSheetAt(0);
            // getLastCellNum is one past the last cell index, so it gives the header width; every
            // data row is read to this width, padding short rows with empty strings and dropping
            // cells beyond it.
            int columns = sheet.getRow(0).getLastCellNum();
            DataFormatter formatter = new DataFormatter();
            // getLastRowNum is the last index, so the loop uses <=; rows that were never created
            // come back null and are skipped.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                HSSFRow row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                List<String> cells = new ArrayList<>();
                for (int j = 0; j < columns; j++) {
                    // DataFormatter renders the cell text as it is displayed, and gives an empty
                    // string for a missing cell.
                    cells.add(formatter.formatCellValue(row.getCell(j)));
                }
                dataList.add(cells);
            }
        }
        return dataList;
    }
}
