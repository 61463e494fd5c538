/*
 * Checks that a running total sums the field over the preceding siblings plus the current row.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XDODataUtilityTest {

    @Test
    public void runningTotalFunctionSumsTheRowsSoFar() {
        XDODataUtility df = new XDODataUtility();
        df.setAggregateFunction("runningtotal");
        assertEquals("sum(preceding-sibling::*/AMOUNT | AMOUNT)", df.makeFunctionSelect("AMOUNT"));
    }
}
