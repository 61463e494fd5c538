package oracle.xdo.common.ooxml;

public class OOXmlUtil{
	/**
	 * converts point to EMU(English Metric Units).
	 * 1 point == 1/72 inches
	 * 1 inch == 914400 EMU = 72 * 12700
	 */
	public static int point2EMU(float val){
			int EMU_point = 12700;
			int EMU_inch = 72 * EMU_point;
			// Example: 1 point gives 1/72 × 914400 = 12700 EMU. The cast truncates fractions.
			return (int)(val / 72f * (float)EMU_inch);
	}
		
	/**
	converts EMU to point
	*/
	public static float EMU2point(int emu){
		int EMU_point = 12700;
		int EMU_inch = 72 * EMU_point;
		return emu * 72f / (float)EMU_inch;
	}


	/** Get Part Name.
		curDir:/xl/charts/ 
		relPath: ../drawings/drawing1.xml
		-> /xl/drawings/drawing1.xml
		
		curDir:/xl/
		relPath: worksheets/sheet1.xml
		->/xl/worksheets/sheet1.xml
	*/
	public static String getPartName(String currentDir, String relPath){
		if(relPath.startsWith("../")){
			// Example: "/xl/charts/" and "../drawings/drawing1.xml" give
			// "/xl/drawings/drawing1.xml".
			int pos = currentDir.substring(0, currentDir.length()-1).lastIndexOf("/");
			return currentDir.substring(0, pos+1) + relPath.substring(3);
		}else{
			return currentDir + relPath;
		}
	}


	/**
	 * Resolves targetPath relative to the directory of partName. Example: "/xl/workbook.xml" and
	 * "worksheets/sheet1.xml" give "/xl/worksheets/sheet1.xml".
	 */
	public static String getTargetPartName(String partName, String targetPath){
		String curDir = getCurDir(partName);
		if(targetPath.startsWith("/")){
			// An absolute target is already the part name.
			return targetPath;
		}else if(targetPath.startsWith("../")){
			int pos = curDir.substring(0, curDir.length()-1).lastIndexOf("/");
			return curDir.substring(0, pos+1) + targetPath.substring(3);
		}else{
			return curDir + targetPath;
		}	
	}
	
	/**
	 "/ppt/slideLayouts/slideLayout.xml"
	 -> "/ppt/slideLayouts/"
	*/
	public static String getCurDir(String partName){
		int pos = partName.lastIndexOf("/");
		return partName.substring(0, pos+1);
	}	

}
