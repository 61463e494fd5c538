package oracle.xdo.delivery;

/**
 * The response of a delivery request: status, status message and the body the
 * server returned, if any. The status is -1 until the request is submitted.
 */
public class AbstractDeliveryResponse implements DeliveryResponse
{
  /**
   * -1 means the request has not been submitted yet.
   */
  private int mStatus = -1;
  private String mStatusMessage;
  private byte[] mBody;

  public AbstractDeliveryResponse()
  {
  }

  public int getStatus()
  {
    return mStatus;
  }

  public void setStatus(int pStatus)
  {
    mStatus = pStatus;
  }

  public String getStatusMessage()
  {
    return mStatusMessage;
  }

  public void setStatusMessage(String pStatusMessage)
  {
    mStatusMessage = pStatusMessage;
  }

  public byte[] getBody()
  {
    return mBody;
  }

  public void setBody(byte[] pBody)
  {
    // The caller's array itself is stored, not a copy.
    mBody = pBody;
  }
}
