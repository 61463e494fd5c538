/*
 * Reads one named value from an Excel workbook's sheet called XDO_METADATA, where rows hold cells
 * in name/value pairs. getParamValue opens the workbook and scans that sheet row by row. It
 * returns the value of the first pair whose name matches, ignoring case, and closes the workbook
 * on every exit. main parses the command line, falls back to DEF_PARAM when no name is given, and
 * prints the value only if one was found.
 */
package oracle.xdo.template.excel;

import java.io.IOException;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;

/**
 * This class is responsible for extract the metadata in Excel template.
 */
 public class MetadataExtractor
{
    /**
     * Parameter name that main searches for when it is given only the input file.
     */
    protected static final String DEF_PARAM = "ARU-dbdrv";
    

    /**
     * Search target parameter value if it is in XDO_METADATA sheet
     *    
     *    
     */
    public String getParamValue(String inputFile, String param) throws IOException
    {
        Properties props = new Properties();
        // The Workbook is given the JVM temp directory under the same property key that
        // ExcelController uses.
        String tempDir = System.getProperty("java.io.tmpdir");
        props.put("system-temp-dir", tempDir);
        Workbook wb = new Workbook(inputFile, props);
        try {
        Cell cellName;
        Cell cellValue;
        String name, value;

        int numSheets = wb.getNumberOfSheets();
        for (int i = 0; i < numSheets; i++)
        {
            Sheet currentSheet = wb.getSheet(i);
            String sheetName = currentSheet.getSheetName();
            // The name must match exactly, case included, and any other sheet is skipped.
            if (sheetName != null && sheetName.equals("XDO_METADATA"))
            {
                int firstRow = currentSheet.getFirstRowNo();
                int lastRow = currentSheet.getLastRowNo();

                // A value of -1 marks a sheet with no rows, and the method then returns null at
                // once without looking at later sheets.
                if (firstRow == -1 || lastRow == -1)
                {
                    return null;
                }
                
                for (int j = firstRow; j <= lastRow; j++)
                {
                    Row row = currentSheet.getRow(j);
                    if (row != null)
                    {
                        int firstCol = row.getFirstColumnNo();
                        int lastCol = row.getLastColumnNo();
                        
                        if (firstCol == -1 || lastCol == -1)
                        {
                            continue;
                        }
                        
                        // cells are read in name/value pairs
                        for (int k = firstCol; k <= lastCol; k++)
                        {
                            int cellNameType;
                            int cellValueType;
                            // k moves twice per pass, so the name is at column k and its value at
                            // k+1; for columns 0 to 3 the pairs are (0,1) and (2,3).
                            cellName = row.getCell(k); k++;
                            cellValue = row.getCell(k);

                            if (cellName == null || cellValue == null)
                            {
                                continue;
                            }
                            
                            cellNameType = cellName.getType();
                            cellValueType = cellValue.getType();
                            // Only pairs where both cells report type 1 are compared; the first
                            // match in row and column order wins.
                            if (cellNameType == 1 && cellValueType == 1)
                            {
                                name = cellName.getStringValue();
                                value = cellValue.getStringValue();
                                
                                if (name.equalsIgnoreCase(param))
                                {
                                    return value;
                                }
                            }
                        }                        
                    }
                }
            }                
        }
        
        return null;
        } finally {
            // Runs on every return, including the early null, so the workbook is always closed.
            wb.close();
        }
    }

    protected static final void usage()
    {
        String str  = "Usage: java oracle.xdo.template.excel.MetadataExtractor [-param <param_name>] input.xls";

        Logger.log(str, Logger.ERROR);
    }

    public static final void main(String[] args) throws XDOException, IOException
    {  
        Logger.init();
        Logger.setLevel(Logger.ERROR);
        int argsLen = args.length;
    
        // need either 1 or 3 parameters
        if (argsLen != 1 && argsLen != 3) {
            usage();
            System.exit(-1);
        }
        
        int i = 0;
        String paramName;
        if (argsLen == 3) {
            String paramIndex = args[i]; i++;
            paramName = args[i]; 
            
            if (!paramIndex.equalsIgnoreCase("-param")) {
                usage();
                System.exit(-1);
            }
            i++;
        }
        else {
            paramName = DEF_PARAM;    
        }
        
        
        String inputFile = args[i];
        
        MetadataExtractor extractor = new MetadataExtractor();

        String value = extractor.getParamValue(inputFile, paramName);
        // When no match is found nothing is printed, and main returns normally.
        if (value != null) {
            System.out.println(value);
        }

    }

}
