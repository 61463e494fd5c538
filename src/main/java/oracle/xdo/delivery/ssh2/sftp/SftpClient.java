/*
 * Runs SFTP requests over one SSH channel, one at a time: each public operation sends a packet
 * with send and blocks in receive until a whole answer has arrived. send frames the packet with
 * its length and splits it into channel data messages that fit the server's remaining window and
 * packet size. While the window is empty, send reads packets from the server. receive rebuilds
 * SFTP packets from the channel data collected in mIncoming. handlePacket, called from both, sorts
 * incoming data, window adjustments and the end of the channel. File transfers open a handle, move
 * 32000-byte chunks, close the handle and update the shared progress figure.
 */
package oracle.xdo.delivery.ssh2.sftp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.connection.ConnectionClient;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelData;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelWindowAdjust;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpAttributes;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpClose;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpData;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpHandle;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpInit;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpMkdir;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpName;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpOpen;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpOpenDir;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpReadDir;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpReadFile;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpRemove;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpRename;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpRmdir;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpSetStat;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpStat;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpStatus;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpSymlink;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpVersion;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpWrite;
import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.transport.MessageSender;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger64;

/**
 * SFTP version 3 client on an open "sftp" subsystem channel. Each request waits for its answer;
 * SFTP packets travel as channel data, within the server's window and packet size, and the
 * client's own window is topped up as answers arrive.
 */
public class SftpClient
{
  /**
   * put reads this many bytes per SSH_FXP_WRITE, so a 100000-byte file goes as 32000, 32000, 32000
   * and 4000; get asks for this many per SSH_FXP_READ.
   */
  private static final int CHUNK = 32000;

  /**
   * Percent done of the transfer under way (0-100); one figure for all clients.
   */
  private static volatile double sProgress;

  private MessageProcessor mMessageProcessor;
  private ConnectionClient mConnectionClient;
  /**
   * The channel number written into every channel data and window adjust message this client
   * sends.
   */
  private int mChannel;
  /**
   * How many more bytes the server may send before it needs a window adjust; each data message
   * received lowers it.
   */
  private long mLocalWindow;
  /**
   * The initial window size, and the level the window is topped back up to.
   */
  private long mLocalWindowStart;
  /**
   * Channel data received but not yet taken as whole SFTP packets; one packet can span several
   * data messages, and one message can hold the start of the next packet.
   */
  private ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();

  public SftpClient(MessageProcessor pMessageProcessor, ConnectionClient pConnectionClient, int pChannel,
                    int pLocalWindow)
  {
    mMessageProcessor = pMessageProcessor;
    mConnectionClient = pConnectionClient;
    mChannel = pChannel;
    mLocalWindow = pLocalWindow;
    mLocalWindowStart = pLocalWindow;
  }

  public static double getProgess()
  {
    return sProgress;
  }

  /**
   * Sends SSH_FXP_INIT for version 3; true when the server answers with its version.
   */
  public boolean startFileTransfer() throws Exception
  {
    // SFTP expects SSH_FXP_INIT before any other request; any answer other than SSH_FXP_VERSION
    // gives false without throwing.
    send(new SshFxpInit(3));
    SSHMessage msg = receive();
    if (msg instanceof SshFxpVersion)
    {
      DeliveryUtil.log(this, "SFTP server version " + ((SshFxpVersion) msg).getVersion(), 1, null);
      return true;
    }
    return false;
  }

  /**
   * The server's answer: SSH_FXP_ATTRS (type 105) when the path exists, else SSH_FXP_STATUS.
   */
  public SSHMessage stat(UnsignedInteger32 pRequestId, String pPath, UnsignedInteger32 pFlags) throws Exception
  {
    send(new SshFxpStat(pRequestId, pPath));
    return receive();
  }

  public void put(UnsignedInteger32 pRequestId, String pRemoteFile, String pLocalFile) throws Exception
  {
    try (InputStream in = new FileInputStream(pLocalFile))
    {
      put(pRequestId, pRemoteFile, in);
    }
  }

