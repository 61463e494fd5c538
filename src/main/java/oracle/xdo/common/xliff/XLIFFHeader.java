/*
 * Holds XLIFF file-header metadata and builds the skeleton XLIFF document around it. The instance
 * setters and getters share one Properties object, prefilled with defaults by initProperties.
 * generateXLIFFHeader turns such a set into an xliff root with one file element, whose attributes
 * carry the languages, datatype, original, product version and name. Inside that file come a
 * header holding an ora_reconstruction property group and then an empty body. The static builder
 * also accepts caller Properties and writes defaults into its missing keys before reading them, so
 * the caller's object is changed.
 */
package oracle.xdo.common.xliff;

import java.util.Properties;

import oracle.xdo.common.MetaInfo;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class XLIFFHeader {
    public static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";
    public static final String XSL_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";
    public static final String XLIFF_ELEMENT_XLIFF = "xliff";
    public static final String XLIFF_ELEMENT_FILE = "file";
    public static final String XLIFF_ELEMENT_HEADER = "header";
    public static final String XLIFF_ELEMENT_PROPERTY_GROUP = "prop-group";
    public static final String XLIFF_ELEMENT_PROPERTY = "prop";
    public static final String XLIFF_ELEMENT_BODY = "body";

    public static final String XLIFF_XLIFF_ATTR_VERSION = "version";
    public static final String XLIFF_PROPERTY_GROUP_ATTR_NAME = "name";
    public static final String XLIFF_PROPERTY_ATTR_PROPERTY_TYPE = "prop-type";
    public static final String XLIFF_PROPERTY_GROUP_NAME = "ora_reconstruction";

    public static final String XLIFF_SOURCE_LANGUAGE = "source-language";
    public static final String XLIFF_TARGET_LANGUAGE = "target-language";
    public static final String XLIFF_DATA_TYPE = "datatype";
    public static final String XLIFF_ORIGINAL_FILE = "original";
    public static final String XLIFF_PRODUCT_VERSION = "product-version";
    public static final String XLIFF_PRODUCT_NAME = "product-name";
    public static final String XLIFF_EXTRACTOR_VERSION = "extractorVersion";
    public static final String XLIFF_TEMPLATE_CODE = "TemplateCode";

    public static final String DEFAULT_LANGUAGE = "en";
    public static final String DEFAULT_DATA_TYPE = "XDO";
    public static final String DEFAULT_ORIGINAL_FILE = "n/a";
    public static final String DEFAULT_XLIFF_VERSION = "1.0";
    public static final String DEFAULT_PRODUCT_NAME = "Oracle BI Publisher";
    public static final String DEFAULT_EXTRACTOR_VERSION = "1.2";
    
    /**
     * Used as the generated document's encoding, and by XDOXLIFFUtil when URL-encoding parameter
     * ids.
     */
    public static final String DEFAULT_XLIFF_ENCODING = "UTF-8";

    public static final String XLIFF_DATA_TYPE_RTF = "biprtf";
    public static final String XLIFF_DATA_TYPE_XPT = "bipxpt";
    public static final String XLIFF_DATA_TYPE_XLS = "bipxls";
    public static final String XLIFF_DATA_TYPE_XDO = "bipxdo";
    public static final String XLIFF_DATA_TYPE_XDM = "bipxdm";

    public static final String XLIFF_DATA_TYPE_META = "bipmeta";

    /**
     * Never null after construction, since the constructor assigns the defaulted set.
     */
    private Properties props = null;

    public XLIFFHeader() {
        props = initProperties(new Properties());
    }

    /**
     * Properties rejects null values, so passing null to this or any other setter throws
     * NullPointerException.
     */
    public void setSourceLanguage(String sourceLanguage) {
        props.setProperty(XLIFF_SOURCE_LANGUAGE, sourceLanguage);
    }
    public void setTargetLanguage(String targetLanguage) {
        props.setProperty(XLIFF_TARGET_LANGUAGE, targetLanguage);
    }
    public void setDataType(String dataType) {
        props.setProperty(XLIFF_DATA_TYPE, dataType);
    }
    public void setOriginal(String original) {
        props.setProperty(XLIFF_ORIGINAL_FILE, original);
    }
    public void setProductVersion(String productVersion) {
        props.setProperty(XLIFF_PRODUCT_VERSION, productVersion);
    }
    public void setProductName(String productName) {
        props.setProperty(XLIFF_PRODUCT_NAME, productName);
    }
    public void setExtractorVersion(String extractorVersion) {
        props.setProperty(XLIFF_EXTRACTOR_VERSION, extractorVersion);
    }

    public String getSourceLanguage() {
        return props.getProperty(XLIFF_SOURCE_LANGUAGE);
    }
    public String getTargetLanguage() {
        return props.getProperty(XLIFF_TARGET_LANGUAGE);
    }
    public String getDataType() {
        return props.getProperty(XLIFF_DATA_TYPE);
    }
    public String getOriginal() {
        return props.getProperty(XLIFF_ORIGINAL_FILE);
    }
    public String getProductVersion() {
        return props.getProperty(XLIFF_PRODUCT_VERSION);
    }
    public String getProductName() {
        return props.getProperty(XLIFF_PRODUCT_NAME);
    }
    public String getExtractorVersion() {
        return props.getProperty(XLIFF_EXTRACTOR_VERSION);
    }

    /**
     * The instance set already holds defaults from the constructor, so the static builder only
     * adds values that were removed since.
     */
    public final XMLDocument generateXLIFFHeader() {
        return generateXLIFFHeader(props);
    }
    
    public static final XMLDocument generateXLIFFHeader(Properties props) {
        // A null argument gets a fresh defaulted set; otherwise defaults go into the caller's
        // object, and only keys it lacks are filled.
        if(props == null)
            props = initProperties(props);
        else
            initProperties(props);
            
        XMLDocument doc = new XMLDocument();
        doc.setEncoding(DEFAULT_XLIFF_ENCODING);

        XMLElement xliff = (XMLElement)doc.createElement(XLIFF_ELEMENT_XLIFF);
        xliff.setAttribute(XLIFF_XLIFF_ATTR_VERSION, DEFAULT_XLIFF_VERSION);
        doc.appendChild(xliff);

        // The header is created here but attached inside file before body is, so the file's
        // children are header, then body.
        XMLElement header = (XMLElement)doc.createElement(XLIFF_ELEMENT_HEADER);
        XMLElement file = (XMLElement)doc.createElement(XLIFF_ELEMENT_FILE);
        
        String sourceLanguage = props.getProperty(XLIFF_SOURCE_LANGUAGE);
        String targetLanguage = props.getProperty(XLIFF_TARGET_LANGUAGE);
        // Locale codes are converted to hyphenated form, for example "ja_JP" becomes "ja-JP".
        file.setAttribute(XLIFF_SOURCE_LANGUAGE, getXLIFFLocaleString(sourceLanguage));
        file.setAttribute(XLIFF_TARGET_LANGUAGE, getXLIFFLocaleString(targetLanguage));
        file.setAttribute(XLIFF_DATA_TYPE, props.getProperty(XLIFF_DATA_TYPE));
        file.setAttribute(XLIFF_ORIGINAL_FILE, props.getProperty(XLIFF_ORIGINAL_FILE));
        file.setAttribute(XLIFF_PRODUCT_VERSION, props.getProperty(XLIFF_PRODUCT_VERSION));
        file.setAttribute(XLIFF_PRODUCT_NAME, props.getProperty(XLIFF_PRODUCT_NAME));

        xliff.appendChild(file);
        file.appendChild(header);

        XMLElement propGroup = (XMLElement)doc.createElement(XLIFF_ELEMENT_PROPERTY_GROUP);
        propGroup.setAttribute(XLIFF_PROPERTY_GROUP_ATTR_NAME, XLIFF_PROPERTY_GROUP_NAME);

        // Optional template code property
        String templateCode = props.getProperty("rtf-template-code");
        if(templateCode != null && !templateCode.equalsIgnoreCase("")) {
            XMLElement propTemplateCode = (XMLElement)doc.createElement(XLIFF_ELEMENT_PROPERTY);
            propTemplateCode.setAttribute(XLIFF_PROPERTY_ATTR_PROPERTY_TYPE, XLIFF_TEMPLATE_CODE);
            propTemplateCode.appendChild(doc.createTextNode(templateCode));
            propGroup.appendChild(propTemplateCode);
        }
        
        // The extractor version property is always written; by default its text is the short
        // product version followed by "_1.2".
        XMLElement prop = (XMLElement)doc.createElement(XLIFF_ELEMENT_PROPERTY);
        prop.setAttribute(XLIFF_PROPERTY_ATTR_PROPERTY_TYPE, XLIFF_EXTRACTOR_VERSION);
        prop.appendChild(doc.createTextNode(props.getProperty(XLIFF_EXTRACTOR_VERSION)));
        propGroup.appendChild(prop);

        header.appendChild(propGroup);

        // The body is appended after the header and is left empty here.
        XMLElement body = (XMLElement)doc.createElement(XLIFF_ELEMENT_BODY);
        file.appendChild(body);

        return doc;
    }


    /**
     * Each key is filled only when absent, so values already set by the caller win. TemplateCode
     * copies "rtf-template-code" or gets "". The same object is returned, or a new one if null was
     * passed.
     */
    private static Properties initProperties(Properties props) {
        if(props == null) props = new Properties();
        setDefaultProperty(props, XLIFF_SOURCE_LANGUAGE, DEFAULT_LANGUAGE);
        setDefaultProperty(props, XLIFF_TARGET_LANGUAGE, DEFAULT_LANGUAGE);
        setDefaultProperty(props, XLIFF_ORIGINAL_FILE, DEFAULT_ORIGINAL_FILE);
        setDefaultProperty(props, XLIFF_DATA_TYPE, DEFAULT_DATA_TYPE);
        setDefaultProperty(props, XLIFF_PRODUCT_VERSION, MetaInfo.getVersionShort());
        setDefaultProperty(props, XLIFF_PRODUCT_NAME, DEFAULT_PRODUCT_NAME);
        setDefaultProperty(props, XLIFF_EXTRACTOR_VERSION, MetaInfo.getVersionShort()+"_"+DEFAULT_EXTRACTOR_VERSION);
        String templateCode = props.getProperty("rtf-template-code");
        setDefaultProperty(props, XLIFF_TEMPLATE_CODE, (templateCode == null) ? "" : templateCode);
        
        return props;
    }

    /**
     * A null set is ignored, and an existing value, even an empty string, is kept.
     */
    private static void setDefaultProperty(Properties props, String key, String defaultValue) {
        if(props == null)
            return;
        if(props.getProperty(key)==null)
            props.setProperty(key, defaultValue);
    }

    /**
     * Characters at index 2 and 5 are taken as separators and dropped: "EN" gives "en", "ja_JP"
     * gives "ja-JP", and "sr_RS_LATN" gives "sr-RS-LATN". Strings of length 1, 3 or 4 come back
     * unchanged, and null gives null.
     */
    private static final String getXLIFFLocaleString(String s) {
        if(s==null)
            return null;
        if(s.length()==2)
            return s.toLowerCase();
        if(s.length()==5) //ja_JP
            return s.substring(0, 2).toLowerCase()+"-"+s.substring(3, 5).toUpperCase();
        if(s.length()>5)
            return s.substring(0, 2).toLowerCase()+"-"+s.substring(3,5).toUpperCase()+"-"+s.substring(6).toUpperCase();
        return s;
    }
}
