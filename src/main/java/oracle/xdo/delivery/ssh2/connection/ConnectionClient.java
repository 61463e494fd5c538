/*
 * Speaks the SSH connection layer through one MessageProcessor, which does the encryption, sending
 * and reading. Each outgoing call builds a message object, serializes it with constructByteArray
 * and hands it to the processor. openChannel and sendChannelRequest return the processor's next
 * packet unparsed. processMessage turns any decrypted packet into a typed message chosen by the
 * first payload byte. A disconnect from the server comes out as an SshException, not as a message
 * object.
 */
package oracle.xdo.delivery.ssh2.connection;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.connection.messages.SshChannelOpen;
import oracle.xdo.delivery.ssh2.connection.messages.SshChannelRequest;
import oracle.xdo.delivery.ssh2.connection.messages.SshGlobalRequest;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelClose;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelData;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelEOF;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelExtendedData;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelFailure;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelOpenConfirmation;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelOpenFailure;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelSuccess;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelWindowAdjust;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgRequestFailure;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgRequestSuccess;
import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgDebug;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgDisconnect;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgIgnore;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgUnimplemented;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * The client side of the SSH connection protocol (RFC 4254): opens and closes channels, sends
 * channel requests and turns the packets the server sends into message objects.
 */
public class ConnectionClient
{
  /**
   * The only state this class keeps; every send and read goes through it.
   */
  private MessageProcessor mMessageProcessor;

  public ConnectionClient(MessageProcessor pMessageProcessor)
  {
    mMessageProcessor = pMessageProcessor;
  }

  /**
   * Sends SSH_MSG_CHANNEL_OPEN and returns the next packet from the server.
   */
  public byte[] openChannel(String pType, int pSenderChannel, int pInitialWindow, int pMaxPacket)
    throws Exception
  {
    // The reply is returned raw, so a caller can pass it to processMessage to tell a confirmation
    // (91) from a failure (92).
    SshChannelOpen msg = new SshChannelOpen(pType, pSenderChannel, pInitialWindow, pMaxPacket);
    return mMessageProcessor.sendEncryptedMessage(msg.constructByteArray());
  }

  /**
   * Sends SSH_MSG_CHANNEL_REQUEST; pData holds the request-specific fields in wire form. Returns
   * the next packet from the server.
   */
  public byte[] sendChannelRequest(int pChannel, String pType, boolean pWantReply, byte[] pData)
    throws Exception
  {
    SshChannelRequest msg = new SshChannelRequest(pChannel, pType, pWantReply, pData);
    return mMessageProcessor.sendEncryptedMessage(msg.constructByteArray());
  }

  /**
   * Sends SSH_MSG_CHANNEL_CLOSE for the server's channel number.
   */
  public void closeChannel(int pChannel) throws Exception
  {
    // The mask widens the int to its unsigned value, so a channel number stored as -1 becomes
    // 4294967295 and not a negative long.
    SshMsgChannelClose msg = new SshMsgChannelClose(new UnsignedInteger32(pChannel & 0xFFFFFFFFL));
    // Unlike openChannel and sendChannelRequest, this does not wait for a reply packet.
    mMessageProcessor.sendEncryptedMessageWithoutReply(msg.constructByteArray());
  }

  /**
   * Builds the message a packet from readEncryptedMessage holds; null for an empty packet or a
   * type this client does not handle.
   */
  public SSHMessage processMessage(byte[] pPacket) throws SshException
  {
    // A packet under 6 bytes cannot hold the 4-byte length, the padding-length byte and a type
    // byte, so it gets the same null as an unknown type.
    if (pPacket == null || pPacket.length < 6)
    {
      return null;
    }
    byte[] payload = MessageProcessor.getPayload(pPacket);
    // The mask reads the type as 0..255, so a byte 0x80 is logged as 128 and not as -128.
    int type = payload[0] & 0xFF;
    // The reader starts after the type byte, so each message constructor sees only its own fields.
    ByteArrayReader bar = new ByteArrayReader(payload, 1, payload.length - 1);
    switch (type)
    {
      // A disconnect is never returned; the server's description goes into the exception that ends
      // the caller's read.
      case 1:
        SshMsgDisconnect disconnect = new SshMsgDisconnect(bar);
        throw new SshException("Server disconnected: " + disconnect.getDescription());
      case 2:
        return new SshMsgIgnore(bar);
      case 3:
        return new SshMsgUnimplemented(bar);
      case 4:
        return new SshMsgDebug(bar);
      case 80:
        return new SshGlobalRequest(bar);
      case 81:
        return new SshMsgRequestSuccess(bar);
      case 82:
        // SSH_MSG_REQUEST_FAILURE has no fields after its type, so the reader is not passed.
        return new SshMsgRequestFailure();
      case 91:
        return new SshMsgChannelOpenConfirmation(bar);
      case 92:
        return new SshMsgChannelOpenFailure(bar);
      case 93:
        return new SshMsgChannelWindowAdjust(bar);
      case 94:
        return new SshMsgChannelData(bar);
      case 95:
        return new SshMsgChannelExtendedData(bar);
      case 96:
        return new SshMsgChannelEOF(bar);
      case 97:
        return new SshMsgChannelClose(bar);
      case 98:
        return new SshChannelRequest(bar);
      case 99:
        return new SshMsgChannelSuccess(bar);
      case 100:
        return new SshMsgChannelFailure(bar);
      default:
        // Types without a case, such as 20 (KEXINIT), are logged and come back as null, which
        // SftpClient.handlePacket skips.
        DeliveryUtil.log(this, "Unknown connection message type " + type, 4, null);
        return null;
    }
  }
}