  /**
   * Writes the stream into the remote file (created or truncated).
   */
  public void put(UnsignedInteger32 pRequestId, String pRemoteFile, InputStream pIn) throws Exception
  {
    sProgress = 0;
    // The total for progress comes from available(); a stream that reports 0 leaves progress at 0
    // until the final 100.
    long total = pIn.available();
    // Creates the file if it is absent and truncates it if it exists, so the upload replaces any
    // earlier content.
    send(new SshFxpOpen(pRequestId, pRemoteFile, SshFxpOpen.FXF_WRITE | SshFxpOpen.FXF_CREAT | SshFxpOpen.FXF_TRUNC));
    // handle throws on an error status, so a failed open stops before any data is sent.
    byte[] handle = handle(receive());
    byte[] buf = new byte[CHUNK];
    long offset = 0;
    int n;
    // readChunk fills the whole buffer unless the stream ends, so every write but the last carries
    // 32000 bytes; 0 ends the loop.
    while ((n = readChunk(pIn, buf)) > 0)
    {
      // The same request id serves every request, which works because each answer is awaited
      // before the next request is sent.
      send(new SshFxpWrite(pRequestId, handle, new UnsignedInteger64(offset), buf, n));
      check(receive());
      offset += n;
      if (total > 0)
      {
        // Capped at 99 so that 100 is reported only after the handle is closed; 64000 of 100000
        // bytes gives 64.0.
        sProgress = Math.min(99.0, offset * 100.0 / total);
      }
    }
    close(pRequestId, handle);
    sProgress = 100;
    DeliveryUtil.log(this, "Wrote " + offset + " bytes to " + pRemoteFile, 1, null);
  }

  public void get(UnsignedInteger32 pRequestId, String pRemoteFile, String pLocalFile) throws Exception
  {
    try (OutputStream out = new FileOutputStream(pLocalFile))
    {
      get(pRequestId, pRemoteFile, out);
    }
  }

  /**
   * Copies the remote file into the stream.
   */
  public void get(UnsignedInteger32 pRequestId, String pRemoteFile, OutputStream pOut) throws Exception
  {
    sProgress = 0;
    long total = 0;
    // When the stat answer carries a size, that size is the total for progress; a STATUS answer
    // such as no-such-file leaves total at 0, and the open below then fails on the error.
    SSHMessage attrs = stat(pRequestId, pRemoteFile, null);
    if (attrs instanceof SshFxpAttributes && ((SshFxpAttributes) attrs).getAttributes().getSize() != null)
    {
      total = ((SshFxpAttributes) attrs).getAttributes().getSize().longValue();
    }
    send(new SshFxpOpen(pRequestId, pRemoteFile, SshFxpOpen.FXF_READ));
    byte[] handle = handle(receive());
    long offset = 0;
    while (true)
    {
      // Each read starts at the running offset; a short answer just moves the offset by the bytes
      // that arrived.
      send(new SshFxpReadFile(pRequestId, handle, new UnsignedInteger64(offset), new UnsignedInteger32(CHUNK)));
      SSHMessage msg = receive();
      // EOF is the normal end of the file and is kept away from check, which would throw on it.
      if (msg instanceof SshFxpStatus && ((SshFxpStatus) msg).getStatusCode() == SshFxpStatus.SSH_FX_EOF)
      {
        break;
      }
      if (!(msg instanceof SshFxpData))
      {
        check(msg);
      }
      byte[] data = ((SshFxpData) msg).getData();
      pOut.write(data);
      offset += data.length;
      if (total > 0)
      {
        sProgress = Math.min(99.0, offset * 100.0 / total);
      }
    }
    // Flushed before the remote close, so the data has left the stream even if closing the handle
    // fails.
    pOut.flush();
    close(pRequestId, handle);
    sProgress = 100;
  }

  public boolean rm(UnsignedInteger32 pRequestId, String pPath) throws Exception
  {
    send(new SshFxpRemove(pRequestId, pPath));
    // Any status other than OK gives false instead of an exception, unlike rmdir and mkdir.
    return isOk(receive());
  }

  public void rename(UnsignedInteger32 pRequestId, String pOldPath, String pNewPath, UnsignedInteger32 pFlags)
    throws Exception
  {
    send(new SshFxpRename(pRequestId, pOldPath, pNewPath, pFlags));
    check(receive());
  }

  public void setStat(UnsignedInteger32 pRequestId, String pPath, FileAttributes pAttrs) throws Exception
  {
    send(new SshFxpSetStat(pRequestId, pPath, pAttrs));
    check(receive());
  }

