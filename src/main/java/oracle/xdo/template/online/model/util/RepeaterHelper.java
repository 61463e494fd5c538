package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.model.dom.XDOBinding;
import oracle.xdo.template.online.model.dom.XDORepeatSection;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @remind: All nodes in the template are non-namespace prefixed.
 *          Namespace elements are not allowed.
 */
public class RepeaterHelper {

    /**
     * <OL>
     * <LI>If the repeatSection has no binding child, return its
     * <code>select</code> attribute.
     * <LI>Otherwise get the <code>select</code> attribute of the first binding child.
     * If the repeatSection's <code>group</code> attribute value is <code>false</code>,
     * return it as is. This is a complete Xpath including the final string field.
     * Otherwise truncate the string field at the end.
     * <LI>The Xpath produced by (1) and (2) are only used in path manipulation
     * to determine the nested structure of repeaters.
     * </OL>
     *
     * @param repeatSectionNode
     * @return path of the repeater
     */
    private static String getRepeatPath(XMLElement repeatSectionNode) {
        // getAttribute returns an empty string for a missing attribute, so group compares safely
        // with equals.
        String select = repeatSectionNode.getAttribute("select");
        String group = repeatSectionNode.getAttribute("group");
        NodeList li = repeatSectionNode.getChildrenByTagName("binding");
        int bcnt = li.getLength();
        if (bcnt > 0) {
            select = ((XDOBinding)li.item(0)).getAttribute("select");
            // Any value other than "false", including a missing attribute, counts as grouping and
            // drops the last path step.
            if (!group.equals("false")) {
                // group is true or not specified in which case it defaults to true
                if (select != null && select.length() > 0) {
                    select = select.substring(0, select.lastIndexOf("/"));
                }
            }            
        }
        return select;
    }
    
    /**
     * This method takes a list of repeat selects starting from
     * the current repeater up to the outermost repeater, and reduces
     * the chain, starting from the outermost path, to the deepest path
     * that extends the paths of the enclosing repeaters.
     * 
     * @param repeatSelectChain
     * @return monotone path or null if the chain is empty
     */
    private static String getCurrentMonotonePath(List<String> repeatSelectChain) {        
        int repeatSelectChainSize = repeatSelectChain.size();        
        String resultPath = null;        
        if ( repeatSelectChainSize > 0 ){
            // Starts at the last element, which is the outermost repeater, and walks inward.
            resultPath = repeatSelectChain.get(repeatSelectChainSize-1);            
            while (repeatSelectChainSize > 1) {
                repeatSelectChainSize--;
                String childPath = repeatSelectChain.get(repeatSelectChainSize-1);
                String[] offsets = XDOUtil.pathDifferenceOffsets(resultPath, childPath);                
                // The inner path replaces the result only when it strictly extends it, per
                // pathDifferenceOffsets; for ["/A/B/C/D","/A/B/C"] the result is "/A/B/C/D", while
                // a shorter or diverging inner path keeps the outer one.
                if ( offsets[1].length() == 0 && offsets[2].length() > 0 ){                    
                    resultPath = childPath;
                }                
            }
        }        
        return resultPath;
    }
        
    /**
     * This method obtains a repeatSelectChain the list of repeaters of the current repeater 
     *  
     * @param repeatSectionNode repeatSection node
     * @return The current contextual path of the containing data source
     */    
    private static String getCurrentContextPath(XDORepeatSection repeatSectionNode) {
        XMLElement node = repeatSectionNode;
        String tag;
        List<String> repeatSelectChain = new ArrayList<String>();        
        // Walks from the repeater itself up to the root, so the chain is ordered innermost first.
        do {
            tag = node.getTagName();
            if ("repeatSection".equals(tag)) {
                repeatSelectChain.add(getRepeatPath(node));                                
            }
            // Stops when the parent is null; the cast assumes every ancestor up to the root is an
            // XMLElement.
            node = (XMLElement)node.getParentNode();
        } while (node != null); 
        
        return getCurrentMonotonePath(repeatSelectChain);        
    }

    /**
     * Get the closest repeater in the parent hierarchy of the current node.        
     * 
     * @param currNode
     * @return resultNode
     */
    private static XDORepeatSection getClosestRepeater(XMLElement currNode) {
        XMLElement resultNode = null;
        String tag;
        XMLElement node = currNode;
        // A null node yields null; the node itself counts if it is a repeatSection.
        if (node != null ){
            do {
                tag = node.getTagName();
                if ("repeatSection".equals(tag)) {
                    resultNode = node;
                    break;
                }
                node = (XMLElement)node.getParentNode();
            } while (node != null);            
        }                        
        return (XDORepeatSection)resultNode;        
    }
        
