/*
 * Checks how LOVContext turns a field's context path and the filters put on it into one XPath.
 * Each filter that appears becomes a predicate on the step that is the parent of its field, and a
 * size limit adds a position predicate to the last step.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import oracle.xdo11g.parser.v2.XMLDocument;

import org.junit.Test;

public class LOVContextTest {

    @Test
    public void filtersLandOnTheStepsOfTheContextPathByFieldType() {
        Map<String, String> types = new TreeMap<String, String>();
        types.put("/A/B/C/F0", "xsd:string");
        types.put("/A/B/F1", "xsd:string");
        types.put("/A/B/C/F2", "xsd:string");
        types.put("/A/B/C/F3", "xsd:double");
        LOVContext ctx = new LOVContext(new XMLDocument(), "/A/B/C/F0", types);
        ctx.putFilter("/A/B/F1", LOVContext.OPERATOR_EQUALS, "A1");
        ctx.putFilter("/A/B/C/F2", LOVContext.OPERATOR_NOTEQUALS, "A2's");
        ctx.putFilter("/A/B/C/F3", LOVContext.OPERATOR_BETWEEN, "10", "100");
        // The operator string "like" leaves no trace in the expected path, while the between
        // filter on the same field stays.
        ctx.putFilter("/A/B/C/F3", "like", "1");
        ctx.setSize(100);
        assertEquals("/A/B[F1 = 'A1']/C[F2 != \"A2's\"][F3 >= 10 and 100 >= F3][100 >= position()]",
                     ctx.getFilteredContextPath());
    }

    @Test
    public void numbersStayUnquotedOnlyWhenTheyAreNumbersAndLessComparesTheOtherWayRound() {
        Map<String, String> types = new TreeMap<String, String>();
        types.put("/R/G/N", "xsd:int");
        LOVContext ctx = new LOVContext(new XMLDocument(), "/R/G/F", types);
        ctx.putFilter("/R/G/N", LOVContext.OPERATOR_LESS, "5");
        // Both filters on N share one bracket, joined by "and"; "n/a" is not a number, so it is
        // quoted although N is xsd:int, and untyped S gets '5' quoted.
        ctx.putFilter("/R/G/N", LOVContext.OPERATOR_GREATEROREQUAL, "n/a");
        ctx.putFilter("/R/G/S", LOVContext.OPERATOR_LESSOREQUAL, "5");
        assertEquals("/R/G[5 > N and N >= 'n/a']['5' >= S]",
                     ctx.getFilteredContextPath());
    }
}
