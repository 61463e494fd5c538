/*
 * Stand-in for the outside type oracle.stellent.ridc.model.DataObject (one row
 * of a content server result set), written from its uses in the content
 * server channel: a map from column name to value.
 */
package oracle.stellent.ridc.model;

import java.util.LinkedHashMap;

/**
 * A result set row: column names to values, in column order.
 */
public class DataObject extends LinkedHashMap<String, String>
{
}