    /**
     * Find the current repeater's context path. It returns null
     * if no repeater has been found in the parent tree of the
     * curr node.
     * 
     * @param currNode
     * @return currRepeaterPath
     */
    public static String getCurrentRepeaterContextPath(XMLElement currNode) {
        XDORepeatSection repeater = getClosestRepeater(currNode);
        return (repeater != null)? getCurrentContextPath(repeater) : null;        
    }    
    
    /**
     * This method gets the first repeater parented above the current node.
     * 
     * @param currNode
     * @return firstRepeaterNode
     */
    public static XDORepeatSection getFirstParentRepeater(XMLElement currNode) {
        // Starts from the parent, so a repeatSection passed in is not returned as its own
        // repeater.
        XMLElement node = (XMLElement)currNode.getParentNode();
        return getClosestRepeater(node);
    }
    

    /*
     * This method finds all the parent repeaters of the current node,
     * gathered upwards from the current parent node.
     *  
     * @param currNode
     * @return listOfRepeaters, or null if there are none
     */
    public static List<XMLElement> getParentRepeaters(XMLElement currNode) {
        String tag;
        XMLElement node = (XMLElement)currNode.getParentNode();
        // Stays null when no repeater is found, so callers must null-check rather than test for
        // emptiness.
        List<XMLElement> reapeaters = null;
        if (node != null ){
            do {
                tag = node.getTagName();
                if ("repeatSection".equals(tag)) {
                    if (reapeaters == null) {
                        reapeaters = new ArrayList<XMLElement>();                        
                    }
                    reapeaters.add(node);                    
                }
                node = (XMLElement)node.getParentNode();
            } while (node != null);            
        }     
        return reapeaters;        
    }
    
    /**
     *  This list returns a predicate map collected from the parent 
     *  repeater nodes. The multiple predicates for a single key
     *  are separated by a PREDICATE_VALUE_SEPARATOR
     *  
     * @param currNode the current node
     * @param dataTypes type definitions
     * @return predMap predicate map (null if none)
     *         The predicate map is of the following format:
     *         <code>
     *          (xpath:string, operator:value:value)
     *          key - a non null xpath (absolute)
     *          value - a non null operator:value:value
     *        </code>
     */
    public static Map<String, String> getPredicateMapFromParentRepeaters(XMLElement currNode, Map<String, String> dataTypes) {
        List<XMLElement> listOfRepeaters = getParentRepeaters(currNode);
        Map<String, String> resultMap = null;        
        if ( listOfRepeaters != null ){
            Map<Integer, List<String>> predInfoMap = XDOFilterHelper.createPredicateInfoMap(null, null);            
            for (XMLElement elem: listOfRepeaters) {
                // Repeaters are applied innermost first, each folding its predicates into the
                // running info map.
                predInfoMap = XDOFilterHelper.updatePredicateInfoMap(elem, predInfoMap);
            }            
            if ( predInfoMap.size() > 0) {      
                    resultMap = XDOFilterHelper.getPredicateMap(predInfoMap, dataTypes);                
            }            
        }            
        return resultMap;
    }    

   /*
    * This method returns a subset of the contextual predicate, not proper subsets of the current
    * contextual path. The return will be null if no predicates exist.
    * @param currNode The current node
    * @param ctxPath The current contextual path
    * @param dataTypes The data type definitions
    * @return resultMap Map of filtered keys (not properly subset of the ctxPath) and the corresponding values
    * @see XDOFilterHelper#getPredicateMap(Map, Map)
    */
    public static Map<String, String> getUnusedPredicateMap(XMLElement currNode, 
                                                            String ctxPath, 
                                                            Map<String, String> dataTypes) {
        Map<String, String> predMap = getPredicateMapFromParentRepeaters(currNode, dataTypes);
        Map<String, String> resultMap = null;         
        if ( predMap != null ){
            Map<String, String> unused = new TreeMap<String, String>();               
            String k, ctxK;
            for (Map.Entry<String, String> ent: predMap.entrySet()) {
                k = ent.getKey();
                // The key's context is its path without the last step; the entry is kept when
                // isMonotoneIncreasing holds between ctxPath and that context.
                ctxK = k.substring(0, k.lastIndexOf("/"));
                if (XDOUtil.isMonotoneIncreasing(ctxPath, ctxK) ) {
                    unused.put(k, ent.getValue());
                }
            }
            // Returns null instead of an empty map when no predicate qualifies.
            if ( unused.size() > 0 ) {
                resultMap = unused;
            }
        }
        return resultMap;    
    }
    
