/*
 * Builds a BusinessContext with declared field types and four rows of column data, then checks
 * DMSFilter, DMSPredicate and UrlProperty against them. A filter is parsed from an XML element and
 * keeps only the row indexes that satisfy every condition. Predicates compare a field with
 * literals or with another field in the same row, and treat blank values in their own way. URLs
 * substitute a registered server name and row values, with the values URL-encoded.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.IPredicate;
import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.formula.impl.DataFieldImpl;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;

import org.junit.Test;

/**
 * Field filters of a template item and the links built from row values.
 */
public class FilterTest
{
  static BusinessContext context()
  {
    // Types are keyed by absolute field path, and a field path that is missing here makes a URL
    // binding invalid.
    Map<String, String> types = new HashMap<String, String>();
    types.put("/R/NAME", "xsd:string");
    types.put("/R/AMT", "xsd:double");
    types.put("/R/LIMIT", "xsd:double");
    types.put("/R/ID", "xsd:string");
    return new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
  }

  static Map<String, DataField> rows()
  {
    // Each field holds one value per row, four rows in all, indexed 0 to 3.
    Map<String, DataField> m = new HashMap<String, DataField>();
    m.put("/R/NAME", new DataFieldImpl("/R/NAME", "east", "West", "Eastwood", "north"));
    m.put("/R/AMT", new DataFieldImpl("/R/AMT", 10.0, 40.0, 30.0, 5.0));
    m.put("/R/LIMIT", new DataFieldImpl("/R/LIMIT", 20.0, 20.0, 20.0, 20.0));
    m.put("/R/ID", new DataFieldImpl("/R/ID", "a b", "c&d", "e", "f"));
    return m;
  }

  @Test
  public void filtersRowsByEveryCondition()
  {
    // between includes both ends: AMT 10, 40, 30, 5 keeps rows 0 and 2. begins_with EAST matches
    // east and Eastwood, so it ignores case. The rows that pass both conditions are 0 and 2.
    String xml = "<filters><filter field='/R/AMT' operator='between'><value>10</value><value>30</value></filter>"
      + "<filter field='/R/NAME' operator='begins_with'><value>EAST</value></filter></filters>";
    DMSFilter filter = new DMSFilter(DMSXmlUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                                       .getDocumentElement(), context());
    assertEquals(Arrays.asList(0, 2), filter.filter(null, 4, rows()));
    assertEquals(2, filter.getBindingInfoList().size());
    // assertEquals compares Sets by their contents, so a TreeSet can stand for whatever set the
    // filter returns.
    assertEquals(new java.util.TreeSet<String>(Arrays.asList("/R/AMT", "/R/NAME")), filter.getUsedDataFields());
  }

  @Test
  public void predicateRules()
  {
    BusinessContext bc = context();
    // a value naming a field compares with that field in the same row
    DMSPredicate overLimit = new DMSPredicate(bc, "/R/AMT", IData.TYPE.DOUBLE, IPredicate.OPERATOR.GREATER,
                                              new String[] { "/R/LIMIT" });
    // Row 0 compares 10 > 20, which is false, and row 1 compares 40 > 20, which is true.
    assertFalse(overLimit.evaluate(0, rows()));
    assertTrue(overLimit.evaluate(1, rows()));
    // an empty cell of the other field: the number differs from it
    Map<String, DataField> gaps = rows();
    // The override reports a cell as empty only when its value is null, so row 1 of LIMIT counts
    // as empty.
    gaps.put("/R/LIMIT", new DataFieldImpl("/R/LIMIT", 20.0, null, 20.0, 20.0) {
      public boolean isEmptyOrNull(int i) { return getValue(i) == null; }
    });
    // Row 1 compares AMT 40 against an empty LIMIT, and not-equal holds.
    assertTrue(new DMSPredicate(bc, "/R/AMT", IData.TYPE.DOUBLE, IPredicate.OPERATOR.NOT_EQUAL,
                                new String[] { "/R/LIMIT" }).evaluate(1, gaps));
    // blank values: only the null tests and the negative tests hold
    DMSPredicate isNull = new DMSPredicate(bc, "/R/NAME", IData.TYPE.STRING, DMSPredicate.OPERATOR_MAP.get("null"),
                                           new String[0]);
    // A single space counts as blank, so the null test holds.
    assertTrue(isNull.evaluate(" "));
    DMSPredicate notEqual = new DMSPredicate(bc, "/R/NAME", IData.TYPE.STRING, IPredicate.OPERATOR.NOT_EQUAL,
                                             new String[] { "x" });
    // A null value satisfies not-equal.
    assertTrue(notEqual.evaluate((String) null));
    DMSPredicate less = new DMSPredicate(bc, "/R/AMT", IData.TYPE.DOUBLE, IPredicate.OPERATOR.LESS,
                                         new String[] { "9" });
    // LESS is strict: 5 < 9 holds, and 10 < 9 does not.
    assertTrue(less.evaluate(5.0));
    assertFalse(less.evaluate(10.0));
  }

  @Test
  public void linksFillInServerAndRowValues() throws Exception
  {
    BusinessContext bc = context();
    // Registers a named server base that ${srv} is replaced with.
    bc.registerServerURL("srv", "http://127.0.0.1:9/app");
    // {ID} is resolved relative to the /R base, while {/R/AMT} is already an absolute path.
    UrlProperty url = new UrlProperty("${srv}/show?id={ID}&amt={/R/AMT}", "/R", bc);
    assertTrue(url.isBindingsValid());
    for (DataField df : rows().values())
      url.bindDataField(df);
    // Row 1 supplies ID "c&d", which is encoded as c%26d, and AMT 40.0 as it prints as a double.
    assertEquals("http://127.0.0.1:9/app/show?id=c%26d&amt=40.0", url.getUrlReferenceAt(1));
    // /R/PRICE has no declared type in the context, so its binding is reported invalid.
    assertFalse(new UrlProperty("/x?id={/R/PRICE}", "/R", bc).isBindingsValid());
  }
}
