package oracle.xdo.template.mobile.dms.common.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IPredicate;
import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The field filters of a template item: a filters element whose filter children each test one
 * field (field and operator attributes, value children); a row passes when every filter holds.
 */
public class DMSFilter
{
  private final List<DMSPredicate> mPredicates = new ArrayList<DMSPredicate>();
  private boolean bHasTopOrBottom = false;

  public DMSFilter(Element filters, BusinessContext businessContext)
  {
    List<? extends Element> children = DMSXmlUtil.getChildrenByTagName("filter", filters);
    // With no list there are no predicates, and every row passes.
    if (children == null)
      return;
    for (Element filter : children)
    {
      String fieldID = filter.getAttribute("field");
      String opName = filter.getAttribute("operator");
      IPredicate.OPERATOR op = DMSPredicate.OPERATOR_MAP.get(opName);
      // The flag is set from the operator name before the checks below, so a top or bottom
      // operator with no entry in OPERATOR_MAP still sets it.
      if (opName != null && (opName.startsWith("top") || opName.startsWith("bottom")))
        bHasTopOrBottom = true;
      // DOM returns "" for a missing attribute. A filter with no field or an unknown operator is
      // dropped and restricts nothing.
      if (fieldID == null || fieldID.length() == 0 || op == null)
        continue;
      // Finds value elements at any depth, in document order, and trims each one.
      NodeList vals = filter.getElementsByTagName("value");
      String[] values = new String[vals.getLength()];
      for (int i = 0; i < values.length; i++)
        values[i] = vals.item(i).getTextContent() == null ? "" : vals.item(i).getTextContent().trim();
      // The type is null when the field has no known xsd type.
      mPredicates.add(new DMSPredicate(businessContext, fieldID, businessContext.getFieldType(fieldID), op, values));
    }
  }

  public List<DMSPredicate> getPredicates()
  {
    return mPredicates;
  }

  /** Whether a filter keeps the top or bottom rows (a top/bottom-N operator). */
  public boolean hasTopOrBottomOperator()
  {
    return bHasTopOrBottom;
  }

  /** One binding per filter, in filter order; null when there are no filters. */
  public List<BindingInfo> getBindingInfoList()
  {
    // null rather than an empty list when there are no filters.
    if (mPredicates.isEmpty())
      return null;
    List<BindingInfo> bindings = new ArrayList<BindingInfo>(mPredicates.size());
    for (DMSPredicate p : mPredicates)
      bindings.add(new BindingInfo(p.getFieldID()));
    return bindings;
  }

  public Set<String> getUsedDataFields()
  {
    Set<String> used = new TreeSet<String>();
    for (DMSPredicate p : mPredicates)
      used.addAll(p.getUsedDataFields());
    return used;
  }

  /** Whether the row passes every filter. */
  public boolean evaluate(int index, Map<String, ? extends DataField> dataFields)
  {
    // Stops at the first filter that fails. With no filters every row passes.
    for (DMSPredicate p : mPredicates)
      if (!p.evaluate(index, dataFields))
        return false;
    return true;
  }

  /** The rows of the given ones (all rows of size when null) that pass every filter. */
  public List<Integer> filter(List<Integer> indices, int size, Map<String, ? extends DataField> dataFields)
  {
    List<Integer> passed = new ArrayList<Integer>();
    // When indices are given, size is ignored and only those rows are tested, in their order. For
    // example, indices [4, 2, 7] with row 2 failing give [4, 7].
    int cnt = indices != null ? indices.size() : size;
    for (int k = 0; k < cnt; k++)
    {
      int row = indices != null ? indices.get(k) : k;
      if (evaluate(row, dataFields))
        passed.add(row);
    }
    return passed;
  }
}
