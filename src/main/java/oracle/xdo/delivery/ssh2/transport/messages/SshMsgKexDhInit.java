package oracle.xdo.delivery.ssh2.transport.messages;

import java.math.BigInteger;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_KEXDH_INIT: the client's Diffie-Hellman value e (RFC 4253 section 8).
 */
public class SshMsgKexDhInit extends SSHMessage
{
  private static final int SSH_MSG_KEXDH_INIT = 30;

  private BigInteger mE;

  public SshMsgKexDhInit(BigInteger pE)
  {
    this(SSH_MSG_KEXDH_INIT, pE);
  }

  protected SshMsgKexDhInit(int pType, BigInteger pE)
  {
    super(pType);
    mE = pE;
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(getMessageType());
    baw.writeBigInteger(mE);
    return baw;
  }
}
