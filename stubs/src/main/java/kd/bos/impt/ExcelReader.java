/* Stand-in of the kd.bos platform: reads the first sheet of an xlsx file row by row into an import sheet handler. */
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.plugin.impt.BatchImportSheetHandler;

public class ExcelReader {
    public void read(InputStream in, BatchImportSheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    cells.add(cell == null ? "" : formatter.formatCellValue(cell));
                }
                handler.row(row.getRowNum(), cells);
            }
        }
        handler.end();
    }
}
