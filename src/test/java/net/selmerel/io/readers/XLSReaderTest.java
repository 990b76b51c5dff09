/*
 * Checks XLSReader against workbooks that Apache POI writes on the fly into a JUnit temporary
 * folder. Rows are fetched by sheet name or by zero-based sheet position. An absent sheet, an
 * absent file or a file that is not a workbook yields null rather than an exception.
 */
package net.selmerel.io.readers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLSReaderTest {

    @TempDir
    Path folder;

    @Test
    void rowsAreReadBySheetNameAndByPosition() throws Exception {
        File file = folder.resolve("forms.xlsx").toFile();
        // settings is created first, so it sits at position 0 and survey at position 1; the stream
        // is closed only after write has filled it.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            workbook.createSheet("settings").createRow(0).createCell(0).setCellValue("version");
            XSSFSheet survey = workbook.createSheet("survey");
            survey.createRow(0).createCell(0).setCellValue("name");
            survey.createRow(1).createCell(0).setCellValue("age");
            workbook.write(out);
        }

        XLSReader reader = new XLSReader(file.getPath());
        // Only rows 0 and 1 exist in survey, so the iterator ends after two rows.
        Iterator<Row> rows = reader.getRows("survey");
        assertEquals("name", rows.next().getCell(0).getStringCellValue());
        assertEquals("age", rows.next().getCell(0).getStringCellValue());
        assertFalse(rows.hasNext());
        assertEquals("version", reader.getRows(0).next().getCell(0).getStringCellValue());
        // A sheet name that is not in the workbook gives null, not an empty iterator.
        assertNull(reader.getRows("choices"));
    }

    @Test
    void aFileThatCannotBeReadGivesNoRows() throws Exception {
        // This file is never created, yet both lookups return null instead of throwing.
        XLSReader missing = new XLSReader(folder.resolve("missing.xlsx").toString());
        assertNull(missing.getRows("survey"));
        assertNull(missing.getRows(0));

        File text = folder.resolve("notes.xlsx").toFile();
        try (OutputStream out = new FileOutputStream(text)) {
            // Plain text under an .xlsx name cannot be opened as a workbook, so getWorkbook
            // returns null.
            out.write("not a workbook".getBytes("UTF-8"));
        }
        assertNull(new XLSReader(text.getPath()).getWorkbook());
    }
}
