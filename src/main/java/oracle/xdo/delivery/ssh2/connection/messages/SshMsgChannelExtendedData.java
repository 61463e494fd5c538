/*
 * Models channel extended data: a type byte, the recipient channel, a uint32 data type code and a
 * string payload. The reader constructor and decryptMessage both read the three fields in wire
 * order. The constructor throws SSHMessageException on failure, while decryptMessage logs and
 * returns null. constructByteArray writes the type byte and the same three fields back in that
 * order.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgChannelExtendedData extends SSHMessage
{
  //  byte      SSH_MSG_CHANNEL_EXTENDED_DATA
  //  uint32    recipient channel
  //  uint32    data_type_code
  //  string    data

  private static final byte SSH_MSG_CHANNEL_EXTENDED_DATA = 95;
  private UnsignedInteger32 mRecipientChannel;
  private UnsignedInteger32 mDataTypeCode;
  /**
   * The payload is held as a String, so it goes through readString and writeString rather than as
   * raw bytes.
   */
  private String mChannelData;

  public SshMsgChannelExtendedData()
  {
    super( SSH_MSG_CHANNEL_EXTENDED_DATA);
  }

  public SshMsgChannelExtendedData( UnsignedInteger32 pChannel,
				    UnsignedInteger32 pCode,
                                    String pData)
  {
    super( SSH_MSG_CHANNEL_EXTENDED_DATA);
    mRecipientChannel = pChannel;
    mDataTypeCode = pCode;
    mChannelData = pData;
  }

  public SshMsgChannelExtendedData( ByteArrayReader pBar) 
		  			throws SSHMessageException
  {
    super( SSH_MSG_CHANNEL_EXTENDED_DATA);
    try {
      mRecipientChannel = pBar.readUINT32();
      mDataTypeCode = pBar.readUINT32();
      mChannelData = pBar.readString();
    } catch (IOException ioe) {
      throw new SSHMessageException( "Error in decrypting message");
    }
  }

  /**
   * Fields are assigned as they are read, so if readString fails, the channel and type code
   * already hold the new values while mChannelData keeps its old one.
   */
  public SSHMessage decryptMessage( ByteArrayReader pBar)
  {
    try {
      mRecipientChannel = pBar.readUINT32();
      mDataTypeCode = pBar.readUINT32();
      mChannelData = pBar.readString();
    } catch (IOException ioe) {
      DeliveryUtil.log( this, "Error in decrypting message", 
		      		4, null);
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write( SSH_MSG_CHANNEL_EXTENDED_DATA);
    baw.writeUINT32( mRecipientChannel);
    baw.writeUINT32( mDataTypeCode);
    baw.writeString( mChannelData);

    return baw;
  }
}
