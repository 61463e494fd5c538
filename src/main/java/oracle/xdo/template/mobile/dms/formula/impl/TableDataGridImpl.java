/*
 * Exposes table rows either from a wrapped data grid or from a list of value rows passed in
 * directly, and derives row and column index lists from those rows. A fixed-size data buffer can
 * be attached with initlializeDataBuffer and read back with getDataBuffer, which returns null
 * until then.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.formula.BaseDataGrid;
import oracle.xdo.template.mobile.dms.formula.DataGrid;
import oracle.xdo.template.mobile.dms.formula.TableDataGrid;

public class TableDataGridImpl extends BaseDataGrid implements TableDataGrid
{
    DataBuffer mDataBuffer = null;

    public TableDataGridImpl(DataGrid grid)
    {
        super(grid);
    }

    /**
     * Each inner list becomes one grid row and gets an accessor at row i, column 0; a null
     * accessor from createAccessor is skipped.
     */
    public TableDataGridImpl(List<List<Object>> values)
    {
        for(List<Object> vals : values)
        {
            mGridValues.add(vals);
        }

        mDatumAccessors = new ArrayList<Accessor>();
        for(int i = 0; i < mGridValues.size(); i++)
        {
            Accessor acc = BaseDataGrid.createAccessor(i, 0, this);
            if(acc != null)
            {
                mDatumAccessors.add(acc);
            }
        }

    }

    /**
     * Keeps first-seen order while dropping repeats: rows with indices 2, 0, 2 give [2, 0]; the
     * TreeSet serves only for membership.
     */
    private List<Integer> makeIndices(boolean isRow)
    {
        List<Integer> indices = new ArrayList<Integer>();

        Set<Integer> exists = new TreeSet<Integer>();

        List<Row> rows = getRows();

        for(Row r : rows)
        {
            int idx = isRow ? r.getAccessor().getRowIndex() : r.getAccessor().getColumnIndex();
            boolean success = exists.add(idx);
            if(success)
                indices.add(idx);
        }

        return indices;
    }

    @Override
    public List<Integer> getRowIndices()
    {

        return makeIndices(true);

    }

    public List<Integer> getColumnIndices()
    {
        return makeIndices(false);
    }

    @Override
    public List<Row> getRows()
    {
        // Without a wrapped grid, a fresh RowImpl is built per accessor on every call; otherwise
        // rows come from the wrapped grid.
        if(mDataGrid == null)
        {
            List<Row> rows = new ArrayList<Row>();
            for(Accessor acc : mDatumAccessors)
            {
                rows.add(new RowImpl(acc));
            }
            return rows;
        }
        else
        {
            return mDataGrid.getTableRows();
        }
    }

    @Override
    public DataBuffer getDataBuffer()
    {
        return mDataBuffer;
    }

    @Override
    public void initlializeDataBuffer(int sizeLimit)
    {
        // Replaces any earlier buffer.
        mDataBuffer = new DataBuffer(sizeLimit);
    }

    @Override
    public List<List<Object>> getGridValues()
    {
        return mGridValues;
    }
}
