package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns the filters of a layout (field, operator, values) into XPath predicates and puts them
 * on the steps of a path.
 * <p>A predicate map maps the absolute xpath of a filtered field to the condition on that field,
 * written for its parent node ("AMOUNT &gt; 10 and AMOUNT &lt;= 20"): it goes on the path step
 * that selects the field's parent. A predicate info map holds one filter a key: the list
 * {field xpath, operator, value, value...}.
 */
public class XDOFilterHelper {

    /**
     * The keys are the only valid operators. "between" maps to null because it needs two
     * comparisons, which makeCondition builds itself.
     */
    private static final Map<String, String> sOperators = new HashMap<String, String>();
    static {
        sOperators.put("equal", "=");
        sOperators.put("not_equal", "!=");
        sOperators.put("less", "<");
        sOperators.put("greater", ">");
        sOperators.put("less_or_equal", "<=");
        sOperators.put("greater_or_equal", ">=");
        sOperators.put("between", null);
    }

    private XDOFilterHelper() {
    }

    public static boolean isValid(String operator) {
        // "between" is valid even though getOpr gives null for it.
        return operator != null && sOperators.containsKey(operator);
    }

    /**
     * The XPath comparison of an operator name ("greater" gives "&gt;"); null for others.
     */
    public static String getOpr(String operator) {
        // This is also null for "between".
        return operator == null ? null : sOperators.get(operator);
    }

    /**
     * "/R/G/AMOUNT" gives "AMOUNT"; a path with no slash is returned whole.
     */
    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * "/R/G/AMOUNT" gives "/R/G"; a path with no slash gives "".
     */
    private static String parent(String path) {
        int ind = path.lastIndexOf('/');
        return ind < 0 ? "" : path.substring(0, ind);
    }

    private static String literal(String value, String type) {
        // Only a number-typed value that parses as a double goes in bare and trimmed: "10 " gives
        // 10, while "abc" is quoted.
        if ("number".equals(type)) {
            try {
                Double.parseDouble(value.trim());
                return value.trim();
            } catch (NumberFormatException e) {
                // not a number: compared as text
            }
        }
        // The value is quoted with the kind of quote it lacks, so it's goes in double quotes.
        if (value.indexOf('\'') < 0)
            return "'" + value + "'";
        if (value.indexOf('"') < 0)
            return "\"" + value + "\"";
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * The condition of one filter on the field's leaf name; null for an unknown operator or a
     * missing value.
     */
    static String makeCondition(String field, String operator, List<String> values, String type) {
        if (!isValid(operator) || values == null || values.isEmpty() || values.get(0) == null)
            return null;
        // The left side is the leaf name because the condition is placed on the step of the
        // field's parent.
        String lhs = leaf(field);
        String v0 = literal(values.get(0), type);
        if ("between".equals(operator)) {
            // between needs a second value; without one, the filter gives no condition.
            if (values.size() < 2 || values.get(1) == null)
                return null;
            // Example: AMOUNT between 10 and 20 (number) gives "AMOUNT >= 10 and 20 >= AMOUNT".
            return lhs + " >= " + v0 + " and " + literal(values.get(1), type) + " >= " + lhs;
        }
        // "<" comparisons are written the other way round, as the node helpers do
        if ("less".equals(operator))
            return v0 + " > " + lhs;
        // Example: less_or_equal 10 gives "10 >= AMOUNT".
        if ("less_or_equal".equals(operator))
            return v0 + " >= " + lhs;
        return lhs + " " + getOpr(operator) + " " + v0;
    }

    private static void addCondition(Map<String, String> predMap, String key, String cond) {
        if (cond == null)
            return;
        // Several filters on one field are joined: "AMOUNT > 10 and AMOUNT <= 20".
        String old = predMap.get(key);
        predMap.put(key, old == null ? cond : old + " and " + cond);
    }

    /**
     * The predicate map of parallel lists of filter fields, values (the two values of
     * "between" joined with "|") and operators.
     */
    public static Map<String, String> getPredicateMap(List<String> keys, List<String> values,
                                                      List<String> operators,
                                                      Map<String, String> types) {
        // A TreeMap, so the predicates come out ordered by field path.
        Map<String, String> predMap = new TreeMap<String, String>();
        // values and operators are read by the same index as keys, so each must be at least as
        // long as keys.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            List<String> vals = new ArrayList<String>();
            // Limit -1 keeps empty parts: "10|" gives "10" and "".
            for (String v : values.get(i).split("\\|", -1))
                vals.add(v);
            String type = types == null ? null : types.get(key);
            addCondition(predMap, key, makeCondition(key, operators.get(i), vals, type));
        }
        return predMap;
    }

