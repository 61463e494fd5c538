package oracle.xdo.template.online.model.util;

import java.util.Map;

import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDODocument;

/**
 * The state of one layout's translation: the FO factory of its document, the types of the data
 * fields ("number", "date", "text" by xpath) and whether the stylesheet needs the template
 * that keeps the top or bottom n elements.
 */
public class XDOModelStateManager implements IModelStateManager {

    private final FoNodeFactory mFoNodeFactory;
    private final Map<String, String> mFieldTypeMap;
    /**
     * Set once by setNeedForTopElementsTemplate and never cleared for this layout.
     */
    private boolean bNeedTopElementsTemplate = false;

    public XDOModelStateManager(XDODocument doc, Map<String, String> fieldTypeMap) {
        mFoNodeFactory = new FoNodeFactory(doc);
        // The map is kept as passed, not copied, so later changes by the caller show through
        // getFieldTypeMap.
        mFieldTypeMap = fieldTypeMap;
    }

    public FoNodeFactory getFoNodeFactory() {
        return mFoNodeFactory;
    }

    public Map<String, String> getFieldTypeMap() {
        return mFieldTypeMap;
    }

    public void setNeedForTopElementsTemplate() {
        bNeedTopElementsTemplate = true;
    }

    public boolean needsTopElementsTemplate() {
        return bNeedTopElementsTemplate;
    }
}
