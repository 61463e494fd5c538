/*
 * Names the property keys a CNS request understands, each written as name:Type; every key except
 * the token reuses an SMTP key string, so a value set under the SMTP name is also found under the
 * matching CNS constant.
 */
package oracle.xdo.delivery.cns;

import oracle.xdo.delivery.CommonPropertyDefinitions;

public interface CNSPropertyDefinitions extends CommonPropertyDefinitions {
    /**
     * This is the only key with its own CNS prefix, and the handler passes its value to the
     * session as the notification token.
     */
    public static final String CNS_TOKEN = "CNS_TOKEN:String";
    public static final String CNS_TO_RECIPIENTS = "SMTP_TO_RECIPIENTS:String";
    public static final String CNS_CC_RECIPIENTS = "SMTP_CC_RECIPIENTS:String";
    public static final String CNS_BCC_RECIPIENTS = "SMTP_BCC_RECIPIENTS:String";
    public static final String CNS_FROM = "SMTP_FROM:String";
    public static final String CNS_REPLY_TO = "SMTP_REPLY_TO:String";
    public static final String CNS_SUBJECT = "SMTP_SUBJECT:String";
    public static final String CNS_ATTACHMENT = "SMTP_ATTACHMENT:Attachment";
    public static final String CNS_CONTENT_FILENAME = "SMTP_CONTENT_FILENAME:String";
    public static final String CNS_CONTENT_TYPE = "SMTP_CONTENT_TYPE:String";
    public static final String CNS_CONTENT_DISPOSITION = "SMTP_CONTENT_DISPOSITION:String";
    public static final String CNS_ATTACHMENT_FIRST = "SMTP_ATTACHMENT_FIRST:Boolean";
    public static final String CNS_CHARACTER_ENCODING = "SMTP_CHARACTER_ENCODING:String";
    public static final String CNS_CHARSET = "SMTP_CHARSET:String";
    public static final String CNS_ENCODING = "SMTP_ENCODING:String";
    public static final String CNS_DIRECTORY_MAPPINGS = "SMTP_DIRECTORY_MAPPINGS:Hashtable";
    public static final String CNS_CURRENT_DIRECTORY = "SMTP_CURRENT_DIRECTORY:String";
    /**
     * If this key or the output-stream key below is present, the handler's session turns on mail
     * debug output.
     */
    public static final String CNS_SESSION_LOG_FILE = "SMTP_SESSION_LOG_FILE:String";
    public static final String CNS_SESSION_LOG_OUTPUTSTREAM = "SMTP_SESSION_LOG_OUTPUTSTREAM:OutputStream";
}
