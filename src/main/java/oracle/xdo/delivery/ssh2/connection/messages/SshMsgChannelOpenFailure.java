/*
 * Models the refusal of a channel open: the recipient channel, a uint32 reason code, and two
 * strings for a description and a language tag. Parsing from a reader and writing with
 * constructByteArray use the same field order: channel, reason, description, language. The reader
 * constructor throws SSHMessageException on a read error, while decryptMessage logs it and returns
 * null.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgChannelOpenFailure extends SSHMessage
{
  //  byte      SSH_MSG_CHANNEL_OPEN_FAILURE
  //  uint32    recipient channel
  //  uint32    reason code
  //  string    description
  //  string    language

  private static final byte SSH_MSG_CHANNEL_OPEN_FAILURE = 92;

  private UnsignedInteger32 mRecipientChannel;
  /**
   * Kept as the raw UnsignedInteger32; nothing here maps codes to meanings.
   */
  private UnsignedInteger32 mReasonCode;
  private String mDescription;
  private String mLanguage;

  public SshMsgChannelOpenFailure()
  {
    super( SSH_MSG_CHANNEL_OPEN_FAILURE);
  }

  public SshMsgChannelOpenFailure( UnsignedInteger32 pRecvChannel,
				   UnsignedInteger32 pReason,
				   String pDesc,
                                   String pLang)
  {
    super( SSH_MSG_CHANNEL_OPEN_FAILURE);
    mRecipientChannel = pRecvChannel;
    mReasonCode = pReason;
    mDescription = pDesc;
    mLanguage = pLang;
  }

  public SshMsgChannelOpenFailure( ByteArrayReader pBar) 
		  			throws SSHMessageException
  {
    super( SSH_MSG_CHANNEL_OPEN_FAILURE);
    try {
      mRecipientChannel = pBar.readUINT32();
      mReasonCode = pBar.readUINT32();
      mDescription = pBar.readString();
      mLanguage = pBar.readString();
    } catch (IOException e) {
      throw new SSHMessageException( "Error in decrypting message");
    }
  }

  /**
   * If reading the language string fails, the other three fields are already overwritten, so a
   * null return can leave a partly updated object.
   */
  public SSHMessage decryptMessage( ByteArrayReader pBar)
  {
    try {
      mRecipientChannel = pBar.readUINT32();
      mReasonCode = pBar.readUINT32();
      mDescription = pBar.readString();
      mLanguage = pBar.readString();
    } catch (IOException e) {
      DeliveryUtil.log( this, "Error in decrypting message", 
		      		1, null);
      return null;
    }
    return this;
  }

  /**
   * With the no-argument constructor all four fields are still null at this point.
   */
  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write( SSH_MSG_CHANNEL_OPEN_FAILURE);
    baw.writeUINT32( mRecipientChannel);
    baw.writeUINT32( mReasonCode);
    baw.writeString( mDescription);
    baw.writeString( mLanguage);

    return baw;
  }
}
