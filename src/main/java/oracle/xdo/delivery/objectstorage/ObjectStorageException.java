/*
 * Carries the details of a failed Object Storage call. When built from an HTTPResponse it holds
 * that response's status code and message; when built from a message or another exception they
 * stay 0 and null. Callers can also attach an uploaded length and per-segment data through the
 * setters.
 */
package oracle.xdo.delivery.objectstorage;

import java.util.Hashtable;
import java.util.LinkedHashMap;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.http.HTTPResponse;

public class ObjectStorageException extends DeliveryException
{
  private int mStatusCode = 0;
  private String mStatusMessage = null;
  private LinkedHashMap<String, Hashtable> mSegmentData = null;
  private long mUploadedLength = 0;

  public ObjectStorageException(Exception e) {
    super(e);
  }

  public ObjectStorageException(String msg) {
    super(msg);
  }

  public ObjectStorageException(HTTPResponse hres) {
    super("Status code="+hres.getStatusCode()+", messasge="+hres.getStatusMessage());
    mStatusCode = hres.getStatusCode();
    mStatusMessage = hres.getStatusMessage();
  }

  public int getStatusCode() {
    return mStatusCode;
  }

  public String getStatusMessage() {
    return mStatusMessage;
  }

  public void setUploadedSegmentData(LinkedHashMap<String, Hashtable> data) {
    mSegmentData = data;
  }

  public LinkedHashMap<String, Hashtable> getUploadedSegmentData() {
    return mSegmentData;
  }

  public void setUploadedLength(long length) {
    mUploadedLength = length;
  }

  public long getUploadedLength() {
    return mUploadedLength;
  }
}
