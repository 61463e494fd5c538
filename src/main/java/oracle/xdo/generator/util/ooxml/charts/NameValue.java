/*
 * Holds one name paired with a numeric value.
 */
package oracle.xdo.generator.util.ooxml.charts;

public class NameValue
{
    public String mName;
    public double mValue;
}
