/*
 * Checks RepeaterHelper on repeatSection elements nested in a detached layout tree: the context
 * path a field sits in, how it refers to the current node, and which filters of enclosing
 * repeaters remain to apply for a given context path. It also captures what main prints.
 */
package oracle.xdo.template.online.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo11g.parser.v2.XMLElement;

import org.junit.Test;
import org.w3c.dom.Element;

public class RepeaterHelperTest {

    @Test
    public void mainPrintsTheMonotonePathOfEachChain() {
        // System.out is swapped for a buffer and restored in finally, so a failure inside main
        // still puts it back.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            RepeaterHelper.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Each printed line ends with the platform separator, so %n is replaced by it before the
        // four paths are compared.
        assertEquals("/A/B%n/A/B%n/A/B/C/D%n/A/B/C/D/F%n".replace("%n", System.lineSeparator()),
                     buf.toString());
    }

    /**
     * Builds a repeatSection with the given select, an optional group attribute and an optional
     * binding child, appended to parent.
     */
    private static XMLElement repeater(XDODocument doc, Element parent, String select,
                                       String binding, String group) {
        XMLElement r = (XMLElement)doc.createElement("repeatSection");
        r.setAttribute("select", select);
        if (group != null)
            r.setAttribute("group", group);
        if (binding != null) {
            Element b = doc.createElement("binding");
            b.setAttribute("select", binding);
            r.appendChild(b);
        }
        parent.appendChild(r);
        return r;
    }

    @Test
    public void nestedRepeatersGiveTheDeepestPathAndTheirFiltersNotYetUsed() {
        XDODocument doc = new XDODocument();
        // the helpers walk up to a parentless element: the layout tree is not the document's
        Element root = doc.createElement("Report");
        XMLElement outer = repeater(doc, root, "", "/D/DEPT/DNAME", null);
        Element filters = doc.createElement("filters");
        outer.appendChild(filters);
        Element filter = doc.createElement("filter");
        filter.setAttribute("field", "/D/DEPT/EMP/SAL");
        filter.setAttribute("operator", "greater");
        Element value = doc.createElement("value");
        value.setTextContent("10");
        filter.appendChild(value);
        filters.appendChild(filter);
        XMLElement inner = repeater(doc, outer, "/D/DEPT/EMP", null, null);
        XMLElement leaf = (XMLElement)doc.createElement("field");
        inner.appendChild(leaf);

        // the grouping outer binding counts by its parent, the inner select extends it
        assertEquals("/D/DEPT/EMP", RepeaterHelper.getCurrentRepeaterContextPath(leaf));
        assertEquals("current()", RepeaterHelper.getCurrentReference(leaf));
        // The root has no repeatSection above it and yields null.
        assertNull(RepeaterHelper.getCurrentRepeaterContextPath((XMLElement)root));

        Map<String, String> types = new TreeMap<String, String>();
        types.put("/D/DEPT/EMP/SAL", "number");
        Map<String, String> unused = RepeaterHelper.getUnusedPredicateMap(leaf, "/D/DEPT", types);
        // The outer repeater's filter is still unused relative to /D/DEPT; SAL is typed number, so
        // 10 stays unquoted, and the predicate names only the last step.
        assertEquals("{/D/DEPT/EMP/SAL=SAL > 10}", String.valueOf(unused));
        // Once the context already reaches /D/DEPT/EMP no filter is left, and the result is null
        // rather than an empty map.
        assertNull(RepeaterHelper.getUnusedPredicateMap(leaf, "/D/DEPT/EMP", types));
    }
}
