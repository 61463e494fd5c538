/*
 * Writes the request's content stream into the file named by LOCAL_DESTINATION. The outcome is
 * recorded on the request as a status and message rather than thrown, so callers read it after
 * submitRequest returns; an IOException is logged, and a finally block closes the file if the copy
 * stopped partway.
 */
package oracle.xdo.delivery.local;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * Copies the document to the path given by LOCAL_DESTINATION. Status 0 when the
 * file is written, 11 when it cannot be.
 */
public class LocalDeliveryRequestHandler implements DeliveryRequestHandler, LocalPropertyDefinitions
{
  public void submitRequest(DeliveryRequest pRequest) throws DeliveryException
  {
    LocalDeliveryRequest request = (LocalDeliveryRequest) pRequest;
    DeliveryUtil.log(this, "submitRequest(): Called", 1, request.getProperties());
    File dest = new File(request.getStringProperty(LOCAL_DESTINATION));
    InputStream in = (InputStream) request.getProperty("CONTENT:InputStream");
    OutputStream out = null;
    try
    {
      // FileOutputStream creates or truncates the file; a missing parent folder makes it throw an
      // IOException, which the catch below records.
      out = new BufferedOutputStream(new FileOutputStream(dest));
      int len = DeliveryUtil.readWrite(in, out);
      // Closing inside the try means a failed flush of the buffered bytes counts as a failure; out
      // is then cleared so the finally block does not close it again.
      out.close();
      out = null;
      request.setStatus(0);
      request.setStatusMessage("Saved successfully to " + dest.getAbsolutePath() + " (" + len + " bytes)");
    }
    catch (IOException e)
    {
      request.setStatus(11);
      request.setStatusMessage(e.getMessage());
      DeliveryUtil.log(this, e, 4, request.getProperties());
    }
    finally
    {
      if (out != null)
      {
        try { out.close(); } catch (IOException e) { }
      }
    }
    DeliveryUtil.log(this, "submitRequest(): Exiting", 1, request.getProperties());
  }

  /**
   * Does nothing, because submitRequest has already set the final status.
   */
  public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException
  {
  }
}
