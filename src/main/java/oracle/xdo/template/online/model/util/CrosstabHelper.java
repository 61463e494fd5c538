package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;

/**
 * Helper class to process crosstabs: makes their cells and keeps the text alignment of the
 * row and column labels.
 */
public class CrosstabHelper extends TableHelper {

    /**
     * Entry i is the alignment of the i-th label recorded, in call order. getLabelTextAlign
     * returns the list itself.
     */
    private final List<String> mRowLabelTextAlign = new ArrayList<String>();
    private final List<String> mColLabelTextAlign = new ArrayList<String>();

    public CrosstabHelper(IResultNodeFactory factory) {
        super(factory);
    }

    public int getHelperType() {
        return 120;
    }

    /**
     * An empty fo:table-cell.
     */
    public XDOElement makeCell(FoNodeFactory foFac) {
        // The cell is made in foFac's document and is not attached anywhere.
        return foFac.createElement("table-cell");
    }

    /**
     * A cell showing the value select gives, unformatted (the text of a text field); in an
     * fo:inline of the cell's block when bInline.
     */
    public XDOElement makeComplexCell(FoNodeFactory foFac, XslNodeFactory xslFac, String select,
                                      boolean bInline) {
        // Result: table-cell > block > [inline >] value-of, with select on the value-of.
        XDOElement cell = makeCell(foFac);
        XDOElement block = foFac.createElement("block");
        cell.appendChild(block);
        XDOElement value = xslFac.createElementWithSelect("value-of", select);
        if (bInline) {
            XDOElement inline = foFac.createElement("inline");
            inline.appendChild(value);
            block.appendChild(inline);
        } else
            block.appendChild(value);
        return cell;
    }

    /**
     * Records the text alignment of the next row (or column) label.
     */
    public void addLabelTextAlign(boolean isRow, String textAlign) {
        (isRow ? mRowLabelTextAlign : mColLabelTextAlign).add(textAlign);
    }

    public List<String> getLabelTextAlign(boolean isRow) {
        return isRow ? mRowLabelTextAlign : mColLabelTextAlign;
    }
}
