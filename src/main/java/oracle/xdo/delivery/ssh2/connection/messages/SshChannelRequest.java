package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * This message is sent by the client channel to server channel,
 * informing the type of request.
 * The message format is defined as described below:
 * CMD 62 RecvChannel 4 RequestType 2 WantReply 1(bool) REQUEST DATA 2
 */

public class SshChannelRequest extends SSHMessage {
  /**
   * The type byte is shared with the other channel request classes in this package; the request
   * name string tells them apart.
   */
  private static final byte SSH_CHANNEL_REQUEST = 98;//0x62

  private String mRequestType;
  private int mReceivingChannel;
  private boolean mWantReply;
  /**
   * Raw bytes appended after the flag; their layout depends on the request type.
   */
  private byte[] mRequestData;

  /**
   * Constructor for SshChannelRequest
   */
  public SshChannelRequest(int recvChannel, String reqType, boolean pWantReply,
                           byte[] data) {
    super(SSH_CHANNEL_REQUEST);
    mReceivingChannel = recvChannel;
    mRequestType = reqType;
    mWantReply = pWantReply;
    mRequestData = data;
  }

  /**
   * Constructor that takes in ByteArrayReader as arguement
   */
  public SshChannelRequest(ByteArrayReader pBar) throws SSHMessageException {
    // The reader is expected to be positioned just after the type byte, since only the fields
    // after it are read here.
    super(SSH_CHANNEL_REQUEST);
    try{
      mReceivingChannel = (int)pBar.readInt();
      mRequestType = pBar.readString();
      // Any non-zero byte counts as true, not only 1.
      if(pBar.read() != 0){
        mWantReply = true;
      }else{
        mWantReply = false;
      }
      // The request data is the rest of the message, laid out as its request type defines (for
      // example a bare uint32 for "exit-status"), raw as constructByteArray writes it.
      mRequestData = pBar.readAllBytes();
      DeliveryUtil.log(this,"Request Data is " + mRequestData, 1, null);
    } catch (IOException ioe) {
      // Any read failure, including truncated input, surfaces as SSHMessageException.
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public void constructMessage(ByteArrayReader bar) throws Exception {
  }

  public SSHMessage decryptMessage(ByteArrayReader bar) {
    return null;
  }

  /**
   *  This should include the type of the message byte also
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_CHANNEL_REQUEST);
    baw.writeInt(mReceivingChannel);
    baw.writeString(mRequestType);
    baw.writeBoolean(mWantReply);
    // This logs the array reference, not its contents.
    DeliveryUtil.log(this,"Request Data is " + mRequestData, 1, null);
    // Null data writes nothing after the flag. Non-null data is written raw with no length prefix,
    // so the caller must supply bytes already in wire format.
    if(mRequestData != null) {
      baw.write(mRequestData);
    }
    return baw;
  }
}
