package oracle.xdo.template.excel;

import java.io.InputStream;

/**
 * Template argument contains Excel template information.
 */
class TemplateArgument 
{
    /**
     * When mPath is set, ExcelController uses it and ignores mInputStream.
     */
    public String mPath = null;
    public InputStream mInputStream = null;
}
