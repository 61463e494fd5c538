/*
 * Builds a pseudo-terminal channel request for sending only. The request holds a type byte, the
 * recipient channel, the fixed request name "pty-req", a want-reply flag, the terminal type
 * string, four uint32 size values and an encoded-modes string. All values come from the single
 * constructor, and constructByteArray writes them in exactly that order. decryptMessage always
 * returns null and constructMessage does nothing, so no received message is parsed into this type.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshPseudoTerminalRequest extends SSHMessage
{
  //  byte      SSH_CHANNEL_REQUEST
  //  uint32    recipient channel
  //  string    "pty-req"
  //  boolean   want reply
  //  string    TERM environment variable value (e.g., vt100)
  //  uint32    terminal width, characters (e.g., 80)
  //  uint32    terminal height, rows (e.g., 24)
  //  uint32    terminal width, pixels (e.g., 640)
  //  uint32    terminal height, pixels (e.g., 480)
  //  string    encoded terminal modes

  private static final byte SSH_CHANNEL_REQUEST = 98;
  private String  mRequestType;
  /**
   * Held as a plain int, unlike the UnsignedInteger32 channels of the other messages, so it is
   * written with writeInt.
   */
  private int     mReceivingChannel;
  private boolean mWantReply;
  private String  mTermEnvVariable;
  private UnsignedInteger32 mWidth;
  private UnsignedInteger32 mHeight;
  private UnsignedInteger32 mWidthPixels;
  private UnsignedInteger32 mHeightPixels;
  private String  mEncodedTerminalModes;

  public SshPseudoTerminalRequest( int pRecvChannel,
                          boolean pWantReply,
                          String pTermEnvVariable,
                          UnsignedInteger32 pWidth,
                          UnsignedInteger32 pHeight,
                          UnsignedInteger32 pWidthPixels,
                          UnsignedInteger32 pHeightPixels,
                          String pEncodedTerminalModes)
  {
    super( SSH_CHANNEL_REQUEST);
    mReceivingChannel = pRecvChannel;
    // Fixed here rather than taken from a parameter, so every instance names the same request.
    mRequestType = "pty-req";
    mWantReply = pWantReply;
    mTermEnvVariable = pTermEnvVariable;
    mWidth = pWidth;
    mHeight = pHeight;
    mWidthPixels = pWidthPixels;
    mHeightPixels = pHeightPixels;
    mEncodedTerminalModes = pEncodedTerminalModes;
  }

  public void constructMessage( ByteArrayReader bar) throws Exception
  {
  }

  public SSHMessage decryptMessage( ByteArrayReader bar)
  {
    return null;
  }

  /**
   * Character width and height come before pixel width and height; swapping any pair of these
   * writes would still serialise but would put values in the wrong fields.
   */
  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write( SSH_CHANNEL_REQUEST);
    baw.writeInt( mReceivingChannel);
    baw.writeString( mRequestType);
    baw.writeBoolean( mWantReply);
    baw.writeString( mTermEnvVariable);
    baw.writeUINT32( mWidth);
    baw.writeUINT32( mHeight);
    baw.writeUINT32( mWidthPixels);
    baw.writeUINT32( mHeightPixels);
    baw.writeString( mEncodedTerminalModes);

    return baw;
  }
}
