/*
 * Holds the settings an XSL model build reads: a context type and render type fixed at
 * construction, plus a locale, context root and format mask that can be changed later.
 */
package oracle.xdo.template.online.model.util;

import java.util.Locale;

import oracle.xdo.template.online.model.api.TagDef;

/**
 * Holds the model context type, render type, locale, context root and
 * format mask used while building an XSL model.
 */
public class XslModelContext implements TagDef {

    private TagDef.ModelContextType mCtxType = null;
    private TagDef.RenderType mRenderType = null;
    /**
     * Defaults to empty. The constructor keeps this default for a null or empty argument, but
     * setContextRoot stores any value, null included.
     */
    private String mCtxRoot = "";
    private Locale mLocale = Locale.US;
    private String mFormatMask = null;

    public XslModelContext(TagDef.ModelContextType ctxType,
                           TagDef.RenderType renderType, Locale loc,
                           String ctxRoot) {
        // Stored as given, so passing null replaces the US default.
        mLocale = loc;
        mCtxType = ctxType;
        mRenderType = renderType;
        if (ctxRoot != null && ctxRoot.length() > 0) {
            mCtxRoot = ctxRoot;
        }
    }


    public String getFormatMask() {
        return mFormatMask;
    }

    public void setFormatMask(String mask) {
        mFormatMask = mask;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public void setLocale(Locale loc) {
        mLocale = loc;
    }

    public String getContextRoot() {
        return mCtxRoot;
    }

    public void setContextRoot(String ctxRoot) {
        mCtxRoot = ctxRoot;
    }

    public TagDef.ModelContextType getModelType() {
        return mCtxType;
    }

    public TagDef.RenderType getRenderType() {
        return mRenderType;
    }


    /**
     * Reports only the context type and calls toString on it, so the type must be non-null.
     */
    public String toString() {
        return "Context Type: " + mCtxType.toString();
    }

}
