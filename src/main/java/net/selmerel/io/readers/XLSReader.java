/*
 * Opens an Excel workbook in the XSSF (.xlsx) format from a path once, at construction, and hands
 * out row iterators for a sheet chosen by name or by zero-based position. If opening or parsing
 * fails, the workbook stays null and both getRows overloads return null. The name overload also
 * returns null for a sheet name the workbook lacks.
 */
package net.selmerel.io.readers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSReader {

    private File file;
    private XSSFWorkbook workbook;

    public XLSReader(String filepath) {
        file = new File(filepath);
        // try-with-resources closes the input stream once the workbook has been built from it,
        // whether or not construction succeeds.
        try (FileInputStream fis = new FileInputStream(file)) {
            workbook = new XSSFWorkbook(fis);
        } catch (Exception e) { }
    }

    public XSSFWorkbook getWorkbook(){
        return this.workbook;
    }

    public Iterator<Row> getRows(String sheetname){
        if (workbook != null) {
            XSSFSheet sheet = workbook.getSheet(sheetname);

            if (sheet != null) {
                return sheet.iterator();
            }
        }

        return null;
    }

    public Iterator<Row> getRows(int sheetPos){
        if (workbook != null) {
            XSSFSheet sheet = workbook.getSheetAt(sheetPos);

            if (sheet != null) {
                return sheet.iterator();
            }
        }

        return null;
    }
}