  /**
   * Creates the symbolic link lnPath pointing to realPath.
   */
  public boolean ln(UnsignedInteger32 pRequestId, String pLinkPath, String pRealPath) throws Exception
  {
    send(new SshFxpSymlink(pRequestId, pLinkPath, pRealPath));
    return isOk(receive());
  }

  /**
   * The long names ("ls -l" lines) of the directory's entries.
   */
  public List ls(UnsignedInteger32 pRequestId, String pPath) throws Exception
  {
    // READDIR is repeated until EOF; the long names of each SSH_FXP_NAME batch, the keys of
    // getLongFilenameMap, are added to the list.
    List list = new ArrayList();
    send(new SshFxpOpenDir(pRequestId, pPath));
    byte[] handle = handle(receive());
    while (true)
    {
      send(new SshFxpReadDir(pRequestId, handle));
      SSHMessage msg = receive();
      if (msg instanceof SshFxpStatus && ((SshFxpStatus) msg).getStatusCode() == SshFxpStatus.SSH_FX_EOF)
      {
        break;
      }
      if (!(msg instanceof SshFxpName))
      {
        check(msg);
      }
      list.addAll(((SshFxpName) msg).getLongFilenameMap().keySet());
    }
    close(pRequestId, handle);
    return list;
  }

  public void mkdir(UnsignedInteger32 pRequestId, String pPath, FileAttributes pAttrs) throws Exception
  {
    send(new SshFxpMkdir(pRequestId, pPath, pAttrs));
    check(receive());
  }

  public void rmdir(UnsignedInteger32 pRequestId, String pPath) throws Exception
  {
    send(new SshFxpRmdir(pRequestId, pPath));
    check(receive());
  }

  /**
   * Closes a file or directory handle; an error status from the server throws.
   */
  private void close(UnsignedInteger32 pRequestId, byte[] pHandle) throws Exception
  {
    send(new SshFxpClose(pRequestId, pHandle));
    check(receive());
  }

  private static int readChunk(InputStream pIn, byte[] pBuf) throws IOException
  {
    int off = 0;
    int n;
    // Loops because one read may return fewer bytes than asked. It stops when the buffer is full
    // or when read returns 0 or -1, and gives the count filled, 0 for an empty stream.
    while (off < pBuf.length && (n = pIn.read(pBuf, off, pBuf.length - off)) > 0)
    {
      off += n;
    }
    return off;
  }

  private static boolean isOk(SSHMessage pMsg)
  {
    return pMsg instanceof SshFxpStatus && ((SshFxpStatus) pMsg).getStatusCode() == SshFxpStatus.SSH_FX_OK;
  }

  /**
   * Fails unless the answer is SSH_FXP_STATUS OK.
   */
  private static void check(SSHMessage pMsg) throws SshException
  {
    if (pMsg instanceof SshFxpStatus)
    {
      SshFxpStatus status = (SshFxpStatus) pMsg;
      if (status.getStatusCode() != SshFxpStatus.SSH_FX_OK)
      {
        throw new SshException("SFTP error " + status.getStatusCode() + ": " + status.getMessage());
      }
      return;
    }
    // Any answer that is not a status, such as an unexpected SSH_FXP_DATA, also fails and names
    // its message type.
    throw new SshException("Unexpected SFTP message " + pMsg.getMessageType());
  }

  private static byte[] handle(SSHMessage pMsg) throws SshException
  {
    if (pMsg instanceof SshFxpHandle)
    {
      return ((SshFxpHandle) pMsg).getHandle();
    }
    // check throws for an error status or for a message that is not a status; a status of OK gets
    // past it and is still refused, since no handle came with it.
    check(pMsg);
    throw new SshException("The server returned no file handle");
  }

