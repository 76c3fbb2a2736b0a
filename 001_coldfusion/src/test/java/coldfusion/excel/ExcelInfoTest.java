/*
 * Checks what a dump shows for a spreadsheet's info: the label SpreadSheetInfo and metadata under
 * upper-case keys for the sheet name, sheet number, row count and summary map.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.util.CFDumpable;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelInfoTest {

    @Test
    void metadataNumbersTheSheetFromOneAndCarriesTheSummary() throws Exception {
        ExcelInfo info = new ExcelInfo(new HSSFWorkbook());
        info.setExcelSheetName("Sales");
        info.setExcelSheetNumber(0);
        info.setExcelRowCount(12);
        info.getSummaryInfo().put("TITLE", "Q1");

        CFDumpable dumped = info;
        Map<?, ?> metadata = (Map<?, ?>) dumped.getMetadata();
        assertEquals("SpreadSheetInfo", dumped.getLabel());
        assertEquals("Sales", metadata.get("SHEETNAME"));
        // Sheet number 0 shows as 1, so the dump numbers sheets from one.
        assertEquals(1, metadata.get("SHEETNUMBER"));
        assertEquals(12, metadata.get("ROWCOUNT"));
        Map<?, ?> summary = (Map<?, ?>) metadata.get("SUMMARYINFO");
        assertEquals("Q1", summary.get("TITLE"));
    }
}
