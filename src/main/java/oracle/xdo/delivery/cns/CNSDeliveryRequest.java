/*
 * A CNS delivery request, which reuses the SMTP request and fixes its required and allowed
 * property keys in two static arrays.
 */
package oracle.xdo.delivery.cns;

import oracle.xdo.delivery.smtp.SMTPDeliveryRequest;

public class CNSDeliveryRequest extends SMTPDeliveryRequest implements CNSPropertyDefinitions {

    private static final String[] MANDATORY_PROPS = new String[] {
        CNS_FROM, CNS_SUBJECT, CNS_CONTENT_TYPE, "URI:String", CNS_TOKEN, CNS_CHARSET, CNS_ENCODING
    };
    private static final String[] OPTIONAL_PROPS = new String[] {
        CNS_CONTENT_FILENAME,
        CNS_TO_RECIPIENTS, CNS_CC_RECIPIENTS, CNS_BCC_RECIPIENTS,
        CNS_REPLY_TO, CNS_ATTACHMENT, CNS_ATTACHMENT_FIRST
    };

    public String[] getMandatoryProperties() {
        return MANDATORY_PROPS;
    }

    public String[] getOptionalProperties() {
        return OPTIONAL_PROPS;
    }

}
