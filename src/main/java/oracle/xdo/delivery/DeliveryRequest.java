package oracle.xdo.delivery;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * General Interface for all delivery types. Support us to send a document as
 * DataSource object to any types of designation.
 *
 */
public interface DeliveryRequest extends
    oracle.xdo.delivery.PropertyHandler, DeliveryStatusDefinitions {
  /**
   * Values of getType are the TYPE_ constants in DeliveryTypeDefinitions; the set is open because
   * custom channels can be registered.
   */
  public static final String RCS_ID =
      "$Header: xdo/src/oracle/xdo/delivery/DeliveryRequest.java /main/6 2010/09/28 15:16:42 devuser1 Exp $";

  /**
   * Returns the type of the delivery. The type is one of<br/>
   *  "printer", "smtp_email", "webdav" "ipp_printer", "ipp_fax", "ftp", "http",
   * "external", "local", "rightfax"
   */
  String getType();

  /**
   * Returns the status of the delivery. The return value is one of<br/>
   *  STATUS_NOT_DELIVERED<br/>
   *  STATUS_SUCCESSFUL<br/>
   *  STATUS_SUCCESSFUL_WITH_WARNINGS<br/>
   *  STATUS_FAILED_INVALID_REQUEST<br/>
   *  STATUS_FAILED_INVALID_USER<br/>
   *  STATUS_FAILED_IO_ERROR<br/>
   *  STATUS_FAILED_SERVER_ERROR<br/>
   *  STATUS_FAILED_BUSY<br/>
   *  STATUS_FAILED_CLIENT_ERROR<br/>
   *  STATUS_SERVER_IN_PROCESS<br/>
   *  STATUS_CLIENT_IN_PROCESS<br/>
   *  STATUS_FAILED_INVALID_RECIPIENT<br/>
   *  STATUS_FAILED_TIMEOUT<br/>
   */
  int getStatus();

  /**
   * Returns the status message.
   *
   */
  String getStatusMessage();

  /**
   * Returns an output stream that is connected to the input stream
   * to set document. When reading data from this output stream,
   * it behaves same as if the document stream is directly given.
   */
  OutputStream getDocumentOutputStream() throws DeliveryException;

  /**
   * Sets the document to deliver as the contents of inputstream.
   * The stream will be set as a data-source name as "doc".
   */
  void setDocument(InputStream is) throws DeliveryException;

  /**
   * Sets the document to deliver as the contents of string.
   * The string will be set as a data-source name as "doc".
   */
  void setDocument(String document) throws DeliveryException;

  /**
   * Sets the document to deliver as the data-source name
   * and its contents.
   * @param name the data-source name(attachmet) for setting
   * @param document the document to be converted    *
   */
  void setDocument(String name, String document) throws DeliveryException;
  /**
   * Sets the request ID which is included in an incoming response as the
   * argument of the DeliveryResponseListener.
   */
  void setRequestId(int requestId);

  /**
   * Gets the request ID which is included in an incoming response as the
   * argument of the DeliveryResponseListener.
   */
  int getRequestId();

  /**
   * Submits this request and returns the response.
   * This is called <b>only</b> once at one time and once it has been called,
   * you cannot reset properties and data-sources.
   */
  DeliveryResponse submit() throws DeliveryException;

  /**
   * Submits this request asynchnonously. The given listener receives the
   * response.
   */
  void submit(DeliveryResponseListener listener) throws DeliveryException;

  /**
   * Sets the server name of this request.
   */
  void setServer(String server);

  /**
   * Gets the sever name of this request.
   */
  String getServer();

  /**
   * Closes this request. Call this once you gets done with the depositary.
   */
  void close();

  /**
   * Returns the mandatory properties for this request type
   */
  String[] getMandatoryProperties();

  /**
   * Returns the optional properties for this request type
   */
  String[] getOptionalProperties();

  /**
   * Cancel this request.
   * The caller should check the status of this delivery request
   * for if the result cancelled is not guaranteed after calling this method.
   */
  public void cancel();

}
