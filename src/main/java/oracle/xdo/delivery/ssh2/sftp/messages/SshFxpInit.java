/*
 * Builds the SFTP init message that opens the subsystem by announcing the client's protocol
 * version.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpInit extends SSHMessage{
  private static final int SSH_MSG_FXP_INIT = 1;
  /**
   * Held as a long so the whole unsigned 32-bit range fits before conversion to UnsignedInteger32.
   */
  private long  mClientSshVersion ;
  public SshFxpInit(long pVersion) {
      super(SSH_MSG_FXP_INIT);
      mClientSshVersion = pVersion;
  }

  public void constructMessage(ByteArrayReader pBar)throws Exception{
      //Do nothing
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar) {
     //do nothing
     return null;
  }

  /**
   * Writes only the type byte and the version as a uint32, with no extension data after it.
   */
  public ByteArrayWriter constructByteArray() throws Exception {
      ByteArrayWriter baw=new ByteArrayWriter();
      baw.write(SSH_MSG_FXP_INIT);
      baw.writeUINT32(new UnsignedInteger32(mClientSshVersion));
      return baw;
  }
}
