/*
 * Names the keys that the WCC delivery code uses. Keys with a ":Type" suffix are request property
 * names that the handler reads, and bare keys are content-server field names written directly into
 * the check-in binder. Because the handler copies some request values under the same key,
 * bare-named request properties such as dDocType pass through unchanged.
 */
package oracle.xdo.delivery.wcc;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * 
 * WCC Property Definitions
 * 
 * 
 */
public interface WCCPropertyDefinitions extends CommonPropertyDefinitions
{
    static final String WCC_DOC_TITLE = "dDocTitle";
    static final String WCC_DOC_NAME = "dDocName";
    static final String WCC_DOC_TYPE = "dDocType";
    static final String WCC_DOC_AUTHOR = "dDocAuthor";
    static final String WCC_SECURITY_GROUP = "dSecurityGroup";
    static final String WCC_DOC_ACCOUNT = "dDocAccount";
    /**
     * Unlike the other document fields, this one carries a suffix, so the handler puts its value
     * under "dRevLabel" itself.
     */
    static final String WCC_REV_LEVEL = "dRevLabel:String";
    static final String WCC_HAS_COLLECTION_PATH = "hasCollectionPath";
    

    static final String WCC_CONNECTION_TYPE = "WCC_CONNECTION_TYPE";
    static final String WCC_HOST = "HOST:String";
    static final String WCC_PORT = "PORT:Integer";
    static final String WCC_URL = "URI:String";
    static final String WCC_USERNAME = "USERNAME:String";
    static final String WCC_PASSWORD = "PASSWORD:String";

    static final String WCC_PRIMARY_FILE = "primaryFile";
    static final String WCC_FILE_NAME = "fileName:String";
    static final String WCC_METADATA = "WCC_METADATA:WCCMetadata";
    static final String WCC_DOC_PROFILE = "dpName";
    static final String WCC_COMMENTS = "xComments";
    /**
     * This has the same value as WCC_DOC_NAME, so a content ID given by the caller and the
     * dDocName returned after a check-in share one request property.
     */
    static final String WCC_CONTENT_ID = "dDocName";
    
    static final String WCC_FOLDER_PATH = "dCollectionPath";
    static final String WCC_DOC_URL = "DocUrl";
}
