/*
 * Base for format-specific XLIFF tools: subclasses supply extractTransUnits and applyXLIFF.
 * extractXLIFF runs the extraction, then hands the units and the xliffProp settings to
 * generateXLIFF to build the XLIFF document.
 */
package oracle.xdo.common.xliff;

import java.util.ArrayList;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.XMLDocument;

public abstract class XLIFFUtil extends CommonXLIFFUtil {

    /**
     * Only non-empty text that xliffProp.canTranslate accepts becomes a unit, with a null target.
     * Ids are not checked for duplicates, so a repeated id is added again.
     */
    protected void addTransUnit(String id, String textData, ArrayList<TransUnit> units) {
        if(textData != null && textData.length() > 0) {
            if(xliffProp.canTranslate(textData)) {
                TransUnit descUnit = new TransUnit(id,            //id
                                                   textData,      //source-data
                                                   null,          //target-data
                                                   -1,
                                                   null);
                units.add(descUnit);
            }
        }
    }

    public XMLDocument extractXLIFF(XMLDocument xml) {
        // The null check runs before the subclass hook, so extractTransUnits implementations can
        // assume a document.
        if(xml == null) {
            Logger.log(this, "Input file must not be null.", Logger.ERROR);
            throw new NullPointerException("Input file must not be null.");
        }
        
        Logger.log(this, "Extracting the messages from the xdm.", Logger.STATEMENT);
        ArrayList<TransUnit> units = extractTransUnits(xml);
        Logger.log(this, "Extraction is done.", Logger.STATEMENT);
        Logger.log(this, "Generating xliff.", Logger.STATEMENT);
        XMLDocument xliff = generateXLIFF(units, xliffProp);
        Logger.log(this, "Generation is done.", Logger.STATEMENT);
        
        return xliff;
    }
    
    protected abstract ArrayList<TransUnit> extractTransUnits(XMLDocument xml);
    protected abstract XMLDocument applyXLIFF(XMLDocument xml, XMLDocument xliff);
}
