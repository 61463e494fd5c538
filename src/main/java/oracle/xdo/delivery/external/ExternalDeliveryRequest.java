/*
 * An external-command delivery request whose only required property is the command key.
 */
package oracle.xdo.delivery.external;

import oracle.xdo.delivery.AbstractDeliveryRequest;

public class ExternalDeliveryRequest extends AbstractDeliveryRequest implements ExternalDeliveryPropertyDefinitions {

    private static final String[] MANDATORY_PROPS = new String[] {
        EXTERNAL_DELIVERY_COMMAND
    };

    public String[] getMandatoryProperties() {
        return MANDATORY_PROPS;
    }

    public String[] getOptionalProperties() {
        // Callers get null here, not an empty array.
        return null;
    }

}
