package oracle.xdo.delivery.ssh2.connection.messages;

import static org.junit.Assert.assertArrayEquals;

import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

import org.junit.Test;

/**
 * SSH_MSG_CHANNEL_REQUEST as RFC 4254 lays it out: channel, request type, want-reply flag, then
 * the fields of the request type.
 */
public class SshChannelRequestTest
{
  @Test
  public void exitStatusRequestReadsBackAsSent() throws Exception
  {
    ByteArrayWriter status = new ByteArrayWriter();
    status.writeInt(1);
    byte[] sent = new SshChannelRequest(7, "exit-status", false, status.toByteArray())
      .constructByteArray().toByteArray();
    SshChannelRequest read = new SshChannelRequest(new ByteArrayReader(sent, 1, sent.length - 1));
    assertArrayEquals(sent, read.constructByteArray().toByteArray());
  }
}
