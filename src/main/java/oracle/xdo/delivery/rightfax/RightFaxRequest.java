/*
 * Contract for fax server requests, each writing itself as XML to a stream.
 */
package oracle.xdo.delivery.rightfax;

import java.io.OutputStream;

import oracle.xdo.delivery.DeliveryException;

public interface RightFaxRequest
{
  public void writeRequest(OutputStream out) throws DeliveryException;
}
