/*
 * Holds the numeric codes the SSH code compares against and writes: message type numbers that lead
 * each packet payload, from transport messages (1 to 21) to the channel replies (91 to 100), plus
 * one disconnect reason code for SSH_MSG_DISCONNECT.
 */
package oracle.xdo.delivery.ssh2;

/**
 * Message numbers (RFC 4250 section 4.1) and disconnect reason codes (section 4.2.2) of the SSH
 * protocol.
 */
public interface SSHConstants
{
  public static final int SSH_MSG_DISCONNECT = 1;
  public static final int SSH_MSG_IGNORE = 2;
  public static final int SSH_MSG_UNIMPLEMENTED = 3;
  public static final int SSH_MSG_DEBUG = 4;
  public static final int SSH_MSG_SERVICE_REQUEST = 5;
  public static final int SSH_MSG_SERVICE_ACCEPT = 6;
  public static final int SSH_MSG_KEXINIT = 20;
  public static final int SSH_MSG_NEWKEYS = 21;
  public static final int SSH_MSG_CHANNEL_OPEN_CONFIRMATION = 91;
  public static final int SSH_MSG_CHANNEL_WINDOW_ADJUST = 93;
  public static final int SSH_MSG_CHANNEL_SUCCESS = 99;
  public static final int SSH_MSG_CHANNEL_FAILURE = 100;

  public static final int SSH_DISCONNECT_BY_APPLICATION = 11;
}
