package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to process charts: the chart type ("BAR", "LINE", "PIE", "RING", "PIE_MULTI",
 * ...), the label of a pie's values and the data paths of its row and column dimensions.
 */
public class ChartHelper extends NodeHelper {

    private final String mChartType;
    private final String mPieLabelText;
    /**
     * Paths are kept in the order added, duplicates included. The getters return these lists
     * themselves, so changes made through them show here.
     */
    private final List<String> mRowPaths = new ArrayList<String>();
    private final List<String> mColPaths = new ArrayList<String>();

    public ChartHelper(IResultNodeFactory factory, String chartType, String pieLabelText) {
        super(factory);
        mChartType = chartType;
        mPieLabelText = pieLabelText;
    }

    public int getHelperType() {
        return 140;
    }

    public String getChartType() {
        return mChartType;
    }

    public String getPieLabelText() {
        return mPieLabelText;
    }

    public void addRowPath(String path) {
        mRowPaths.add(path);
    }

    public void addColPath(String path) {
        mColPaths.add(path);
    }

    public List<String> getRowPaths() {
        return mRowPaths;
    }

    public List<String> getColPaths() {
        return mColPaths;
    }
}
