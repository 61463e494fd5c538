package oracle.xdo.delivery.ssh2.transport.messages;

import java.math.BigInteger;

/**
 * SSH_MSG_KEX_DH_GEX_INIT: the client's value e in the group the server chose (RFC 4419).
 */
public class SshMsgKexDhGexInit extends SshMsgKexDhInit
{
  private static final int SSH_MSG_KEX_DH_GEX_INIT = 32;

  public SshMsgKexDhGexInit(BigInteger pE)
  {
    super(SSH_MSG_KEX_DH_GEX_INIT, pE);
  }
}
