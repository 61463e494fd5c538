package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;
import java.util.Vector;

/** HTML2FO - TableSection
 *
 */
public interface TableSection
{
    // extracted from colgroups
    public void setColumnAttributes(Vector<Hashtable> cols);

    // this method is called recursively to the last <tr> of each section
    public Vector<Hashtable> getColumnWidths(Vector<Hashtable> lastSection);

    /**
     * The flag, border and rules values are pushed down from the table into each section before it
     * renders.
     */
    public void setFrameFlag(int flag, boolean top, boolean bottom);
    public void setRulesFlag(int flag);
    public void setBorder(double width, String style, String color);
}