  /**
   * Sends an SFTP packet (uint32 length, then the message) as channel data.
   */
  private void send(SSHMessage pMsg) throws Exception
  {
    // The SFTP packet is a uint32 length, then the type byte and fields; a 9-byte message goes out
    // as 13 bytes starting 00 00 00 09.
    byte[] body = pMsg.constructByteArray().toByteArray();
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.writeInt(body.length);
    baw.write(body);
    byte[] data = baw.toByteArray();
    MessageSender sender = mMessageProcessor.getMessageSender();
    int off = 0;
    while (off < data.length)
    {
      // With no window left, incoming packets are handled until a window adjust raises it; any
      // channel data read meanwhile waits in mIncoming for receive.
      while (sender.getWindowSpace() <= 0)
      {
        handlePacket(mMessageProcessor.readEncryptedMessage());
      }
      // Each piece is bounded by the bytes left, the window and the server's packet size: 70000
      // left, a window of 50000 and a packet size of 32768 send 32768.
      int n = (int) Math.min(data.length - off, Math.min(sender.getWindowSpace(), sender.getRemotePacketSize()));
      // ISO-8859-1 maps each byte to the char of the same value (0-255), one to one, so the String
      // holds the binary data without loss.
      SshMsgChannelData msg = new SshMsgChannelData(new UnsignedInteger32(mChannel & 0xFFFFFFFFL),
                                                    new String(data, off, n, StandardCharsets.ISO_8859_1));
      mMessageProcessor.sendEncryptedMessageWithoutReply(msg.constructByteArray());
      // The window shrinks by what was just sent; only a window adjust in handlePacket raises it
      // again.
      sender.setWindowSpace(sender.getWindowSpace() - n);
      off += n;
    }
  }

  /**
   * The next SFTP packet from the channel, as its message object.
   */
  private SSHMessage receive() throws Exception
  {
    while (true)
    {
      // A whole packet is taken off the front and the rest is written back, so bytes that already
      // belong to the next packet are kept.
      byte[] buf = mIncoming.toByteArray();
      if (buf.length >= 4)
      {
        int length = (int) new ByteArrayReader(buf).readInt();
        // Waits for the full packet: a length of 13 needs 17 bytes buffered, and with fewer
        // another SSH packet is read.
        if (buf.length >= 4 + length)
        {
          mIncoming.reset();
          mIncoming.write(buf, 4 + length, buf.length - 4 - length);
          // Skips the 4-byte length and the type byte at index 4, leaving length - 1 bytes of
          // message fields.
          ByteArrayReader bar = new ByteArrayReader(buf, 5, length - 1);
          switch (buf[4] & 0xFF)
          {
            case 2:
              return new SshFxpVersion(bar);
            case 101:
              return new SshFxpStatus(bar);
            case 102:
              return new SshFxpHandle(bar);
            case 103:
              return new SshFxpData(bar);
            case 104:
              return new SshFxpName(bar);
            case 105:
              return new SshFxpAttributes(bar);
            default:
              throw new SshException("Unknown SFTP message " + (buf[4] & 0xFF));
          }
        }
      }
      // Not enough bytes yet: one more SSH packet is read and handled, which may add channel data
      // or only change the window, and the check runs again.
      handlePacket(mMessageProcessor.readEncryptedMessage());
    }
  }

  /**
   * Takes channel data into the incoming buffer and window adjustments into the send window; the
   * end of the channel fails the request under way.
   */
  private void handlePacket(byte[] pPacket) throws Exception
  {
    SSHMessage msg = mConnectionClient.processMessage(pPacket);
    // Null stands for an empty packet or a type ConnectionClient does not handle, and is ignored.
    if (msg == null)
    {
      return;
    }
    switch (msg.getMessageType())
    {
      case 94:
        byte[] data = ((SshMsgChannelData) msg).getChannelData();
        mIncoming.write(data);
        mLocalWindow -= data.length;
        // Once the window drops below half its start size it is raised back to the start: with a
        // start of 131072 and 60000 left, an adjust of 71072 is sent.
        if (mLocalWindow < mLocalWindowStart / 2)
        {
          long add = mLocalWindowStart - mLocalWindow;
          mMessageProcessor.sendEncryptedMessageWithoutReply(new SshMsgChannelWindowAdjust(
            new UnsignedInteger32(mChannel & 0xFFFFFFFFL), new UnsignedInteger32(add)).constructByteArray());
          mLocalWindow += add;
        }
        break;
      case 93:
        MessageSender sender = mMessageProcessor.getMessageSender();
        // Adds the bytes the server grants to the send window that send waits on.
        sender.setWindowSpace(sender.getWindowSpace() + ((SshMsgChannelWindowAdjust) msg).getBytesToAdd().longValue());
        break;
      case 96:
      // After EOF (96) or close (97) from the server no answer can come, so the request under way
      // fails instead of waiting.
      case 97:
        throw new SshException("The server closed the SFTP channel");
      default:
        // Other messages, such as SSH_MSG_IGNORE or a channel success, are logged and dropped.
        DeliveryUtil.log(this, "Skipping SSH message " + msg.getMessageType(), 1, null);
    }
  }
}
