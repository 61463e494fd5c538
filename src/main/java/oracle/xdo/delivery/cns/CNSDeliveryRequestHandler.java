/*
 * Sends CNS requests through the inherited SMTP handler flow, but with a JavaMail session built
 * from the request's endpoint URI and token and a transport looked up by a fixed provider name.
 */
package oracle.xdo.delivery.cns;

import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.smtp.SMTPDeliveryRequestHandler;

public class CNSDeliveryRequestHandler extends SMTPDeliveryRequestHandler implements CNSPropertyDefinitions {

    private static final String CNS_TRANSPORT = "oracle.cloud.notification.transport.http";

    
    /**
     * Creates a Session for Transport to the CNS.
     * 
     * @param pRequest A DeliveryRequest instance
     * @return A Session for the request
     */
    protected javax.mail.Session createSession(DeliveryRequest pRequest) {
        Properties props = new Properties();
        // Properties rejects null values, so a request without a URI or token makes this throw
        // NullPointerException.
        props.put("oracle.cloud.notification.endPointUri", pRequest.getProperty("URI:String"));
        props.put("oracle.cloud.notification.token", pRequest.getProperty(CNS_TOKEN));

        // Mail debug output is turned on by global debug mode or by either session-log property.
        if(Logger.isDebugMode() || pRequest.getProperty(CNS_SESSION_LOG_FILE) != null || pRequest.getProperty(CNS_SESSION_LOG_OUTPUTSTREAM) != null) {
            props.put("mail.debug", true);	//Adjusts log level
        }
        return  javax.mail.Session.getInstance(props);
    }


    protected javax.mail.Transport getTransport(javax.mail.Session session) throws javax.mail.NoSuchProviderException {
        return session.getTransport(CNS_TRANSPORT);
    }
}
