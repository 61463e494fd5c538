package oracle.xdo.excel.user.common;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Sheet;

/**
 * Operations a workbook backend provides for names, sheets and saving. Sheet lookup exists both by
 * name and by 0-based index.
 */
public interface WorkbookImpl {
	public static final String RCS_ID = 
		"$Header: /vob/tmp/xdo/src/oracle/xdo/excel/user/common/WorkbookImpl.java,v 1.6 2007/12/28 23:25:22 asmith Exp $";

	/**
	 * Creates a Name object based on specified nameStr and returns the object.
	 * If Name object doesn't exists for the given nameStr, then it will be
	 * created.
	 * 
	 * @param nameStr A String to specify Name
	 * @return A Name object
	 */
	public Name createName(String nameStr);
	
	
	/**
	 * Deletes Name object that is defined by nameStr.
	 * 
	 * @param nameStr A String to specify Name
	 */
	public void deleteName(String nameStr);
	
	/**
	 * Delete all Name object from workbook
	 */
	public void deleteNames();
	
	
	/**
	 * Returns vector that consists of Name object that is defined in workbook.
	 * 
	 * @return A vector which consists of Name Object.
	 */
	public Vector getNames();
	
	/**
	 * Returns Name object based on specified nameStr. It will return null if 
	 * Name object doesn't exists.
	 * 
	 * @param nameStr A String to specify Name
	 * @return A Name object or Null object
	 */
	public Name getName(String nameStr);

	
	/**
	 * Returns the number of sheet in current workbook.
	 * 
	 * @return The number of Sheet in this workbook. 
	 */
	public int getNumberOfSheets();
		
	/**
	 * Return the name of sheet that is specified by index.
	 * 
	 * @param index A sheet index.
	 * @return The name of sheet.
	 */
	public String getSheetName(int index);

	/**
	 * Returns a sheet number based on sheetName given as a parameter.
	 * 
	 * @param sheetName A sheet name
	 * @return A sheet number 
	 */
	public int getSheetNo(String sheetName);
	
	/**
	 * Returns Sheet object based on specified sheet name.
	 *  
	 * @param sheetName The name of a sheet to get
	 * @return A sheet object
	 */
	public Sheet getSheet(String sheetName);
	
	/**
	 * Returns Sheet object based on specified sheet number.
	 *  
	 * @param index 0-based sheet number
	 * @return A sheet object
	 */
	public Sheet getSheet(int index);

	
	/**
	 * Returns a new created Sheet object. The new created Sheet is added to the end of 
	 * sheet. 
	 * 
	 * @param sheetName A name of a new sheet
	 * @return A new sheet object
	 */
	public Sheet createSheet(String sheetName);

	/**
	 * Returns a new created Sheet object. The new created Sheet is added to
	 * active sheet position.
	 * 
	 * @param sheetNameStr A sheet name to be created
	 * @param afterSheetName A sheet name where sheet is created
	 * @return A sheet object
	 */
	public Sheet createSheetAfter(String sheetNameStr, String afterSheetName);

	
	/**
	 * Returns a new created Sheet object by coping source sheet objects. The new created Sheet is added to
	 * active sheet position.
	 * 
	 * @param sheet A source sheet to get sheet objects
	 * @param afterSheetName A sheet name where sheet is created
	 * @param newSheetNameStr A sheet name to be created
	 * @return A sheet object
	 */
	public Sheet copySheet(Sheet sheet, String afterSheetName, String newSheetNameStr);
	

	/**
	 * Save this workbook into specified output stream.
	 * 
	 * @param out The outputstream to save workbook.
	 */
	public void saveAs(OutputStream out) throws IOException;

	/**
	 * Save this workbook into specified file.
	 * 
	 * @param fileName The name of file to save workbook.
	 */
	public void saveAs(String fileName) throws IOException;


	/**
	 * Close this workbook
	 */
	public void close() throws IOException;


}
