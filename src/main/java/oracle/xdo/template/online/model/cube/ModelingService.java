/*
 * Builds XSLT template elements for crosstab and grouped layouts. makeXDOCrosstab turns a
 * selector's property and binding children into a Crosstab element holding row or column labels.
 * makeForEach emits one xsl:for-each-group per field level and calls itself for the next level,
 * reading and updating the shared ModelInstanceContext (current context paths, updated group-by
 * names, monotone contexts, iterators) as it descends, so levels are built in order starting at 0.
 * When a level's select path extends the current context, createSliceSetVariable and
 * embedForEachIfNeeded wrap that level's content in a loop over a slice-set variable.
 */
package oracle.xdo.template.online.model.cube;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.util.ModelInstanceContext;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOFieldInfo;
import oracle.xdo.template.online.model.util.XDOFilterHelper;
import oracle.xdo.template.online.model.util.XDOUtil;
import oracle.xdo.template.online.model.util.XslModelContext;
import oracle.xdo.template.online.model.util.XslTemplateFactory;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModelingService {
    protected static Logger sLog = XDOLoggerManager.getLogger("oracle.xdo.template.online.engine.util");
    /**
     * XPath predicate that keeps only nodes whose string value is not empty.
     */
    protected static String filterEmptyElement = "[.!='']";
    protected static String mDerivedCtxSetName = "DERIVED_CTXSET";
    /**
     * Subtotal placement names: none, or before/after, alone or with an -indent or -outline
     * suffix.
     */
    protected static Set<String> sSubtotalBehavior = new HashSet<String>();
    /**
     * Lower-case CSS property names.
     */
    protected static Set<String> sCSSProperies = new HashSet<> ();
    static {
       sCSSProperies.add("font-family");
       sCSSProperies.add("font-size");
       sCSSProperies.add("font-style");
       sCSSProperies.add("font-weight");
       sCSSProperies.add("text-align");
       sCSSProperies.add("text-indent");
       sCSSProperies.add("width");
       sCSSProperies.add("color");
       sCSSProperies.add("background-color");
       sCSSProperies.add("border-top");
       sCSSProperies.add("border-left");
       sCSSProperies.add("border-right");
       sCSSProperies.add("border-bottom");
       sCSSProperies.add("padding");
       sCSSProperies.add("vertical-align");
           
       sSubtotalBehavior.add("none");
       sSubtotalBehavior.add("before");
       sSubtotalBehavior.add("after");
       sSubtotalBehavior.add("before-indent");
       sSubtotalBehavior.add("after-indent");
       sSubtotalBehavior.add("before-outline");
       sSubtotalBehavior.add("after-outline");
    }
    /**
     * Reads the selector's child elements and returns a new Crosstab element carrying the
     * selector's id; if the selector has no child list, the Crosstab is returned with only the id
     * set. Selector height and width are reported to the builder as a side effect.
     */
    public static XMLElement makeXDOCrosstab(XMLElement selector, XslCrosstabModeler builder) {
      XMLDocument xdoDoc = (XMLDocument)selector.getOwnerDocument();
      XMLElement xdoCrosstab = (XMLElement)xdoDoc.createElement("Crosstab");
      String itemId = selector.getAttribute("id");
      xdoCrosstab.setAttribute("id", itemId);
      NodeList li = selector.getChildNodes();
      if( li != null ) { 
          int len = li.getLength();
          List<Element> propList = new ArrayList<Element>();
          boolean bVerticalLayout = true;
          Element binding = null;
          String cellHeight = null, cellWidth=null;
          for(int i=0; i < len; i++) {
              if( li.item(i) instanceof Element ) {
                  Element elem = (Element)li.item(i);
                  String tag = elem.getTagName();
                  // Tag names and most keys are compared in lower case, so "Property" and
                  // "property" are both accepted.
                  String t = tag.toLowerCase();
                  if( "property".equals(t) ) {
                      String key = elem.getAttribute("key");
                      String k = key.toLowerCase();
                      String v = elem.getAttribute("value");
                      // CSS and format* properties are deferred to the second pass, because height
                      // and width need the orientation and cell sizes, which may appear later
                      // among the children.
                      if( XDODataUtility.isCSSProperty(k) || k.startsWith("format")) {
                          propList.add(elem);
                      }
                      else {
                          // The orientation key is matched on the key as written, not its
                          // lower-case form, so only "orientation" sets it, and only the exact
                          // value "horizontal" leaves the default vertical layout.
                          if( key.equals("orientation") ) {
                              if( "horizontal".equals(v) )
                                  bVerticalLayout = false;
                          } else if( k.equals("horizontalcellwidth") ) {
                              cellWidth = v;
                          } else if( k.equals("verticalcellheight") ) {
                              cellHeight = v;
                          } else {
                              sLog.warning("Unsupported Key: "+key+",  val: "+v);
                          }
                      }
                  }
                  else if( "binding".equals(t) ) {
                      // If several binding elements are present, the last one wins.
                      binding = elem;
                  }
                  else {
                      sLog.warning("Unsupported Property Tag: "+t);
                  }
              }
          }
          XMLElement propertyParent = null;
          // Vertical layout puts the labels in Row/RowLabels, horizontal layout in
          // Column/ColLabels; the chosen labels element receives every deferred property and the
          // binding.
          if( bVerticalLayout ) {
              XMLElement crosstabRow = (XMLElement)xdoDoc.createElement("Row");
              propertyParent = (XMLElement)xdoDoc.createElement("RowLabels");
              xdoCrosstab.appendChild(crosstabRow);
              crosstabRow.appendChild(propertyParent);
          }
          else {
              XMLElement crossstabColumn = (XMLElement)xdoDoc.createElement("Column");
              propertyParent = (XMLElement)xdoDoc.createElement("ColLabels");
              xdoCrosstab.appendChild(crossstabColumn);
              crossstabColumn.appendChild(propertyParent);
          }
          // populate lower level property 
          for(Element elem : propList) {
                // This pass reads the key as written, so only lower-case "height" and "width" get
                // the special handling below.
                String k =elem.getAttribute("key");
                String v = elem.getAttribute("value");
                if( k.equals("height") ) {
                    // The builder always gets the selector's own size, while the emitted label
                    // property is replaced by the per-cell size along the layout direction.
                    // Example: vertical layout, height=200 and verticalcellheight=20 gives builder
                    // height 200 and a RowLabels height property of 20.
                    builder.setSelectorHeight(v);
                    if( bVerticalLayout ) { // for vertical orientation
                        v = cellHeight; 
                    }
                } else if( k.equals("width") ) {
                    builder.setSelectorWidth(v);
                    if( !bVerticalLayout ) {
                        v = cellWidth;
                    }
                }

                XMLElement prop = (XMLElement)xdoDoc.createElement("Property");
                prop.setAttribute("key", k);
                prop.setAttribute("value", v);
                propertyParent.appendChild(prop);
          }
          // add the binding 
          
          if( binding != null ) {
              // Without a binding the labels are left without a repeat source and only a warning
              // is logged.
              RepeaterHelper.attachRepeatWith(binding, propertyParent);
          }
          else {
              sLog.warning("No binding element exist!");
          }
      
      }
      return xdoCrosstab;
    }
    
    
    /**
     * Builds the for-each-group for one field level of the row or column axis and, through
     * recursion, every deeper level, returning null when the level has no field info. The loop
     * selects $ctxSet at level 0 and current-group() below it. Each call updates the shared
     * context (current context path, updated group-by, monotone context, iterators) that later
     * levels and the caller rely on.
     */
    public static Element makeForEach(int level, Element currDim, boolean isRow, ModelInstanceContext cubeCtx) {
        Map<Integer,XDOFieldInfo> infoMap = cubeCtx.getFieldInfoMap(isRow);
        String currContextPath = cubeCtx.getCurrContextPath(isRow);
        XslModelContext modelContext = cubeCtx.getModelContext();
        XslTemplateFactory templateFactory = cubeCtx.getTemplateFactory();
        XDOFieldInfo fldInfo = infoMap.get(new Integer(level));
        final Map<Integer,XDOFieldInfo> colFieldInfoMap = cubeCtx.getFieldInfoMap(false);
        // Past the last field level an empty "v" cell is appended to the caller's element; for
        // columns the boundary handling is done here too.
        if( null == infoMap || null == fldInfo ) {
            currDim.appendChild(templateFactory.createElement("v"));
            if( !isRow )
                cubeCtx.handleBoundaryCase(currDim);
            return null;
        }
        int lvlCnt = infoMap.size();
        String sel = level == 0 ? "$ctxSet" : "current-group()";
        final int numRows = cubeCtx.numRows();
        final int numCols = cubeCtx.numColumns();
        final String rSelect = fldInfo.getSelect();
        // For crosstab rows, pick a reference path to extend the select to. A single row field at
        // level 0, or no columns at all, uses the field's own select. Levels at or beyond the row
        // count are column fields merged into the row map further down, and use the column context
        // closure, or the measure closure when the column closure does not lead to it.
        if( isRow && cubeCtx.isCrosstab() ) {            
            String refCtxPath = null;
            if( (numRows ==1 && numRows > level) || numCols == 0 )
                refCtxPath = rSelect;
            else if( numRows <= level  && numRows > 0 ) {
                // determine whether the measure ctxPath path is monotone increasing 
                refCtxPath = cubeCtx.getColumnContextPathClosure();
                String maxMeasureContext = cubeCtx.getMeasureContextPathClosure();
                if( !XDOUtil.isMonotoneIncreasing(refCtxPath, maxMeasureContext) )
                    refCtxPath = maxMeasureContext;
            } 
            // Only when the current context leads down to the reference path is the select
            // extended, and the current context path then moves to it for this and later levels.
            if( null != refCtxPath && XDOUtil.isMonotoneIncreasing(currContextPath, refCtxPath) ) {
                if( numRows <= level  && numRows > 0 ) {
                    sel = XDOFilterHelper.getFilteredContextualPath(cubeCtx.getRowUnusedPredicateMap(),refCtxPath, true, currContextPath, sel);
                }
                else {
                    String[] offset1 = XDOUtil.pathDifferenceOffsets(currContextPath, refCtxPath);
                    sel = sel + offset1[2];
                }
                cubeCtx.updateCurrContextPath(isRow, refCtxPath);
                currContextPath = cubeCtx.getCurrContextPath(isRow);
            } 
        }
        final String fieldPath = fldInfo.getFieldPath();
        // The group-by expression is derived from the field path relative to the current context
        // path.
        String groupBy = XDOUtil.getGroupBy(currContextPath, fieldPath);

        Element currLoop = templateFactory.createXslElement("for-each-group", "select", sel);
        currLoop.setAttribute("group-by", groupBy);
        // if the current context path is a dependent of the path of the current field,  a context change is needed 
        // a context change is needed only when the select path is a monotone increasing path of the current context path
        boolean isMonotonePath = XDOUtil.isMonotoneIncreasing(currContextPath, rSelect);
        // ctx change : new context is the default selector 
        // select - relative path switch from the current field 
        if( isMonotonePath ) {
             String fldName = fldInfo.getFieldName();
             String[] offsets = XDOUtil.pathDifferenceOffsets(currContextPath, rSelect);
             // relative path from the default selector to the selector 
             String sliceCtx = offsets[2].substring(1);
             boolean bNeedContextChange = false; 
             // Rows change context only at the last row level when columns exist and the first
             // column context path does not lead to this field's select; columns change context at
             // their last level.
             if( isRow ) {
                 if( numCols > 0 && numRows == level+1) {
                    String initColCtxPath = cubeCtx.getFirstColumnContextPath();
                    bNeedContextChange = !XDOUtil.isMonotoneIncreasing(initColCtxPath, rSelect);
                 }
             }
             else 
                 bNeedContextChange = (numCols == level+1);
            if( bNeedContextChange ) {
                String prevContextPath = cubeCtx.getCurrContextPath(isRow);
                cubeCtx.updateCurrContextPath(isRow, rSelect);
                currContextPath = cubeCtx.getCurrContextPath(isRow);
                String currSelect = sel+"/"+sliceCtx;
                // For columns the select built above is replaced by a filtered path from the
                // previous context; row filtering is applied elsewhere.
                if( !isRow ) // row select filtering applied later
                    currSelect = XDOFilterHelper.getFilteredContextualPath(cubeCtx.getUnusedPredicateMap(),
                            currContextPath,true, prevContextPath, sel);
                currLoop.setAttribute("select", currSelect);
                currLoop.setAttribute("group-by", fldName);
            }
            else {
                // Without a context change, the next level is told which field name to group by
                // and which relative step to take.
                cubeCtx.setUpdatedGroupBy(isRow, level+1, fldName); 
                cubeCtx.setMonotoneContext(isRow, level+1, sliceCtx);
            }
        }
        if( level == 0) {
            // With no column fields, the measures are built directly under the caller's element at
            // the top level.
            if( cubeCtx.numColumns() == 0) {
                cubeCtx.makeMeasure(currDim, sel+"/");
            }
            cubeCtx.applyGlobalTotalProperty(currDim, isRow);
            cubeCtx.applySortIfAny(currLoop, fldInfo);
        }
        else if( level < lvlCnt) {
            cubeCtx.applySortIfAny(currLoop, fldInfo);
        }
        if( level <= lvlCnt - 1) {
            // The level's detail element is named by TagDef.D at level+1, so D needs at least
            // lvlCnt+1 entries.
            Element dd = templateFactory.createElement(TagDef.D[level+1]);
            if( !isRow  )
                cubeCtx.makeMeasure(dd, "current-group()", currContextPath, isRow, level+1);
            XMLElement v = (XMLElement)templateFactory.createElement("v");
            String fld0 = currLoop.getAttribute("group-by");
            // In a crosstab, a recorded group-by name longer than one character replaces the
            // loop's group-by as the displayed label.
            if( cubeCtx.isCrosstab() ) {
                String updatedGroupBy = cubeCtx.getUpdatedGroupBy(isRow, level+1);
                if( updatedGroupBy != null && updatedGroupBy.length() > 1) {
                    fld0 = updatedGroupBy;
                }
            }
            // The label value is left out of v only for non-XML-data crosstab rows above the last
            // level with outline subtotals.
            if( modelContext.getRenderType() == TagDef.XML_DATA || 
               !cubeCtx.isCrosstab() || level == lvlCnt-1 || 
               !cubeCtx.isSubtotalRowOutline() || !isRow )
                v.appendChild(templateFactory.createXslElement("value-of", "select", fld0));
            XMLElement v0 = null;
            XMLElement subtotalLabel = null;
            // v0 is a second copy of the label, used for the subtotal element in XML data
            // crosstabs.
            if( modelContext.getRenderType() == TagDef.XML_DATA && cubeCtx.isCrosstab() && level < lvlCnt  ) {
                v0 = (XMLElement)templateFactory.createElement("v");
                v0.appendChild(templateFactory.createXslElement("value-of", "select", fld0));
            }
            
            // create a set of measure data if the selected set are disconnected 
            Element d = null;
            Element var = null;
            // A slice-set variable is only made for crosstabs whose field select lies below the
            // current context; when one is made, the next level groups by the plain field name.
            if( cubeCtx.isCrosstab() && isMonotonePath ) {
                var = createSliceSetVariable(currLoop, cubeCtx, currContextPath, rSelect, isRow, level+1);
                if( null != var )
                    currLoop.appendChild(var);
            }
            if( isRow && cubeCtx.isCrosstab() ) {
                 cubeCtx.makeMeasure(dd, "current-group()", currContextPath, isRow, level+1);
            }
            if( var != null ) {
                String fldName = fldInfo.getFieldName();
                cubeCtx.setUpdatedGroupBy(isRow, level+1, fldName);
            }
            if( level == lvlCnt -1  ) {
                if( cubeCtx.isCrosstab() && modelContext.getRenderType() == TagDef.XML_DATA ) {
                     // complete lvl = numRow of InfoMap: append measure fields from colInfoMap
                     
                    if( null != colFieldInfoMap && isRow && level == cubeCtx.numRows()-1)  {
                         for(Map.Entry<Integer,XDOFieldInfo> ent : colFieldInfoMap.entrySet()) {
                              Integer cumLevel = new Integer(ent.getKey().intValue() + lvlCnt);
                              infoMap.put(cumLevel, ent.getValue());   
                         }
                         currLoop.appendChild(dd);
                         // lvl < lvlCnt is used for filtering logic
                         Element forEachNode = makeForEach(level+1, dd, isRow, cubeCtx);
                         if( null != forEachNode )
                             dd.appendChild(forEachNode); 
                         if( var != null ) {
                            String total_placement = cubeCtx.getTotalPlacement(isRow, level);
                            embedForEachIfNeeded(cubeCtx, var,dd,d,currLoop,total_placement, level+1, isRow);
                          }
                    }
                       // process the last level: field part of the data group
                    else  
                       currLoop.appendChild(dd);
                    
                }
                else {                  
                    // Other last levels are finished by the context, which may fill dd and attach
                    // it to the loop.
                    cubeCtx.processLastLevel(isRow, currLoop, dd, level, rSelect);
                    if( var != null ) { 
                        String total_placement = cubeCtx.getTotalPlacement(isRow, level);
                        embedForEachIfNeeded(cubeCtx, var,dd,d,currLoop, total_placement, level+1, isRow);
                    }
                }
            } else { 
                // processSubtotal may return the subtotal element d; embedForEachIfNeeded needs
                // both dd and d to be children of the loop before it moves them.
                if( level < lvlCnt ) d = cubeCtx.processSubtotal(isRow, currLoop, dd, level);
                 if( var != null ) { 
                    String total_placement = cubeCtx.getTotalPlacement(isRow, level);
                    embedForEachIfNeeded(cubeCtx, var,dd,d,currLoop, total_placement, level+1, isRow);
                }
                 Element currForEach = makeForEach(level+1, dd, isRow, cubeCtx);
                 dd.appendChild(currForEach);
            }
            // In XML data crosstab rows, a subtotal's subtotalText attribute becomes a
            // subtotalLabel element.
            if( d != null && modelContext.getRenderType() == TagDef.XML_DATA && isRow && cubeCtx.isCrosstab() ){
                // if there is subtotal, retrieve the subtotalText attribute 
                String dstr = d.getAttribute("subtotalText");
                if( dstr != null ) {
                    subtotalLabel = (XMLElement)templateFactory.createElement("subtotalLabel");
                    subtotalLabel.addText(dstr);
                }
            }
            // Without indented subtotals, the subtotal gets its own copy of the label plus the
            // subtotal text.
            if( null != d && v0 != null && subtotalLabel != null && isRow && !cubeCtx.isSubtotalRowIndent() ) {
                d.appendChild(v0);
                d.appendChild(subtotalLabel);
            }
            
            // With indented row subtotals, XML data output puts the subtotal text on the detail
            // and the label on the subtotal; other output puts the label on the subtotal when it
            // comes before the detail, otherwise on the detail.
            if( null != d && cubeCtx.isSubtotalRowIndent() && isRow && cubeCtx.isCrosstab() ) {
              if( modelContext.getRenderType() == TagDef.XML_DATA ) {
                  dd.appendChild(subtotalLabel);
                  d.appendChild(v);
              }
              else {
                  if( cubeCtx.isSubtotalRowBeforeIndent() ) {
                    d.appendChild(v);
                  }
                  else {
                    dd.appendChild(v);
                  }
              }
            }
            else {
                dd.appendChild(v);
                if( null != d && v0 != null ) d.appendChild(v0);
            }
        }
        return currLoop;   
    }
    
    /**
     * Wraps the level's detail, and its subtotal before or after it, in a for-each over the
     * slice-set variable's children, and records the position() variable as this level's iterator.
     */
    static void embedForEachIfNeeded(ModelInstanceContext cubeCtx, Element var, Element dd, Element d, Element currLoop, String totalPlacement, int level, boolean isRow) {
        Element iter = null;
        if( null != var ) {
            String varSel = "$"+var.getAttribute("name")+"/*";
            XslTemplateFactory fac = cubeCtx.getTemplateFactory();
            Element forEach = fac.createForEach(varSel);
            iter  = fac.createVariable("iter"+level, "position()");
            forEach.appendChild(iter);
            // The new loop is inserted at dd's position first, so it takes dd's place before dd is
            // removed; dd must be a child of currLoop here or insertBefore fails.
            currLoop.insertBefore(forEach, dd);
            Element ddTmp = (Element)currLoop.removeChild(dd); 
            if( d != null )
                d = (Element)currLoop.removeChild(d); 
            // A null or "after" placement puts the subtotal, if any, after the detail in the loop.
            if (totalPlacement == null || totalPlacement.startsWith("after")) {
                forEach.appendChild(ddTmp);
                if( null != d ) forEach.appendChild(d);
            }
            else {
                if( null != d ) forEach.appendChild(d);
                forEach.appendChild(ddTmp);
            }
        }
        if( null != iter ) cubeCtx.setContextIterator(isRow, level, iter);
    }

    /**
     * Returns an xsl:variable named sliceSet plus the level, already appended to parent, or null
     * when currCtx does not lie below baseCtx.
     */
    static Element createSliceSetVariable(Element parent, ModelInstanceContext cubeCtx, 
                                       String baseCtx, String currCtx, boolean isRow, int level) {
        Element sliceCtx = null;
        String lvlStr = String.valueOf(level);
        String[] offsets = XDOUtil.pathDifferenceOffsets(baseCtx, currCtx);
        // For non-crosstab formating, gather the distinct values will generate the values needed for this case
        if( null != offsets && offsets[1].length() == 0 && offsets[2].length() > 0 ) {
            XMLDocument doc = (XMLDocument )parent.getOwnerDocument();
            sliceCtx = doc.createElement("xsl:variable");
            sliceCtx.setAttribute("name", "sliceSet"+ lvlStr);
            parent.appendChild(sliceCtx);
            Element choose = doc.createElement("xsl:choose");
            sliceCtx.appendChild(choose);
            Element when1 = doc.createElement("xsl:when");
            // Dropping the first character of the third offset gives a relative path; if it is
            // "/C" at level 2, the variable sliceSet2 copies the C nodes when any exist.
            String sel = offsets[2].substring(1);
            when1.setAttribute("test", sel);
            Element copyOfSliceCtx = doc.createElement("xsl:copy-of");
            when1.appendChild(copyOfSliceCtx);                    
            copyOfSliceCtx.setAttribute("select", sel);
            choose.appendChild(when1);
            Element otherwise = doc.createElement("xsl:otherwise");
            // When the slice is absent the variable holds one placeholder element, so a loop over
            // its children still runs once and the level's detail is still emitted.
            Element dummy = doc.createElement("__DUMMY_NODESET");
            choose.appendChild(otherwise);
            otherwise.appendChild(dummy);
        }
        return sliceCtx;
    }
    
}
