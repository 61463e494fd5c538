/*
 * Reads a DOM of "element" nodes into leaf-first paths and resolves variables, written as dotted
 * labels in braces, to slash-separated name paths. The constructor climbs from each element to its
 * nearest "output" ancestor or to the document. It then fills sorted maps keyed by bracketed path
 * keys, labels and name paths, and flags labels shared by several elements. resolve turns a label
 * path such as {Orders.Amount} into a leaf-first key with makeKeyForPathSearch and looks up every
 * stored key that starts with it. No match or several matches throw InvalidVariableException. The
 * package-level getters hand out these same collections.
 */
package oracle.xdo.template.online.dms.formula;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.formula.util.InvalidVariableException;
import oracle.xdo.template.online.dms.formula.util.MessageUtil;
import oracle.xdo.template.online.dms.formula.util.ResourcesKeys;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PathResolver implements ResourcesKeys {
    
    private static Logger      sLog = DMSLoggerManager.getLogger ("oracle.xdo.template.online.dms.formula");
    
    /**
     * Elements ordered leaf first: index 0 is the field itself and the last is the outermost
     * ancestor below "output". The getters read index 0, so the list must not be empty.
     */
    class Path {
        List<Element> mList = null;
        public Path(List<Element> list){
            mList = list;
        }
        public void addElement (Element elem){
            mList.add (elem);
        }
        public int getLength () {
            return mList.size ();
        }
        
        /**
         * Joins each element's path attribute, or its label in brackets when path is empty, leaf
         * first with dots. A leaf labelled Amount under Orders, neither with a path, gives
         * "[Amount].[Orders]", the same form makeKeyForPathSearch produces.
         */
        public String makePathKey () {
            String key = "";
            String path = null;
            for (int i = 0; i < mList.size (); i++){
                path = mList.get (i).getAttribute ("path");
                if (path != null && path.length () > 0) {
                    key += (i == 0 ? "" : ".") + path;
                } else {
                    key +=  (i == 0 ? "" : ".") + LSTART +
                            mList.get (i).getAttribute ("label") + LEND;
                }
            }
            return key;
        }
        /**
         * Builds a root-first path by prepending each ancestor's attribute; names Amount then
         * Orders give "/Orders/Amount". DOM getAttribute gives "" for a missing attribute, which
         * leaves an empty step.
         */
        private String getAttributePath (String attr) {
            String path = "/" + mList.get (0).getAttribute (attr);
            for (int i = 1; i < mList.size (); i++){
                String attr0 = mList.get (i).getAttribute (attr);
                path = "/" + attr0 + path;
            }
            return path;
        }
        public String getNodeNamePath () {
            return getAttributePath ("name");
        }

        public String getNodeLabelPath () {
            return getAttributePath ("label");
        }

        /**
         * The leaf's dataType attribute, stored for each name path in mFieldXsdTypes.
         */
        public String getType () {
            return mList.get (0).getAttribute ("dataType");
        }
        
        public Element getElementAt (int i) {
            return mList.get (i);
        }
        
        public String getName(){
            return mList.get (0).getAttribute ("name");
        }

        public String getLabel(){
            return mList.get (0).getAttribute ("label");
        }

        /**
         * Root-first labels, each in braces, such as "{Orders}.{Amount}", the key form used in
         * mPathResolverMap.
         */
        public String getLabelPath(){
            String path = VAR_START + mList.get (0).getAttribute ("label") + VAR_END;
            for (int i = 1; i < mList.size (); i++){
                String label = mList.get (i).getAttribute ("label");
                path = VAR_START + label + VAR_END + "." + path;
            }
            return path;
        }
        public String getXPath(){
            String path = "/" + mList.get (0).getAttribute ("name");
            for (int i = 1; i < mList.size (); i++){
                String name = mList.get (i).getAttribute ("name");
                path = "/" + name  + path;
            }
            return path;
        }
        /**
         * Writes the "/name,label" steps, root first, to standard output.
         */
        public void print(){
            String path = "/" + mList.get (0).getAttribute ("name") + 
            "," + mList.get (0).getAttribute ("label");
            for (int i = 1; i < mList.size (); i++){
                String name = mList.get (i).getAttribute ("name");
                String label = mList.get (i).getAttribute ("label");
                path = "/" + name + "," + label + path;
            }
            System.out.println (path);
        }
        public String toNamePathString(){
            String path = "/" + mList.get (0).getAttribute ("name");
            for (int i = 1; i < mList.size (); i++){
                String label = mList.get (i).getAttribute ("name");
                path = "/" + label + path;
            }
            return path;
        }
        
        /**
         * Root-first labels joined by dots without braces, such as "Orders.Amount".
         */
        public String toLabelPathString(){
            String path = mList.get (0).getAttribute ("label");
            for (int i = 1; i < mList.size (); i++){
                String label = mList.get (i).getAttribute ("label");
                path = label + "." + path;
            }
            return path;
        }
        
        public String toString(){
            return toNamePathString ();
        }
    }
    
    /**
     * Name path to dataType, with one entry for each path kept in mNodeNamePathList.
     */
    private Map<String, String> mFieldXsdTypes = new TreeMap<String, String> ();
         
    /**
     * Path key from makePathKey to name path. It is a TreeMap because resolve casts it to
     * SortedMap for its range lookup. A later element with the same key overwrites the earlier
     * one.
     */
    private Map<String, String> mResolvableVariablesMap = new TreeMap<String, String> ();
    /**
     * Set once any label is shared by more than one element.
     */
    boolean bHasUnresolvableVariable = false;
    
    /**
     * Leaf label to every path whose leaf element has that label, in document order.
     */
    private Map<String, List<Path>> mFieldLabelToPathsMap = new TreeMap<String, List<Path>> ();

        
    //for both condition and formula
    Set<String>        mUnresolvableLabels = new TreeSet<String> ();
    /**
     * Labels used by exactly one element, mapped to that element's name path.
     */
    Map<String, String>  mResolvedLabelPathMap = new TreeMap<String, String> ();
    /**
     * For shared labels, each path's braced label path mapped to its XPath, so parent labels still
     * tell the paths apart.
     */
    Map<String, String>  mPathResolverMap = new TreeMap<String, String> ();
    
    /**
     * Compares paths from the leaf level upward over the shorter length, then by length, so only
     * identical name paths count as equal.
     */
    private Set<PathResolver.Path> mNodeNamePathList = new TreeSet<Path> (new Comparator<Path>() {

            @Override
            public int compare (Path p1, Path p2) {

                int len1 = p1.getLength ();
                int len2 = p2.getLength ();
                int len = len1 > len2 ? len2 : len1; 
                for (int i = 0; i < len; i++) {
                    String attr1 = p1.getElementAt (i).getAttribute ("name");
                    String attr2 = p2.getElementAt (i).getAttribute ("name");
                    int comp = attr1.compareTo (attr2);
                    if (comp != 0)
                        return comp;
                }
                return len1 - len2;
            }            
        });
    
    /**
     * Compares labels from the last index of the shorter path down to the leaf and returns 0 when
     * they all match, with no length tie-break. Since TreeSet.add drops a path that compares
     * equal, leaf-first [Amount, Orders] and [Amount, Orders, Root] keep only the one added first.
     */
    private Set<PathResolver.Path> mNodeLabelPathList = new TreeSet<Path> (new Comparator<Path>() {
                
            @Override
            public int compare (Path p1, Path p2) {

                int len1 = p1.getLength ();
                int len2 = p2.getLength ();
                int len = len1 > len2 ? len2 : len1; 
                for (int i = len - 1; i >= 0; i--) {
                    String attr1 = p1.getElementAt (i).getAttribute ("label");
                    String attr2 = p2.getElementAt (i).getAttribute ("label");
                    int comp = attr1.compareTo (attr2);
                    if (comp != 0)
                        return comp;
                }
                return 0;
            }            
        });
            
    
    public PathResolver (Document document){
        //directly operate on document
        NodeList elemList = document.getElementsByTagName ("element");
        int len = elemList.getLength ();
        for (int i = 0; i < len; i++) {
            Node elem = elemList.item (i);
             List<Element> li = new ArrayList<Element> ();
            // Adds the element, then climbs. The loop stops before an "output" node or at the
            // document, and every node in between is cast to Element and kept in the path.
            do{

                li.add ((Element)elem);
                elem = elem.getParentNode ();
           }while (!elem.getNodeName ().equals ("output") && !(elem instanceof Document));        
            // p is from leaf node to parent one
            PathResolver.Path p = new Path (li);
            String pk = p.makePathKey ();
            mResolvableVariablesMap.put (pk, p.toNamePathString ());
            String labelKey = p.getLabel ();
            List<PathResolver.Path> pli = mFieldLabelToPathsMap.get (labelKey);
            if (pli == null) {//the first corresponding field with a label
                pli = new ArrayList<PathResolver.Path>();
                mFieldLabelToPathsMap.put (labelKey, pli);
            }else
                bHasUnresolvableVariable = true;
            
            // The path goes into its label's list and into both ordered sets, where the sets may
            // drop it as a duplicate.
            pli.add (p);        
            mNodeNamePathList.add (p);
            mNodeLabelPathList.add (p);

        }
   
        //build unresolvable labels and resolvable label paths
        for (Map.Entry<String, List<PathResolver.Path>> ent : mFieldLabelToPathsMap.entrySet ()){
            String key = ent.getKey ();
            List<PathResolver.Path> value = ent.getValue ();
            if (value == null || value.isEmpty ()){
                continue;
            }
            // Example: labels Amount under Orders and under Invoices make "Amount" unresolvable.
            // They also map "{Orders}.{Amount}" to "/Orders/Amount" and "{Invoices}.{Amount}" to
            // "/Invoices/Amount".
            if (value.size () > 1) {
                mUnresolvableLabels.add (key);
                 for (PathResolver.Path p : value) {
                     mPathResolverMap.put (p.getLabelPath (), p.getXPath ());
                 }
            }else {
                PathResolver.Path p = value.get (0);
                mResolvedLabelPathMap.put (key, p.toNamePathString ());
            }        
        }
        
        // Only identical name paths collapse in the name set, and they share one key.
        for (PathResolver.Path p : mNodeNamePathList) {
            String key = p.getNodeNamePath ();
            mFieldXsdTypes.put (key, p.getType ());
        }  
    }
    
    /**
     * Reads the text between the first "{" and the first "}", so both must be present in that
     * order or substring throws; any later braces are ignored.
     */
    public String resolve (String variable) throws FormulaException{
        String  result = "";           
        int start = variable.indexOf ("{");
        int end = variable.indexOf ("}");
        String v = variable.substring (start + 1, end);
        String[] keys = makeKeyForPathSearch (v);
        Map<String, String> resolvableVariablesMap = getResolvableVariablesMap ();
        SortedMap<String, String> subMap = ((SortedMap<String, String>)resolvableVariablesMap).subMap (keys[0], keys[1]);
        if (subMap == null || subMap.isEmpty ()) {
            // two cases: 1) no label with .  2) label with . without correct escape
           String err = "\nConverted key is " + keys[0] + 
                "\nNo matched variables exist for \"" + v + "\" from the following paths:";
            // The message lists every resolvable key with its name path, to show which variables
            // exist.
            for (Map.Entry<String, String> ent : resolvableVariablesMap.entrySet ()){
                err += ent.getKey () + " : " + ent.getValue () + "\n";
            }
            throw new InvalidVariableException (MessageUtil.format ("INVALID_VAR", v, variable, err));
        }
        
        // Counts matches that begin with the search key; two or more mean the label is ambiguous,
        // so it is logged and rejected. Giving the parent as well, as Orders.Amount, narrows
        // "[Amount]" to "[Amount].[Orders]".
        if (subMap.size () > 1) {
            int dupCnt = 0;
            for (Map.Entry<String, String> ent : subMap.entrySet ()){
                String entKey = ent.getKey ();
                if (entKey.startsWith (keys[0]))
                    dupCnt++;
            }
            if (dupCnt > 1){
                String err = "Converted key is " + keys[0] + "\n" +
                    "\tThe label \"" + v + "\" has " + dupCnt + " paths matched:";
                for (Map.Entry<String, String> ent : subMap.entrySet ()){
                    err +=  "\n\t" + ent.getValue ();
                }
                sLog.warning (err);
            throw new InvalidVariableException (MessageUtil.format ("INVALID_VAR", v, variable, err));
            }
        }
               
        // Exactly one match remains, so its name path, such as "/Orders/Amount", is returned.
        result = subMap.get (subMap.firstKey ());
        return result;
    }


    boolean hasUnresolvableVariable () {
        return this.bHasUnresolvableVariable;
    }

    /**
     * These getters return the live collections, not copies.
     */
    Set<Path> getNodeNamePathList () {
        return this.mNodeNamePathList;
    }

    Set<Path> getNodeLabelPathList () {
        return this.mNodeLabelPathList;
    }
    
    Map<String, String> getFieldXsdTypes () {
        return this.mFieldXsdTypes;
    }

    Map<String, List<Path>> getFieldLabelToPathsMap () {
        return this.mFieldLabelToPathsMap;
    }
    
    Map<String, String> getResolvableVariablesMap () {
        return this.mResolvableVariablesMap;
    }

    public static String[] makeKeyForPathSearch (String labelKey) throws FormulaException{
        String key = "";
        String ub = "";
        int len = labelKey.length ();
        if (labelKey.charAt(0) == '.') {
            throw new FormulaException ("Invalid Field: A label starts with \".\" without escape: "+ labelKey);
        }
        int idx = 0;
        for (int i = 0; i < len; i++){
            char c = labelKey.charAt (i);
            // Index 0 cannot be a dot here, so reading the character before i stays in range.
            if (c == '.' && labelKey.charAt(i - 1) != '\\') {                
                String subKey = makeFieldLabel(labelKey, idx, i);
                String prevKey = key;
                key =  "[" + subKey + "]" + (prevKey.isEmpty() ? "" : "." + prevKey);
                ub = "[" + subKey + "]";
                // A dot as the final character would leave an empty last label, so it is rejected.
                if (i >= len -1) {
                    throw new FormulaException ("Invalid Field: A label ends with \".\" without escape: " + labelKey);
                }
                idx = i + 1;
            }   
            if (i == len -1){
                String subKey = makeFieldLabel(labelKey, idx, len);
                String prevKey = key;
                key = "[" + subKey + "]" + (prevKey.isEmpty() ? "" : "." + prevKey);
                ub = key + "\uFFFF";               
            }
        }    
        return new String[]{key, ub};
    }
    
    /**
     * Regex for a backslash and the character after it; makeFieldLabel swaps each such pair for a
     * dot, turning "Sales\.Total" into "Sales.Total".
     */
    static final String VAR_SPLIT = "\\\\.";
    static final String VAR_STEP = "\\.";      
    static final String VAR_START = "{";
    static final String VAR_END = "}";
    /**
     * Brackets around labels in makePathKey and makeKeyForPathSearch, so stored keys and search
     * keys share one form.
     */
    static final String LSTART = "[";
    static final String LEND = "]";
    
    /**
     * Takes labelKey from start up to, but not including, end.
     */
    private static String makeFieldLabel (String labelKey,  int start, int end) throws FormulaException {
        String fl = labelKey.substring (start, end);
        //convert escape to normal one, no check
        fl = fl.replaceAll (VAR_SPLIT, ".");
        return fl;
    }

}