    /**
     * The predicate map of a predicate info map.
     */
    public static Map<String, String> getPredicateMap(Map<Integer, List<String>> predInfoMap,
                                                      Map<String, String> types) {
        Map<String, String> predMap = new TreeMap<String, String>();
        // Each info list needs at least the field and the operator; shorter lists throw.
        for (List<String> info : predInfoMap.values()) {
            String key = info.get(0);
            String type = types == null ? null : types.get(key);
            addCondition(predMap, key, makeCondition(key, info.get(1), info.subList(2, info.size()), type));
        }
        return predMap;
    }

    /**
     * A predicate info map of parallel lists of filter fields and "operator:value[:value]"
     * entries; empty when the lists are null.
     */
    public static Map<Integer, List<String>> createPredicateInfoMap(List<String> keys,
                                                                    List<String> predicates) {
        Map<Integer, List<String>> infoMap = new TreeMap<Integer, List<String>>();
        if (keys != null && predicates != null) {
            // Stops at the shorter list. Keys run 0, 1, 2... in list order.
            for (int i = 0; i < keys.size() && i < predicates.size(); i++) {
                List<String> info = new ArrayList<String>();
                info.add(keys.get(i));
                // "between:10:20" gives the operator and two values; a value containing a colon is
                // split as well. The operator is not checked here, and makeCondition drops unknown
                // ones.
                for (String s : predicates.get(i).split(":", -1))
                    info.add(s);
                infoMap.put(infoMap.size(), info);
            }
        }
        return infoMap;
    }