    /**
     * Get the sort order of a binding at the repeat row level.
     * The method returns null when the sortOrder of the binding 
     * is not specified.
     * 
     * @param repeatSectionNode
     * @return sortOrder
     */
    public static String getBindingSortOrder(XMLElement repeatSectionNode) {
        String sortOrder = null;
        String select = repeatSectionNode.getAttribute("select");
        // The binding sort order is read only when the repeater has no select of its own; an empty
        // sortOrder becomes null.
        if (select == null || select.length() == 0) {
            NodeList li = repeatSectionNode.getChildrenByTagName("binding");
            int bcnt = li.getLength();
            if (bcnt > 0) {
                sortOrder = ((XDOBinding)li.item(0)).getAttribute("sortOrder");
                if (sortOrder != null && sortOrder.length() == 0) {
                    sortOrder = null;
                }
            }
        }
        return sortOrder;
    }

    /**
     * Get the current ref path for binding creation
     * 
     * @param currNode
     * @return repeatRef
     */
    public static String getCurrentReference(XMLElement currNode) {
        XMLElement repeater = getClosestRepeater(currNode);
        String repeatRef = null;        
        if ( repeater != null) {
            // Only an explicit "true" counts as grouping here, unlike getRepeatPath, where a
            // missing group attribute also means grouping.
            boolean isGrouping = "true".equals(repeater.getAttribute("group"));
            repeatRef = isGrouping ? "current-group()" : "current()";
        }
        return repeatRef;
    }
 
    /**
     * Attach a repeatWith that deduplicates by the bindng select. 
     * Deduplicate the select using the same preceding parent path as the binding select.
     * 
     * @param binding
     * @param targetParent
     */
    public static void attachRepeatWith(Element binding, Element targetParent) {
        Document owner = targetParent.getOwnerDocument();
        String bindingSelect = binding.getAttribute("select");
        // The select must contain "/"; for "/A/B/F" the repeatWith groups on "/A/B".
        String repeatSelect = bindingSelect.substring(0, bindingSelect.lastIndexOf("/"));
        Element repeatWith = owner.createElement("repeatWith");
        repeatWith.setAttribute("group", "true");
        repeatWith.setAttribute("select", repeatSelect);
        // The repeatWith and formula become siblings under targetParent, in that order.
        targetParent.appendChild(repeatWith);
        Element bindingClone = owner.createElement("binding");
        bindingClone.setAttribute("select", binding.getAttribute("select"));
        bindingClone.setAttribute("sortOrder", binding.getAttribute("sortOrder"));        
        repeatWith.appendChild(bindingClone);
        Element formula = owner.createElement("formula");        
        targetParent.appendChild(formula);

        Element field = owner.createElement("field");
        formula.appendChild(field);

        formula.setAttribute("runningTotal", "false");
        ((XMLElement)field).addText(bindingSelect);
    }
        
    /**
     * This method is used for development debug/test
     * @param args
     */
    public static void main(String[] args) {
        List<String> chain1 = new ArrayList<String>();
        chain1.add("/A/B");
        
        List<String> chain2 = new ArrayList<String>();
        chain2.add("/A/B");
        chain2.add("/A/B");
        
        List<String> chain3 = new ArrayList<String>();
        chain3.add("/A/B/C/D");
        chain3.add("/A/B/C");
        
        List<String> chain4 = new ArrayList<String>();
        chain4.add("/A/B/C/D");
        chain4.add("/A/B/C/D/F");
        
        String res1 = RepeaterHelper.getCurrentMonotonePath(chain1);
        System.out.println(res1);
        String res2 = RepeaterHelper.getCurrentMonotonePath(chain2);
        System.out.println(res2);
        String res3 = RepeaterHelper.getCurrentMonotonePath(chain3);
        System.out.println(res3);
        String res4 = RepeaterHelper.getCurrentMonotonePath(chain4);
        System.out.println(res4);

    }
 
    
}
