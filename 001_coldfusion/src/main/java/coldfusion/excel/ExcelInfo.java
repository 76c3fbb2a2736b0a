package coldfusion.excel;

import coldfusion.runtime.Struct;
import coldfusion.util.CFDumpable;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * This class represents the extra information needed for SpreadSheets
 */
public class ExcelInfo implements CFDumpable {

    /**
     * Holds the Workbook instance for Excel operations.
     */
    Workbook workbook = null;

    /**
     * Holds the number of rows in the sheet.
     */
    private int rowcount;

    /**
     * Holds the name of the sheet associated with this object
     */
    private String sheetname;

    /**
     * Holds the number of the sheet associated with this object
     */
    private int sheetnumber;

    /**
     * Holds the Drawing instance of the sheet.
     */
    private Drawing drawing;
   
    
    /**
     * Summary properties reported under SUMMARYINFO. The constructor seeds this map with only an
     * AUTHOR entry.
     */
    private HashMap<String, Object> SummaryInfo;

    /**
	 * Holds the indexes of the columns of the spreadsheet that are to be
	 * skipped when the columns are autosized.
	 */
    
	private ArrayList ignoreColumnsForAutoResize;

    HashMap map;

    /**
     * Creates the info for the given workbook.
     */
    ExcelInfo(Workbook book) {
		ignoreColumnsForAutoResize = new ArrayList();
       
        workbook = book;
        SummaryInfo = new HashMap<String, Object>();
        SummaryInfo.put("AUTHOR", "Adobe ColdFusion");
    }

    /**
     * Returns the live map, so changes the caller makes to it show up in later getMetadata
     * results.
     */
    public HashMap<String, Object> getSummaryInfo() {
        return SummaryInfo;
    }

    /**
     * Clears and refills the existing map instead of replacing it, so a map obtained earlier from
     * getSummaryInfo sees the new entries. The seeded AUTHOR entry is gone unless info supplies
     * one.
     */
    @SuppressWarnings("unchecked")
    public void setSummaryInfo(Struct info) {

        SummaryInfo.clear();
        SummaryInfo.putAll(info);
    }

    /**
     * Swaps in the caller's map object itself. A map obtained earlier from getSummaryInfo keeps
     * its old entries and no longer affects getMetadata.
     */
    public void setSummaryInfo(HashMap<String, Object> summaryinfo) {
        SummaryInfo = summaryinfo;
    }

    /**
     * Gets the Workbook instance
     */
    public Workbook getWorkbook() {
        return workbook;
    }

    /**
     * Sets the Workbook instance
     */
    public void setWorkbook(Workbook book) {
        workbook = book;
    }

    /**
     * Sets the row count.
     */
    public void setExcelRowCount(int count) {
        rowcount = count;
    }

    /**
     * Gets the name of the sheet.
     */
    public String getExcelSheetName() {
        return sheetname;
    }

    /**
     * Sets the name of the sheet.
     */
    public void setExcelSheetName(String sheetname) {
        this.sheetname = sheetname;
    }

    /**
     * Sets the number of the sheet.
     */
    public void setExcelSheetNumber(int number) {
        sheetnumber = number;
    }

    /**
     * Sets the drawing instance.
     */
    public void setDrawing(Drawing drawing) {
        
        this.drawing = drawing;
    
    }

    /**
     * Gets the Drawing instance.
     */
    public Drawing getDrawing() {
        
        return drawing;
    
    }
    /**
     * Gets the number of the sheet.
     */
    public int getExcelSheetNumber() {
        return sheetnumber;
    }

    @Override
    public Object getMetadata() {
        Struct excelInfo = new Struct();

        excelInfo.put("SHEETNAME", sheetname);
        // Reported as the stored number plus one, so a stored 0 appears as SHEETNUMBER 1.
        excelInfo.put("SHEETNUMBER", sheetnumber + 1);
        excelInfo.put("ROWCOUNT", rowcount);
        excelInfo.put("SUMMARYINFO", SummaryInfo);

        return excelInfo;
    }

    public String getLabel() {
        return "SpreadSheetInfo";
    }

	/**
	 * Returns the list of column indexes to be ignored for auto resize of the columns.
	 * 
	 */
	public ArrayList getIgnoreColumnsForAutoResize() {
		return this.ignoreColumnsForAutoResize;
	}

	/*
	 * Adds column index to ArrayList
	 */
	public void addIgnoreColumnsForAutoResize(int colnum) {
		// The int is autoboxed to an Integer. Duplicates are kept because the list is not checked
		// first.
		this.ignoreColumnsForAutoResize.add(colnum);
	}

}
