package oracle.xdo.delivery.http;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * HTTPDeliveryRequest class
 *
 */
public class HTTPDeliveryRequest extends AbstractDeliveryRequest implements
    HTTPPropertyDefinitions {

  /**
   * Properties a caller must set: the target host, directory and file name that make up the URL.
   */
  private static final String[] MANDATORY_PROPS = new String[] {
      HTTP_HOST, HTTP_REMOTE_DIRECTORY, HTTP_REMOTE_FILENAME };

  private static final String[] OPTIONAL_PROPS = new String[] {
      HTTP_METHOD, HTTP_CONTENT_TYPE,
      HTTP_PORT, HTTP_AUTHTYPE, HTTP_USERNAME, HTTP_PASSWORD,
      HTTP_USE_FULL_URL, HTTP_USE_CHUNKED_BODY,
      HTTP_TIMEOUT };

  /**
   * Defaults set here sit in the request before any caller value: a POST, unchunked, full URL,
   * HTTP/1.1, buffered output.
   */
  public HTTPDeliveryRequest() {

    addProperty(HTTP_METHOD, "POST");
    // Unchunked by default, so the handler sets Content-Length from CONTENT_LENGTH or the length
    // of the stream read whole.
    addProperty(HTTP_USE_CHUNKED_BODY, "false");
    addProperty(HTTP_USE_FULL_URL, "true");
    addProperty(HTTP_VERSION, "1.1");
    addProperty(HTTP_BUFFERED, "true");
  }

  /* (non-Javadoc)
   * @see oracle.xdo.delivery.DeliveryRequest#getMandatoryProperties()
   */
  public String[] getMandatoryProperties() {
    return MANDATORY_PROPS;
  }

  /* (non-Javadoc)
   * @see oracle.xdo.delivery.DeliveryRequest#getOptionalProperties()
   */
  public String[] getOptionalProperties() {
    return OPTIONAL_PROPS;
  }

  /**
   * <p>
   * Returns the underlying document object.
   * </p>
   */
  protected Object getDocument() {
    // Overridden only to keep the parent's document reachable from this package.
    return super.getDocument();
  }

}