    /**
     * Adds the filters of a report item (its filters/filter children) to the info map.
     */
    public static Map<Integer, List<String>> updatePredicateInfoMap(XMLElement item,
                                                                    Map<Integer, List<String>> predInfoMap) {
        NodeList filters = getFilterList(item);
        if (filters == null)
            return predInfoMap;
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element)filters.item(i);
            String field = filter.getAttribute("field");
            String op = filter.getAttribute("operator");
            // Filters without a field or with an unknown operator are not added.
            if (field.length() == 0 || !isValid(op))
                continue;
            List<String> info = new ArrayList<String>();
            info.add(field);
            info.add(op);
            info.addAll(getValues(filter));
            // New keys continue from the map's size. They stay unique only while the keys are
            // 0..size-1, as createPredicateInfoMap makes them. The map passed in is changed and
            // returned.
            predInfoMap.put(predInfoMap.size(), info);
        }
        return predInfoMap;
    }

    private static List<String> getValues(Element filter) {
        List<String> vals = new ArrayList<String>();
        // Lowercase value tags win; Value tags are read only when there are none. Both searches
        // cover all descendants.
        NodeList li = filter.getElementsByTagName("value");
        if (li.getLength() == 0)
            li = filter.getElementsByTagName("Value");
        for (int j = 0; j < li.getLength(); j++)
            vals.add(li.item(j).getTextContent().trim());
        return vals;
    }

    /**
     * The filter elements of a report item (filters/filter), or null when it has none.
     */
    public static NodeList getFilterList(Element reportItem) {
        for (Node n = reportItem.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only the first filters child counts. One with no filter children gives null, the
            // same as no filters at all.
            if (n instanceof XMLElement && "filters".equals(n.getNodeName())) {
                NodeList li = ((XMLElement)n).getChildrenByTagName("filter");
                return li.getLength() > 0 ? li : null;
            }
        }
        return null;
    }

    /**
     * The predicates ("[cond][cond]") of the filters of a report item, for the nodes the
     * variable selects; top/bottom-n filters are left to the sorting.
     */
    public static String createFilterPredict(XDOElement item, String var,
                                             Map<String, String> fieldTypes) {
        NodeList filters = getFilterList(item);
        if (filters == null)
            return null;
        // Each condition gets its own brackets: "[AMOUNT > 10][AMOUNT <= 20]". The result is null
        // without filters and "" when no filter gives a condition.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element)filters.item(i);
            String field = filter.getAttribute("field");
            String type = fieldTypes == null ? null : fieldTypes.get(field);
            String cond = makeCondition(field, filter.getAttribute("operator"), getValues(filter), type);
            if (cond != null)
                sb.append('[').append(cond).append(']');
        }
        return sb.toString();
    }

    /**
     * The path to ctxPath with the predicates of the map on its steps. When sel is an absolute
     * path the result is the absolute ctxPath, filtered on every step. Otherwise sel selects the
     * nodes at basePath: the result is sel followed by the steps from basePath down to ctxPath,
     * each filtered (and, when bApplyAtBase, sel itself takes the predicates of basePath). A
     * ctxPath not below basePath is reached relatively, unfiltered.
     */
    public static String getFilteredContextualPath(Map<String, String> predMap, String ctxPath,
                                                   boolean bApplyAtBase, String basePath,
                                                   String sel) {
        List<String> steps = new ArrayList<String>();
        // Empty parts are dropped, so leading or doubled slashes do not count as steps.
        for (String s : ctxPath.split("/"))
            if (s.length() > 0)
                steps.add(s);
        StringBuilder sb = new StringBuilder();
        String curr = "";
        int from = 0;
        // An absolute sel is not used: the path is rebuilt from ctxPath's root, filtered on every
        // step. Example: {"/R/G/AMOUNT": "AMOUNT > 10"} with ctxPath "/R/G/AMOUNT" gives
        // "/R/G[AMOUNT > 10]/AMOUNT".
        if (sel == null || !sel.startsWith("/")) {
            // Steps are counted from basePath only when basePath equals ctxPath or
            // XDOUtil.isMonotoneIncreasing accepts the pair. Otherwise the relative binding is
            // returned without predicates.
            if (basePath != null && !basePath.equals(ctxPath) &&
                !XDOUtil.isMonotoneIncreasing(basePath, ctxPath))
                return sel + "/" + XDOUtil.getContextualBinding(basePath, ctxPath);
            sb.append(sel);
            // The first "from" steps of ctxPath are taken to be basePath's, since sel already
            // stands for those nodes. With basePath null, every step is appended after sel.
            if (basePath != null) {
                for (String s : basePath.split("/")) {
                    if (s.length() > 0) {
                        curr = curr + "/" + s;
                        from++;
                    }
                }
            }
            // Example: sel "$g", basePath "/R/G" and ctxPath "/R/G/AMOUNT" give "$g[AMOUNT >
            // 10]/AMOUNT", or "$g/AMOUNT" without bApplyAtBase.
            if (bApplyAtBase)
                appendPredicates(sb, predMap, curr);
        }
        for (int i = from; i < steps.size(); i++) {
            curr = curr + "/" + steps.get(i);
            sb.append('/').append(steps.get(i));
            appendPredicates(sb, predMap, curr);
        }
        return sb.toString();
    }

    private static void appendPredicates(StringBuilder sb, Map<String, String> predMap, String stepPath) {
        // A null map adds nothing.
        if (predMap == null)
            return;
        for (Map.Entry<String, String> ent : predMap.entrySet()) {
            // Matched by exact string, so map keys must be written like the step paths: a leading
            // slash and no trailing one. Each field under the step gets its own brackets, in the
            // map's order.
            if (stepPath.equals(parent(ent.getKey())))
                sb.append('[').append(ent.getValue()).append(']');
        }
    }

    /**
     * The path to a field, filtered as getFilteredContextualPath does.
     */
    public static String getFilteredPath(Map<String, String> predMap, String fieldPath,
                                         boolean bApplyAtBase, String basePath, String sel) {
        return getFilteredContextualPath(predMap, fieldPath, bApplyAtBase, basePath, sel);
    }

    /**
     * The path from sel (at basePath) down to path, filtered below basePath.
     */
    public static String getPredicateFilteredPath(Map<String, String> predMap, String basePath,
                                                  String path, String sel) {
        // bApplyAtBase is false, so sel itself is left unfiltered.
        return getFilteredContextualPath(predMap, path, false, basePath, sel);
    }
}
