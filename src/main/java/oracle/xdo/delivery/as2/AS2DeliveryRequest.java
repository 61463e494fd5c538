/*
 * Declares which properties an AS2 delivery request must and may carry, and gives the HTTP method
 * a default of POST.
 */
package oracle.xdo.delivery.as2;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * Delivery request for AS2 deliveries: the document is posted to
 * http(s)://HOST:PORT/AS2_HTTP_REMOTE_DIRECTORY/AS2_HTTP_REMOTE_FILENAME.
 */
public class AS2DeliveryRequest extends AbstractDeliveryRequest implements AS2PropertyDefinitions
{
  /**
   * HOST and the remote directory and filename form the post URL; AS2_FROM and AS2_TO are required
   * as well, while PORT is optional.
   */
  private static final String[] MANDATORY_PROPS = new String[]
    {
      HOST, AS2_FROM, AS2_TO, AS2_HTTP_REMOTE_DIRECTORY, AS2_HTTP_REMOTE_FILENAME
    };

  /**
   * The optional list also covers the proxy, timeout and asynchronous-receipt email settings.
   */
  private static final String[] OPTIONAL_PROPS = new String[]
    {
      PORT, ENCTYPE, AUTHTYPE, USERNAME, PASSWORD, AS2_SUBJECT, AS2_CONTENT_TYPE, AS2_REQUIRE_RECEIPT,
      AS2_RECEIPT_TYPE, AS2_ASYNC_ADDRESS, AS2_ASYNC_EMAIL_SERVER_HOST, AS2_ASYNC_EMAIL_SERVER_PORT,
      AS2_ASYNC_EMAIL_SERVER_USERNAME, AS2_ASYNC_EMAIL_SERVER_PASSWORD, AS2_ASYNC_EMAIL_SERVER_USE_SSL,
      AS2_ASYNC_EMAIL_SERVER_FOLDER_NAME, AS2_MESSAGE_COMPRESSION, AS2_MESSAGE_SIGNATURE,
      AS2_MESSAGE_ENCRYPTION, AS2_ENC_ALGO, AS2_AUTH_TYPE, AS2_SENDER_PKCS12_FILE, AS2_SENDER_PKCS12_PASSWORD,
      AS2_RECEIVER_CERTIFICATES_FILE, AS2_HTTP_METHOD, AS2_HTTP_USE_CHUNKED_BODY, AS2_HTTP_USE_FULL_URL,
      PROXY_HOST, PROXY_PORT, PROXY_AUTHTYPE, PROXY_USERNAME, PROXY_PASSWORD, TIMEOUT
    };

  /**
   * The handler compares the method without a null check, so it defaults to POST.
   */
  public AS2DeliveryRequest()
  {
    addProperty(AS2_HTTP_METHOD, "POST");
  }

  /**
   * Returns the shared static array itself, so changing an element affects every request.
   */
  public String[] getMandatoryProperties()
  {
    return MANDATORY_PROPS;
  }

  public String[] getOptionalProperties()
  {
    return OPTIONAL_PROPS;
  }
}
