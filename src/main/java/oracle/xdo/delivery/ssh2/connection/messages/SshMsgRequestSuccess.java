/*
 * Models the global request success reply, which carries a uint32 port after the type byte. Both
 * parsing paths read the port unconditionally, and constructByteArray always writes it. So the
 * layout comment's condition on a port-forward request is not checked here.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgRequestSuccess extends SSHMessage
{
  //  byte      SSH_MSG_REQUEST_SUCCESS
  //  uint32    bound port, if "tcpip-forward" was requested

  protected static final int SSH_MSG_REQUEST_SUCCESS = 81;
  /**
   * Null after the no-argument constructor; no getter exposes it.
   */
  private UnsignedInteger32 mPort;

  public SshMsgRequestSuccess()
  {
    super( SSH_MSG_REQUEST_SUCCESS);
  }

  public SshMsgRequestSuccess( UnsignedInteger32 pPortNum)
  {
    super( SSH_MSG_REQUEST_SUCCESS);
    mPort = pPortNum;
  }

  public SshMsgRequestSuccess( ByteArrayReader pBar) 
		  			throws SSHMessageException
  {
    super( SSH_MSG_REQUEST_SUCCESS);
    try {
      mPort = pBar.readUINT32();
    } catch (IOException e) {
      throw new SSHMessageException( "Error in decrypting message");
    }
  }

  /**
   * Logs and returns null on a read failure instead of throwing as the reader constructor does.
   */
  public SSHMessage decryptMessage( ByteArrayReader bar)
  {
    try {
      mPort = bar.readUINT32();
    } catch (IOException e) {
      DeliveryUtil.log( this, "Error in decrypting message", 
		      		5, null);
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write( SSH_MSG_REQUEST_SUCCESS);
    baw.writeUINT32( mPort);

    return baw;
  }

}
