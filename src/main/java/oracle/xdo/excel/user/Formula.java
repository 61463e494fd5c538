package oracle.xdo.excel.user;

import java.util.Vector;

/**
 * The formula of a cell.
 */
public interface Formula {
    /**
     * Moves the relative references by the given numbers of columns and rows.
     */
    public void changeAddress(int changeColumnBy, int changeRowBy);

    /**
     * Replaces each name of oldNames by the name at the same position in newNames.
     */
    public void changeNames(Vector oldNames, Vector newNames);

    /**
     * Returns an Object, which callers cast back to Formula.
     */
    public Object clone();
}
