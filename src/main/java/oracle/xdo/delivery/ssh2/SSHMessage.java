/*
 * Base type for SSH protocol messages. Each instance carries its numeric type, and subclasses
 * supply byte encoding and decoding. A static table maps ten type numbers to their protocol names.
 */
package oracle.xdo.delivery.ssh2;

import java.util.HashMap;
import java.util.Map;

import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

public abstract class SSHMessage
{
  private int messageType;
  /**
   * Filled once by the static block and shared by all instances.
   */
  private static Map messageMap = new HashMap();

  static
  {
    messageMap.put(new Integer(1), "SSH_MSG_DISCONNECT");
    messageMap.put(new Integer(2), "SSH_MSG_IGNORE");
    messageMap.put(new Integer(3), "SSH_MSG_UNIMPLEMENTED");
    messageMap.put(new Integer(4), "SSH_MSG_DEBUG");
    messageMap.put(new Integer(5), "SSH_MSG_SERVICE_REQUEST");
    messageMap.put(new Integer(6), "SSH_MSG_SERVICE_ACCEPT");
    messageMap.put(new Integer(20), "SSH_MSG_KEXINIT");
    messageMap.put(new Integer(21), "SSH_MSG_NEWKEYS");
    messageMap.put(new Integer(30), "SSH_MSG_KEXDH_INIT");
    messageMap.put(new Integer(31), "SSH_MSG_KEXDH_REPLY");
  }

  public SSHMessage(int messageType)
  {
    this.messageType = messageType;
  }

  public int getMessageType()
  {
    return messageType;
  }

  public String getMessageName()
  {
    return getMessageName(messageType);
  }

  private String getMessageName(int messageType)
  {
    // The int is autoboxed to match the Integer keys, so 20 gives "SSH_MSG_KEXINIT"; a type not in
    // the table, such as 94, gives null.
    return (String)messageMap.get(messageType);
  }

  public abstract ByteArrayWriter constructByteArray() throws Exception;
  public abstract SSHMessage decryptMessage(ByteArrayReader arr);
}
