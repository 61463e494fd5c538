/*
 * Builds lookup tables from a data model DOM so that formula variables written with field labels
 * can be turned into element name paths. The constructor walks each "element" node up to its
 * "output" ancestor or the document root and wraps that chain as a Path, whose index 0 is the leaf
 * element. From each Path it fills a sorted key-to-name-path map, a label-to-paths map that
 * exposes labels shared by several fields, and a name-path-to-dataType map. resolve turns a braced
 * label path into a key range with makeKeyForPathSearch and looks it up in the sorted key map, so
 * the constructor must finish before any resolve call.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.formula.util.InvalidVariableException;
import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PathResolver implements ResourcesKeys {
    private static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.formula");
    
    //Variable definition start
    static final String VAR_SPLIT             = "\\\\.";
    static final String VAR_STEP             = "\\.";
    static final String VAR_START             = "{";
    static final String VAR_END             = "}";
    static final String LSTART = "[";
    static final String LEND = "]";
    
    /**
     * Chain of elements from one leaf field up to its topmost ancestor below "output", with index
     * 0 as the leaf; the constructor always adds the leaf, so the list is never empty, and the
     * string builders start at index 0 and prepend ancestors to produce root-first text.
     */
    class Path {
    	List<Element> mList = null;
    			
    	public Path(List<Element> list) {
    		mList = list;
    	}
    	
    	public void addElement(Element elem) {
    		mList.add(elem);    		
    	}

		public int getLength() {
			return mList.size();
		}
    	
		/**
		 * Builds the leaf-first key stored in mResolvableVariablesMap and matched by
		 * makeKeyForPathSearch: each level gives its "path" attribute if non-empty, otherwise its
		 * label in brackets, joined by ".". A leaf labelled Amount under a parent labelled Orders,
		 * with no path attributes, gives "[Amount].[Orders]".
		 */
		public String makePathKey() {
			String key = "";
			String path = null;

        	// Use node's path as a search key. If path value does not exist, use label insdead.
        	for(int i = 0; i < mList.size(); i++) {
        		
        		path = mList.get(i).getAttribute("path");
        		
        		// DOM getAttribute returns "" for a missing attribute, so the length test is what
        		// sends absent paths to the label branch.
        		if (path != null && path.length() > 0) {	
        			key += ((i == 0)? "":".") + path;
        		} else {
        			key += ((i == 0)? "":".") + LSTART + mList.get(i).getAttribute("label") + LEND;        			
        		}

        	}
			
			return key;
		}
		
		/**
		 * Root-first slash path of the given attribute: names Orders above Amount give
		 * "/Orders/Amount", the same string getXPath and toNamePathString build for "name".
		 */
		private String getAttributePath(String attr) {
			String path = "/" + mList.get(0).getAttribute(attr);
            for (int i = 1; i < mList.size(); i++) {
                final String attr0 = mList.get(i).getAttribute(attr);
                path = "/" + attr0 + path;
            }
			return path;
		}
		public String getNodeNamePath() {
			return getAttributePath("name");
		} 
		
		public String getNodeLabelPath() {
			return getAttributePath("label");
		}

		public String getType() {			
			return mList.get(0).getAttribute("dataType");
		}

		public Element getElementAt(int i) {
			return mList.get(i);
		}

		public String getName() {
			return mList.get(0).getAttribute("name");
		}

		public String getLabel() {
			return mList.get(0).getAttribute("label");
		}
    	
		/**
		 * Root-first braced labels such as "{Orders}.{Amount}"; this is the key written to
		 * mPathResolverMap for labels held by several fields.
		 */
		public String getLabelPath() {
			String path = VAR_START + mList.get(0).getAttribute("label") + VAR_END;
            for (int i = 1; i < mList.size(); i++) {
                final String label = mList.get(i).getAttribute("label");
                path = VAR_START + label + VAR_END + "." + path;
            }
			return path;
		}
		
		public String getXPath() {
			String path = "/" + mList.get(0).getAttribute("name");
            for (int i = 1; i < mList.size(); i++) {
                final String name = mList.get(i).getAttribute("name");
                path = "/" + name + path;
            }
			return path;
		}
		
		public void print() {
			String path = "/" + mList.get(0).getAttribute("name") + "," + mList.get(0).getAttribute("label");
            for (int i = 1; i < mList.size(); i++) {
                final String name = mList.get(i).getAttribute("name");
                final String label = mList.get(i).getAttribute("label");
                path = "/" + name + "," + label + path;
            }
			System.out.println(path);
		}

		public String toNamePathString() {
			String path = "/" + mList.get(0).getAttribute("name");
            for (int i = 1; i < mList.size(); i++) {
                final String label = mList.get(i).getAttribute("name");
                path = "/" + label + path;
            }
			return path;
		}
		
		public String toLabelPathString() {
			String path = mList.get(0).getAttribute("label");
            for (int i = 1; i < mList.size(); i++) {
                final String label = mList.get(i).getAttribute("label");
                path = label + "." + path;
            }
			return path;
		}

		@Override
		public String toString() {
			return toNamePathString();
		}
    }
    
    //This map holds name-based path => data type
    private Map<String, String> mFieldXsdTypes = new TreeMap<String, String>();
    /**
     * Maps a makePathKey key to its root-first name path; it must stay a TreeMap because resolve
     * casts it to SortedMap for a range lookup.
     */
    private Map<String, String> mResolvableVariablesMap = new TreeMap<String, String>();
    /**
     * Set by the constructor once a second field with an already seen leaf label turns up.
     */
    boolean bHasUnresolvableVariable = false;
    /**
     * Leaf label to each Path ending in a field with that label, in document order.
     */
    private Map<String, List<Path>> mFieldLabelToPathsMap = new TreeMap<String, List<Path>>();
    Set<String> mUnresolvableLabels = new TreeSet<String>();
    /**
     * Leaf label to root-first name path, only for labels held by exactly one field.
     */
    Map<String, String> mResolvedLabelPathMap = new TreeMap<String, String>();	    	
    /**
     * For shared labels, maps the braced label path from getLabelPath to the name path from
     * getXPath.
     */
    Map<String, String> mPathResolverMap = new TreeMap<String, String>();	
    
    private Set<Path> mNodeNamePathList = new TreeSet<Path>(new Comparator<Path>() {
        @Override
        public int compare(Path p1, Path p2) {
        	int len1, len2, len;
        	len1 = p1.getLength();
        	len2 = p2.getLength();
        	// Compares the shared depth from the leaf upward, then the lengths, so only identical
        	// name paths count as equal.
        	len = (len1 > len2)? len2: len1;
        	
			for (int i = 0; i < len; i++) { 
        		String attr1 = p1.getElementAt(i).getAttribute("name");
        		String attr2 = p2.getElementAt(i).getAttribute("name");
        		int comp = attr1.compareTo(attr2);
        		if(comp != 0) return comp;
        	}
        	
            return len1 - len2;
        }
		
	});

    /**
     * Compares labels from the last shared index back to index 0 and returns 0 when every shared
     * position matches, so a Path whose first labels all equal those of a Path already present is
     * not added to this set.
     */
    private Set<Path> mNodeLabelPathList = new TreeSet<Path>(new Comparator<Path>() {
        @Override
        public int compare(Path p1, Path p2) {
        	int len1, len2, len;
        	len1 = p1.getLength();
        	len2 = p2.getLength();
        	len = (len1 > len2)? len2: len1;
        	
			for (int i = len - 1; i >= 0; i--) { 
        		String attr1 = p1.getElementAt(i).getAttribute("label");
        		String attr2 = p2.getElementAt(i).getAttribute("label");
        		int comp = attr1.compareTo(attr2);
        		if(comp != 0) return comp;
        	}
        	
            return 0;
        }		
	});
	
	
    //Resolve and validate variable(${xxx.xxx.xxx}) used in formula.
    //Valid: Unique field and unique path exist for the variable.
    
    public PathResolver(final Document businessView) {    	    	
        //Traverse Data model
        NodeList elemList = businessView.getElementsByTagName("element");
        int len = elemList.getLength();
        for(int i = 0; i < len; i++) {
        	Node elem = elemList.item(i);
        	List<Element> li = new ArrayList<Element>();
        	// Collects the element and then its ancestors, leaf first; the walk stops at the
        	// "output" element or the Document node without adding it.
        	do {
        		li.add((Element)elem);
        		elem = elem.getParentNode();
        	} while (!(elem.getNodeName().equals("output") || elem instanceof Document));

        	Path p = new Path(li);
        	String pk = p.makePathKey();        	
        	
        	// A later element with the same key overwrites the earlier entry.
        	mResolvableVariablesMap.put(pk, p.toNamePathString());
        	
        	// For the later registration.
        	String labelKey = p.getLabel();
        	// Groups paths by leaf label; finding an existing list means the label is shared,
        	// which raises bHasUnresolvableVariable.
        	List<Path> pli = mFieldLabelToPathsMap.get(labelKey);
        	if (pli == null) {
        		pli = new ArrayList<Path>();
        		mFieldLabelToPathsMap.put(labelKey, pli);
        	} else {
        		bHasUnresolvableVariable = true;
        	}
        	
        	pli.add(p);
        	
        	mNodeNamePathList.add(p);
        	mNodeLabelPathList.add(p);
        }
        
		// Check uniqueness of variables.        	
		// If field and path are the same, variable can be uniquely identified.
		for(Map.Entry<String, List<Path>> ent: mFieldLabelToPathsMap.entrySet()){

			String key = ent.getKey();           
			List<Path> value = ent.getValue();

			if (value != null && !value.isEmpty()) {
				// A shared label records each of its paths under its full label path; a single one
				// maps the bare label straight to its name path.
				if (value.size() > 1 ) {
					mUnresolvableLabels.add(key);
					for(Path p: value) {
			        	   mPathResolverMap.put(p.getLabelPath(), p.getXPath());
					}
				} else {
					Path p = value.get(0);
					mResolvedLabelPathMap.put(key, p.toNamePathString());
				}
			}
		}    					        

		// Only identical name paths collapse in this set, and they share one key.
		for(Path p: mNodeNamePathList) {
			String key = p.getNodeNamePath();
			mFieldXsdTypes.put(key, p.getType());
		}
        
    }
	
    /**
     * Resolves a label-based variable to its name-based path.
     * @param variable
     * @throws FormulaException
     */
    public String resolve(String variable) throws FormulaException{
        
		// Takes the text between the first "{" and the first "}", so the variable must hold both
		// in that order; "${Orders.Amount}" gives v = "Orders.Amount".
		String result = "";
		int start = variable.indexOf(VAR_START);
		int end = variable.indexOf(VAR_END);
		String v = variable.substring(start + 1, end);
		// Parse path to find repeated ".". Preceding \\ means escaping starting "." in the field name.  			
        String[] keys = PathResolver.makeKeyForPathSearch(v);
        
        Map<String, String> resolvableVariablesMap = getResolvableVariablesMap();
        // keys[1] is keys[0] plus char 0xffff, so this half-open range holds the stored keys that
        // start with keys[0]; for "Orders.Amount" it covers "[Amount].[Orders]" as well as deeper
        // keys like "[Amount].[Orders].[Root]".
        SortedMap<String, String> subMap = ((SortedMap<String, String>) resolvableVariablesMap).subMap(keys[0], keys[1]);
        if (subMap != null && !subMap.isEmpty()) {

            if (subMap.size() > 1){
            	int dupCnt = 0;
            	
        		// If "." is not included in the keys, at least two keys are found. Check if the second key is included in the search range.
            	for (Map.Entry<String, String> ent: subMap.entrySet()){
            		String entKey = ent.getKey();
            		if (entKey.startsWith(keys[0])) {
            			dupCnt++;
            		}
            	}

            	// More than one matching key means the label path names several fields; the
            	// warning and the exception list every matching name path.
            	if (dupCnt > 1) {
                    String err = "Converted key is " + keys[0] 
                            + "\n\tThe label \"" + v + "\" has "
                            + dupCnt
                            + " paths matched:";
            		for (Map.Entry<String, String> ent: subMap.entrySet()){
            			err += "\n\t" + ent.getValue();
            		}
            		sLog.warning(err);
                    throw new InvalidVariableException(
                            MessageUtil.format("INVALID_VAR", v, variable, err));
            	}
            }
            
            // Otherwise the name path of the lowest key in range is returned.
            result = subMap.get(subMap.firstKey());
            
        } else {

            // No key in range: the exception text lists every stored key with its name path.
            String err = "\nConverted key is " + keys[0] 
                    + "\nNo matched variables exist for \"" + v
                    + "\" from the following paths:"
                    ;
            for (Map.Entry<String, String> ent: resolvableVariablesMap.entrySet()){
                err += ent.getKey() + " : " + ent.getValue() + "\n";
            }
            
            throw new InvalidVariableException(
                    MessageUtil.format("INVALID_VAR", v, variable, err));
        }       
        return result;
    }
    
	boolean hasUnresolvableVariable() {
		return bHasUnresolvableVariable;
	}

	Set<Path> getNodeNamePathList() {
		return mNodeNamePathList;
	}

	Set<Path> getNodeLabelPathList() {
		return mNodeLabelPathList;
	}

	Map<String, String> getFieldXsdTypes() {
		return mFieldXsdTypes;
	}

	Map<String, List<Path>> getFieldLabelToPathsMap() {
		return mFieldLabelToPathsMap;
	}

	/**
	 * @return the mResolvableVariablesMap. 
	 *    Key: label path, Value: name path
	 */
	Map<String, String> getResolvableVariablesMap() {
		return mResolvableVariablesMap;
	}
	
    /**
     * Splits labelKey on each "." not preceded by a backslash and bracket-wraps the segments in
     * reverse, matching the leaf-first order of makePathKey: "Orders.Amount" gives
     * "[Amount].[Orders]" and that key plus char 0xffff. A leading or trailing unescaped "."
     * throws FormulaException, and an empty labelKey makes charAt(0) throw
     * StringIndexOutOfBoundsException.
     */
    public static String[] makeKeyForPathSearch(final String labelKey) throws FormulaException {
        String key = "", ub = "";
        int len = labelKey.length();
        if ( labelKey.charAt(0) == '.' ) {
            throw new FormulaException("Invalid Field: A label starts with \".\" without escape: " + labelKey); 
        }
        for(int idx = 0, i = 0; i < len; i++){
            char c = labelKey.charAt(i);
            if(c == '.'){
                // i is at least 1 here because a leading "." was rejected above, so charAt(i - 1)
                // stays in range.
                if (labelKey.charAt(i - 1) != '\\') {
                    String subKey = makeFieldLabel( labelKey, idx, i);
                    String prevKey = key;
                    
                    key = LSTART + subKey + LEND + (prevKey.isEmpty() ? "" : "." + prevKey);
                    // This ub is overwritten once the last character is reached, which always
                    // follows this branch.
                    ub = LSTART + subKey + LEND;
                    
                    if (i < len - 1){
                        idx = i + 1; 
                    } else {
                        throw new FormulaException("Invalid Field: A label ends with \".\" without escape: " + labelKey);   
                    }
                }                
            }   
            // The last segment runs from the last split to the end; ub is key plus char 0xffff,
            // the highest char value, to close the prefix range used by resolve.
            if ( i == len - 1 ) {
                String subKey = makeFieldLabel( labelKey, idx, len);
                String prevKey = key;
                key = LSTART + subKey + LEND + (prevKey.isEmpty() ? "" : "." + prevKey);
                ub = key + (char)0xffff;
            }
        }                       
        
        return new String[] {key, ub};
    }
    
    /**
     * replaceAll treats VAR_SPLIT as a regex matching a backslash and the character after it,
     * replacing each such pair with ".", so "Unit\.Price" becomes "Unit.Price".
     */
    private static String makeFieldLabel(final String labelKey, final int start, final int end) throws FormulaException{
        String fl = labelKey.substring(start, end);
        fl = fl.replaceAll(PathResolver.VAR_SPLIT, ".");
        
        return fl;
    }
}
